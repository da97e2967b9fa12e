/*
 * Drives the management menu shown for a user tapped in a live room. checkHost stores the live and
 * the tapped user in a UserManagerItemUIController, resets the operator role to NORMAL_ACTION and
 * starts two chained getManagerInfo requests. The first fills the tapped user's manager and ban
 * flags. The second asks about the logged-in operator and records the role through onState, which
 * also notifies the listener. doManger later opens the menu, or the report dialog, for whatever
 * role is recorded at that moment, so it depends on those responses having arrived.
 */
package media.itsme.common.controllers.liveroom.usermanager;

import android.view.View;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiClient;
import media.itsme.common.dialog.room.DialogReport;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;

import org.json.JSONObject;

/**
 * 直播时候弹出的用户信息管理的操作
 * 直播创建者:可以设置管理员,查看管理员列表,禁言
 * 管理员:可以禁言
 */
public class RoomUserManagerController extends ControllerBase {
    /**
     * 用户管理
     */
    private final static String TAG = "TAG_DEBUG_ROOM_MANAGER";

    /**
     * 普通直播观众
     */
    public final static int NORMAL_ACTION = 2;
    /**
     * 直播创建者
     */
    public final static int HOST_ACTION = 0;
    /**
     * 管理员
     */
    public final static int ADMIN_ACTION = 1;
    /**
     * 管理员底部item数量
     */
    public final static int ADMIN_BOTTOM_ITEM = 5;
    /**
     * 主播底部item数量
     */
    public final static int HOST_BOTTOM_ITEM = 4;
    /**
     * 举报
     */
    public final static int REPORT = 3;
    /**
     * GC标志位
     */
    private boolean _gc = false;
    /**
     * 控制器逻辑
     */
    private UserManagerItemUIController _controllerV;
    /**
     * 用户信息
     */
    private UserInfoModel _user;
    /**
     * 监听器
     */
    private IManagerListern _iManagerListern;
    /**
     * 当前menber的权限
     */
    private int _curActionState = NORMAL_ACTION;

    /**
     * Both response callbacks check _gc first, so after release any pending getManagerInfo result
     * is dropped and the role stays where it was until reset clears the flag; gc() itself does not
     * set it.
     */
    public void release() {
        _gc = true;
    }

    public void reset() {
        _gc = false;
    }

    /**
     * Looks up the layout_userinfo_manager view in the activity and hands it to a new
     * UserManagerItemUIController; if the view is not found, attach binds nothing and creates no
     * managers.
     */
    public RoomUserManagerController(ActivityBase mContext) {
        super(mContext);
        initParams(mContext.findViewById(AppResources.IdRes.layout_userinfo_manager));
    }

    @Override
    protected void gc() {
        // Drops the listener, the UI controller and the user; pending callbacks then stop at the
        // _user null check and hideManagerLayout becomes a no-op, while checkHost and doManger
        // dereference _controllerV and so must not run after this.
        _iManagerListern = null;
        _controllerV = null;
        _user = null;
    }

    private void initParams(View root) {
        _controllerV = new UserManagerItemUIController(this);
        _controllerV.attach(root);
    }

    /**
     * 隐藏布局
     */
    public void hideManagerLayout() {
        if (_controllerV != null) {
            _controllerV.hideManagerLayout();
        }
    }

    /**
     * 查询操作者权限的模式:房主操作,观众操作
     */
    private final int MODE_HOST_ACTION = 0;
    private final int MODE_NORMAL_ACTION = 1;

    /**
     * 发送网络请求,请求用户是不是管理员,是不是被禁言
     *
     * @param live
     * @param dialogUser 对话框中的用户
     */
    private void requestDialogUserInfo(final LiveItemModel live, final UserInfoModel dialogUser) {
        // q_id is the tapped user's id, so the flags returned describe that user, not the
        // operator; the operator is queried separately in requestUserManagerInfo.
        final int liveUid = live.liveCreator.id;
        final int roomid = live.room_id;

        final int q_id = dialogUser.id;
        final String liveid = live.id;
        ApiClient.getManagerInfo(liveUid, roomid,
                liveid, q_id, new ApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A late response after release, or after gc cleared _user, is ignored
                        // entirely, and then no role query follows either.
                        if (response == null || _gc) {
                            return;
                        }
                        if (_user == null) {
                            return;
                        }
                        Logger.debug(TAG, "对话框信息 : isManager onResponse : %s", response.toString());
                        // optInt yields 0 when dm_error is absent and optBoolean yields false for
                        // a missing flag, so a response without dm_error counts as success with
                        // all flags false; flags are copied only on 0, but the role query below
                        // runs either way.
                        final int stateCode = response.optInt("dm_error");
                        if (stateCode == 0) {
                            boolean isManger = response.optBoolean("ismanger");
                            boolean isbantalk = response.optBoolean("isbantalk");
                            boolean isbanuser = response.optBoolean("isbanuser");
                            _user.isbantalk = isbantalk;
                            _user.isbanuser = isbanuser;
                            _user.ismanger = isManger;
                        }


                        //--------------------------------------
                        final int liveUid = live.liveCreator.id;
                        // The operator is the live creator when the logged-in id matches. Tapping
                        // oneself triggers no role query, so _curActionState stays at the
                        // NORMAL_ACTION set by checkHost.
                        if (liveUid == ApiToken.getUser().id) {
                            if (dialogUser.isMySelf()) {
                                Logger.debug(TAG, "房主自己");
                            } else {
                                Logger.debug(TAG, "房主点击别人");
                                requestUserManagerInfo(live, MODE_HOST_ACTION);
                            }

                        } else {
                            if (dialogUser.isMySelf()) {
                                Logger.debug(TAG, "观众自己");
                            } else {
                                Logger.debug(TAG, "观众点击别人");
                                // A viewer who taps someone else is checked in normal mode, which
                                // can still end in ADMIN_ACTION if the operator turns out to be a
                                // manager.
                                requestUserManagerInfo(live, MODE_NORMAL_ACTION);
                            }
                        }
                    }

                    // No role query follows a failure, so the role stays at the NORMAL_ACTION set
                    // by checkHost.
                    @Override
                    public void onErrorResponse(int statusCode, String exceptionMessage) {
                        Logger.debug(TAG, "对话框信息 onErrorResponse : %s", exceptionMessage);
                    }
                });
    }

    /**
     * 设置直播
     *
     * @param live
     * @param dialogUser 对话框用户
     */
    public void checkHost(LiveItemModel live, UserInfoModel dialogUser) {
        // Must be called before doManger. The role is reset to NORMAL_ACTION before the requests
        // start, so a doManger call before the second response arrives, or after either request
        // fails, opens the report dialog instead of a menu.
        serLive(live);
        setUser(dialogUser);
        _curActionState = NORMAL_ACTION;
        requestDialogUserInfo(live, dialogUser);
    }

    /**
     * 设置对话框用户
     *
     * @param user
     */
    private void setUser(UserInfoModel user) {
        // The same instance goes to the UI controller, which forwards it to the request
        // controller, so flag updates written by the first response are seen by all three.
        _user = user;
        _controllerV.setUser(_user);
    }

    private void serLive(LiveItemModel live) {
        _controllerV.setLive(live);
    }

    /**
     * @param live
     * @param stateMode 查询模式:房主操作或观众操作
     */
    private void requestUserManagerInfo(final LiveItemModel live, final int stateMode) {

        // Unlike the first query, q_id is the logged-in uid, so ismanger here tells whether the
        // operator is a manager of this live, not the tapped user.
        int uid = live.liveCreator.id;
        int roomid = live.room_id;
        int q_id = ApiToken.getUid();
        String liveid = live.id;
        ApiClient.getManagerInfo(uid, roomid, liveid, q_id, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null || _gc) {
                    return;
                }
                if (_user == null) {
                    return;
                }
                Logger.debug(TAG, "操作者信息 : isManager onResponse : %s", response.toString());
                final int stateCode = response.optInt("dm_error");
                if (stateCode == 0) {
                    boolean isManger = response.optBoolean("ismanger");
                    // Host mode sets HOST_ACTION without looking at ismanger. In normal mode, for
                    // example, an operator with ismanger true who taps a viewer gets ADMIN_ACTION,
                    // while the same operator tapping the live creator (live.liveCreator.id equals
                    // _user.id) gets NORMAL_ACTION and so the report dialog. A nonzero dm_error
                    // leaves the role unchanged.
                    switch (stateMode) {
                        case MODE_HOST_ACTION:
                            /**
                             * 房主操作
                             */
                            onState(HOST_ACTION);
                            break;
                        case MODE_NORMAL_ACTION:
                            /**
                             * 管理员操作
                             */
                            if (isManger && live.liveCreator.id != _user.id) {
                                onState(ADMIN_ACTION);
                            } else {
                                /**
                                 * 普通用户操作
                                 */
                                onState(NORMAL_ACTION);
                            }
                            break;
                    }
                }


            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                Logger.debug(TAG, "操作者信息 onErrorResponse : %s", exceptionMessage);
            }
        });
    }

    /**
     * 记录当前权限并通知监听器
     */
    private void onState(int state) {
        _curActionState = state;
        if (_iManagerListern != null) {
            _iManagerListern.onMangerState(state);
        }
    }

    /**
     * Reads the role recorded so far; see checkHost for the ordering this depends on. The report
     * dialog is used only for NORMAL_ACTION.
     */
    public void doManger(DialogReport report) {
        /**
         * 按当前权限显示对应的操作
         */
        _controllerV.show(_curActionState, report);
    }

    /**
     * 设置监听
     *
     * @param listern
     */
    public void setListern(IManagerListern listern) {
        _iManagerListern = listern;
    }

    /**
     * 当前用户权限回调
     */
    public interface IManagerListern {
        /**
         * Called once per role query that returns dm_error 0, with HOST_ACTION, ADMIN_ACTION or
         * NORMAL_ACTION; not called when the operator taps themselves or either request fails.
         */
        void onMangerState(int action);
    }

}
