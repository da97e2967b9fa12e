/*
 * Drives a LINE Pay wallet purchase through the BluePay SDK and confirms it afterwards by polling
 * the transaction. recharge() starts the payment with a fresh transaction id held in the static
 * linepayBillId and remembers the coins and product; an immediate failure is reported at once.
 * When the screen later calls checkLinePayCallBack(), a CheckLinePayRunable posted on the handler
 * queries the transaction and then reports success once, reports failure, or reposts itself while
 * the result stays pending. release() drops the handler, client, listener and context, and query
 * callbacks that arrive after that return early because context is null.
 */
package media.itsme.common.controllers.pay.rechargetype;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluepay.pay.BlueMessage;
import com.bluepay.pay.BluePay;
import com.bluepay.pay.IPayCallback;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.recharge.MyUCoinListAdapter;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.pay.RechargeResultListener;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.AppsFlyerTracker;

import org.json.JSONObject;

class LinePayRechargeType implements RechargeType {
    Handler handler;
    BluePayClient _bluePayClient;
    PayTypeListener _payTypeListener;
    /**
     * Id of the transaction awaiting confirmation; null means no check is pending. It is static,
     * so every instance shares it. recharge() sets it, and it is cleared on an immediate failure
     * or after any query result.
     */
    public static String linepayBillId;
    private Context context;
    RechargeResultListener resultListener;
    /**
     * Set once success has been reported for the current recharge, so a repeated 200 result does
     * not report or track the purchase twice; recharge() resets it.
     */
    private boolean isReportRecharge = false;

    /**
     * Coin count and product id of the latest recharge, read later by the success and error
     * reports.
     */
    private int coins;
    private String productId = "";

    public LinePayRechargeType(Context context, BluePayClient bluePayClient) {
        this.context = context;
        _bluePayClient = bluePayClient;
        // The handler is bound to the constructing thread's looper; the status queries are posted
        // on it.
        handler = new Handler();
    }

    @Override
    public void init() {

    }

    @Override
    public void release() {
        if (handler != null) {
            // Drops a queued status query so it cannot run after release.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        _bluePayClient = null;
        _payTypeListener = null;
        context = null;
    }

    @Override
    public void setPayTypeListener(PayTypeListener payTypeListener) {
        _payTypeListener = payTypeListener;
    }

    public void setResultListener(RechargeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    // Recharge type id of LINE Pay
    @Override
    public int getRechargeType() {
        return 101;
    }

    @Override
    public void recharge(Object product) {
        // Without an initialised SDK the purchase is not attempted; init is started and the call
        // has to be repeated.
        if (!_bluePayClient.isBluepayInit()) {
            _bluePayClient.init();
            if (_payTypeListener != null) {
                _payTypeListener.showToast("has not init");
            }
            return;
        }
        MyUCoinListAdapter.CoinProduct coinRecharge = (MyUCoinListAdapter.CoinProduct) product;
        // A missing product or a price below 1.00 ends without any message.
        if (coinRecharge == null || coinRecharge.thbMoney < 1.00f) {
            return;
        }
        isReportRecharge = false;
        // Clearing the runnable lets checkLinePayCallBack post a fresh query for this transaction.
        _checkLinePayRunable = null;

        String customId = String.valueOf(ApiToken.getUser().id);
        linepayBillId = _bluePayClient.generateTranId();
        coins = coinRecharge.coin;
        productId = coinRecharge.productId;

        // Here and in the payment call the price is cast to int before the multiplication, so its
        // fraction is dropped: a thbMoney of 12.50 is sent as "1200".
        Log.i("aaa", "customId:" + customId + ",transationId :" + linepayBillId + ",price:" + String.valueOf((int) coinRecharge.thbMoney * 100));
        BluePay.getInstance().payByWallet((Activity) context, customId, linepayBillId, "THB", String.valueOf((int) coinRecharge.thbMoney * 100), "propsName", "line", "bluepay://payfinish", true, new IPayCallback() {
            @Override
            public void onFinished(int i, BlueMessage blueMessage) {
                // code 201 is left to the later transaction query
                if (i!=1 && blueMessage.getCode() !=201){
                        // Any other non-success result is final: the error is reported, the
                        // pending id is cleared so no query follows, and the caller is told of the
                        // failure.
                        onErrorRecharge(linepayBillId, blueMessage);
                        linepayBillId = null;
                        if (_payTypeListener!=null) {
                            _payTypeListener.showToast("FAILED,i:" + i + ",blueMessage.getCode() :" + blueMessage.getCode()+",blueMessage.getDesc():"+blueMessage.getDesc());
                        }
                        if (resultListener!=null){
                            resultListener.onRechargeFailure(0);
                        }
                }
            }
        });
    }

    /**
     * Sends the product, order id and user id to the server's exception report along with the
     * SDK's code and description; if a JSON put fails, the fields that follow it are left out.
     */
    private void onErrorRecharge(String linepayBillId, BlueMessage blueMessage) {
        JSONObject params = new JSONObject();
        try {
            params.put("productId", productId);
            params.put("orderId", "" + linepayBillId);
            params.put("uid", "" + ApiToken.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ProtocolClient.exceptionReportRequest("LinePayRechargeType", blueMessage.getCode(), params.toString(), blueMessage.getDesc());
    }

    /**
     * Query for the current transaction. Once it is posted it stays non-null, which keeps a second
     * call from scheduling a parallel query.
     */
    CheckLinePayRunable _checkLinePayRunable;

    /**
     * Does nothing unless a transaction is pending; otherwise shows the loading dialog and queries
     * the status 2 seconds later.
     */
    public void checkLinePayCallBack() {
        if (linepayBillId != null) {
            if (_payTypeListener != null) {
                _payTypeListener.showDialog(context.getResources().getString(AppResources.StringRes.recharge_loading));
            }
            if (_checkLinePayRunable == null) {
                _checkLinePayRunable = new CheckLinePayRunable(linepayBillId);
                handler.postDelayed(_checkLinePayRunable, 2000);
            }

        }
    }

    class CheckLinePayRunable implements Runnable {
        String tranId;
        /**
         * Extra queries allowed while the result stays 201: starting from 3, the transaction is
         * queried at most four times, 2 seconds apart.
         */
        int retryCount = 3;

        public CheckLinePayRunable(String tranId) {
            this.tranId = tranId;
        }

        @Override
        public void run() {
            BluePay.getInstance().queryTrans((Activity) context, new IPayCallback() {
                @Override
                public void onFinished(int c, BlueMessage blueMessage) {
                    // A released instance ignores late SDK results.
                    if (context == null) {
                        return;
                    }

                    int code = blueMessage.getCode();
                    if (blueMessage != null && code == 200) { //成功
                        if (_payTypeListener != null) {
                            _payTypeListener.showToast(AppResources.StringRes.recharge_success);
                            _payTypeListener.checkWealth();
                        }
                        if (!isReportRecharge) {
                            if (resultListener != null) {
                                resultListener.onRechargeSuccess(productId, coins + "");
                            }
                            AppsFlyerTracker.getInstance().trackPurchase(tranId, coins);
                            isReportRecharge = true;
                        }
                        retryCount = 3;
                    } else if (code != 201) {
                        // Any code other than 200 or 201 ends the check as a failure, with
                        // analytics events, a dismissed dialog and a failure callback.
                        AnalyticsTracker.getInstance().sendEvent("充值界面", "linepay充值失败，code:" + blueMessage.getCode() + ",", ApiToken.getUserId()+"", 1L);
                        AnalyticsTracker.getInstance().sendErrorEvent("充值失败Android_linepay", tranId, ApiToken.getUserId() +"", 1L);
                        if (_payTypeListener != null) {
                            _payTypeListener.showToast("code:" + code + " ,RESULT_FAIL,msg:" + blueMessage.getDesc());
                            _payTypeListener.dismissDialog();
                        }
                        if (resultListener != null) {
                            resultListener.onRechargeFailure(0);
                        }
                    } else { // 需要重试
                        if (retryCount != 0) {
                            // 递归
                            retryCount--;
                            if (handler != null && _checkLinePayRunable != null) {
                                // Reposts this same runnable, which keeps its retryCount, so the
                                // countdown carries across attempts.
                                handler.postDelayed(_checkLinePayRunable, 2000);
                            }
                        }
                    }
                    // Runs after every result, including a 201 that was reposted, so a later
                    // checkLinePayCallBack finds nothing pending while the retries go on with
                    // their own tranId.
                    linepayBillId = null;
                }
            }, tranId, "line", 3);
        }
    }

}
