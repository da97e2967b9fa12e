/*
 * Screen holding the income-withdrawals layout, opened by AccountGainActivity on event type 823;
 * it sets only its content view.
 */
package media.itsme.common.activity.recharge;

import android.os.Bundle;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;

public class IncomeWithdrawalsActivity extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.layout_income_withdrawals);
    }
}
