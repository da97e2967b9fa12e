/*
 * Pairs a viewer count, which is -1 until set, with its live item.
 */
package media.itsme.common.model;

public class WatcherModel {
    public int totals = -1; // 观看人数
    public LiveItemModel _live; // live
}
