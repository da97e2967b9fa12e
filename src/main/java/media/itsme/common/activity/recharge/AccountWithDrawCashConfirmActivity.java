/*
 * First step of a cash withdrawal: sets the header title and, on confirm, opens
 * AccountWithDrawCashSuccessActivity, while back closes this screen.
 */
package media.itsme.common.activity.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;

public class AccountWithDrawCashConfirmActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.account_withdraw_cash_confirm);
        initListener();
    }

    private void initListener() {
        this.findViewById(AppResources.IdRes.back).setOnClickListener(this);
        this.findViewById(AppResources.IdRes.btn_ok).setOnClickListener(this);
        TextView tv_title = (TextView) this.findViewById(AppResources.IdRes.title);
        tv_title.setText(this.getString(AppResources.StringRes.charge_withdraw_cash_confirm));
    }

    @Override
    public void onClick(View v) {
        // The activity is the single listener for both back and btn_ok, so the view id picks the
        // action.
        int id = v.getId();

        if (id == AppResources.IdRes.back) {
            this.finish();
        } else if (id == AppResources.IdRes.btn_ok) {
            Intent intent = new Intent(this, AccountWithDrawCashSuccessActivity.class);
            startActivity(intent);
        }
    }
}
