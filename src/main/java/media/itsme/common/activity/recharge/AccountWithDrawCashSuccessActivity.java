/*
 * Result screen launched once a withdrawal is confirmed; it sets its header title and finishes
 * when back is pressed, with no other input or data.
 */
package media.itsme.common.activity.recharge;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;

public class AccountWithDrawCashSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.account_withdraw_cash_success);
        initListener();
    }

    private void initListener(){
        this.findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the activity beneath it on the back stack, the confirm
                // screen when opened from there.
                AccountWithDrawCashSuccessActivity.this.finish();
            }
        });

        TextView tv_title = (TextView) this.findViewById(AppResources.IdRes.title);
        tv_title.setText(this.getString(AppResources.StringRes.income_withdraw_title));
    }
}
