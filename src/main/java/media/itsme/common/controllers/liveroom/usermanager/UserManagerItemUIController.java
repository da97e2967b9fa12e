/*
 * Binds the management menu's views and turns taps into actions on two IClickUserManager targets:
 * a UserManagerItemClickController that sends the requests and an inner wrapper that slides the
 * item panel down. attach must run first, since it creates both targets, after which setUser and
 * setLive forward the tapped user and live to the request controller. show picks the layout for
 * the operator role: the host sees every option, an admin only ban and cancel, and a plain viewer
 * gets the report dialog instead. Hiding animates _itemRoot to the bottom and then animComplete
 * makes the whole root GONE.
 */
package media.itsme.common.controllers.liveroom.usermanager;

import android.view.View;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.dialog.room.DialogReport;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;

/**
 * 操作按钮+逻辑
 */

public class UserManagerItemUIController extends ControllerBase implements View
        .OnClickListener {
    private final static String TAG = "TAG_DEBUG_ROOM_MANAGER";
    private View _root;
    private View _itemRoot;
    private TextView _tvSetAdmini;
    private TextView _tvAdminiList;
    private TextView _tvBanned;
    private TextView _tvCannel;
    /**
     * _managerC sends the request and _managerV only hides the panel; each click calls them in
     * that order, except ban on a ban-talked user, which calls only _managerV.
     */
    private IClickUserManager _managerC;
    private IClickUserManager _managerV;
    /**
     * The same object RoomUserManagerController fills with ismanger and isbantalk, so both the
     * click branches and the button labels follow its latest response.
     */
    private UserInfoModel _user;
    private View _line1;
    private View _line2;

    public UserManagerItemUIController(ControllerBase parentController) {
        super(parentController);
    }

    @Override
    protected void gc() {
        _tvSetAdmini = null;
        _tvAdminiList = null;
        _tvBanned = null;
        _tvCannel = null;
        _user = null;
    }

    @Override
    public void onClick(View v) {
        // One listener serves the four buttons and the root; the root branch handles taps on the
        // background around the buttons.
        final int id = v.getId();
        if (id == AppResources.IdRes.tv_set_admini) {
            //设置管理员
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "onClick:tv_set_admini");
            }
            // The one button toggles: a current manager is removed, anyone else is promoted;
            // setAdmin itself still refuses a ban-talked user.
            if (_user.ismanger) {
                _managerC.cancelAdmin();
                _managerV.cancelAdmin();
            } else {
                _managerC.setAdmin();
                _managerV.setAdmin();
            }
            return;
        }

        if (id == AppResources.IdRes.tv_admini_list) {
            //管理员列表
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "onClick:tv_admini_list");
            }
            _managerC.showAdminList();
            _managerV.showAdminList();
            return;
        }

        if (id == AppResources.IdRes.tv_banned) {
            //禁言
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "onClick:tv_banned");
            }
            // Tapping ban on an already ban-talked user sends no request and only closes the panel
            // through the wrapper's cancel.
            if (_user.isbantalk) {
                Logger.debug(TAG, "onClick:tv_banned : dialog info has been bantalked ... " +
                        "555 ....");
                _managerV.cancel();
            } else {
                _managerC.banned();
                _managerV.banned();
            }
            return;
        }
        if (id == AppResources.IdRes.tv_cannel) {
            //取消
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "onClick:tv_cannel");
            }
            // _managerC.cancel does nothing; the wrapper sets the root INVISIBLE at once and then
            // animates the panel away.
            _managerC.cancel();
            _managerV.cancel();
            return;
        }
        if (id == AppResources.IdRes.layout_userinfo_manager) {
            //点击空白处隐藏
            if (BuildConfig.isDebug) {
                Logger.debug(TAG, "onClick:layout_userinfo_manager");
            }
            hideManagerLayout();
            return;
        }
    }

    /**
     * 隐藏动画结束后隐藏整个布局
     */
    private AnimationUtils.AnimaitonComplete animComplete = new AnimationUtils.AnimaitonComplete() {
        @Override
        public void onComplete(View view) {
            // Runs when the hide animation ends, so the full root, including its background,
            // disappears only after the slide has finished.
            _root.setVisibility(View.GONE);
        }
    };

    public void attach(View root) {
        // With a null root nothing is bound and neither manager is created, and later calls such
        // as setUser, setLive and show depend on those being present.
        if (null != root) {
            _root = root;
            _itemRoot = root.findViewById(AppResources.IdRes.item_root);
            _tvSetAdmini = (TextView) root.findViewById(AppResources.IdRes.tv_set_admini);
            _tvAdminiList = (TextView) root.findViewById(AppResources.IdRes.tv_admini_list);
            _tvBanned = (TextView) root.findViewById(AppResources.IdRes.tv_banned);
            _tvCannel = (TextView) root.findViewById(AppResources.IdRes.tv_cannel);


            _line1 = root.findViewById(AppResources.IdRes.view_line1);
            _line2 = root.findViewById(AppResources.IdRes.view_line2);
            initListern();
            initParam();
        }
    }

    public void show(int curActionState, DialogReport report) {
        // Any state other than the three role constants does nothing. Example: ADMIN_ACTION runs
        // onAdmin, which hides set-admin, the admin list and both divider lines, then check and
        // checkState adjust the ban button for this user.
        switch (curActionState) {
            /**
             * 主播
             */
            case RoomUserManagerController.HOST_ACTION:
                onHost();
                checkState();
                return;
            /**
             * 管理员
             */
            case RoomUserManagerController.ADMIN_ACTION:
                onAdmin();
                checkState();

                return;
            /**
             * 跳去举报界面
             */
            case RoomUserManagerController.NORMAL_ACTION:
                // Only this branch uses report; the menu branches ignore it.
                report.showDialog();
                return;
        }
    }

    /**
     * 进去检测状态
     */
    private void checkState() {
        // Runs after onHost or onAdmin, so it sets the final labels: the ban button shows
        // str_is_bantalk when isbantalk and str_banned otherwise, and the admin button shows
        // str_unset_admin or str_set_adnimi by ismanger. It changes text only, not visibility.
        if (_user.isbantalk) {
            Logger.debug(TAG, "dialog info is bantalked....555...");
            _tvBanned.setText(TurtleApplication.getInstance().getText(AppResources
                    .StringRes.str_is_bantalk));
        } else {
            Logger.debug(TAG, "dialog info is not bantalked....6666...");
            _tvBanned.setText(TurtleApplication.getInstance().getText(AppResources
                    .StringRes.str_banned));
        }
        if (_user.ismanger) {
            Logger.debug(TAG, "dialog info is manger....666...");
            _tvSetAdmini.setText(TurtleApplication.getInstance().getString(AppResources
                    .StringRes.str_unset_admin));
        } else {
            Logger.debug(TAG, "dialog info is not manger....555...");
            _tvSetAdmini.setText(TurtleApplication.getInstance().getString(AppResources
                    .StringRes.str_set_adnimi));
        }
    }

    /**
     * 主播操作,显示全部操作项
     */
    private void onHost() {
        Logger.debug(TAG, "onHost");
        // All four buttons are made visible first so that check can then hide the ones that do not
        // apply to this user; the divider lines are not touched here.
        _root.setVisibility(View.VISIBLE);
        _tvSetAdmini.setVisibility(View.VISIBLE);
        _tvAdminiList.setVisibility(View.VISIBLE);
        _tvBanned.setVisibility(View.VISIBLE);
        _tvCannel.setVisibility(View.VISIBLE);
        check();
        AnimationUtils.showFromBottom(_itemRoot, -1, null);
    }

    /**
     * 检测确认
     */
    private void check() {
        /**
         * 对话框用户是管理员时不能禁言
         */
        if (_user.ismanger) {
            // Example: for a dialog user with ismanger true and isbantalk false, the ban button is
            // hidden and set-admin stays, later labelled as unset. Both flags true hides both
            // buttons, leaving only the admin list and cancel for the host, or only cancel for an
            // admin.
            _tvBanned.setVisibility(View.GONE);
        }

        /**
         * 如果用户被禁言,不能设置为管理员
         */

        if (_user.isbantalk) {
            _tvSetAdmini.setVisibility(View.GONE);
            Logger.debug(TAG, "onHost : dialog info is bantalked....555...");
            _tvBanned.setText(TurtleApplication.getInstance().getText(AppResources
                    .StringRes.str_is_bantalk));
        }
    }

    /**
     * 管理员操作
     */
    private void onAdmin() {
        Logger.debug(TAG, "onAdmin");
        _root.setVisibility(View.VISIBLE);
        // Set-admin, the admin list and the two divider lines are hidden for an admin operator;
        // check may still hide the ban button if the tapped user is a manager.
        _tvSetAdmini.setVisibility(View.GONE);
        _tvAdminiList.setVisibility(View.GONE);
        _line1.setVisibility(View.GONE);
        _line2.setVisibility(View.GONE);
        _tvBanned.setVisibility(View.VISIBLE);
        _tvCannel.setVisibility(View.VISIBLE);
        check();
        AnimationUtils.showFromBottom(_itemRoot, -1, null);
    }

    /**
     * 隐藏管理布局
     */
    public void hideManagerLayout() {
        // Starts the hide only while the root is VISIBLE, so a request while already hidden, or
        // after the wrapper's cancel made the root INVISIBLE, does nothing.
        if (_itemRoot != null && _root.getVisibility() == View.VISIBLE) {
            Logger.debug(TAG, "hideManagerLayout..");
            AnimationUtils.hideToBottom(_itemRoot, -1, animComplete);
        }
    }

    /**
     * 设置事件
     */
    private void initListern() {
        _tvSetAdmini.setOnClickListener(this);
        _tvAdminiList.setOnClickListener(this);
        _tvBanned.setOnClickListener(this);
        _tvCannel.setOnClickListener(this);
        _root.setOnClickListener(this);
    }

    private void initParam() {
        // _managerC is created with this controller as parent, and setUser and setLive cast it
        // back to UserManagerItemClickController, so it must stay that type.
        _managerC = new UserManagerItemClickController(this);
        _managerV = new IUserinfoManagerWrap();
    }

    public void setUser(UserInfoModel user) {
        this._user = user;
        UserManagerItemClickController controller = (UserManagerItemClickController) _managerC;
        controller.setUser(user);
    }


    /**
     * 设置直播
     *
     * @param live
     */
    public void setLive(LiveItemModel live) {
        UserManagerItemClickController controller = (UserManagerItemClickController) _managerC;
        controller.setLive(live);
    }


    /**
     * Every action except cancel only starts the hide animation, and the root becomes GONE when it
     * ends through animComplete; cancel also sets the root INVISIBLE first, so the background
     * vanishes before the slide.
     */
    private class IUserinfoManagerWrap implements IClickUserManager {

        /**
         * 取消管理员
         */
        @Override
        public void cancelAdmin() {
            AnimationUtils.hideToBottom(_itemRoot, -1, animComplete);
        }

        /**
         * 设置管理员
         */
        @Override
        public void setAdmin() {
            AnimationUtils.hideToBottom(_itemRoot, -1, animComplete);
        }

        /**
         * 展示管理员列表
         */
        @Override
        public void showAdminList() {
            AnimationUtils.hideToBottom(_itemRoot, -1, animComplete);
        }

        /**
         * 禁言
         */
        @Override
        public void banned() {
            AnimationUtils.hideToBottom(_itemRoot, -1, animComplete);
        }

        /**
         * 取消
         */
        @Override
        public void cancel() {
            _root.setVisibility(View.INVISIBLE);
            AnimationUtils.hideToBottom(_itemRoot, -1, animComplete);
        }
    }
}
