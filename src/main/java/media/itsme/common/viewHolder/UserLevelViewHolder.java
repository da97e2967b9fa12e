/*
 * Shows a user's level as an icon, a number and a badge whose background colour depends on the
 * level. attach must run first to find the views. A level of 0 or below hides both the icon and
 * its container.
 */
package media.itsme.common.viewHolder;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.model.UserInfoModel;

public class UserLevelViewHolder {
    private LinearLayout levelContainer;
    private TextView levelText;
    private View rootView;
    private ImageView levelIcon;


    public void attach(View root) {
        rootView = root;
        levelIcon = (ImageView) root.findViewById(AppResources.IdRes.img_level);
        levelContainer = (LinearLayout) root.findViewById(AppResources.IdRes.root_level);
        levelText = (TextView) root.findViewById(AppResources.IdRes.num_level);
    }

    public void setUserInfo(UserInfoModel userModel) {
        // If the icon view was not found, the method does nothing at all.
        if (levelIcon != null) {
            if(userModel.ulevel>0){
                int resId = UserInfoModel.levelToResId(rootView.getContext(), userModel.ulevel);
                levelIcon.setImageResource(resId);
                levelIcon.setVisibility(View.VISIBLE);
                levelContainer.setVisibility(View.VISIBLE);
                if (levelContainer != null) {
                    // The container's background must be a GradientDrawable for this cast to work;
                    // only its fill colour is changed, by level.
                    GradientDrawable myGrad = (GradientDrawable) levelContainer.getBackground();
                    myGrad.setColor(UserInfoModel.levetToColor(userModel.ulevel));
                }
                if (levelText != null) {
                    levelText.setText(String.valueOf(userModel.ulevel));
                }
            }else{
                levelIcon.setVisibility(View.GONE);
                levelContainer.setVisibility(View.GONE);
            }
        }

    }

}
