/*
 * Mutable static fields shared by the whole app: indexes start at -1, counters and the timestamp
 * at 0. Any class may read or write them, with no synchronization.
 */
package media.itsme.common.utils;

/**
 * 全局状态类
 */
public class GlobalState {

    //state
    public static boolean isActive = false;
    public static boolean isPaused = false;
    public static int currentIndex = -1;
    public static int previousIndex = -1;
    public static int pageCount = 0;
    public static long lastTimestamp = 0l;
    public static int selectedIndex = -1;
    public static int lastSelectedIndex = -1;
    public static int count = 0;
}
