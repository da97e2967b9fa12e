/*
 * Declares one callback, prohibitLive, that receives an integer live state.
 */
package media.itsme.common.controllers.liveroom.usermanager;

public interface IProhibitLive {

    /**
     * 禁止直播
     *
     * @param liveState
     */
    void prohibitLive(int liveState);
}
