/*
 * Shows a dialog for one bound account, with an icon, the account name and a disconnect button.
 * The type code passed to showDialog picks the icon, the name shown and the IAccountRequest unbind
 * method: 4 is email, 5 is Facebook, 6 is Twitter and 7 is VK. For Facebook, Twitter and VK, the
 * name comes from the ApiToken singleton when it is not blank; otherwise the model's openid is
 * shown. The constructor registers the dialog on the default EventBus, and while registered it
 * reloads the name from ApiToken whenever a BaseEvent of type 714 arrives. The owner must call
 * release to end that subscription; dismissing the dialog does not unregister it.
 */
package media.itsme.common.dialog.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.accountConnecter.IAccountRequest;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.AccountConnectModel;
import media.itsme.common.utils.StringUtils;

/**
 * Email，FaceBook，VK，Twitter对话框
 */
public class DialogUnConnectAccount extends Dialog implements
        View.OnClickListener {
    private final String TAG = "DialogUnConnectAccount";
    private ImageView _icon;
    private TextView _account;
    private Button _disconnect;
    private IAccountRequest _listern;
    /**
     * Stays -1 until a showDialog call succeeds; with -1 a disconnect click only dismisses and a
     * 714 event changes nothing.
     */
    private int _type = -1;
    /**
     * Checked in showDialog so that nothing is filled in or shown once this activity is finishing.
     */
    private Activity _activity;

    public DialogUnConnectAccount(Activity activity, IAccountRequest listern) {
        super(activity);
        Logger.debug(TAG, "DialogUnConnectAccount construct");
        _activity = activity;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.layout_account_un_connected);
        _icon = (ImageView) findViewById(AppResources.IdRes.icon);
        _account = (TextView) findViewById(AppResources.IdRes.account);
        _disconnect = (Button) findViewById(AppResources.IdRes.disconnect);
        _disconnect.setOnClickListener(this);
        _listern = listern;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.IdRes.disconnect) {
            // 4: 邮箱, 5: Facebook, 6: Twitter, 7: VK
            switch (_type) {
                case 4:
                    _listern.unbindEmail();
                    break;
                case 5:
                    _listern.unbindFacebook();
                    break;
                case 6:
                    _listern.unbindTwitter();
                    break;
                case 7:
                    _listern.unbindVk();
                    break;
                default:
                    break;
            }
            // Only a disconnect click dismisses, and the unbind call for the current type runs
            // before it.
            dismiss();
        }

    }

    /**
     * 根据不同类型，显示相应内容
     * @param type
     * @param data
     */
    public void showDialog(int type, AccountConnectModel data) {
        // These early returns leave _type unchanged, so a later click still acts on the type from
        // an earlier successful call.
        if (_activity == null || _activity.isFinishing()) {
            return;
        }
        if (data == null) {
            return;
        }
        // Stays true for email and unknown types, so those always fall back to openid; each
        // platform case clears it only when it found a non-blank name.
        boolean useOpenid = true;
        switch (type) {
            case 4:
                useOpenid = true;
                _icon.setImageResource(AppResources.DrawableRes.icon_email_account);
                break;
            case 7:
                _icon.setImageResource(AppResources.DrawableRes.icon_vk_account);
                String vkName = ApiToken.getInstance().vkUserName;
                if(!StringUtils.isBlank(vkName)){
                    useOpenid = false;
                    _account.setText(vkName);
                }
                break;
            case 5:
                _icon.setImageResource(AppResources.DrawableRes.icon_facebook_account);
                String fbName = ApiToken.getInstance().fbUserName;
                if(!StringUtils.isBlank(fbName)){
                    useOpenid = false;
                    _account.setText(fbName);
                }
                break;
            case 6:
                _icon.setImageResource(AppResources.DrawableRes.icon_twitter_account);
                String twitterName = ApiToken.getInstance().twitterUserName;
                if(!StringUtils.isBlank(twitterName)){
                    useOpenid = false;
                    _account.setText(twitterName);
                }
                break;
            default:
                break;
        }


        // If openid is blank and no platform name was set, _account keeps whatever text an earlier
        // showDialog call left in it.
        if(useOpenid && data.openid != null && !StringUtils.isBlank(data.openid)){
            _account.setText(data.openid);
        }
        _account.setVisibility(View.VISIBLE);
        // _type is set only on this path, after the views are filled, so onClick and the event
        // refresh always match what is displayed.
        _type = type;
        if (!isShowing()) {
            show();
        }
    }

    /**
     * 刷新账户信息
     * @param event
     */
    public void onEventMainThread(BaseEvent event) {
        if(event != null){
            int type = event.getType();
            Logger.debug(TAG, "onEventMainThread type = %d", type);
            // Email is not refreshed here, and the platform name is set even when blank, because
            // this path has no openid fallback.
            if (type == 714) {
                switch (_type) {
                    case 7:
                        _account.setText(ApiToken.getInstance().vkUserName);
                        break;
                    case 5:
                        _account.setText(ApiToken.getInstance().fbUserName);
                        break;
                    case 6:
                        _account.setText(ApiToken.getInstance().twitterUserName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * After this call, 714 events no longer reach the dialog.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
    }

}
