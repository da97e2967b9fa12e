/*
 * Runs the recharge screen: it loads the product lists for each payment platform, starts purchases
 * through PayTypeManager, waits for the balance to change and reports each outcome as a protocol
 * event. initData passes this object to PayTypeManager as both the result listener and the
 * pay-type listener. PayTypeManager then calls back productInit, showDialog, dismissDialog and
 * checkWealth. A background watchdog thread shares the volatile need_interrupt_dialog flag with
 * those callbacks and closes a progress dialog left open for 10 seconds. release() must be the
 * last call, because it ends the watchdog and drops the view and the manager.
 */
package media.itsme.common.controllers.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.adapter.recharge.MyUCoinListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.controllers.pay.rechargetype.PayTypeListener;
import media.itsme.common.controllers.pay.rechargetype.PayTypeManager;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolErrorType;
import media.itsme.common.proto.ProtocolResponse;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值页面 控制器类
 */
public class RechargeController implements RechargeResultListener, PayTypeListener {

    private static String TAG = "RechargeController";

    /**
     * Values for _recharge_type; saveProtocolDatas maps 100, 101, 102 and 103 to pay_type "2",
     * "3", "4" and "5", and any other value to "0".
     */
    public static final int RECHARGE_GOOGLE = 100;
    public static final int RECHARGE_LINEPAY = 101;
    public static final int RECHARGE_CASHCARD = 102;
    public static final int RECHARGE_VN_CASHCARD = 103;
    /**
     * Matched against the platform a product list was requested for; only this platform's products
     * have their "price" field parsed.
     */
    public static final String platform_bluepay = "th_bluepay";

    /**
     * Replaced in the constructor from string resources; being static, it holds the value from the
     * most recently built controller.
     */
    private static String LICENSE_KEY = "YOUR_LICENSE_KEY";

    private static final String MERCHANT_ID = null;

    /**
     * Static and set to true once Google Play products are requested; nothing shown resets it.
     */
    public static boolean googlepayIsUse = false;
    private final String thPackageName = "th.media.itsme";


    public static final String platform_google = "google play";

    /**
     * Consecutive product-list failures per platform, which drive the retry limit in
     * ProduceInitListener; each resets to 0 on a successful response.
     */
    private int _googlePayErrorCount;
    private int _bluePayErrorCount;
    Context context;

    RechargeView rechargeView;

    private Handler handler;
    WealthApiListener wealthApiListener;
    InterruptDialogCount interruptDialogCount;
    private PayTypeManager _payTypeManager;
    /**
     * Subtracted from the session id to fill the event's "time" parameter; recharge() resets it to
     * 0.
     */
    private long startTime = 0;

    /**
     * The constructor starts the watchdog thread at once, so every instance needs release(). new
     * Handler() binds to the constructing thread's Looper, so this must be built on a Looper
     * thread such as the main thread.
     */
    public RechargeController(RechargeView rechargeView, Context context) {
        LICENSE_KEY = context.getResources().getString(AppResources.StringRes.license_key);
        this.rechargeView = rechargeView;
        handler = new Handler();
        wealthApiListener = new WealthApiListener();
        interruptDialogCount = new InterruptDialogCount();
        interruptDialogCount.start();
        this.context = context;
        _payTypeManager = new PayTypeManager(context);
        if (BuildConfig.isDebug) {
            Logger.log(TAG, "getPackageName->" + context.getPackageName() + "; LICENSE_KEY->" + LICENSE_KEY);
        }
    }

    /**
     * 是否需要授权
     */
    public boolean isNeedPermission() {
        String channelName = TurtleApplication.getInstance().getChannelName();
        // True only when the app's package equals thPackageName and the channel name differs from
        // the googlepay resource string.
        return thPackageName.equals(context.getPackageName()) && !channelName.equals(context.getResources().getString(AppResources.StringRes.googlepay));
    }

    public void initData() {
        rechargeView.showProgressDialog(context.getResources().getString(AppResources.StringRes.recharge_data_loading));
        // Arms the watchdog, so the loading dialog closes after about 10 seconds if no callback
        // clears the flag first.
        need_interrupt_dialog = true;
        _payTypeManager.initAllPayType(this, this);
    }

    /**
     * 查询 钻石数量变化
     */
    @Override
    public void checkWealth() {
        // Records the baseline balance and start time before the request; a second call overwrites
        // both, since one listener instance is shared.
        wealthApiListener.beginTime = System.currentTimeMillis();
        wealthApiListener.lastWealth = ApiToken.userInfo.getWealth();
        ApiClient.requestWealth(wealthApiListener);
    }


    public int _recharge_type = RECHARGE_GOOGLE;

    public void changeRechargeType(int recharge_type) {
        _recharge_type = recharge_type;
    }

    @Override
    public void productInit(String platform) {
        // Sends the request first; the Google flag is set as soon as the request is issued, before
        // any response arrives.
        initProductList(platform);
        if (platform.equals(platform_google)) {
            googlepayIsUse = true;
        }
    }

    /**
     * 停止旋转的菊花
     */
    @Override
    public void dismissDialog() {
        // Clearing the flag keeps the watchdog from dismissing a dialog that is already closed.
        need_interrupt_dialog = false;
        if (rechargeView != null) {
            rechargeView.dismissDialog();
        }
    }

    @Override
    public void showDialog(String msg) {
        // Re-arms the watchdog for the new dialog.
        need_interrupt_dialog = true;
        if (rechargeView != null) {
            rechargeView.showProgressDialog(msg);
        }
    }

    @Override
    public void showToast(int code) {
        if (rechargeView != null) {
            rechargeView.showToast(code);
        }
    }

    @Override
    public void showToast(String msg) {
        if (rechargeView != null) {
            rechargeView.showToast(msg);
        }
    }

    @Override
    public void gaTime(long time, String actionName) {
        gaApiTime(time, actionName);
    }

    //是否是LinePay支付
    public boolean isLinePay() {
        return _recharge_type == RECHARGE_LINEPAY;
    }

    /**
     * 监测 LinePay充值支付 返回结果回调触发
     */
    public void checkLinePayCallBack() {
        _payTypeManager.checkLinePayCallBack();
    }

    @Override
    public void onRechargeSuccess(String productId, String money) {
        // Arguments follow the signature order: result, money, then product id.
        saveProtocolDatas(1, money, productId);

    }

    @Override
    public void onRechargeFailure(int errorCode) {
        // The error code travels in the product_id slot, with money "0".
        saveProtocolDatas(0, "0", errorCode + "");
    }

    /**
     * 发送 充值协议
     *
     * @param result     1表示充值成功，0表示充值失败
     * @param product_id 产品ID，充值失败时为错误码
     * @param money      充值金额，充值失败时为0
     */
    private void saveProtocolDatas(final int result, String money, String product_id) {
        try {
            final Map<String, String> map = new HashMap<>();
            map.put("pay_type", "0");
            // Translates the current recharge type into the pay_type code used in the event.
            if (_recharge_type == RechargeController.RECHARGE_GOOGLE) {
                map.put("pay_type", "2");
            } else if (_recharge_type == RechargeController.RECHARGE_LINEPAY) {
                map.put("pay_type", "3");
            } else if (_recharge_type == RechargeController.RECHARGE_CASHCARD) {
                map.put("pay_type", "4");
            } else if (_recharge_type == RechargeController.RECHARGE_VN_CASHCARD) {
                map.put("pay_type", "5");
            }

            // Both keys are always present; they are empty unless the result is a success.
            map.put("card_type", "");
            map.put("event_type", "");

            // Only a success copies the product id into card_type and event_type.
            if (result == 1) {
                map.put("card_type", product_id);
                map.put("event_type", product_id);

            }

            map.put("money", money);
            map.put("host_id", "0");
            map.put("broadcast_id", "0");

            // When a live item is open, its creator id and item id replace the default "0" values.
            if (null != MainActivityController.itemModel) {
                map.put("host_id", "" + MainActivityController.itemModel.liveCreator.id);
                map.put("broadcast_id", "" + MainActivityController.itemModel.id);
            }

            // For example, if recharge() set startTime to 0, this value is the session id itself.
            map.put("time", (ProtocolUtils.getSessionId() - startTime) + "");
            map.put("result", "" + result);


            // The map is encoded as the parameters of a RECHARGE_CLICK event under the current
            // page session id and posted as EventsData.
            StaticsProtobuf.Event event = ProtocolUtils.getEvent(ProtocolUtils.pageSessionId,
                    ProtocolUtils.RECHARGE_CLICK, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(map));
            StaticsProtobuf.EventsData eventsData = ProtocolUtils.getEventsData(event);
            ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, eventsData, new ProtocolResponse<String>(String.class) {
                @Override
                public void success(String object) {

                }

                @Override
                public void fail(int code, String msg, ProtocolErrorType errType) {
                    // If sending fails, the same map is stored under the same page session and
                    // event type through saveCommonProtocolEventsData.
                    ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.pageSessionId, ProtocolUtils.RECHARGE_CLICK, map);
                }
            });
        } catch (Exception e) {
            // Errors are printed and reported, not rethrown, so a failure to record an event does
            // not reach the payment callbacks.
            e.printStackTrace();
            ProtocolClient.exceptionReportRequest(e);
        }
    }

    /**
     * A new instance is created for each request; beginTime is taken at construction, so the
     * measured time covers the whole round trip.
     */
    private class ProduceInitListener implements ApiClient.ApiCallback {
        String platForm;
        long beginTime;

        public ProduceInitListener(String platForm) {
            this.platForm = platForm;
            beginTime = System.currentTimeMillis();
        }

        @Override
        public void onResponse(JSONObject response) {
            long time = System.currentTimeMillis() - beginTime;
            gaApiTime(time, "获取商品列表的接口（" + platForm + ")");
            Log.i("aaa", "initproduct:" + response);
            // A null watchdog means release() has run, so the response is dropped after timing is
            // recorded; a null response is dropped the same way.
            if (interruptDialogCount == null || response == null) {
                return;
            }
            List<RecyclerAdapterModel> total = new ArrayList<RecyclerAdapterModel>();

            JSONArray jsonArray = response.optJSONArray("products");
            if (jsonArray != null) {
                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    if (obj != null) {
                        float usd = 0, th_money = 0;
                        // getDouble throws when a field is missing, and the catch leaves values at
                        // 0. For bluepay, a missing "price" skips the "usd" read too, so both stay
                        // 0.
                        try {
                            if (platForm != null && platForm.equals(platform_bluepay)) {
                                th_money = (float) obj.getDouble("price"); //单位泰铢
                            }

                            usd = (float) obj.getDouble("usd"); //单位:美元
                        } catch (Exception e) {

                        }
                        // Diamonds and extra_diamonds default to 0 and the product id to an empty
                        // string when absent.
                        RecyclerAdapterModel modle = new RecyclerAdapterModel(new MyUCoinListAdapter.CoinProduct(obj.optInt("diamonds", 0), usd, obj.optString("product"), th_money, obj.optInt("extra_diamonds", 0)));
                        total.add(modle);
                    }
                }
            }

            // Clears the flag before interrupting, so the watchdog wakes, finds the flag cleared
            // and does not dismiss a second time.
            need_interrupt_dialog = false;
            interruptDialogCount.interrupt();

            if (rechargeView != null) {
                rechargeView.initProductLists(total, platForm);
                rechargeView.dismissDialog();
            }

            // A success resets only this platform's failure count, so a later failure starts its
            // retry budget from zero.
            if (platForm.equals(platform_google)) {
                _googlePayErrorCount = 0;
            }
            if (platForm.equals(platform_bluepay)) {
                _bluePayErrorCount = 0;
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            // Retries while the count is below 5. The first error makes the count 1 and retries;
            // the fifth error gives up. That is five requests in total.
            if (platForm.equals(platform_google)) {
                _googlePayErrorCount++;
                if (_googlePayErrorCount < 5) {
                    initProductList(platform_google);
                } else {
                    onErrorResponseFinish();
                }
            } else if (platForm.equals(platform_bluepay)) {
                _bluePayErrorCount++;
                if (_bluePayErrorCount < 5) {
                    initProductList(platform_bluepay);
                } else {
                    onErrorResponseFinish();
                }
            } else {
                // Any other platform has no retries.
                onErrorResponseFinish();
            }
        }
    }

    private void initProductList(String platForm) {
        // The app's package name is sent together with the platform.
        ApiClient.requestProductList(new ProduceInitListener(platForm), platForm,
                context.getPackageName());
    }

    private void onErrorResponseFinish() {
        // Does nothing after release(), so no toast appears once the screen is gone.
        if (interruptDialogCount != null) {
            need_interrupt_dialog = false;
            interruptDialogCount.interrupt();
            if (rechargeView != null) {
                rechargeView.dismissDialog();
                rechargeView.showToast(AppResources.StringRes.recharge_fail_network);
            }
        }
    }

    /**
     * 为true时，等待超时后自动关闭加载框
     */
    private volatile boolean need_interrupt_dialog = false;

    /**
     * Watchdog that closes a progress dialog left armed for 10 seconds.
     */
    private class InterruptDialogCount extends Thread {

        @Override
        public void run() {
            super.run();
            // isAlive() is always true from inside run(), so the loop ends only once release()
            // nulls rechargeView.
            while (isAlive() && rechargeView != null) {
                if (need_interrupt_dialog) {
                    Logger.log(TAG, "waiting---");
                    try {
                        // The callbacks interrupt this sleep to wake the thread early; an
                        // interrupt is caught and execution falls through to the recheck below.
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.log(TAG, "InterruptedException---");
                    }
                    // Example: initData arms the flag and no product response arrives within 10
                    // seconds, so the flag is still set and the dialog is dismissed from this
                    // thread.
                    if (need_interrupt_dialog) {
                        need_interrupt_dialog = false;
                        if (rechargeView != null) {
                            Logger.log(TAG, "dismissDialog---");
                            rechargeView.dismissDialog();
                        }
                    }
                } else {
                    try {
                        // Polls the flag every 2 seconds while the watchdog is disarmed.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Logger.log(TAG, "线程挂了");
        }
    }


    /**
     * A single shared instance; checkWealth sets lastWealth and beginTime before each poll.
     */
    private class WealthApiListener implements ApiClient.ApiCallback {
        public int lastWealth;
        public long beginTime;

        @Override
        public void onResponse(JSONObject response) {
            long time = System.currentTimeMillis() - beginTime;
            gaApiTime(time, "更新财富的接口");

            // Compares the current ApiToken wealth against the baseline. While they are equal it
            // polls again after 2 seconds; once release() has nulled the handler, no further poll
            // is scheduled.
            if (lastWealth == ApiToken.userInfo.getWealth() && handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.requestWealth(wealthApiListener);
                    }
                }, 2000);
            } else {
                need_interrupt_dialog = false;
                if (interruptDialogCount != null) {
                    interruptDialogCount.interrupt();
                }

                if (rechargeView != null) {
                    rechargeView.dismissDialog();
                    // The toast appends the gain; for example, a baseline of 100 and a new balance
                    // of 160 append 60.
                    rechargeView.showToast(context.getResources().getString(AppResources.StringRes.recharge_success)
                            + (ApiToken.userInfo.getWealth() - lastWealth));
                }
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            // A failed request ends polling and closes the dialog, and still shows the toast with
            // the difference from the baseline.
            long time = System.currentTimeMillis() - beginTime;
            gaApiTime(time, "更新财富的接口（点卡），失败");
            need_interrupt_dialog = false;
            if (interruptDialogCount != null) {
                interruptDialogCount.interrupt();
            }

            if (rechargeView != null) {
                rechargeView.dismissDialog();
                rechargeView.showToast(context.getResources().getString(AppResources.StringRes.recharge_success)
                        + (ApiToken.userInfo.getWealth() - lastWealth));
            }
        }
    }


    /**
     * Uses whatever type changeRechargeType last set, RECHARGE_GOOGLE by default.
     */
    public void recharge(Object data) {
        startTime = 0;
        _payTypeManager.recharge(_recharge_type, data);
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_RECHARGE_ITEM_CLICK);
    }

    /**
     * Implemented by the screen. Its calls may come from network callbacks and, for dismissDialog,
     * from the watchdog thread.
     */
    public static interface RechargeView {
        void initProductLists(List<RecyclerAdapterModel> products, String platform);

        void dismissDialog();

        void showProgressDialog(String msg);

        void showToast(int id);

        void showToast(String msg);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever PayTypeManager reports, which lets the caller know whether the activity
        // result was consumed.
        return _payTypeManager.handleActivityResult(requestCode, resultCode, data);
    }

    private void gaApiTime(long time, String apiName) {
        // Buckets the elapsed milliseconds by upper bound: 1000 counts as "1s内", 1500 as "2s内" and
        // 5001 as "6s以上".
        if (time <= 1000) {
            AnalyticsTracker.getInstance().sendEvent("充值界面", "充值相关接口访问时间", apiName + " : 1s内", 1L);
        } else if (time <= 2000) {
            AnalyticsTracker.getInstance().sendEvent("充值界面", "充值相关接口访问时间", apiName + " : 2s内", 1L);
        } else if (time <= 3000) {
            AnalyticsTracker.getInstance().sendEvent("充值界面", "充值相关接口访问时间", apiName + " : 3s内", 1L);
        } else if (time <= 4000) {
            AnalyticsTracker.getInstance().sendEvent("充值界面", "充值相关接口访问时间", apiName + " : 4s内", 1L);
        } else if (time <= 5000) {
            AnalyticsTracker.getInstance().sendEvent("充值界面", "充值相关接口访问时间", apiName + " : 5s内", 1L);
        } else {
            AnalyticsTracker.getInstance().sendEvent("充值界面", "充值相关接口访问时间", apiName + " : 6s以上", 1L);
        }
    }


    public void release() {
        // The manager is released and nulled, so the methods that delegate to it must not be
        // called after this.
        _payTypeManager.release();
        _payTypeManager = null;

        handler = null;
        // Nulling the view ends the watchdog loop on its next check.
        rechargeView = null;
        interruptDialogCount = null;
    }
}
