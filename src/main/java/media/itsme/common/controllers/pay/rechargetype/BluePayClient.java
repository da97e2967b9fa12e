/*
 * Wraps BluePay SDK initialisation for the cash-card flow and remembers whether it succeeded.
 * init() starts the SDK with this object as its callback, and initComplete() later sets the flag,
 * posts an EventBus event on success and closes the dialog through the listener.
 * CashCardRechargeType checks isBluepayInit() before each payment and calls generateTranId() once
 * per order.
 */
package media.itsme.common.controllers.pay.rechargetype;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bluepay.interfaceClass.BlueInitCallback;
import com.bluepay.pay.Client;
import com.bluepay.pay.ClientHelper;

import de.greenrobot.event.EventBus;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.api.ApiToken;

class BluePayClient implements BlueInitCallback {
    private PayTypeListener _payTypeListener;
    private Context _context;

    public BluePayClient(Context context) {
        _context = context;
    }

    private boolean isInitBluepay = false;

    public void init() {
        // The context must be an Activity or this cast throws ClassCastException; productInit
        // below runs as soon as this call returns, before initComplete reports the outcome.
        Client.init((Activity) _context, this);
        if (_payTypeListener != null) {
            _payTypeListener.productInit("th_bluepay");
        }
    }

    public void setOnPayTypeListener(PayTypeListener payTypeListener) {
        _payTypeListener = payTypeListener;
    }

    @Override
    public void initComplete(String s, String s1) {
        Log.i("aaa", "s:" + s + ",s1:" + s1);
        // Only the exact string "200" sets the flag; a null or any other code shows the failure
        // toast instead.
        if (s != null && s.equals("200")) {
            isInitBluepay = true;
            EventBus.getDefault().post(new BaseEvent(901));
        } else {
            if (_payTypeListener != null) {
                _payTypeListener.showToast("initFail ,code:" + s);
            }
        }
        if (_payTypeListener != null) {
            _payTypeListener.dismissDialog();
        }
    }

    public boolean isBluepayInit() {
        return isInitBluepay;
    }

    /**
     * 交易id：BluePay生成的tid + "_" + 用户id
     */
    public String generateTranId() {
        // Needs a logged-in current user; the user id after the underscore ties each transaction
        // to its payer.
        return ClientHelper.generateTid() + "_" + String.valueOf(ApiToken.getCurrentUser().id);
    }
}
