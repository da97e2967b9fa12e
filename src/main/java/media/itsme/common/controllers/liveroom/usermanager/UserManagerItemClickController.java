/*
 * Performs the network side of each menu action on the tapped user and reports outcomes only
 * through EventBus, never to a caller. The UI controller must call setUser and setLive before any
 * action, since every request reads _user or _live. cancelAdmin, setAdmin and banned each post a
 * BaseEvent whose payload is the user on dm_error 0 and null on any other code or on a network
 * error. setAdmin refuses ban-talked users without a request, and showAdminList posts its event
 * before requesting.
 */
package media.itsme.common.controllers.liveroom.usermanager;

import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;

import org.json.JSONObject;

/**
 * 网络请求逻辑,不负责发送请求后的回调,而是通过通知的方式
 */

public class UserManagerItemClickController extends ControllerBase
        implements IClickUserManager {
    private final static String TAG = "TAG_DEBUG_ROOM_MANAGER";
    private UserInfoModel _user;
    private LiveItemModel _live;
    /**
     * Set by gc so that a success or dm_error response arriving afterwards posts nothing; the
     * error callbacks do not check it and still post their null event.
     */
    private boolean _isGc = false;

    public UserManagerItemClickController(ControllerBase parentController) {
        super(parentController);
        initParam();
    }

    private void initParam() {

    }

    /**
     * 设置用户
     *
     * @param user
     */
    public void setUser(UserInfoModel user) {
        _user = user;
    }

    /**
     * 设置直播
     *
     * @param live
     */
    public void setLive(LiveItemModel live) {
        _live = live;
    }

    @Override
    protected void gc() {
        _isGc = true;
        _user = null;
        _live = null;
    }

    /**
     * 取消管理员
     */
    @Override
    public void cancelAdmin() {
        // Event code 236 carries _user when dm_error is 0 (optInt also yields 0 if the key is
        // missing), otherwise null, so a null payload is the only failure signal for this action.
        ApiClient.cancelAdmin(_user.id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.debug(TAG, "cancelAdmin onResponse : %s", response.toString());
                if (_isGc) {
                    return;
                }

                final int dm_error = response.optInt("dm_error");
                if (dm_error == 0) {
                    EventBus.getDefault().post(new BaseEvent(236, _user));
                } else {
                    EventBus.getDefault().post(new BaseEvent(236, null));
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                Logger.debug(TAG, "cancelAdmin onErrorResponse : %s", exceptionMessage);
                EventBus.getDefault().post(new BaseEvent(236, null));
            }
        });
    }

    /**
     * 设置管理员
     */
    @Override
    public void setAdmin() {
        // Uses the isbantalk flag filled by RoomUserManagerController's first query; a ban-talked
        // user gets no request, only event 709 posted 100 ms later through MainHandler.
        if (_user.isbantalk) {
            Logger.debug(TAG, "被禁言,不能设置管理员...");
            /**
             * 如果用户被禁言,那么将不能设置为管理员
             */
            MainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BaseEvent(709));
                }
            }, 100);
        } else {
            Logger.debug(TAG, "setAdmin _user.nick : %s", _user.nick);
            ApiClient.setAdmin(_user.id, new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.debug(TAG, "setAdmin onResponse : %s", response.toString());
                    if (_isGc) {
                        return;
                    }

                    final int dm_error = response.optInt("dm_error");
                    if (dm_error == 0) {
                        // Same success and failure pattern as cancelAdmin, with code 235 and _user
                        // as the success payload.
                        EventBus.getDefault().post(new BaseEvent(235, _user));
                    } else {
                        EventBus.getDefault().post(new BaseEvent(235, null));
                    }
                }

                @Override
                public void onErrorResponse(int statusCode, String exceptionMessage) {
                    Logger.debug(TAG, "setAdmin onErrorResponse : %s", exceptionMessage);
                    EventBus.getDefault().post(new BaseEvent(235, null));
                }
            });
        }
    }

    /**
     * 展示管理员列表
     */
    @Override
    public void showAdminList() {
        /**
         * 进去显示页面查询
         */
        EventBus.getDefault().post(new BaseEvent(233));
        // Event 233 is posted before and independent of this request, and the response callbacks
        // here only write to the log.
        ApiClient.getManagerList(_live.liveCreator.id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.debug(TAG, "getMnagerList onResponse : %s", response.toString());
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                Logger.debug(TAG, "getMnagerList onErrorResponse : %s", exceptionMessage);
            }
        });
    }

    /**
     * 取消编辑
     */
    @Override
    public void cancel() {

    }

    /**
     * 禁言
     */
    @Override
    public void banned() {
        // Needs both _live.id and _user.id, so setLive and setUser must both have run; the outcome
        // is posted as code 234 with the same user-or-null payload.
        ApiClient.banTalk(_live.id, _user.id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.debug(TAG, "bantalk onResponse : %s", response.toString());
                if (_isGc) {
                    return;
                }

                final int dm_error = response.optInt("dm_error");
                if (dm_error == 0) {
                    EventBus.getDefault().post(new BaseEvent(234, _user));
                } else {
                    EventBus.getDefault().post(new BaseEvent(234, null));
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                Logger.debug(TAG, "bantalk onErrorResponse : %s", exceptionMessage);
                EventBus.getDefault().post(new BaseEvent(234, null));
            }
        });
    }


}
