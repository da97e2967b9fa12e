/*
 * Handles Google Play in-app purchases and credits them through the app server. recharge() stores
 * the coin amount and product id, then starts the purchase on a background HandlerThread;
 * BillingProcessor answers through onProductPurchased or onBillingError. A purchase is sent to
 * ApiClient.deposit with its response data and signature, and RechargeApiListener retries with
 * growing delays and, once the server accepts it, consumes the product and asks for a wealth
 * refresh. The host must forward onActivityResult to handleActivityResult, and release() frees the
 * processor and stops the thread.
 */
package media.itsme.common.controllers.pay.rechargetype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.braletro.tookkit.log.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.adapter.recharge.MyUCoinListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.pay.RechargeResultListener;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.AppsFlyerTracker;
import media.itsme.common.utils.NetworkUtils;

import org.json.JSONObject;

class GoogleRechargeType implements BillingProcessor.IBillingHandler, RechargeType {
    private static final String TAG = "GoogleRechargeType";

    Context context;
    /**
     * Static, but each constructor call overwrites it with the license_key string resource before
     * the processor is built.
     */
    private static String LICENSE_KEY = "";
    private static final String MERCHANT_ID = null;
    private PayTypeListener _payTypeListener;

    BillingProcessor billingProcessor;
    /**
     * Retry counter shared by every RechargeApiListener; raised on each retry and reset to 0 when
     * a response is handled without retrying.
     */
    private int repeat_count = 0;
    /**
     * The thread launches purchases and runs delayed deposit retries off the caller's thread;
     * handler_Thread posts to it and is null after release().
     */
    private HandlerThread thread;
    private Handler handler_Thread;
    /**
     * Guards success reporting in onProductPurchased so analytics, AppsFlyer and onRechargeSuccess
     * fire once per recharge() call.
     */
    private boolean isReportRecharge = false;
    /**
     * Product id of the current purchase, used by onBillingErrorReport to find its owned
     * transaction.
     */
    private String productId = "";
    /**
     * Coins of the current product, set by recharge() and sent with every deposit.
     */
    private int coins;

    public GoogleRechargeType(Context context) {
        this.context = context;

        LICENSE_KEY = context.getResources().getString(AppResources.StringRes.license_key);

        // Passing this as the handler routes billing callbacks to onBillingInitialized,
        // onProductPurchased and onBillingError.
        billingProcessor = new BillingProcessor(context, LICENSE_KEY, MERCHANT_ID, this);
        thread = new HandlerThread("thread");
        thread.start();
        handler_Thread = new Handler(thread.getLooper());

    }

    @Override
    public void setPayTypeListener(PayTypeListener payTypeListener) {
        this._payTypeListener = payTypeListener;
    }

    RechargeResultListener resultListener;

    public void setResultListener(RechargeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Sends a deposit for each id in billingProcessor.listOwnedProducts(). It uses the coins field, which is 0
     * until recharge() sets it.
     */
    @Override
    public void init() {
        // Products are consumed only after the server accepts them in
        // RechargeApiListener.onResponse, so an owned product here is one whose deposit was not
        // confirmed, and it is sent again.
        List<String> productIdList = billingProcessor.listOwnedProducts();
        for (String productId : productIdList) {
            TransactionDetails transactionDetails = billingProcessor.getPurchaseTransactionDetails(productId);
            Logger.d(TAG, "initData->recharge," + productId);
            ApiClient.deposit(productId, coins, transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature,
                    new RechargeApiListener(productId, transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature, coins));

        }
    }

    /**
     * Resends a deposit for product_Id from its stored transaction details, with a delay of
     * repeat_count seconds: count 0 deposits at once, count 2 waits 2000 ms on handler_Thread.
     * Nothing happens once billingProcessor is null or the id is empty.
     */
    private void notifyRecharge(final String product_Id, int repeat_count) {
        if (billingProcessor != null && !TextUtils.isEmpty(product_Id)) {
            long delayMillis = repeat_count * 1000;
            final TransactionDetails transactionDetails = billingProcessor.getPurchaseTransactionDetails(product_Id);
            final RechargeApiListener rechargeApiListener = new RechargeApiListener(product_Id, transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature, coins);
            rechargeApiListener.beginTime = System.currentTimeMillis() + 1000L * delayMillis;
            if (repeat_count == 0) {
                ApiClient.deposit(product_Id, coins, transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature, rechargeApiListener);
            } else {
                handler_Thread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because release() may have run during the delay.
                        if (billingProcessor != null)
                            ApiClient.deposit(product_Id, coins, transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature, rechargeApiListener);
                    }
                }, delayMillis);
            }
        }
    }

    @Override
    public void recharge(Object arg) {
        // Without Play services nothing is bought and no loading dialog is shown.
        if (!isGooglePlayAvailable()) {
            if (_payTypeListener != null) {
                _payTypeListener.showToast(AppResources.StringRes.no_google_play);
            }
        } else {
            final MyUCoinListAdapter.CoinProduct model = (MyUCoinListAdapter.CoinProduct) arg;
            // coins and isReportRecharge must be set before the purchase starts, because
            // onProductPurchased reads both.
            coins = model.coin;
            isReportRecharge = false;
            if (_payTypeListener != null) {

                _payTypeListener.showDialog(context.getResources().getString(AppResources.StringRes.recharge_loading));
            }
            productId = model.productId;
            // The purchase flow is launched from handler_Thread; the Activity cast requires the
            // context to be an Activity.
            handler_Thread.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "recharge," + model.productId);
                    billingProcessor.purchase((Activity) context, model.productId);
                }
            });
            AnalyticsTracker.getInstance().sendEvent("充值界面", "google充值", ApiToken.getUid() + "，充值：usd " + model.money, 1L);
        }
    }

    @Override
    public void release() {
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        if (handler_Thread != null) {
            handler_Thread.removeCallbacksAndMessages(null);
        }
        handler_Thread = null;
        // Quitting ends the thread's looper; its queued retries were already removed above.
        thread.quit();
        thread = null;
        _payTypeListener = null;
        context = null;
    }


    private boolean isGooglePlayAvailable() {
        return context != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Shows the no-Play toast and closes the dialog only when Play services are unavailable;
     * otherwise it does nothing.
     */
    public void checkGooglePlayCanUse() {
        if (!isGooglePlayAvailable()) {
            if (_payTypeListener != null) {
                _payTypeListener.showToast(AppResources.StringRes.no_google_play);
                _payTypeListener.dismissDialog();
            }
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // 已经购买成功了
        Logger.i(TAG, "onProductPurchased ,  productId : " + productId + ",details.price:" + details.purchaseInfo.responseData);
        try {
            // The deposit is sent before success is reported; consuming the product waits for the
            // server response in RechargeApiListener.
            ApiClient.deposit(productId, coins, details.purchaseInfo.responseData, details.purchaseInfo.signature,
                    new RechargeApiListener(productId, details.purchaseInfo.responseData, details.purchaseInfo.signature, coins));
            if (!isReportRecharge) {//防止充值代码执行多次
                AnalyticsTracker.getInstance().sendEvent("充值界面", "充值", "google play: " + coins, 1L);
                AppsFlyerTracker.getInstance().trackPurchase(productId, coins);
                if (resultListener != null) {
                    resultListener.onRechargeSuccess(productId, "" + coins);
                }
                isReportRecharge = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable arg1) {
        Logger.i(TAG, "onBillingError ");

        if (_payTypeListener != null) {
            _payTypeListener.dismissDialog();
            // Error code 4 gets the sold-out message; any other code is appended to the generic
            // failure text.
            if (errorCode == 4) {
                _payTypeListener.showToast(AppResources.StringRes.recharge_fail_sold_out);
            } else {
                _payTypeListener.showToast(context.getResources().getString(AppResources.StringRes.recharge_fail_other) + errorCode);
            }

        }
        if (resultListener != null) {
            resultListener.onRechargeFailure(0);
        }
        AnalyticsTracker.getInstance().sendEvent("充值界面", "google play充值失败，code:" + errorCode, "" + ApiToken.getUid(), 1L);

        // The server report runs last, after the UI, result listener and analytics are notified.
        onBillingErrorReport(errorCode, arg1);
    }

    /**
     * Reports only when the current productId is among the ids from listOwnedProducts(), at most
     * once per error. If no id matches, nothing is sent to the server.
     */
    private void onBillingErrorReport(int errorCode, Throwable arg1) {
        if (billingProcessor != null && !TextUtils.isEmpty(productId)) {
            List<String> productIdList = billingProcessor.listOwnedProducts();
            for (String productId_GooglePay : productIdList) {
                if (productId_GooglePay.equals(productId)) {
                    TransactionDetails transactionDetails = billingProcessor.getPurchaseTransactionDetails(productId_GooglePay);

                    // The owned purchase's order id serves as both the analytics label and the
                    // JSON orderId.
                    String orderId = transactionDetails.orderId;

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("productId", productId);
                        jsonObject.put("orderId", "" + orderId);
                        jsonObject.put("uid", "" + ApiToken.getUid());
                        jsonObject.put("responseData", "" + transactionDetails.purchaseInfo.responseData);
                        jsonObject.put("signature", "" + transactionDetails.purchaseInfo.signature);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AnalyticsTracker.getInstance().sendErrorEvent("充值失败Android_googlepay", orderId, "" + ApiToken.getUid(), 1L);
                    ProtocolClient.exceptionReportRequest(TAG, errorCode, jsonObject.toString(), arg1);
                    return;
                }
            }

        }
    }

    @Override
    public void onBillingInitialized() {
        // productInit is announced only when Play services are available; otherwise billing
        // readiness goes unreported.
        if (isGooglePlayAvailable()) {
            TurtleApplication turtleApplication = TurtleApplication.getInstance();
            String channelName = turtleApplication.getChannelName();

            Logger.i(TAG, "onBillingInitialized channelName->" + channelName + "; PackageName->" + context.getPackageName());
            if (_payTypeListener != null) {
                _payTypeListener.productInit("google play");
            }
        }
    }

    @Override
    public int getRechargeType() {
        return 100;
    }

    /**
     * The host Activity must forward onActivityResult here so BillingProcessor can finish a
     * purchase and call onProductPurchased; after release() it returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingProcessor != null ? billingProcessor.handleActivityResult(requestCode, resultCode, data) : false;
    }


    /**
     * Callback for one deposit request; it keeps the purchase data so an automatic retry or the
     * manual retry dialog can resend it.
     */
    private class RechargeApiListener implements ApiClient.ApiCallback {
        String responseData;
        String signature;
        int coin;
        String product_Id;

        public RechargeApiListener(String product_Id, String responseData, String signature, int coin) {
            this.product_Id = product_Id;
            this.beginTime = System.currentTimeMillis();
            this.responseData = responseData;
            this.signature = signature;
            this.coin = coin;
        }

        long beginTime;

        @Override
        public void onResponse(JSONObject response) {
            Logger.d(TAG, "onResponse: %s", new Object[]{response.toString()});
            if (_payTypeListener != null) {
                _payTypeListener.gaTime(System.currentTimeMillis() - beginTime, "google play 充值后通知服务器购买成功");
            }
            // A missing dm_error reads as 0. Example: dm_error 150 retries after repeat_count+1
            // seconds; 0, or 300 and above, counts as done, so the product is consumed and wealth
            // checked. This path has no limit of 3 like onErrorResponse.
            int errorCode = response.optInt("dm_error");
            if (errorCode != 0 && errorCode < 300) {
                repeat_count++;
                notifyRecharge(product_Id, repeat_count);
            } else {
                //1、检测充值，已经成功，消耗商品
                if (billingProcessor != null) {
                    // Consumes only while the processor still lists the product as purchased.
                    if (billingProcessor.isPurchased(product_Id)) {
                        Logger.d(TAG, "onResponse->consumePurchase");
                        billingProcessor.consumePurchase(product_Id);
                    }
                }
                //2、更新财富
                if (_payTypeListener != null) {
                    _payTypeListener.checkWealth();
                }
                repeat_count = 0;
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String message) {
            // 最多重试3次，之后提示用户
            if (repeat_count < 3 && handler_Thread != null) {
                repeat_count++;
                notifyRecharge(product_Id, repeat_count);
            } else {
                ProtocolClient.exceptionReportRequest("DEPOSIT", statusCode, product_Id, message);
                if (_payTypeListener != null) {
                    _payTypeListener.dismissDialog();
                }
                // After release() context is null, so no dialog is shown.
                if (context == null) {
                    return;
                }

                final DialogTips dialogTips = new DialogTips(context);
                // With a network the dialog offers a manual resend with a new listener;
                // repeat_count is not reset, so if that resend fails the dialog appears again
                // without automatic retries.
                if (NetworkUtils.isNetworkConnected(context)) {
                    dialogTips.setContent(context.getResources().getString(AppResources.StringRes.tip_charge_retry));
                    dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {

                        @Override
                        public void clickYesButton() {
                            dialogTips.dismiss();
                            //通知自己的服务器
                            ApiClient.deposit(product_Id, coin, responseData, signature,
                                    new RechargeApiListener(productId, responseData, signature, coin));
                        }

                        @Override
                        public void clickCancelButton() {
                        }
                    });
                } else {
                    // Without a network the dialog only informs the user, and its yes button just
                    // closes it.
                    dialogTips.setContent(context.getResources().getString(AppResources.StringRes.recharge_notify_fail));
                    dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {

                        @Override
                        public void clickYesButton() {
                            dialogTips.dismiss();

                        }

                        @Override
                        public void clickCancelButton() {

                        }
                    });
                }
                dialogTips.show();
            }
            Logger.d(TAG, "onErrorResponse:" + statusCode);

        }
    }
}
