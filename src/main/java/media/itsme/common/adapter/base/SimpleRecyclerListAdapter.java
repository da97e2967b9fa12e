/*
 * Holds a list of RecyclerAdapterModel entries behind a RecyclerView: each entry's type becomes
 * the view type, and its model is handed on bind to a holder that a subclass creates. Replace,
 * insert and remove methods change the private list and then send the matching RecyclerView
 * notification. Removals, and some refreshes, go ahead only while an attached RecyclerView is idle
 * and not computing layout. enableFooter adds a scroll listener that calls loadMore when scrolling
 * stops near the end. loadMore and update only raise _isLoading, which the optional touch listener
 * returns to consume touches, and gc detaches the listener and drops the references.
 */
package media.itsme.common.adapter.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.braletro.tookkit.log.Logger;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.utils.CrashUtils;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public abstract class SimpleRecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "SimpleRecyclerListAdapter";
    /**
     * Set to true by update() and loadMore(); while true, the listener from
     * addRecyclerViewTouchListener consumes touches.
     */
    public boolean _isLoading = false;
    protected boolean _isRefreshingFromTop = true;
    /**
     * Stored by setLoadDataCompleteListener and cleared by gc; nothing in this class invokes it.
     */
    protected LoadDataCompleteListener _listener;
    /**
     * May become null through a null data source; getItemCount then reports 0, and the add methods
     * create a fresh list.
     */
    private List<RecyclerAdapterModel> _itemList = new ArrayList<>();
    private RecyclerView.OnScrollListener _onScrollListener;
    /**
     * Assigned only by enableFooter; while null, removals do nothing and the guarded refreshes
     * send no notification.
     */
    private RecyclerView _recyclerView;
    /**
     * Written to the crash log on every bind when set.
     */
    private String _sonTag;

    public void addRecyclerViewTouchListener(RecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true marks the touch as handled, so the RecyclerView's own
                    // onTouchEvent, which drives scrolling, is not called while loading.
                    return _isLoading;
                }
            });

        }
    }

    public void setSonTag(String tag) {
        _sonTag = tag;
    }

    public void enableFooter(RecyclerView recyclerView) {
        if (recyclerView != null) {
            // Detaches the listener from the previously attached view, so calling enableFooter
            // again does not leave two listeners each calling loadMore.
            if (_recyclerView != null && _onScrollListener != null) {
                _recyclerView.removeOnScrollListener(_onScrollListener);
            }

            _recyclerView = recyclerView;
            _onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The layout manager must be a LinearLayoutManager or a subclass of it;
                        // any other manager fails this cast.
                        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) _recyclerView.getLayoutManager();
                        final int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        // Checked each time scrolling settles; for example, with 20 items the
                        // threshold is 20 * 0.8 = 16, so loadMore runs once position 16 or later
                        // is visible.
                        if (lastVisibleItem >= getItemCount() * 0.8) {
                            loadMore();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            };
            _recyclerView.addOnScrollListener(_onScrollListener);
        }
    }

    public void setLoadDataCompleteListener(LoadDataCompleteListener listener) {
        _listener = listener;
    }


    public void setDataSource(List<RecyclerAdapterModel> itemList) {
        Logger.log(TAG, "setDataSource");

        if (itemList != null) {
            // A shallow copy, so later changes to the caller's list and the adapter's own inserts
            // and removals do not affect each other.
            _itemList = new ArrayList<>(itemList);
        } else {
            _itemList = null;
        }

        notifyDataSetChanged();
    }

    protected void setHotFragmentDataSource(List<RecyclerAdapterModel> itemList) {

        Logger.log(TAG, "setHotFragmentDataSource");

        if (itemList != null) {
            _itemList = new ArrayList<>(itemList);
        } else {
            _itemList = null;
        }

        // Same as setDataSource, except the notification is sent only when a RecyclerView is
        // attached, idle and not computing layout; otherwise the list is replaced without a
        // notification.
        if (_recyclerView == null || _recyclerView.isComputingLayout() || _recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
        } else {
            notifyDataSetChanged();
        }
    }

    protected void notifyDataSetChangedNoScroll() {
        // Sends the full refresh only under the same attached, idle and not-computing-layout
        // condition.
        if (_recyclerView == null || _recyclerView.isComputingLayout() || _recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
        } else {
            notifyDataSetChanged();
        }
    }

    public void addDataSource(int pos, RecyclerAdapterModel data) {
        if (_itemList == null) {
            _itemList = new ArrayList<>();
        }
        int oldCount = _itemList.size();
        // pos must be between 0 and the current size inclusive, or ArrayList throws
        // IndexOutOfBoundsException.
        _itemList.add(pos, data);
        Logger.log(TAG, "addDataSource,pos:%d,oldCount:%d,newCount:%d", pos, oldCount, _itemList.size());
        // An insert into an empty list is reported as a full refresh; later inserts use the finer
        // item notification.
        if (oldCount > 0) {
            notifyItemInserted(pos);
        } else {
            notifyDataSetChanged();
        }
    }

    public void addDataSource(int pos, Collection<RecyclerAdapterModel> data) {
        if (_itemList == null) {
            _itemList = new ArrayList<>();
        }
        int oldCount = _itemList.size();
        _itemList.addAll(pos, data);
        // data must not be null, because its size is read here and in the notification.
        Logger.log(TAG, "addDataSource batch,pos:%d,count:%d,oldCount:%d,newCount:%d", pos, data.size(), oldCount, _itemList.size());

        if (oldCount > 0) {
            // For example, 10 existing items plus 3 inserted at 10 reports positions 10 to 12 as
            // new.
            notifyItemRangeInserted(pos, data.size());
        } else {
            notifyDataSetChanged();
        }
    }

    public void addDataSource(RecyclerAdapterModel data) {
        if (_itemList == null) {
            _itemList = new ArrayList<>();
        }
        // Inserts at the current size, which appends to the end.
        int pos = _itemList.size();
        addDataSource(pos, data);
    }


    public void addDataSource(Collection<RecyclerAdapterModel> data) {

        // An empty collection changes nothing and sends no notification.
        if (data.size() > 0) {
            if (_itemList == null) {
                _itemList = new ArrayList<>();
            }
            addDataSource(_itemList.size(), data);
        }
    }

    /*
     * 删除一个元素
     */
    public void remove(RecyclerAdapterModel model) {
        if (_itemList == null || model == null) {
            return;
        }
        // find it
        for (int i = _itemList.size() - 1; i >= 0; i--) {
            // Matches by identity (==), not equals, scanning from the last position down.
            if (_itemList.get(i) == model) {
                Logger.log(TAG, "remove,object,pos:" + i);

                // The item is removed and notified only while the view is attached, idle and not
                // computing layout; otherwise the scan carries on toward lower positions.
                if (_recyclerView != null && !_recyclerView.isComputingLayout() && _recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    _itemList.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        }
    }

    public void remove(int position) {
        // Positions past the last index are ignored; for example, with 5 items only positions up
        // to 4 get through.
        if (_itemList == null || _itemList.size() - 1 < position) {
            return;
        }
        Logger.log(TAG, "remove,pos:" + position);

        // While the view is busy or not attached, the item is neither removed nor notified.
        if (_recyclerView == null || _recyclerView.isComputingLayout() || _recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        _itemList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Compare interface
     */
    public interface ModelFilter {
        /**
         * Returning true ends the scan in remove(ModelFilter) and enumModel at that model.
         */
        boolean accept(RecyclerAdapterModel model);
    }

    public void remove(ModelFilter compare) {
        if (_itemList == null) {
            return;
        }

        // find it
        for (int i = _itemList.size() - 1; i >= 0; i--) {

            RecyclerAdapterModel obj = _itemList.get(i);
            // Only the first match from the end is acted on; the method returns after it, even if
            // the busy guard skipped the removal.
            if (compare.accept(obj)) {
                if (_recyclerView == null || _recyclerView.isComputingLayout() || _recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                } else {
                    _itemList.remove(i);
                    notifyItemRemoved(i);
                }
                return;
            }
        }
    }

    /**
     * Passes models from last to first to the filter until it accepts one, so the filter can
     * inspect entries or act on them without removing anything.
     */
    public void enumModel(ModelFilter compare) {
        if (_itemList == null) {
            return;
        }

        // find it
        for (int i = _itemList.size() - 1; i >= 0; i--) {

            RecyclerAdapterModel obj = _itemList.get(i);
            if (compare.accept(obj)) {
                return;
            }
        }
    }

    public RecyclerAdapterModel getModel(int pos) {
        // Returns null when there is no list; otherwise pos must be a valid index.
        return _itemList == null ? null : _itemList.get(pos);
    }

    public void update() {
        // In this class, both update and loadMore only raise the loading flag.
        _isLoading = true;
    }

    public void loadMore() {
        _isLoading = true;
    }

    /**
     * After this call, removals do nothing and scrolling no longer triggers loadMore until
     * enableFooter attaches a view again.
     */
    public void gc() {
        if (_onScrollListener != null && _recyclerView != null) {
            _recyclerView.removeOnScrollListener(_onScrollListener);
        }
        _listener = null;
        _recyclerView = null;
        _onScrollListener = null;
    }

    protected List<RecyclerAdapterModel> getDataSource() {
        return _itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateSimpleViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (_sonTag != null) {
            // Records which subclass is binding, so a crash report can name the adapter involved.
            CrashUtils.log(CrashUtils.recyclerViewKey, _sonTag);
        }

        // Positions at or past the list size are left unbound.
        if (position < _itemList.size()) {
            // Holders must come from onCreateSimpleViewHolder, since any other holder type fails
            // this cast.
            SimpleRecyclerViewHolder viewHoler = (SimpleRecyclerViewHolder) holder;
            viewHoler.position = position;
            viewHoler.updateFromModel(_itemList.get(position).model);
        }
    }

    @Override
    public int getItemCount() {
        return _itemList == null ? 0 : _itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type passed to onCreateSimpleViewHolder is the model's own type field.
        return _itemList.get(position).type;
    }

    public abstract SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType);

    public interface LoadDataCompleteListener {
        void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean success);
    }
}
