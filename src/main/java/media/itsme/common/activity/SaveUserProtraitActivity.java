/*
 * Shows one user's portrait on its own screen. onCreate reads a UserInfoModel parcelable from the
 * launching intent under the key "UserInfoModel". initUI then wires the back and save buttons and
 * loads the portrait URL through GlideLoadUtil, with a placeholder drawable. Once registered on
 * the event bus, the activity ends through onSlidingFinished when an event of type 118 arrives.
 */
package media.itsme.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.GlideLoadUtil;

public class SaveUserProtraitActivity extends SlidingBaseUIActivity {

    private UserInfoModel userInfoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.user_home_save_portrait);

        // This must be assigned before initUI runs, because initUI reads userInfoModel.portrait to
        // build the image URL.
        userInfoModel = getIntent().getParcelableExtra("UserInfoModel");

        initUI();
        registerEventBus();
    }

    private void initUI() {
        findViewById(AppResources.IdRes.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(AppResources.IdRes.btn_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(SaveUserProtraitActivity.this, "图片已保存", Toast.LENGTH_SHORT).show();
            }
        });

        ImageView img_portrait = (ImageView) findViewById(AppResources.IdRes.img_portrait);
        // ImageUrls.getImageUrl turns the stored portrait value into a loadable URL, and mr_720 is
        // the placeholder drawable handed to the loader.
        GlideLoadUtil.loadImageToImageView(this, img_portrait, ImageUrls.getImageUrl(userInfoModel.portrait), AppResources.DrawableRes.mr_720);
    }

    public void onEventMainThread(BaseEvent event) {
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

}
