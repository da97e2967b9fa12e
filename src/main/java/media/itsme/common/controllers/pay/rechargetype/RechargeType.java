/*
 * Contract that each payment method implements so the manager can configure it, find it by its
 * type id, start a purchase and release it.
 */
package media.itsme.common.controllers.pay.rechargetype;

public interface RechargeType {
    int EVENT_TYPE_APP_INTERFACE = 1;
    int EVENT_TYPE_SDK = 0;
    void setPayTypeListener(PayTypeListener payTypeListener);
    void init();
    void recharge(Object object);
    void release();
    int getRechargeType();
}
