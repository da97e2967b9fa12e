/*
 * Runs the email sign-up screen. The ripple button validates nickname, email and password, and
 * then hands them to LoginController. The result comes back asynchronously as EventBus events
 * handled in onEventMainThread. A success event immediately logs in with the same typed
 * credentials and remembers the email. The nested EmailAccount helper looks up an email address,
 * first from saved preferences and then from device accounts behind a GET_ACCOUNTS permission
 * request. The activity forwards permission results to that helper.
 */
package media.itsme.common.activity.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import media.itsme.common.R;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.LoginController;
import media.itsme.common.utils.PermissionRequester;
import media.itsme.common.utils.PrefsUtils;
import media.itsme.common.utils.SnackbarUtil;
import media.itsme.common.utils.StringUtils;

public class SignUpActivity extends SlidingBaseUIActivity implements View.OnClickListener, RippleBtnController.RippleBtnListener {
    /**
     * Read only in onRequestPermissionsResult, which null-checks it before forwarding.
     */
    EmailAccount _emailAccount;
    private EditText _email;
    private EditText _pass;
    private EditText _nick;
    private LoginController _loginController;
    private RippleBtnController _rippleBtnController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_layout);
        // Registration lets onEventMainThread receive the registration and login results. It is
        // paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        _loginController = LoginController.getInstance();
        initUI();
        _rippleBtnController = new RippleBtnController(findViewById(R.id.ripple_layout_btn));
        _rippleBtnController.init();
        _rippleBtnController.setRippleBtnListener(this);
        _rippleBtnController._text_normal_hint = R.string.sign_up;
        _rippleBtnController._text_loading_hint = R.string.sign_up;
        _rippleBtnController.showNormalHint();
        Analytics.getInstance().track("Sign up activity");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (_emailAccount != null) {
            if (!_emailAccount.checkPermission(requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initUI() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.sign_up));
        findViewById(R.id.back).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.txt_terms);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        _email = (EditText) findViewById(R.id.email_edit);
        _pass = (EditText) findViewById(R.id.password_edit);
        _nick = (EditText) findViewById(R.id.user_name_edit);
        findViewById(R.id.txt_terms).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back branch has no else, so after finish the id is still compared, but it matches
        // neither later branch.
        int id = v.getId();
        if (id == R.id.back) {
            SignUpActivity.this.finish();
        }
        if (id == R.id.btn_login) {
            startActivity(new Intent(this, LoginByEmailActivity.class));
        } else if (id == R.id.txt_terms) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("KEY", "ABOUT_TERMS");
            startActivity(intent);
        }
    }

    /**
     * Only the first failing check shows a snackbar. The nickname is trimmed before the check and
     * before sending, but the email and password are used exactly as typed. For example, a
     * nickname of only spaces counts as blank.
     */
    private void signUp() {
        String email = _email.getText().toString();
        String pass = _pass.getText().toString();
        String nick = _nick.getText().toString().trim();
        if (StringUtils.isBlank(nick)) {
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.nick_empty));
        } else if (StringUtils.isBlank(email)) {
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.email_empty));
        } else if (!StringUtils.isValidEmail(email)) {
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.email_incorrect));
        } else if (StringUtils.isBlank(pass)) {
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.pass_empty));
        } else if (pass.length() < 6) {//密码长度不够
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.pass_length_incorrect));
        } else {
            _rippleBtnController.showLoadingHint();
            // Nothing is returned here. The outcome arrives later as BaseEvent type 113 or 114.
            _loginController.registerWithEmail(email, pass, nick);
            Analytics.getInstance().track("Click Sign up with email");
        }

    }

    /**
     * EventBus calls this method on the main thread, by its name, for every BaseEvent posted while
     * the activity is registered.
     */
    public void onEventMainThread(BaseEvent event) {
        int type = event.getType();
        if (type == 113) {
            PrefsUtils.put(this, "TAKE_PHOTO_LEAD", true);//注册后，登陆。这时需要显示拍照引导页
            // The fields are read again when the event arrives, so the login uses whatever the
            // fields hold at that moment.
            String username = _email.getText().toString();
            String password = _pass.getText().toString();
            HashMap map = new HashMap();
            map.put("email", username);
            map.put("pass", password);
            _loginController.loginWithEmail(username,password);
            // Saved under the key that EmailAccount.getEmail reads first, so the next lookup
            // returns this address without asking for account permission.
            PrefsUtils.put(this, "KEY_LOGIN_BY_EMAIL", username);

        } else if (type == 114) {
            // The param is cast and unboxed to int, so a type-114 event must carry an Integer.
            int error_code = (int) event.getParam();
            if (error_code == 502) {
                _rippleBtnController.showErrorHint(R.string.email_exist);
            } else if (error_code == -1) {
                _rippleBtnController.showErrorHint(R.string.network_no_avaliable);
            } else {
                // Any other code is appended to the message, so code 500 shows the register_fail
                // text followed by ":500".
                _rippleBtnController.showErrorHint(getString(R.string.register_fail) + ":" + error_code);
            }
        } else if (type == 401) {
            finish();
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
        // The terms link is disabled while the request is loading and re-enabled here when the
        // button returns to its normal hint.
        findViewById(R.id.txt_terms).setOnClickListener(this);
    }

    @Override
    public void onLoadingHint() {
        findViewById(R.id.txt_terms).setOnClickListener(null);
    }

    @Override
    public void onErrorHint() {

    }

    @Override
    public void rippleBtnClick(View view) {
        signUp();
    }


    /**
     * Finds an email address for the caller and hands it to GetEmailListener at most once per
     * getEmail call. The stored login email wins. Otherwise, once GET_ACCOUNTS is granted, the
     * first Google account is used, falling back to the first account that looks like mail.
     */
    public static class EmailAccount {
        private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
        private GetEmailListener _getEmailListener;
        private PermissionRequester _permisionRequest;

        public EmailAccount(GetEmailListener getEmailListener) {
            _getEmailListener = getEmailListener;
            _permisionRequest = new PermissionRequester();
        }

        /**
         * The activity passed in must route its permission results to checkPermission, or the
         * permission callback never runs.
         */
        public void getEmail(Activity activity) {
            String email = (String) PrefsUtils.get(activity, "KEY_LOGIN_BY_EMAIL", "");
            if (!StringUtils.isBlank(email)) {
                if (_getEmailListener != null) {
                    _getEmailListener.getEmail(email);
                }
            } else {
                // If the permission is denied, the callback does nothing and the listener is never
                // called.
                _permisionRequest.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionRequest(boolean grantPerm) {
                        if (grantPerm) {
                            AccountManager accountManager = AccountManager.get(activity);
                            if (accountManager != null) {
                                Account[] googleAccounts = accountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
                                // Google accounts take priority; the broader scan runs only when
                                // none exist.
                                if (googleAccounts == null || googleAccounts.length == 0) {
                                    parseAccount(accountManager.getAccounts());
                                } else {
                                    if (_getEmailListener != null) {
                                        _getEmailListener.getEmail(googleAccounts[0].name);
                                    }
                                }
                            }
                        }
                    }
                });

            }
        }

        /**
         * Returns the requester's answer, which the host activity uses to decide whether to pass
         * the result on to super.
         */
        public boolean checkPermission(int requestCode, String[] permissions, int[] grantResults) {
            return _permisionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        /**
         * The scan stops at the first account whose type contains "mail" and whose name contains
         * "@". If none match, or the array is empty, the listener is not called.
         */
        private void parseAccount(Account[] accounts) {
            if (accounts == null || accounts.length == 0) return;

            for (Account account : accounts) {
                if (account.type.contains("mail") && account.name.contains("@")) {
                    if (_getEmailListener != null) {
                        _getEmailListener.getEmail(account.name);
                    }
                    break;
                }
            }

        }

        public interface GetEmailListener {
            void getEmail(String email);
        }
    }

}
