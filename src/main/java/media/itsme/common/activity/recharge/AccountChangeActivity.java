/*
 * Shows the user's account balance, with a back button and a button that opens BillingActivity.
 * The balance is first drawn from the value cached in the ApiToken singleton, then an account-info
 * request is sent. When event type 107 arrives, the same field is redrawn from that cache, so the
 * screen relies on the request path updating ApiToken before it posts the event.
 */
package media.itsme.common.activity.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.activity.BillingActivity;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;

public class AccountChangeActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.account_charge);
        initListener();
        this.registerEventBus();
    }

    private void initListener() {
        this.findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountChangeActivity.this.finish();
            }
        });

        TextView tv_title = (TextView) this.findViewById(AppResources.IdRes.title);
        tv_title.setText(this.getString(AppResources.StringRes.userhome_my_account));

        TextView t = (TextView) this.viewById(AppResources.IdRes.txt_balance);
        // String concatenation hands setText a CharSequence; a bare int passed to setText would
        // instead be read as a string resource id.
        t.setText("" + ApiToken.getInstance().getBalance());
        // Ask the server for fresh account data; the reply arrives as event 107
        ApiClient.requestAccountInfo(null);

        this.findViewById(AppResources.IdRes.appbilling_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountChangeActivity.this, BillingActivity.class));
            }
        });
    }

    public void onEventMainThread(BaseEvent eventBase) {
        // The event's payload is not read; the value shown is taken again from ApiToken.
        if (eventBase.getType() == 107) {
            TextView t = (TextView) this.viewById(AppResources.IdRes.txt_balance);
            t.setText("" + ApiToken.getInstance().getBalance());
        }
    }

}
