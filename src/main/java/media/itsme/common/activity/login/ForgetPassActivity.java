/*
 * Collects an email address for a password reset, checks it locally, asks the server to send a
 * verification code through ApiClient.requestVerificationCode, and on success opens
 * ResetPassActivity with the address as the "email" extra. A RippleBtnController runs the single
 * action button, switching between normal, loading and error hints, and its click callback is the
 * only way into sendVerificationCode. The _email field remembers the last address the server
 * accepted, so a second press with the same address skips the request. The activity registers on
 * the event bus in onCreate, unregisters in onDestroy, and closes itself when an event of type 405
 * arrives.
 */
package media.itsme.common.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.utils.SnackbarUtil;
import media.itsme.common.utils.StringUtils;

import org.json.JSONObject;

/**
 * 忘记密码activity
 */

public class ForgetPassActivity extends SlidingBaseUIActivity implements RippleBtnController.RippleBtnListener {

    /**
     * Assigned in initUI and read only when the button is pressed.
     */
    EditText editText_Email;

    RippleBtnController _rippleBtnController;
    /**
     * Holds the last address for which the server answered dm_error 0, otherwise null; every
     * failed response and every network error sets it back to null, so only an address the server
     * has just confirmed can take the shortcut past the request.
     */
    private String _email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_forgetpass);

        _rippleBtnController = new RippleBtnController(findViewById(AppResources.id.ripple_layout_btn));

        _rippleBtnController.init();
        _rippleBtnController.setRippleBtnListener(this);

        // Both hints use the same string, so the button label does not change while the request
        // runs; only the controller's state changes.
        _rippleBtnController._text_normal_hint=AppResources.string.send_verification_code;
        _rippleBtnController._text_loading_hint=AppResources.string.send_verification_code;

        _rippleBtnController.showNormalHint();

        initUI();

        registerEventBus();

    }

    private void initUI() {

        findViewById(AppResources.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(AppResources.id.title);
        title.setText(getString(AppResources.string.forget_password));

        editText_Email = (EditText) findViewById(AppResources.id.email_edit);
    }

    private void sendVerificationCode(){
        final String email = editText_Email.getText().toString();
        if(StringUtils.isBlank(email)){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(AppResources.id.snackbar), this,
                    getResources().getString(AppResources.string.email_empty));
            return;
        }

        if(!StringUtils.isValidEmail(email)){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(AppResources.id.snackbar), this,
                    getResources().getString(AppResources.string.email_incorrect));
            return;
        }

        if(_email != null && _email.equals(email)){
            Intent intent = new Intent(this,ResetPassActivity.class);
            intent.putExtra("email",email);
            startActivity(intent);
            return;
        }

        // Loading is shown before the request and replaced in every callback branch.
        _rippleBtnController.showLoadingHint();
        ApiClient.requestVerificationCode(email, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null) {
                    // optInt from org.json yields 0 when the key is missing or not a number, so a
                    // response without "dm_error" takes the success branch.
                    int dm_error = response.optInt("dm_error");
                    if(dm_error == 5){
                        _rippleBtnController.showErrorHint(AppResources.string.email_not_register_hint);
                    } else if(dm_error == 6) {
                        _rippleBtnController.showErrorHint(AppResources.string.email_incorrect);
                    } else if(dm_error == 0) {
                        _email = email;
                        _rippleBtnController.showNormalHint();
                        Intent intent = new Intent(ForgetPassActivity.this,ResetPassActivity.class);
                        intent.putExtra("email",email);
                        startActivity(intent);
                        // Returning here skips the reset below, so the accepted address stays
                        // cached for the shortcut.
                        return;
                    } else {
                        Log.i("SlidingBaseUIActivity","dm_error:" + dm_error);
                        _rippleBtnController.showErrorHint(AppResources.string.str_error);
                    }
                } else {
                    Log.i("SlidingBaseUIActivity","response is null");
                    _rippleBtnController.showErrorHint(AppResources.string.str_error);
                }
                // Reached by every non-success branch, which forces a fresh request on the next
                // press.
                _email = null;
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                _rippleBtnController.showErrorHint(AppResources.string.network_error);
                _email = null;
            }
        });
    }

    @Override
    public void onNormalHint() {
    }

    @Override
    public void onLoadingHint() {
    }

    @Override
    public void onErrorHint() {

    }

    @Override
    public void rippleBtnClick(View view) {
        sendVerificationCode();
    }

    /**
     * Event type 405 closes this screen; every other type is ignored.
     */
    public void onEventMainThread(BaseEvent baseEvent) {
        int type = baseEvent.getType();
        if(type == 405){
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is released after super.onDestroy, then the event bus registration made
        // in onCreate is removed.
        _rippleBtnController.onDestroy();
        unregisterEventBus();
    }
}
