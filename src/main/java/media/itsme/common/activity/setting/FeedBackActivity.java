/*
 * Collects a feedback message and a reply email and sends them to the server. onCreate binds the
 * views and a ripple send button whose click runs sendFeedBack. sendFeedBack validates the input,
 * shows the button's loading state, stores the email and posts JSON through ApiClient. On success
 * a dialog appears whose OK button closes the screen; on failure the button shows an error hint.
 * onDestroy releases the controller and nulls it, and the error callback checks for that.
 */
package media.itsme.common.activity.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.AppResources;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.StringUtils;

import org.json.JSONObject;

public class FeedBackActivity extends SlidingBaseUIActivity implements View.OnClickListener, RippleBtnController.RippleBtnListener {

    EditText et_email;
    EditText et;
    ProgressDialog progressDialog;
    RippleBtnController _rippleBtnController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.layout_feed_back);
        initListern();
        registerEventBus();
    }

    /**
     * A type 118 bus event completes the sliding close.
     */
    public void onEventMainThread(BaseEvent event) {
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

    /**
     * The button's loading and normal hints both use the same send string.
     */
    private void initListern() {
        ImageButton back = (ImageButton) viewById(AppResources.IdRes.back);
        back.setOnClickListener(this);

        et = (EditText) viewById(AppResources.IdRes.et_content);
        et_email = (EditText) viewById(AppResources.IdRes.et_email);

        _rippleBtnController = new RippleBtnController(findViewById(AppResources.IdRes.ripple_layout_btn));
        _rippleBtnController.init();
        _rippleBtnController._text_loading_hint = AppResources.StringRes.send;
        _rippleBtnController._text_normal_hint = AppResources.StringRes.send;
        _rippleBtnController.showNormalHint();
        _rippleBtnController.setRippleBtnListener(this);

        // The email field is filled from the address stored by sendFeedBack, or else from the
        // login email. If both are empty, the field starts empty.
        String email = (String) PrefsUtils.get(getApplicationContext(), "KEY_FEEDBACK_EMAIL", "");
        if (TextUtils.isEmpty(email))
            email = (String) PrefsUtils.get(getApplicationContext(), "KEY_LOGIN_BY_EMAIL", "");
        et_email.setText(email);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.back) {
            finish();
        }
    }

    /**
     * 发送意见反馈
     */
    private void sendFeedBack() {
        // Checks run in order: content present, email present, email format. The first failure
        // shows a dialog and returns before any network call.
        String content = et.getText().toString();
        String email = et_email.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showAlertDialog(getString(AppResources.StringRes.feedback_content));
            return;
        }
        if (TextUtils.isEmpty(email)) {
            showAlertDialog(getString(AppResources.StringRes.feedback_email));
            return;
        }
        if (!StringUtils.isValidEmail(email)) {
            showAlertDialog(getString(AppResources.StringRes.email_incorrect));
            return;
        }
        // The loading state starts only after all checks pass.
        _rippleBtnController.showLoadingHint();
        hideKeyboard();

        // JSON errors are caught and printed, so the request still goes out with whatever fields
        // were set.
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            json.put("email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The email is stored before the request result is known, so it pre-fills the field next
        // time even if sending fails.
        PrefsUtils.put(getApplicationContext(), "KEY_FEEDBACK_EMAIL", email);
        ApiClient.sendFeedback(json.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject resp) {
                // When the activity is finishing, the success callback skips both the dialog and
                // the button reset.
                if (!isFinishing()) {
                    new AlertDialog.Builder(FeedBackActivity.this)
                            .setMessage(getString(AppResources.StringRes.feedback_upload_success))
                            .setPositiveButton(getString(AppResources.StringRes.action_ok), new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create().show();
                    _rippleBtnController.showNormalHint();
                }
            }

            @Override
            public void onErrorResponse(int code, String body) {
                // the controller is released once the activity is destroyed
                if (_rippleBtnController != null) {
                    _rippleBtnController.showErrorHint(AppResources.StringRes.feedback_upload_fail);
                }
            }
        });
    }

    /**
     * Shows a single-button message. OK dismisses and cancels the dialog, and any exception from
     * that is printed.
     */
    private void showAlertDialog(String msg) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(getString(AppResources.StringRes.action_ok), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).create().show();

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

    /**
     * Reached only while this activity is the button's registered listener.
     */
    @Override
    public void rippleBtnClick(View v) {
        sendFeedBack();
    }

    /**
     * Blank text, as judged by StringUtils.isBlank, removes this activity as the button listener
     * so clicks stop sending. Any other text restores the listener.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (StringUtils.isBlank(text.toString())) {
                _rippleBtnController.setRippleBtnListener(null);
            } else {// 不为空
                _rippleBtnController.setRippleBtnListener(FeedBackActivity.this);
            }
        }
    };

    /**
     * The controller is nulled after its own onDestroy, which is what the error callback checks
     * for.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _rippleBtnController.onDestroy();
        _rippleBtnController = null;
    }

}
