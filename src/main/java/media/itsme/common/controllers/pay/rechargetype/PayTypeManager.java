/*
 * Builds the list of available recharge methods for the build's channel and routes purchase
 * requests and activity results to them. The constructor reads the stored
 * KEY_RECHARGE_CHECK_DEPOSIT_VALUE flag. initAllPayType() must run before recharge(), because
 * every lookup searches only the list it fills. Google billing is always added first. The
 * BluePay-based LINE Pay and cash card methods and the VN method follow for the dailybuild and
 * website channels and for other named channels, and for the googlepay channel only when the flag
 * is 1.
 */
package media.itsme.common.controllers.pay.rechargetype;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.pay.RechargeResultListener;
import media.itsme.common.utils.PrefsUtils;

import com.braletro.tookkit.log.Logger;

public class PayTypeManager {

    private static final String TAG = "PayTypeManager";
    private static int SEND_GOLD = 1000;
    /**
     * True only when the stored value is exactly 1; any other value, including the default 0,
     * keeps it false.
     */
    private boolean isAllowPayOther = false;
    Context context;
    /**
     * Registered methods in insertion order; each lookup returns the first match.
     */
    List<RechargeType>  list ;

    public PayTypeManager(Context context) {
        this.context = context ;
        list = new ArrayList<>();

        int access = (int) PrefsUtils.get(context, "KEY_RECHARGE_CHECK_DEPOSIT_VALUE", 0);
        if (access == 1) {
            isAllowPayOther = true;
        }
        if (BuildConfig.isDebug)
            Logger.d(TAG, "access->" + access);
    }

    public void initAllPayType(PayTypeListener payTypeListener, RechargeResultListener resultListener) {
        String channelName = TurtleApplication.getInstance().getChannelName();
        Logger.d(TAG, "channelName->"+channelName + "; getPackageName->"+context.getPackageName());
        // With no channel name only Google billing is offered.
        if (channelName != null) {
            if(channelName.equals(context.getResources().getString(AppResources.StringRes.dailybuild)) || channelName.equals(context.getResources().getString(AppResources.StringRes.website))) {
                GoogleRechargeType googleRechargeType = new GoogleRechargeType(context);
                googleRechargeType.setPayTypeListener(payTypeListener);
                googleRechargeType.setResultListener(resultListener);
                googleRechargeType.init();
                googleRechargeType.checkGooglePlayCanUse();
                list.add(googleRechargeType);

                initOtherPayPlatform(payTypeListener,resultListener);
            } else if (channelName.equals(context.getResources().getString(AppResources.StringRes.googlepay))) {
                GoogleRechargeType googleRechargeType = new GoogleRechargeType(context);
                googleRechargeType.setPayTypeListener(payTypeListener);
                googleRechargeType.setResultListener(resultListener);
                googleRechargeType.init();
                list.add(googleRechargeType);
                googleRechargeType.checkGooglePlayCanUse();
                if (isAllowPayOther) {
                    initOtherPayPlatform(payTypeListener,resultListener);
                }
            } else {
                // Any other named channel gets every method, the same as dailybuild and website.
                GoogleRechargeType googleRechargeType = new GoogleRechargeType(context);
                googleRechargeType.setPayTypeListener(payTypeListener);
                googleRechargeType.setResultListener(resultListener);
                googleRechargeType.init();
                list.add(googleRechargeType);
                googleRechargeType.checkGooglePlayCanUse();
                initOtherPayPlatform(payTypeListener,resultListener);
            }

        } else {
            GoogleRechargeType googleRechargeType = new GoogleRechargeType(context);
            googleRechargeType.setPayTypeListener(payTypeListener);
            googleRechargeType.setResultListener(resultListener);
            googleRechargeType.init();
            list.add(googleRechargeType);

            googleRechargeType.checkGooglePlayCanUse();
        }

    }

    /**
     * Appends after Google, giving the list order Google, LINE Pay, cash card, VN.
     */
    private void initOtherPayPlatform(PayTypeListener payTypeListener,RechargeResultListener resultListener){
        initBluePay(payTypeListener,resultListener);

        VNRechargeType vnRechargeType = new VNRechargeType(context);
        vnRechargeType.setPayTypeListener(payTypeListener);
        vnRechargeType.setResultListener(resultListener);
        vnRechargeType.init();
        list.add(vnRechargeType);

    }

    private void initBluePay(PayTypeListener payTypeListener,RechargeResultListener resultListener) {
        // One BluePayClient is shared by LINE Pay and cash card, so its init state applies to
        // both; LINE Pay calls init again if the client is still not ready at purchase time.
        BluePayClient bluePayClient = new BluePayClient(context);
        bluePayClient.setOnPayTypeListener(payTypeListener);
        bluePayClient.init();

        LinePayRechargeType linePayRechargeType = new LinePayRechargeType(context,bluePayClient);
        linePayRechargeType.setPayTypeListener(payTypeListener);
        linePayRechargeType.setResultListener(resultListener);

        // Cash card receives only the pay type listener here and no result listener.
        CashCardRechargeType cashCardRechargeType = new CashCardRechargeType(context,bluePayClient);
        cashCardRechargeType.setPayTypeListener(payTypeListener);
        list.add(linePayRechargeType);
        list.add(cashCardRechargeType);
    }

    /**
     * Hands the product to the first method whose getRechargeType() equals paytype; for example
     * 101 reaches LINE Pay. An id that matches nothing does nothing.
     */
    public void recharge(int  paytype ,Object product){
        int length = list.size();
        for (int i = 0; i < length; i++) {
            RechargeType rechargeType = list.get(i);
            if (rechargeType.getRechargeType()==paytype){
                rechargeType.recharge(product);
                break;
            }
        }

    }

    /**
     * Forwards to LINE Pay when it is registered; otherwise does nothing.
     */
    public void checkLinePayCallBack(){
        LinePayRechargeType linePay = getLinePay();
        if (linePay!=null){
            linePay.checkLinePayCallBack();
        }
    }

    private LinePayRechargeType getLinePay(){
        int length = list.size();
        for (int i = 0; i < length; i++) {
            RechargeType rechargeType = list.get(i);
            if (rechargeType instanceof LinePayRechargeType){
                return (LinePayRechargeType)rechargeType;
            }
        }
        return null;
    }

    /**
     * Only Google billing receives activity results; returns false when it is absent, otherwise
     * whatever it returns.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        GoogleRechargeType google = getGoogle();
        if (google!=null){
            return google.handleActivityResult(requestCode,resultCode,data);
        }
        return false;
    }

    private GoogleRechargeType getGoogle(){
        int length = list.size();
        for (int i = 0; i < length; i++) {
            RechargeType rechargeType = list.get(i);
            if (rechargeType instanceof GoogleRechargeType){
                return (GoogleRechargeType)rechargeType;
            }
        }
        return null;
    }


    /**
     * Releases every method but leaves them in the list.
     */
    public void release(){
        int length = list.size();
        for (int i = 0; i < length; i++) {
            RechargeType rechargeType = list.get(i);
            rechargeType.release();
        }

    }
}
