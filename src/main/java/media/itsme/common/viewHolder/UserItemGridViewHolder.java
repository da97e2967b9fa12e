/*
 * Shows a square grid cell for a live item, displaying the creator's avatar. A tap posts an
 * EnterRoomEvent tagged with this cell's position and records a click behaviour. Taps do nothing
 * until updateFromModel has set liveItem, which starts as null.
 */
package media.itsme.common.viewHolder;

import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.AvatarViewHolder;

public class UserItemGridViewHolder extends SimpleRecyclerViewHolder {

    protected UserInfoModel userInfo = new UserInfoModel();
    protected AvatarViewHolder avatarViewHolder = new AvatarViewHolder();
    protected LiveItemModel liveItem;

    public UserItemGridViewHolder(View itemView) {
        super(itemView);
        avatarViewHolder.attach(itemView);
        View userInfoView = (View) itemView.findViewById(AppResources.IdRes.user_info_container);
        userInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(liveItem!=null) {
                    // The event carries the mode value 1 and the NEW source index, and count is
                    // set to this cell's adapter position.
                    EnterRoomEvent event = new EnterRoomEvent(liveItem, 1, EnumTypeModel.EnterRoomSourceType.NEW.getIndex());
                    event.count = position;
                    EventBus.getDefault().post(event);
                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_NEW_ITEM_CLICK);
                }
            }
        });

        // square cells, three per row
        ViewGroup.LayoutParams params_root = itemView.getLayoutParams();
        // For example, a 1080-pixel screen gives a 360-pixel square; integer division drops any
        // remainder, so a width of 1081 also gives 360.
        int with = ScreenUtils.screenWidth / 3;
        params_root.width = with;
        params_root.height = with;
        avatarViewHolder.setHeadImageWidth(with);
    }

    @Override
    public void updateFromModel(Object data) {
        // The data must be a LiveItemModel. The default UserInfoModel is replaced by the creator
        // of the live item.
        liveItem = (LiveItemModel) data;
        userInfo = liveItem.liveCreator;
        avatarViewHolder.setUserInfo(userInfo);
    }
}
