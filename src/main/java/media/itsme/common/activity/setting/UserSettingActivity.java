/*
 * Shows the user settings menu. initListener sets the title, binds click handlers to ten items and
 * shows or hides the acu item by package name. onClick starts the matching screen, opens a web
 * page, closes, or logs out and then closes. A long press on the logout item opens DebugActivity.
 * A type 118 bus event finishes the sliding close.
 */
package media.itsme.common.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.activity.debug.DebugActivity;
import media.itsme.common.activity.me.BlackListActivity;
import media.itsme.common.activity.me.UserInfoEditActivity;
import media.itsme.common.activity.setting.account.AccountConnectActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.AppResources;

public class UserSettingActivity extends SlidingBaseUIActivity implements
        View.OnClickListener {

    /**
     * Each click branch overwrites this field, so it holds only the last intent started.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.user_setting);
        initListener();
        registerEventBus();
    }

    public void onEventMainThread(BaseEvent event) {
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

    private void initListener() {
        TextView tv = (TextView) findViewById(AppResources.IdRes.title);
        tv.setText(getString(AppResources.StringRes.userhome_nodisturb));

        findViewById(AppResources.IdRes.manage_push).setOnClickListener(this);
        findViewById(AppResources.IdRes.about_faq).setOnClickListener(this);
        findViewById(AppResources.IdRes.about_us).setOnClickListener(this);
        findViewById(AppResources.IdRes.feed_back).setOnClickListener(this);
        findViewById(AppResources.IdRes.black_list).setOnClickListener(this);
        findViewById(AppResources.IdRes.back).setOnClickListener(this);
        findViewById(AppResources.IdRes.edittext_userinfo).setOnClickListener(this);
        findViewById(AppResources.IdRes.log_out).setOnClickListener(this);
        findViewById(AppResources.IdRes.account).setOnClickListener(this);
        findViewById(AppResources.IdRes.acu).setOnClickListener(this);

        // Returns false, so the long press is not marked as handled.
        findViewById(AppResources.IdRes.log_out).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(UserSettingActivity.this, DebugActivity.class));
                return false;
            }
        });

        // The acu item is visible only when the running package name equals one of the two
        // package-name strings; otherwise it is GONE.
        if (getPackageName().equals(getResources().getString(AppResources.StringRes.package_name_th)) || getPackageName().equals(getResources().getString(AppResources.StringRes.package_name_vn))) {
            findViewById(AppResources.IdRes.acu).setVisibility(View.VISIBLE);
        } else {
            findViewById(AppResources.IdRes.acu).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.manage_push) {
            intent = new Intent(this, UserSettingMsgAlertActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.about_faq) {
            // The locale's language is lower-cased and added as the lang query parameter. For
            // example, a Korean locale yields "?lang=ko".
            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage().toLowerCase(Locale.getDefault());
            String _faqUrl = "http://www.streaming.example/mobile/help/index.php";
            _faqUrl += "?lang=" + language;
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("KEY_OTHER_URL", _faqUrl);
            intent.putExtra("KEY_CANGOBACK", true);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.about_us) {
            intent = new Intent(this, AboutUsActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.feed_back) {
            intent = new Intent(this, FeedBackActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.black_list) {
            intent = new Intent(this, BlackListActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.back) {
            finish();
        } else if (v.getId() == AppResources.IdRes.edittext_userinfo) {
            intent = new Intent(this, UserInfoEditActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.log_out) {
            // logout posts its bus event before this screen closes.
            logout();
            finish();
        } else if (v.getId() == AppResources.IdRes.account) {
            intent = new Intent(this, AccountConnectActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.acu) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("KEY_OTHER_URL",
                    "http://www.streaming.example/mobile/appweb/web/live_record/index.php");
            startActivity(intent);
        }
    }

    /**
     * Clears the local API token first, then ends the Facebook and Kakao sessions, then posts a
     * type 104 event so other parts of the app can react. The Kakao callback is empty, so its
     * result is ignored.
     */
    protected void logout() {
        ApiToken.getInstance().clear();
        // Facebook logout
        LoginManager.getInstance().logOut();
        // KaKao logout
        UserManagement.requestLogout(new LogoutResponseCallback() {

            @Override
            public void onCompleteLogout() {
            }

        });

        // notify that the user logged out
        EventBus.getDefault().post(new BaseEvent(104));
    }

}
