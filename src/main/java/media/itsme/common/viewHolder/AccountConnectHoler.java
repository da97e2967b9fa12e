/*
 * Binds one account-link model to a list row and forwards taps on the whole row to a controller
 * that does the binding and unbinding. The model's platform string picks the icon and label. The
 * shown name prefers the user name cached in ApiToken over the model's openid, and is shown only
 * when the model reports itself connected. The last bound model is kept so a tap acts on the row's
 * current data.
 */
package media.itsme.common.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.R;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.accountConnecter.AccountActionController;
import media.itsme.common.model.AccountConnectModel;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

/**
 * One linkable account row: platform icon and name, and the linked account (or "Connect").
 * A tap binds or unbinds through AccountActionController.
 */
public class AccountConnectHoler extends SimpleRecyclerViewHolder implements View.OnClickListener {

    private ImageView icon;
    private TextView platformText;
    private TextView stateText;
    private AccountActionController actionController;
    private AccountConnectModel data;

    public AccountConnectHoler(View itemView, ActivityBase activity) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(AppResources.IdRes.icon);
        platformText = (TextView) itemView.findViewById(R.id.account_platform);
        stateText = (TextView) itemView.findViewById(R.id.account_state);
        // Each row creates its own controller once, here, and keeps using it as the row is bound
        // to new models.
        actionController = new AccountActionController(activity);
        itemView.setOnClickListener(this);
    }

    @Override
    public void updateFromModel(Object model) {
        // The cast assumes the adapter passes only AccountConnectModel to this holder; any other
        // type throws ClassCastException.
        data = (AccountConnectModel) model;
        String platform = data.platform;
        String name = data.openid;
        if ("facebook".equals(platform)) {
            icon.setImageResource(AppResources.DrawableRes.icon_facebook_account);
            platformText.setText(AccountConnectModel.Name.FACE_BOOK);
            name = preferName(ApiToken.getInstance().fbUserName, name);
        } else if ("twitter".equals(platform)) {
            icon.setImageResource(AppResources.DrawableRes.icon_twitter_account);
            platformText.setText(AccountConnectModel.Name.TWITTER);
            name = preferName(ApiToken.getInstance().twitterUserName, name);
        } else if ("vk".equals(platform)) {
            icon.setImageResource(AppResources.DrawableRes.icon_vk_account);
            platformText.setText(AccountConnectModel.Name.VK);
            name = preferName(ApiToken.getInstance().vkUserName, name);
        } else {
            icon.setImageResource(AppResources.DrawableRes.icon_email_account);
            platformText.setText(AccountConnectModel.Name.FB_EMAIL);
        }
        if (data.isConnected()) {
            stateText.setText(name);
        } else {
            stateText.setText(AppResources.StringRes.str_connection);
        }
    }

    /** The social platforms show the stored user name, or the openid when it is blank. */
    private static String preferName(String userName, String openid) {
        return TextUtils.isEmpty(userName) ? openid : userName;
    }

    @Override
    public void onClick(View v) {
        // A tap before the first bind finds no data and does nothing.
        if (data != null) {
            actionController.onClick(data);
        }
    }
}
