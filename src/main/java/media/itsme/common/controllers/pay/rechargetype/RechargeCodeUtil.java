/*
 * Translates a VN payment result code into the string resource id of a user message, using a table
 * filled on the first lookup.
 */
package media.itsme.common.controllers.pay.rechargetype;

import android.util.SparseArray;

import media.itsme.common.AppResources;

public class RechargeCodeUtil {
    /**
     * Maps each result code to a message resource; null until getVnErrorMessageResId first needs
     * it.
     */
    private static SparseArray<Integer> _vnPayCodeMap;

    private static void initVnPayCode(){
        _vnPayCodeMap = new SparseArray<>();

        // Code 0 gets the notify-failure text and 1 the success text; the negative and positive
        // codes after them share the verification-failure text.
        _vnPayCodeMap.put(0, AppResources.StringRes.recharge_notify_fail);
        _vnPayCodeMap.put(1, AppResources.StringRes.recharge_success);
        _vnPayCodeMap.put(-2, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(-3, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(-10, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(-11, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(-24, AppResources.StringRes.str_payment_verify_fail);

        _vnPayCodeMap.put(4, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(5, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(11, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(14, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(24, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(50, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(51, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(52, AppResources.StringRes.str_payment_verify_fail);

        _vnPayCodeMap.put(53, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(55, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(56, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(57, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(58, AppResources.StringRes.str_payment_verify_fail);

        _vnPayCodeMap.put(59, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(60, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(61, AppResources.StringRes.str_payment_verify_fail);
        _vnPayCodeMap.put(62, AppResources.StringRes.str_payment_verify_fail);

        // These codes share the unable-to-charge text.
        _vnPayCodeMap.put(3, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(7, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(8, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(9, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(10, AppResources.StringRes.str_payment_uable_charged);
        // Code 11 was already put with the verification-failure text; SparseArray.put replaces it,
        // so 11 resolves to the unable-to-charge text.
        _vnPayCodeMap.put(11, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(12, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(13, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(63, AppResources.StringRes.str_payment_uable_charged);

        _vnPayCodeMap.put(64, AppResources.StringRes.str_payment_uable_charged);
        _vnPayCodeMap.put(99, AppResources.StringRes.str_payment_uable_charged);
    }

    /**
     * The table is built on first use and reused after that. A code it lacks gives 0.
     */
    public static int getVnErrorMessageResId(int vn_code){
        if (_vnPayCodeMap==null){
            initVnPayCode();
        }
        // For example, 51 yields str_payment_verify_fail and 99 yields str_payment_uable_charged,
        // while an unlisted code such as 6 yields 0 instead of a message resource.
        return _vnPayCodeMap.get(vn_code, 0);
    }
}
