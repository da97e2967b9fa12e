package sdk.miraeye.video;

import android.util.SparseIntArray;

/**
 * The renderer's filter chain: a filter per slot, and the beautify level of each slot's filter.
 */
public class VideoFilters {
    /** The plain camera filter, with skin smoothing set by its beautify level. */
    public static final int DEFAULT_FILTER = 0;

    private final SparseIntArray filters = new SparseIntArray();
    private final SparseIntArray levels = new SparseIntArray();

    public synchronized void addFilter(int slot, int filter) {
        filters.put(slot, filter);
    }

    /** level 1 is the lightest smoothing; higher levels smooth more. */
    public synchronized void setBeautifyLevel(int slot, int level) {
        levels.put(slot, level);
    }
}
