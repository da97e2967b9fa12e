/*
 * Declares a single no-argument callback, banTalked, for implementers to provide.
 */
package media.itsme.common.controllers.liveroom.usermanager;

public interface IUserManager {
    /**
     * 禁言
     */
    void banTalked();
}
