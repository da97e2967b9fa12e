package media.itsme.common.controllers.liveroom.usermanager;

/**
 * 用户管理面板中,用户点击的操作接口类
 */
public interface IClickUserManager {
    /**
     * 取消管理员
     */
    void cancelAdmin();

    /**
     * 设置管理员
     */
    void setAdmin();

    /**
     * 显示管理员列表
     */
    void showAdminList();

    /**
     * 禁言用户
     */
    void banned();

    /**
     * 取消编辑
     */
    void cancel();
}
