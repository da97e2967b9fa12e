/*
 * Withdrawal history screen that wires the back button to finish and sets its header title from a
 * string resource.
 */
package media.itsme.common.activity.recharge;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import media.itsme.common.AppResources;

public class AccountWithDrawHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.account_withdraw_history);
        initListener();
    }

    private void initListener(){
        this.findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the activity, returning to AccountGainActivity when it was opened
                // from that screen's header button.
                AccountWithDrawHistoryActivity.this.finish();
            }
        });

        TextView tv_title = (TextView) this.findViewById(AppResources.IdRes.title);
        tv_title.setText(this.getString(AppResources.StringRes.charge_withdraw_history));

        ListView view = (ListView) this.findViewById(AppResources.IdRes.listview);
    }
}
