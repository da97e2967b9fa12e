/*
 * Callbacks a recharge method uses to reach the screen: toasts, a loading dialog, a wealth refresh
 * and two more hooks.
 */
package media.itsme.common.controllers.pay.rechargetype;

public interface PayTypeListener {
    void showToast(String str);
    void showToast(int msgId);
    void showDialog(String msg);
    void dismissDialog();
    void checkWealth();
    void gaTime(long time,String str);
    void productInit(String productName);
}
