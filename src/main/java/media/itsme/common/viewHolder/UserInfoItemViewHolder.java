/*
 * Shows a user row that adds, on top of the base user row, a follow toggle, a live indicator, a
 * verified badge and, in mode 1, removal of an admin on long press. updateFromModel takes the
 * initial follow state from the model. Taps on the follow image go to RelationController, which
 * reports back through onFollow and onUnfollow to update the icon and the isFollowing flag.
 * Tapping the row opens the live room when the user is live, and otherwise posts BaseEvent 102
 * carrying the model.
 */
package media.itsme.common.viewHolder;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.relation.IRelationCallBack;
import media.itsme.common.controllers.relation.RelationController;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.FriendUtil;
import media.itsme.common.utils.ToastUtil;

import com.braletro.tookkit.log.Logger;

import org.json.JSONObject;

public class UserInfoItemViewHolder extends UserItemViewHolder implements  View.OnClickListener,IRelationCallBack{

    private ImageView followImage;
    /**
     * Mirrors the follow icon, and decides whether a tap on it follows or unfollows.
     */
    private boolean isFollowing = false;
    private SimpleRecyclerListAdapter adapter;
    private ActivityBase activity;
    /**
     * Only the value 1 is checked in this class.
     */
    private int mode = -1;
    private RelationController relationController;
    private View liveStatusView;
    private ImageView userTypeImage;

    public UserInfoItemViewHolder(View root, ActivityBase activity, int mode,SimpleRecyclerListAdapter adapter) {
        super(root);
        this.mode = mode;
        this.adapter = adapter;
        this.activity = activity;
        relationController = new RelationController(this,activity);
        View userInfoView = root.findViewById(AppResources.IdRes.user_info_container);
        userTypeImage = (ImageView) root.findViewById(AppResources.IdRes.img_user_type);
        // mode 1: manager list, long press removes the admin
        if (mode == 1) {
            Logger.info(UserInfoItemViewHolder.class.getSimpleName(), "MANAGER_LIST");
            userInfoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCancelAdminDialog();
                    return true;
                }
            });
        }
        followImage = (ImageView) root.findViewById(AppResources.IdRes.img_follow);
        followImage.setOnClickListener(this);
        liveStatusView = root.findViewById(AppResources.IdRes.live_status);
        // This replaces the listener the base constructor set on the same view. Row taps therefore
        // go to onClick, and the base listener, which notified itemClickListener with type 1, no
        // longer runs.
        userInfoView.setOnClickListener(this);
    }

    /**
     * On confirm, removeAdmin is called; on success, the rows for this user are removed from the
     * adapter, and the dialog is dismissed whatever the server returns.
     */
    private void showCancelAdminDialog(){
        if (activity != null) {
            final DialogTips dialogTips = new DialogTips(activity);
            dialogTips.setContent(TurtleApplication.getInstance().getString(AppResources.StringRes.str_cancel_admin));
            dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                @Override
                public void clickYesButton() {
                    if (userModel != null) {
                        ApiClient.removeAdmin(userModel.id, new ApiClient.ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // optInt returns 0 when the key is missing, so a response without
                                // dm_error counts as success.
                                int dm_error = response.optInt("dm_error");
                                if(dm_error==0) {
                                    // The filter matches by id, so every row holding this user's
                                    // id is removed, including duplicates.
                                    adapter.remove(new SimpleRecyclerListAdapter.ModelFilter() {
                                        @Override
                                        public boolean accept(RecyclerAdapterModel model) {
                                            UserInfoModel u = (UserInfoModel) model.getModel();
                                            return  (u.id == userModel.id);
                                        }
                                    });
                                    adapter.update();
                                }else{
                                    ToastUtil.showLong(activity, AppResources.StringRes.data_load_fail);
                                }
                                dialogTips.dismiss();
                            }

                            @Override
                            public void onErrorResponse(int statusCode, String exceptionMessage) {
                                ToastUtil.showLong(activity, AppResources.StringRes.data_load_fail);
                                dialogTips.dismiss();
                            }
                        });
                    }
                }
                @Override
                public void clickCancelButton() {
                    dialogTips.dismiss();
                }
            });
            dialogTips.show();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == AppResources.IdRes.img_follow) {
            // Only a follow notifies itemClickListener, with click type 2. The icon itself waits
            // for the controller's callback.
            if (isFollowing){
                relationController.unfollow(userModel);
            }else{
                relationController.follow(userModel);
                if(itemClickListener!=null){
                    itemClickListener.onClickListener(userModel,2);
                }
            }

        } else if (i == AppResources.IdRes.user_info_container) {
            if (activity != null && userModel != null) {
                Logger.debug(UserInfoItemViewHolder.class.getSimpleName(), "userModel.live=" + userModel.live);
                // A live value of 1 opens RoomActivity with LIVE_MODE_KEY 1 and the user id under
                // "UId". Any other value posts BaseEvent 102 instead.
                if (userModel.live == 1) {
                    Intent enterRoom = new Intent(activity.getApplicationContext(), RoomActivity.class);
                    enterRoom.putExtra("LIVE_MODE_KEY", 1);
                    enterRoom.putExtra("UId", userModel.id);
                    activity.startActivity(enterRoom);
                }else{
                    EventBus.getDefault().post(new BaseEvent(102, userModel));
                }
            }

        }
    }

    @Override
    public void onFollow(boolean successfully) {
        Logger.debug(UserInfoItemViewHolder.class.getSimpleName(),"%s, onFollow successfully = %s",RelationController.class.getSimpleName(), successfully);
        // A failed follow leaves the icon and the flag unchanged, whereas onUnfollow resets both
        // regardless of its result.
        if (successfully) {
            followImage.setImageResource(AppResources.DrawableRes.me_following);
            isFollowing = true;
        }
    }

    @Override
    public void onUnfollow(boolean successfully) {
        Logger.debug(UserInfoItemViewHolder.class.getSimpleName(),"%s, onUnfollow successfully = %s",RelationController.class.getSimpleName(), successfully);
        followImage.setImageResource(AppResources.DrawableRes.follow_icon_selector);
        isFollowing = false;
    }

    @Override
    public void onRelation(boolean isFaned) {}
    @Override
    public void updateFromModel(Object data) {
        // Null data is ignored, so the row keeps its previous contents. A live user shows the live
        // status and hides the follow button. When liveStatusView is absent, the non-live branch
        // runs even for a live user.
        if (data != null) {
            super.updateFromModel(data);
            if (followImage != null) {
                if(userModel.live==1&&liveStatusView!=null){
                    followImage.setVisibility(View.GONE);
                    liveStatusView.setVisibility(View.VISIBLE);
                }else {
                    if (liveStatusView != null) {
                        liveStatusView.setVisibility(View.GONE);
                    }
                    if (FriendUtil.isFriendOrFollowing(userModel)) {
                        isFollowing = true;
                        followImage.setImageResource(AppResources.DrawableRes.me_following);
                    } else {
                        isFollowing = false;
                        followImage.setImageResource(AppResources.DrawableRes.follow_icon_selector);
                    }
                    // The user's own row never shows a follow button.
                    if (userModel != null && userModel.isMySelf()) {
                        followImage.setVisibility(View.GONE);
                    } else {
                        followImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            if(userTypeImage!=null){
                if(userModel.verified==1){
                    userTypeImage.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE rather than GONE keeps the badge's space, so the row layout does
                    // not shift between verified and unverified users.
                    userTypeImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
