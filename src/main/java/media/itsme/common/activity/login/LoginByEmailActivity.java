/*
 * Email-and-password login form: checks the fields locally, then calls
 * LoginController.loginWithEmail, with a RippleBtnController as the submit button. An EmailAccount
 * helper from SignUpActivity may prefill the address, and runtime permission results are passed to
 * it first. Results arrive as BaseEvents: 401 closes the screen, 106 turns a server error code
 * into a dialog or an error hint, and 115 carries an email and password that fill the fields and
 * start a login at once. The activity registers with the default EventBus in onCreate and
 * unregisters in onDestroy.
 */
package media.itsme.common.activity.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import media.itsme.common.AppResources;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.utils.LoginController;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.SnackbarUtil;
import media.itsme.common.utils.StringUtils;

import com.braletro.tookkit.log.Logger;

/**
 * 通过E-mail登录界面
 */
public class LoginByEmailActivity extends SlidingBaseUIActivity implements View.OnClickListener, RippleBtnController.RippleBtnListener {
    private LoginController _loginController ;
    private EditText _email;
    private EditText _pass;
    private RippleBtnController _rippleBtnController;
    /**
     * The prefill callback ignores blank results, so an empty lookup never clears what the user
     * typed.
     */
    private SignUpActivity.EmailAccount _emailAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.login_by_email_layout);
        EventBus.getDefault().register(this);
        _loginController = LoginController.getInstance();
        // A fresh session id is given to the shared LoginController each time this screen is
        // created.
        _loginController.setSessionId(ProtocolUtils.getSessionId());
        initUI();

        _rippleBtnController = new RippleBtnController(findViewById(AppResources.id.ripple_layout_btn));

        _rippleBtnController.init();
        _rippleBtnController.setRippleBtnListener(this);

        // Both hints use the login string, so the label stays the same while the request runs.
        _rippleBtnController._text_normal_hint=AppResources.string.login;
        _rippleBtnController._text_loading_hint=AppResources.string.login;

        _rippleBtnController.showNormalHint();

        _emailAccount = new SignUpActivity.EmailAccount(new SignUpActivity.EmailAccount.GetEmailListener() {
            @Override
            public void getEmail(String email) {
                if (!StringUtils.isBlank(email)) {
                    _email.setText(email);
                }
            }
        });


        // Runs after initUI so the email field exists when the callback writes to it.
        _emailAccount.getEmail(LoginByEmailActivity.this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper gets the permission result first; super handles it only when the helper
        // returns false or was never created.
        if (_emailAccount != null) {
            if (!_emailAccount.checkPermission(requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initUI() {
        TextView title = (TextView) findViewById(AppResources.id.title);
        title.setText(getString(AppResources.string.login_by_email));
        findViewById(AppResources.id.back).setOnClickListener(this);
        findViewById(AppResources.id.to_sign_up).setOnClickListener(this);
        _email = (EditText)findViewById(AppResources.id.email_edit);
        _pass = (EditText)findViewById(AppResources.id.password_edit);
        findViewById(AppResources.id.btn_forgetpass).setVisibility(View.VISIBLE);
        findViewById(AppResources.id.btn_forgetpass).setOnClickListener(this);
        TextView textView =(TextView) findViewById(AppResources.id.txt_terms);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        findViewById(AppResources.id.txt_terms).setOnClickListener(this);
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == AppResources.id.to_sign_up){
                startActivity( new Intent(this,SignUpActivity.class));
        }else if(id == AppResources.id.back){
            finish();
        }else if(id == AppResources.id.btn_forgetpass) {
            startActivity( new Intent(this, ForgetPassActivity.class));
        } else if(id == AppResources.id.txt_terms) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("KEY", "ABOUT_TERMS");
            startActivity(intent);
        }
    }

    /**
     * E-mail登录
     */
    private void loginEmail(){
        // Checks run in order and the first failure shows one snackbar: blank email, bad format,
        // blank password, then a password shorter than 6 characters. For example, "abc12" (5
        // characters) is rejected and "abc123" passes.
        String email = _email.getText().toString();
        String pass = _pass.getText().toString();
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
        if(StringUtils.isBlank(pass)){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(AppResources.id.snackbar), this,
                    getResources().getString(AppResources.string.pass_empty));
            return;
        }
        if(pass.length()<6){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(AppResources.id.snackbar), this,
                    getResources().getString(AppResources.string.pass_length_incorrect));
            return;
        }
        // The email is saved before the request, so LoginActivity sends the user to this form next
        // time even if this login fails.
        PrefsUtils.put(this, "KEY_LOGIN_BY_EMAIL", email);
        // Loading is shown first; the result comes back later as a type 106 event or a closing 401
        // event.
        _rippleBtnController.showLoadingHint();
        _loginController.loginWithEmail(email, pass);
    }


    public void onEventMainThread(BaseEvent baseEvent){

        int type = baseEvent.getType();

        if(type == 401){
            finish();
        }

        if(type == 106){
            Logger.error("SlidingBaseUIActivity", "login failed");
            // The param is cast to int: 404 resets the button and opens a dialog offering sign-up,
            // 403 shows the wrong-password hint, and any other code shows the generic failure
            // hint.
            int err = (int)baseEvent.getParam();
            if(err == 404){
                _rippleBtnController.showNormalHint();
                String error_msg = getString(AppResources.string.username_not_exist);
                DialogTips dialogTips = new DialogTips(this);
                dialogTips.setContent(error_msg);
                dialogTips.setPosBtnText(getString(AppResources.string.sign_up));
                dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                    @Override
                    public void clickYesButton() {
                        startActivity(new Intent(LoginByEmailActivity.this, SignUpActivity.class));
                    }

                    @Override
                    public void clickCancelButton() {

                    }
                });
                dialogTips.show();
            }else if(err == 403){
                _rippleBtnController.showErrorHint(AppResources.string.pass_input_incorrect);
            }else {
                _rippleBtnController.showErrorHint(AppResources.string.login_fail);
            }
        }

        if(type == 115){
            // The param must be a HashMap with "email" and "pass" keys; these values go straight
            // to the login and skip the local checks in loginEmail.
            HashMap<String,String> map = (HashMap<String,String>) baseEvent.getParam();
            String email = map.get("email");
            String pass = map.get("pass");
            _email.setText(email);
            _pass.setText(pass);
            _rippleBtnController.showLoadingHint();
            _loginController.loginWithEmail(email, pass);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        _rippleBtnController.onDestroy();
    }

    @Override
    public void onNormalHint() {
        // Puts back the forget-password and sign-up listeners that onLoadingHint removed.
        findViewById(AppResources.id.btn_forgetpass).setOnClickListener(this);
        findViewById(AppResources.id.to_sign_up).setOnClickListener(this);
    }

    @Override
    public void onLoadingHint() {
        // Removes those listeners while a login is in flight, so the user cannot leave this form
        // through them mid-request.
        findViewById(AppResources.id.btn_forgetpass).setOnClickListener(null);
        findViewById(AppResources.id.to_sign_up).setOnClickListener(null);
    }

    @Override
    public void onErrorHint() {

    }

    @Override
    public void rippleBtnClick(View view) {
            loginEmail();
    }
}
