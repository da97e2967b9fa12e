/*
 * Binds one user's avatar and verified badge inside a root view and reports taps on that root to a
 * Listener. Call attach first: registerListener sets the click handler only when a root exists,
 * and setUserInfo loads the portrait through the root's application context at the width from
 * setHeadImageWidth.
 */
package media.itsme.common.widget;

import android.view.View;
import android.widget.ImageView;

import media.itsme.common.R;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.GlideLoadUtil;

public class AvatarViewHolder
{

    private static final String TAG = "AvatarViewHolder";

    private Listener _Listener;

    private UserInfoModel _UserInfoModel;
    /**
     * Points at this instance so the anonymous click handler can pass the holder to the listener.
     */
    private AvatarViewHolder _avatarViewHolder;

    private ImageView avatar;
    private ImageView userType;
    private View _RootView;

    /**
     * Requested portrait width; change it before setUserInfo, since only the next load uses it.
     */
    private int headImageWidth = ImageUrls.DEFAULT_HEAD_WIDTH;
    public void attach(View rootView)
    {
        _avatarViewHolder = this;
        if(rootView != null) {
            avatar = (ImageView) rootView.findViewById(R.id.img_user_avatar);
            userType = (ImageView) rootView.findViewById(R.id.img_user_type);
        }
        _RootView = rootView;
    }

    public void setHeadImageWidth(int headImageWidth) {
        this.headImageWidth = headImageWidth;
    }

    public void registerListener(Listener listener)
    {
        _Listener = listener;
        if(_RootView != null) {
            _RootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (_Listener != null)
                    {
                        _Listener.onClickRootView(_avatarViewHolder);
                    }
                }
            });
        }
    }

    public void setUserInfo(UserInfoModel model)
    {
        _UserInfoModel = model;

        if (avatar != null && model != null)
        {
            GlideLoadUtil.loadImageToImageView(_RootView.getContext().getApplicationContext(), avatar,
                    ImageUrls.getSizedUrl(model.portrait, headImageWidth),R.drawable.default_head);
        }

        if(userType != null){
            // Only verified equal to 1 shows the badge; INVISIBLE otherwise, keeping its layout
            // space. A null model also hides it.
            if(model != null && model.verified==1)
            {
                userType.setVisibility(View.VISIBLE);
            } else {
                userType.setVisibility(View.INVISIBLE);
            }
        }
    }

    public UserInfoModel getUserInfoModel()
    {
        return _UserInfoModel;
    }

    public interface Listener
    {
        void onClickRootView(AvatarViewHolder avatarViewHolder);
    }

}
