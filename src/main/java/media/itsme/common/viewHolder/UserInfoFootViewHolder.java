/*
 * Keeps the follow and blacklist labels of a user-detail footer in step with the server, and
 * exposes the matching state through isFollowing and isBlacklisted. attach must run before any
 * callback fires, because every handler writes through rootView, followText and blacklistText.
 * setUserModel must run before any server call, because those calls read userModel.id.
 * queryBlacklistState usually starts the flow: its callback applies the first returned state, and
 * a non-blacklisted result goes on to refreshRelation, whose answer comes back through onRelation.
 * Follow, unfollow and block results also update both flags and labels, and notify the
 * UpdateListener so the owner can refresh.
 */
package media.itsme.common.viewHolder;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.Consts;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.relation.IRelationCallBack;
import media.itsme.common.controllers.relation.RelationController;
import media.itsme.common.model.LaHeiStateModel;
import media.itsme.common.model.UserInfoModel;

import com.braletro.tookkit.log.Logger;

import org.json.JSONObject;

/**
 * 用户详情的底部
 */
public class UserInfoFootViewHolder implements IRelationCallBack{
    /**
     * The two flags mirror the labels. Every path here that sets one of them true sets the other
     * false, so they are never both true.
     */
    private boolean isFollowing = false;
    private boolean isBlacklisted = false;
    private UserInfoModel userModel;
    private View rootView;
    /**
     * Counts consecutive failed blacklist-state queries. It is reset to 0 by any non-null
     * response, or once the retry limit is reached.
     */
    private int retryCount;

    public interface UpdateListener {
        void update();
    }
    /**
     * Called after an unfollow, a successful follow or a successful block. It is not called after
     * an unblock or a relation query.
     */
    UpdateListener listener;
    // 黑名单
    private TextView blacklistText;
    // 关注
    private TextView followText;

    /**
     * A single callback instance is reused by queryBlacklistState and by every retry, so all
     * attempts share the outer retryCount.
     */
    private BlacklistStateCallback blacklistCallback = null;
    RelationController relationController;

    /**
     * The controller reports results back through this object's IRelationCallBack methods.
     */
    public UserInfoFootViewHolder(ActivityBase activity) {
        blacklistCallback = new BlacklistStateCallback();
        relationController = new RelationController(this,activity);
    }


    public void attach(View root) {
        rootView = root;
        blacklistText = (TextView) root.findViewById(AppResources.IdRes.txt_lahei);
        followText = (TextView) root.findViewById(AppResources.IdRes.txt_followinlahei);

    }


    @Override
    public void onRelation(boolean isFaned) {
        Logger.debug(UserInfoFootViewHolder.class.getSimpleName(),"%s, onRelation isFaned = %s",RelationController.class.getSimpleName(), isFaned);
        if (isFaned) {
            followText.setText(rootView.getContext().getString(AppResources.StringRes.userhome_already_followed));
            blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.sixin_lahei));
            isBlacklisted = false;
            isFollowing = true;
        } else {
            followText.setText(rootView.getContext().getString(AppResources.StringRes.item_tab_focus));
            isFollowing = false;
        }

    }

    @Override
    public void onUnfollow(boolean successfully) {
        Logger.debug(UserInfoFootViewHolder.class.getSimpleName(),"%s, onUnfollow successfully",RelationController.class.getSimpleName());
        followText.setText(rootView.getContext().getString(AppResources.StringRes.userhome_add_attention));
        isFollowing = false;
        if(listener!=null){
            listener.update();
        }
    }

    @Override
    public void onFollow(boolean successfully) {
        if (successfully) {
            Logger.debug(UserInfoFootViewHolder.class.getSimpleName(),"%s, onFollow successfully",RelationController.class.getSimpleName());
            followText.setText(rootView.getContext().getString(AppResources.StringRes.userhome_already_followed));
            isFollowing = true;
            blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.sixin_lahei));
            isBlacklisted = false;
            if(listener!=null){
                listener.update();
            }
        } else {
            Logger.debug(UserInfoFootViewHolder.class.getSimpleName(),"%s, not successfully",RelationController.class.getSimpleName());
            // A failed follow shows a long toast and leaves both flags and labels unchanged.
            Toast.makeText(rootView.getContext(), rootView.getContext().getString(AppResources.StringRes.can_not_follow), Toast.LENGTH_LONG).show();
        }
    }

    public void setUserModel(Object data) {
        // Any argument that is not a UserInfoModel throws ClassCastException here.
        userModel = (UserInfoModel) data;
    }


    public void setUpdateListener(UpdateListener listener){
        this.listener = listener;
    }

    /**
     * A blocked user is treated as unfollowed, so success also resets the follow label. Errors are
     * ignored, so the labels stay as they were.
     */
    public void blockUser() {
        ApiClient.addBlacklist(userModel.id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.otheruserhome_blacklist));
                followText.setText(rootView.getContext().getString(AppResources.StringRes.item_tab_focus));
                isFollowing = false;
                isBlacklisted = true;
                Logger.debug(UserInfoFootViewHolder.class.getSimpleName(), "已拉黑", "");
                if(listener!=null){
                    listener.update();
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {

            }
        });
    }

    /**
     * Only the blacklist label changes; the follow label is left alone and the listener is not
     * notified.
     */
    public void unblockUser() {
        ApiClient.removeBlacklist(userModel.id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.sixin_lahei));
                isBlacklisted = false;
                Logger.debug(UserInfoFootViewHolder.class.getSimpleName(), "已取消拉黑", "");
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {

            }
        });
    }

    public void follow() {
        relationController.follow(userModel);
    }

    public void unfollow() {
        relationController.unfollow(userModel);
    }

    public void queryBlacklistState() {
        ApiClient.getBlacklistState(new int[]{userModel.id}, blacklistCallback);
    }

    public void refreshRelation(){
        relationController.getRelation(userModel);
    }

    /**
     * Only the exact string "blacklist" counts as blocked. A null state, a null stat or any other
     * value is treated as not blacklisted, and the relation is then fetched again so the follow
     * label gets set.
     */
    public void applyBlacklistState(LaHeiStateModel.LaHeiState laHeiState) {
        if (laHeiState != null) {
            if (laHeiState.stat != null && laHeiState.stat.equals("blacklist")) {
                blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.otheruserhome_blacklist));
                followText.setText(rootView.getContext().getString(AppResources.StringRes.item_tab_focus));
                isFollowing = false;
                isBlacklisted = true;
            } else {
                blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.sixin_lahei));
                isBlacklisted = false;
                refreshRelation();
            }
        } else {
            blacklistText.setText(rootView.getContext().getString(AppResources.StringRes.sixin_lahei));
            isBlacklisted = false;
            refreshRelation();
        }
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isBlacklisted() {
        return isBlacklisted;
    }

    // retries the query with a growing delay until Consts.retryCount is reached
    class BlacklistStateCallback implements ApiClient.ApiCallback {
        public void onResponse(final JSONObject response) {
            // A null response is ignored entirely: it neither resets retryCount nor updates the
            // labels. An empty or null parsed list is applied as a null state.
            if (response != null) {
                retryCount = 0;
                List<LaHeiStateModel.LaHeiState> userStates = LaHeiStateModel.fromJson(response);
                if (userStates != null && userStates.size() > 0) {
                    applyBlacklistState(userStates.get(0));
                } else {
                    applyBlacklistState(null);
                }
            }
        }

        /**
         * Example with Consts.retryCount = 3: the first failure makes the count 1 and retries
         * after 1000 ms; the second makes it 2 and retries after 2000 ms; the third makes it 3,
         * which is not below 3, so the count resets and no further retry is made.
         */
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            retryCount += 1;
            if (retryCount < Consts.retryCount) {
                // A Handler created with no arguments binds to the calling thread's Looper, so
                // this error callback must arrive on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.getBlacklistState(new int[]{userModel.id}, blacklistCallback);
                    }
                }, retryCount * 1000);
            } else {
                retryCount = 0;
            }
        }
    }


}
