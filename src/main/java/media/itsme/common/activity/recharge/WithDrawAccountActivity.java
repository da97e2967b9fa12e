/*
 * Shows the account_withdraw layout and sets its title TextView to the account_withdraw string; it
 * has no other behavior, and onDestroy only calls super.
 */
package media.itsme.common.activity.recharge;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;

public class WithDrawAccountActivity  extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.account_withdraw);
        TextView tv_title = (TextView) this.findViewById(IdRes.title);
        tv_title.setText(getString(StringRes.account_withdraw));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
