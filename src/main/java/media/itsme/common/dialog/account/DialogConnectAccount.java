/*
 * Shows a dialog with email and password fields and one add button, and binds the account kind
 * chosen by the type code passed to showDialog. On a click, the code picks the IAccountRequest
 * bind method: 0 is email, 1 is Facebook, 2 is Twitter and 3 is VK. For email, the inputs are
 * checked in a fixed order: blank email, bad format, blank password, then a password under six
 * characters. The first failed check posts a BaseEvent with a code from 710 to 713 and returns,
 * which leaves the dialog open. Every other path ends with the dialog dismissed.
 */
package media.itsme.common.dialog.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.controllers.accountConnecter.IAccountRequest;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.utils.StringUtils;

/**
 * 绑定邮箱，Facebook,Twitter,VK对话框
 */
public class DialogConnectAccount extends Dialog
        implements View.OnClickListener {
    private EditText _passwd;
    private EditText _email;
    private Button _add;
    /**
     * Stays -1 until showDialog sets it; with -1 a click falls to the default branch and only
     * dismisses.
     */
    private int _type = -1;
    private IAccountRequest _listern;

    public DialogConnectAccount(Activity activity, IAccountRequest listern) {
        super(activity);
        getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.layout_connect_email);
        initUI();
        initListern();
        // The listener is stored after the click handler is attached, but the dialog is not shown
        // inside the constructor, so no click can reach onClick before this is set.
        _listern = listern;
    }

    private void initUI() {
        _passwd = (EditText) findViewById(AppResources.IdRes.passwd);
        _email = (EditText) findViewById(AppResources.IdRes.email);
        _add = (Button) findViewById(AppResources.IdRes.add);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.add) {
            // 0: 邮箱, 1: Facebook, 2: Twitter, 3: VK
            switch (_type) {
                case 0: {
                    Logger.debug("TAG_DEBUG_ACCOUNT_CONNECTED", "BINE_EMAIL");
                    String email = _email.getText().toString();
                    String pass = _passwd.getText().toString();
                    // Checks run in this order, so an input with both a blank email and a short
                    // password reports only 710.
                    if (StringUtils.isBlank(email)) {
                        EventBus.getDefault().post(new BaseEvent(710));
                        return;
                    }

                    if (!StringUtils.isValidEmail(email)) {
                        EventBus.getDefault().post(new BaseEvent(711));
                        return;
                    }

                    if (StringUtils.isBlank(pass)) {
                        EventBus.getDefault().post(new BaseEvent(712));
                        return;
                    }

                    // Length counts every character of the raw text; for example "abc12" has 5
                    // characters and posts 713, while "abc123" passes.
                    if (pass.length() < 6) {
                        EventBus.getDefault().post(new BaseEvent(713));
                        return;
                    }
                    _listern.bindEmail(email, pass);
                    break;
                }
                case 1:
                    Logger.debug("TAG_DEBUG_ACCOUNT_CONNECTED", "BINE_FACE_BOOK");
                    _listern.bindFacebook();
                    break;
                case 2:
                    Logger.debug("TAG_DEBUG_ACCOUNT_CONNECTED", "BINE_TWITTER");
                    _listern.bindTwitter();
                    break;
                case 3:
                    Logger.debug("TAG_DEBUG_ACCOUNT_CONNECTED", "BINE_VK");
                    _listern.bindVk();
                    break;
                default:
                    break;
            }
        }
        // Reached for the social types, for an email that passed every check, and for a click with
        // an unknown type; the early returns above skip it so the user can fix the input.
        dismiss();
    }

    private void initListern() {
        _add.setOnClickListener(this);
    }

    /**
     * 设置显示类型
     * @param type
     */
    public void showDialog(int type) {
        // The type is updated even when the dialog is already open, so a second call switches
        // which bind the next click runs without reopening the dialog.
        _type = type;
        if (!isShowing())
            show();
    }

}
