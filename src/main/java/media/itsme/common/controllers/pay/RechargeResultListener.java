/*
 * Callback for reporting the outcome of one payment attempt.
 */
package media.itsme.common.controllers.pay;

public interface RechargeResultListener {
    void onRechargeSuccess(String productId, String money);

    void onRechargeFailure(int errorCode);
}
