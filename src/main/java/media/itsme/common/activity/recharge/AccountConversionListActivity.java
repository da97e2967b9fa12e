/*
 * Static screen that sets its header title and closes when back is pressed; the activity itself is
 * the click listener, attached to the back view alone.
 */
package media.itsme.common.activity.recharge;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;

public class AccountConversionListActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.account_conversion_list);
        initListener();
    }

    private void initListener(){
        this.findViewById(AppResources.IdRes.back).setOnClickListener(this);

        TextView tv_title = (TextView) this.findViewById(AppResources.IdRes.title);
        tv_title.setText(this.getString(AppResources.StringRes.charge_exchange));
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view falls through with no action.
        if(v.getId() == AppResources.IdRes.back){
            this.finish();
        }
    }
}
