/*
 * Shows the about screen. onCreate fills the version label from the installed package's
 * versionName and routes clicks on five views to onClick. onClick opens WebViewActivity with a
 * "KEY" extra naming the page, or closes the screen for back. The screen registers on the event
 * bus so that a type 118 event finishes the sliding close.
 */
package media.itsme.common.activity.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.AppResources;

public class AboutUsActivity extends SlidingBaseUIActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.about_us);
        TextView tv = (TextView) findViewById(AppResources.IdRes.version_code);
        // If the package lookup fails, the label keeps its layout text.
        try {
            tv.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(AppResources.IdRes.about_us).setOnClickListener(this);
        findViewById(AppResources.IdRes.terms).setOnClickListener(this);
        findViewById(AppResources.IdRes.rules).setOnClickListener(this);
        findViewById(AppResources.IdRes.privacy).setOnClickListener(this);
        findViewById(AppResources.IdRes.back).setOnClickListener(this);
        registerEventBus();

    }

    @Override
    public void onClick(View v) {
        // An intent is built for every click but started only for the four page ids.
        Intent intent = new Intent(this, WebViewActivity.class);
        if (v.getId() == AppResources.IdRes.about_us) {
            intent.putExtra("KEY", "ABOUT_CONTACT");
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.terms) {
            intent.putExtra("KEY", "ABOUT_TERMS");
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.rules) {
            intent.putExtra("KEY", "ABOUT_RULES");
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.privacy) {
            intent.putExtra("KEY", "ABOUT_POLICY");
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.back) {
            finish();
        }
    }

    public void onEventMainThread(BaseEvent event) {
        // Type 118 is the only event type handled here.
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }


}
