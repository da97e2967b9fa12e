/*
 * Shows the base list row for a user. It binds the model to a UserInfoViewHolder, and a tap on the
 * info container posts BaseEvent 102 with the current model and notifies the ItemClickListener
 * with click type 1. Subclasses reuse userModel and itemClickListener, and may replace the
 * container's click listener.
 */
package media.itsme.common.viewHolder;

import android.view.View;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.UserInfoViewHolder;

public class UserItemViewHolder extends SimpleRecyclerViewHolder {

    public interface ItemClickListener{
        /**
         * Click type 1 is a row tap here; UserInfoItemViewHolder uses 2 after a follow.
         */
        void onClickListener(UserInfoModel model,int clickType);
    }


    protected ItemClickListener itemClickListener;
    protected UserInfoModel userModel;
    protected UserInfoViewHolder userInfoViewHolder = new UserInfoViewHolder();

    public UserItemViewHolder(View root) {
        super(root);
        userInfoViewHolder.attach(root);
        View userInfoView = (View) root.findViewById(AppResources.IdRes.user_info_container);
        userInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted even before updateFromModel has run, in which case it
                // carries a null model.
                EventBus.getDefault().post(new BaseEvent(102, userModel));
                if(itemClickListener!=null){
                    itemClickListener.onClickListener(userModel,1);
                }
            }
        });
    }

    @Override
    public void updateFromModel(Object data) {
        // Any data that is not a UserInfoModel throws ClassCastException here.
        userModel = (UserInfoModel) data;
        userInfoViewHolder.setUserInfo(userModel);
    }

    public void setOnItemClickListener(ItemClickListener listener){
        this.itemClickListener = listener;
    }


}
