/*
 * Pays by BluePay cash card (12call, happy or truemoney) and confirms the top-up by polling the
 * user's wealth. recharge() needs an initialised BluePayClient, starts payByCashcard and handles
 * its callback. On success it waits two seconds and starts CashCardWealthApiListener, which asks
 * the server again every two seconds until the wealth changes, then reports the gained coins once.
 * Failures go to the toast listener, the RechargeResultListener, analytics and the server report
 * in onErrorRecharge. The Handler, isReportRecharge, _payType and coins are shared between
 * recharge() and the polling listener, and release() stops pending polls.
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
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.pay.RechargeResultListener;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.AppsFlyerTracker;

import org.json.JSONObject;

public class CashCardRechargeType implements RechargeType {
    private Context context;
    /**
     * Created in the constructor with no Looper argument, so it posts to the constructing thread's
     * Looper, which that thread must have; every delayed wealth request runs through it.
     */
    Handler handler;
    PayTypeListener _payTypeListener;
    BluePayClient _bluePayClient;

    /**
     * Reset to false at each payment start and set to true after the first success report, so
     * repeated wealth responses report one recharge only once.
     */
    private boolean isReportRecharge = false;
    /**
     * Holds the card name chosen by recharge(); the poller passes it to onRechargeSuccess as the
     * product id.
     */
    private String _payType = "";
    /**
     * Coins gained by the last confirmed top-up, computed by the poller; onErrorResponse also
     * appends it to its toast.
     */
    private int coins;

    public CashCardRechargeType(Context context, BluePayClient bluePayClient) {
        this.context = context;
        this._bluePayClient = bluePayClient;
        handler = new Handler();
    }

    /**
     * The recharge arg must be one of these three Integer values; any other value makes recharge()
     * return before paying.
     */
    public static final int TYPE_CASHCARD_TRUEMONEY = 1;
    public static final int TYPE_CASHCARD_12CALL = 2;
    public static final int TYPE_CASHCARD_HAPPY = 3;


    @Override
    public void recharge(Object arg) {
        // When the SDK is not ready this only starts initialisation and shows a toast; no payment
        // is made, so the caller has to call recharge() again after init completes.
        if (!_bluePayClient.isBluepayInit()) {
            _bluePayClient.init();
            if (_payTypeListener != null) {
                _payTypeListener.showToast("has not init");
            }
        } else {
            isReportRecharge = false;
            // Unboxing throws if arg is null or not an Integer.
            final int type = (Integer) arg;
            final String customId = String.valueOf(ApiToken.getCurrentUser().id);
            // The same id is sent to BluePay, given to the wealth poller as the purchase id and
            // put in any failure report, linking all three.
            final String transationId = _bluePayClient.generateTranId();
            Log.i("aaa", "customId:" + customId + ",transationId :" + transationId);
            // Each branch records the card name used as the BluePay pay type and sends a per-card
            // analytics event.
            if (type == TYPE_CASHCARD_12CALL) {
                String _12call = "12call";
                _payType = _12call;
                AnalyticsTracker.getInstance().sendEvent("充值界面", _12call + "充值", "" + ApiToken.getUid(), 1L);
            } else if (type == TYPE_CASHCARD_HAPPY) {
                String _happy = "happy";
                _payType = _happy;
                AnalyticsTracker.getInstance().sendEvent("充值界面", _happy + "充值", "" + ApiToken.getUid(), 1L);
            } else if (type == TYPE_CASHCARD_TRUEMONEY) {
                String _trueMoney = "truemoney";
                _payType = _trueMoney;
                AnalyticsTracker.getInstance().sendEvent("充值界面", _trueMoney + "充值", "" + ApiToken.getUid(), 1L);
            } else {
                return;
            }
            // BluePay receives the Activity, user id, transaction id, a fixed props name and the
            // card type; the outcome arrives asynchronously in onFinished.
            BluePay.getInstance().payByCashcard((Activity) context, customId, transationId, "PropsName",
                    _payType, "", null, new IPayCallback() {
                        @Override
                        public void onFinished(int i, BlueMessage blueMessage) {
                            // Only i == 1 with message code 200 is treated as success. Every other
                            // combination is reported as a failure to the UI, the result listener,
                            // analytics and the server (a null message only to the first two).
                            if (i == 1) {    //充值是异步的，不见得成功
                                if (blueMessage != null && blueMessage.getCode() == 200) {
                                    // success
                                    if (_payTypeListener != null) {
                                        // This loading dialog stays open until the poller sees the
                                        // new wealth or its request fails.
                                        _payTypeListener.showDialog(context.getResources().getString(AppResources.StringRes.recharge_loading));
                                        _payTypeListener.showToast(context.getResources().getString(AppResources.StringRes.recharge_success));
                                    }

                                    if (handler != null) {
                                        // The wealth baseline is read inside run(), two seconds
                                        // after the callback, and every later poll compares
                                        // against that value.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //充值成功，去更新钱
                                                ApiClient.requestWealth(new CashCardWealthApiListener(ApiToken.user.getWealth(), transationId));
                                            }
                                        }, 2000L);
                                    }
                                } else {
                                    if (_payTypeListener != null) {
                                        _payTypeListener.showToast("code:" + (blueMessage != null ? blueMessage.getCode() : null) + " ,RESULT_FAIL");
                                    }
                                    if (resultListener != null) {
                                        resultListener.onRechargeFailure(0);
                                    }
                                    // A null message skips the server report because
                                    // onErrorRecharge reads its code and description.
                                    if (blueMessage != null) {
                                        onErrorRecharge(type, transationId, blueMessage);
                                    }
                                }
                                Log.i("aaa", "RESULT_SUCCESS,i:" + i + ",blueMessage.getCode() :" + (blueMessage != null ? blueMessage.getCode() : null));
                            } else {
                                int code = blueMessage.getCode();
                                if (_payTypeListener != null) {
                                    // Codes 508, 509, 510 and 501 map to the card-used,
                                    // card-missing, card-expired and no-network string resources;
                                    // any other code shows its raw number and description.
                                    if (code == 508) {
                                        _payTypeListener.showToast(AppResources.StringRes.cashcard_is_used);
                                    } else if (code == 509) {
                                        _payTypeListener.showToast(AppResources.StringRes.cashcard_pass_not_exist);
                                    } else if (code == 510) {
                                        _payTypeListener.showToast(AppResources.StringRes.cashcard_expir);
                                    } else if (code == 501) {
                                        _payTypeListener.showToast(AppResources.StringRes.network_no_avaliable);
                                    } else {
                                        _payTypeListener.showToast("FAILED,Code :" + code + ",Desc:" + blueMessage.getDesc());
                                    }
                                }
                                if (resultListener != null) {
                                    resultListener.onRechargeFailure(0);
                                }
                                // Every failure on this branch is also sent to analytics and the
                                // server through onErrorRecharge.
                                onErrorRecharge(type, transationId, blueMessage);
                                Log.i("aaa", "FAILED,i:" + i + ",blueMessage.getCode() :" + blueMessage.getCode() + ",blueMessage.getDesc():" + blueMessage.getDesc());
                            }

                        }
                    }
            );
        }
    }

    /**
     * Builds a JSON payload with card name, transaction id and uid, sends two analytics events for
     * a known type, then always calls exceptionReportRequest with the message code and
     * description. If building the JSON throws, the error is printed and the report still goes out
     * with the fields added so far.
     */
    private void onErrorRecharge(int type, String transationId, BlueMessage blueMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            int code = blueMessage.getCode();
            // This local shadows the field, so the card name stored by recharge() is left
            // unchanged; for a type outside the three constants productId is sent empty.
            String _payType = "";
            if (type == TYPE_CASHCARD_12CALL) {
                String _12call = "12call";
                _payType = _12call;
                AnalyticsTracker.getInstance().sendEvent("充值界面", _12call + "充值失败，code:" + code, "" + ApiToken.getUid(), 1L);
                AnalyticsTracker.getInstance().sendErrorEvent("充值失败Android_12call", transationId, "" + ApiToken.getUid(), 1L);
            } else if (type == TYPE_CASHCARD_HAPPY) {
                String _happy = "happy";
                _payType = _happy;
                AnalyticsTracker.getInstance().sendEvent("充值界面", _happy + "充值失败，code:" + code, "" + ApiToken.getUid(), 1L);
                AnalyticsTracker.getInstance().sendErrorEvent("充值失败Android_happy", transationId, "" + ApiToken.getUid(), 1L);
            } else if (type == TYPE_CASHCARD_TRUEMONEY) {
                String _trueMoney = "truemoney";
                _payType = _trueMoney;
                AnalyticsTracker.getInstance().sendEvent("充值界面", _trueMoney + "充值失败，code:" + code, "" + ApiToken.getUid(), 1L);
                AnalyticsTracker.getInstance().sendErrorEvent("充值失败Android_truemoney", transationId, "" + ApiToken.getUid(), 1L);
            }
            jsonObject.put("productId", _payType);
            jsonObject.put("orderId", "" + transationId);
            jsonObject.put("uid", "" + ApiToken.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ProtocolClient.exceptionReportRequest("CashCardRechargeType", blueMessage.getCode(), jsonObject.toString(), blueMessage.getDesc());
    }


    /**
     * No setup here; BluePay is initialised by BluePayClient, which recharge() triggers when
     * needed.
     */
    @Override
    public void init() {

    }

    @Override
    public void setPayTypeListener(PayTypeListener payTypeListener) {
        this._payTypeListener = payTypeListener;
    }

    RechargeResultListener resultListener;

    public void setResultListener(RechargeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void release() {
        if (handler != null) {
            // Removing callbacks with a null token cancels every queued wealth poll, and with
            // handler null a poller already running cannot schedule another.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        _bluePayClient = null;
        _payTypeListener = null;
        context = null;
    }

    @Override
    public int getRechargeType() {
        // Fixed id that identifies this recharge type to callers.
        return 102;
    }

    /**
     * Each instance carries the wealth baseline and transaction id, and a new instance with the
     * same values is created for every repeated poll.
     */
    private class CashCardWealthApiListener implements ApiClient.ApiCallback {

        private int lastWealth;
        private String transId;

        public CashCardWealthApiListener(int lastWealth, String transId) {
            this.lastWealth = lastWealth;
            this.transId = transId;
            beginTime = System.currentTimeMillis();
        }

        private long beginTime;

        @Override
        public void onResponse(JSONObject obj) {
            if (_payTypeListener != null) {
                _payTypeListener.gaTime(System.currentTimeMillis() - beginTime, "更新财富的接口（点卡）");
            }

            // Compares ApiToken.user's wealth with the baseline rather than reading obj. Example:
            // baseline 100 and wealth still 100 schedules another request in 2000 ms; wealth 250
            // gives coins 150, reported once.
            if (lastWealth == ApiToken.user.getWealth()) {
                //还未更新充值金额
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //重复请求
                            ApiClient.requestWealth(new CashCardWealthApiListener(lastWealth, transId));
                        }
                    }, 2000L);
                }
            } else {
                //已经更新了充值金额
                coins = ApiToken.user.getWealth() - lastWealth;
                Log.i("aaa", "cashcard ,coin:" + coins);
                if (!isReportRecharge) {
                    AppsFlyerTracker.getInstance().trackPurchase(transId, coins);
                    if (_payTypeListener != null) {
                        _payTypeListener.dismissDialog();
                        _payTypeListener.showToast(context.getResources().getString(AppResources.StringRes.recharge_success) + coins);
                    }
                    if (resultListener != null) {
                        resultListener.onRechargeSuccess(_payType, "" + coins);
                    }
                    isReportRecharge = true;
                }
            }
        }

        /**
         * A failed wealth request ends polling: the dialog closes, a toast is shown and
         * onRechargeFailure(1) is sent, while payment failures use 0.
         */
        @Override
        public void onErrorResponse(int statusCode, String message) {
            if (_payTypeListener != null) {
                _payTypeListener.gaTime(System.currentTimeMillis() - beginTime, "更新财富的接口（点卡），失败");
            }


            if (_payTypeListener != null) {
                _payTypeListener.dismissDialog();
                _payTypeListener.showToast(context.getResources().getString(AppResources.StringRes.recharge_success) + coins);
            }
            if (resultListener != null) {
                resultListener.onRechargeFailure(1);
            }

        }
    }
}
