/*
 * Earnings screen that routes the user on to the withdrawal pages. Clicks on back, the account
 * row, the withdraw button and the header's right button all go through one onClick that branches
 * on the view id. Event deliveries of types 107, 823 and 118 either call upateUI, open
 * IncomeWithdrawalsActivity or call onSlidingFinished. As an AccountController.AccountView, its
 * changeAccountState decides whether the account text opens WithDrawAccountActivity.
 */
package media.itsme.common.activity.recharge;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.pay.AccountController;
import media.itsme.common.event.BaseEvent;

public class AccountGainActivity extends SlidingBaseUIActivity implements View.OnClickListener, AccountController.AccountView {

    /**
     * Assigned in initListener; changeAccountState dereferences it, so that callback must not
     * arrive before onCreate has run initListener.
     */
    private TextView text_account = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.account_my_gain);
        initListener();
        upateUI();
        this.registerEventBus();
        // The subscriber is registered before the account request goes out, so a reply event
        // posted for it has a registered receiver.
        ApiClient.requestAccountInfo(null);
    }

    private void initListener() {
        this.findViewById(AppResources.IdRes.back).setOnClickListener(this);
        this.findViewById(AppResources.IdRes.layout_account).setOnClickListener(this);
        this.findViewById(AppResources.IdRes.btn_withdraw_cash).setOnClickListener(this);
        TextView tv_title = (TextView) this.findViewById(AppResources.IdRes.title);
        tv_title.setText(this.getString(AppResources.StringRes.userhome_my_gain));
        text_account = (TextView) this.findViewById(AppResources.IdRes.text_account);

        // The header's rbtn is made visible here and routed through onClick to open the withdrawal
        // history.
        Button btn_withdrawHistory = (Button)this.findViewById(AppResources.IdRes.rbtn);
        btn_withdrawHistory.setVisibility(View.VISIBLE);
        btn_withdrawHistory.setOnClickListener(this);
    }

    protected void upateUI() {}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A click whose id matches none of the branches does nothing.
        if (id == AppResources.IdRes.back) {
            this.finish();
        } else if (id == AppResources.IdRes.layout_account) {
            // show() comes first because AlertDialog installs its own content when shown; setting
            // the window's content view afterwards replaces it, and the cancel and bind views
            // exist only in that layout.
            final AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
            mAlertDialog.setCancelable(true);
            mAlertDialog.show();

            Window window = mAlertDialog.getWindow();
            window.setBackgroundDrawableResource(AppResources.DrawableRes.dialog_white_bg);
            window.setContentView(AppResources.LayoutRes.dialog_bind_account);
            TextView cancel = (TextView) window.findViewById(AppResources.IdRes.cancel);
            TextView bind = (TextView) window.findViewById(AppResources.IdRes.bind_account);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialog.dismiss();
                }
            });

            bind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccountGainActivity.this, AccountConversionListActivity.class);
                    AccountGainActivity.this.startActivity(intent);
                }
            });

        } else if (id == AppResources.IdRes.btn_withdraw_cash) {
            Intent intent = new Intent(this, AccountWithDrawCashConfirmActivity.class);
            startActivity(intent);
        } else if (id == AppResources.IdRes.rbtn) {
            Intent intent = new Intent(this, AccountWithDrawHistoryActivity.class);
            startActivity(intent);
        } else if (id == AppResources.IdRes.text_account) {
            Intent intent = new Intent(this, WithDrawAccountActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void showDialog() {

    }


    public void onEventMainThread(BaseEvent eventBase) {
        int eventType = eventBase.getType();
        // Type 107 calls the overridable upateUI hook.
        if (eventType == 107) {
            upateUI();
        } else if (eventType == 823) {
            Intent intent = new Intent(this,IncomeWithdrawalsActivity.class);
            startActivity(intent);
        } else if (eventType == 118) {
            onSlidingFinished();
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void changeAccountState(boolean isBind, String account) {
        // A bound account drops the click listener so the text no longer opens
        // WithDrawAccountActivity; an unbound one reattaches this activity so onClick's
        // text_account branch runs. The text is set in both cases.
        if (isBind) {
            text_account.setOnClickListener(null);
        } else {
            text_account.setOnClickListener(this);
        }
        text_account.setText(account);
    }

}
