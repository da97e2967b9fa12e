/*
 * Fills a profile header from a UserInfoModel. attach gives the same parent to an AvatarViewHolder
 * and a UserLevelViewHolder and finds the text and image views. setUserInfo then passes the model
 * to both and fills the remaining fields, skipping any view missing from the layout. attach must
 * come first, because the fields start null and the two visibility setters dereference them.
 */
package media.itsme.common.widget;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import media.itsme.common.R;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.viewHolder.UserLevelViewHolder;

public class UserInfoViewHolder
{
    private static final String TAG = UserInfoViewHolder.class.getName();
    private AvatarViewHolder avatar = new AvatarViewHolder();
    private TextView userNick;
    private TextView txt_location;
    private ImageView gender;
    private TextView userSign;
    private TextView userId;
    private UserLevelViewHolder levelHolder = new UserLevelViewHolder();
    private TextView txtVerifyReason;

    public void attach(View parent)
    {
        avatar.attach(parent);
        levelHolder.attach(parent);
        userNick = (TextView) parent.findViewById(R.id.txt_username);
        txt_location = (TextView) parent.findViewById(R.id.txt_location);
        gender = (ImageView) parent.findViewById(R.id.img_gender);
        userSign = (TextView) parent.findViewById(R.id.txt_sign);
        userId = (TextView) parent.findViewById(R.id.txt_userid);
        txtVerifyReason = (TextView) parent.findViewById(R.id.txt_verify_reason);
    }

    public void setHeadImageWidth(int headImageWidth) {
        // Forwards to the avatar, where it affects the next setUserInfo load only.
        if(avatar != null) {
            avatar.setHeadImageWidth(headImageWidth);
        }
    }

    public void setUserInfo(UserInfoModel model)
    {
        // A null model returns early and leaves whatever the views showed before.
        if (model == null)
        {
            return;
        }
        avatar.setUserInfo(model);
        levelHolder.setUserInfo(model);

        if (userNick != null)
        {
            // Users without a nickname are shown by their id
            if(TextUtils.isEmpty(model.nick)){
                userNick.setText(String.valueOf(model.id));
            }else {
                userNick.setText(model.nick);
            }
        }

        if(userSign != null){
            // A blank description hides the sign line entirely with GONE instead of showing an
            // empty line.
            if(StringUtils.isBlank(model.description))
                userSign.setVisibility(View.GONE);
            else {
                userSign.setVisibility(View.VISIBLE);
                userSign.setText(model.description);
            }
        }

        if (txt_location != null) {
            if (!TextUtils.isEmpty(model.location)) {
                txt_location.setText(model.location);
            } else {
                txt_location.setText("Unknown");
            }
        }

        if (gender != null)
        {
            // Any positive gender shows the male icon; 0 or negative shows the female icon.
            if(model.gender > 0)
                gender.setImageResource(R.drawable.global_male);
            else
                gender.setImageResource(R.drawable.global_female);
        }

        if(txtVerifyReason != null) {
            Log.i(TAG, "model.verified_reason = " + model.verified_reason);
            txtVerifyReason.setText(model.verified_reason);
        }

        if(userId != null){
            // Example: id 123 shows as "ID:123".
            userId.setText("ID:" + model.id);
        }
    }

    public void setGenderVisible(int visible) {
        // Requires attach to have found img_gender; the field is used without a null check.
        gender.setVisibility(visible);
    }

    public void setUserSignVisible(int visible) {
        // Requires attach to have found txt_sign, as the field is used without a null check.
        userSign.setVisibility(visible);
    }
}
