/*
 * Holds a live stream ban length in days, with special values for the ban day only and for a
 * permanent ban.
 */
package media.itsme.common.model;

public class RoomProhibitLiveModel {
    /**
     * 禁播当天
     */
    public static final int ONE_DAY = 1;
    /**
     * 永久禁播
     */
    public static final int FOREVER = -1;
    /**
     * 禁播天数
     */
    public int day = 0;
}
