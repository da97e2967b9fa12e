/*
 * Shows followed users' live streams followed by pages of their recorded broadcasts. update()
 * resets the paging offset and requests the live list through liveCallback. When that list
 * answers, handleLoaded merges the lives, then requests the first record page with a fresh
 * callback, detaching the one it replaces. loadMore() asks for the next record page at the current
 * offset through that callback. Row types are 1 for lives, 2 for records and 4 for the record
 * section title; _isLoading and the load listener are settled only by record results.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.viewHolder.LiveItemViewHolder;
import media.itsme.common.viewHolder.RecordItemViewHolder;
import media.itsme.common.viewHolder.TextViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveFocusListAdapter extends SimpleRecyclerListAdapter {

    private FocusListCallback liveCallback;
    private FocusListCallback recordCallback;
    /**
     * Record page offset. It is reset in update() and advanced by 50 after each record page that
     * answers, so the chained first page uses 0 and the next loadMore asks for 50.
     */
    protected int offset = 0;

    public LiveFocusListAdapter() {
        // Type 1 marks live results; recordCallback stays null until the first live response
        // creates it.
        liveCallback = new FocusListCallback(this, false, 1);
        setSonTag("LiveFocusListAdapter");
    }

    @Override
    public void update() {
        if (!_isLoading) {
            _isLoading = true;
            // Tells mergeItems to drop the current rows before inserting the new lives.
            _isRefreshingFromTop = true;

            offset = 0;

            ApiClient.focusLiveList(liveCallback);
        }
    }

    @Override
    public void loadMore() {
        if (!_isLoading) {
            _isLoading = true;
            // 加载到下一页
            _isRefreshingFromTop = false;
            ApiClient.liveRecordList(offset, recordCallback);
        }
    }

    /**
     * Only a live result starts the first record page, at offset 0, and it does so even when the
     * live request failed; later pages come from loadMore().
     */
    private void handleLoaded(int type, List<RecyclerAdapterModel> items) {
        mergeItems(type, items);
        if (type == 1) {
            // Detaching makes the replaced callback ignore late responses, including a pending
            // loadMore page.
            if (recordCallback != null)
                recordCallback.detach();
            recordCallback = new FocusListCallback(this, true, 2);
            ApiClient.liveRecordList(0, recordCallback);
        }
    }

    private void mergeItems(int type, List<RecyclerAdapterModel> liveItems) {
        List<RecyclerAdapterModel> oldDatasource = getDataSource();
        List<RecyclerAdapterModel> items = new ArrayList<>();

        if (type == 1) {
            // After clearing, the old list is empty, so the search for a type 4 row below copies
            // nothing and only the new lives remain until records arrive.
            if (_isRefreshingFromTop) {
                int oldDataSize = oldDatasource.size();
                oldDatasource.clear();
                notifyItemRangeRemoved(0, oldDataSize);
            }

            // When the live request failed, nothing is added, so the rows are set to an empty
            // list; the record request still follows.
            if (liveItems != null) {
                items.addAll(liveItems);

                // Keeps the record section, from its title row to the end, after the new lives;
                // rows before the first type 4 row are dropped.
                for (int i = 0; i < oldDatasource.size(); i++) {
                    if (oldDatasource.get(i).type == 4) {
                        for (; i < oldDatasource.size(); i++) {
                            items.add(oldDatasource.get(i));
                        }
                        break;
                    }
                }
            }
        } else {
            // The rows already shown stay, also when this page failed.
            for (int i = 0; i < oldDatasource.size(); i++)
                items.add(oldDatasource.get(i));

            if (liveItems != null) {
                // The title row is added only when the page has rows and the list does not already
                // end with a record. For example, old rows [live, live] get the title before the
                // records, while a later page following a record row gets none.
                if (liveItems.size() > 0
                        && (oldDatasource.size() == 0 || oldDatasource.get(oldDatasource.size() - 1).type != 2)) {
                    String title = TurtleApplication.getInstance().getString(R.string.record_item_header);
                    RecyclerAdapterModel model = new RecyclerAdapterModel(4, title);
                    items.add(model);
                }
                items.addAll(liveItems);
                // Advances even when the page was empty, since only a failure passes null.
                offset += 50;
            }

            // Only the record path clears _isLoading; a live result alone leaves it set until the
            // chained record page answers.
            _isLoading = false;
        }

        setDataSource(items);

        // Reports the whole new list as inserted at position 0.
        notifyItemRangeInserted(0, items.size());

        // The listener hears only record results, with isError true when the page failed.
        if (_listener != null && type == 2) {
            _listener.OnLoadDataComplete(this, liveItems == null);
        }
    }

    /**
     * 关注直播和录播列表的请求回调
     */
    class FocusListCallback implements ApiClient.ApiCallback {
        protected LiveFocusListAdapter adapter;
        protected Boolean append;
        protected int type;

        FocusListCallback(LiveFocusListAdapter adapter, Boolean append, int type) {
            this.adapter = adapter;
            this.append = append;
            this.type = type;
        }

        /**
         * Drops the adapter reference so responses arriving afterwards are ignored.
         */
        public void detach() {
            adapter = null;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (adapter != null) {
                List<RecyclerAdapterModel> items = new ArrayList<RecyclerAdapterModel>();
                // Type 1 reads "lives"; any other type reads "records".
                String key = type == 1 ? "lives" : "records";
                JSONArray jsonArry = response.optJSONArray(key);
                int length = jsonArry != null ? jsonArry.length() : 0;
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = jsonArry.optJSONObject(i);
                        // Parsing stops at the first entry that is not an object; a missing array
                        // yields an empty list, which counts as success, not failure.
                        if (obj == null)
                            break;
                        RecyclerAdapterModel model;
                        if (type == 1) {
                            LiveItemModel live = LiveItemModel.fromJson(obj);
                            model = new RecyclerAdapterModel(1, live);
                        } else {
                            RecordItemModel live = RecordItemModel.fromJson(obj);
                            model = new RecyclerAdapterModel(2, live);
                        }
                        items.add(model);
                    }
                }
                adapter.handleLoaded(type, items);
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            if (adapter != null) {
                adapter.handleLoaded(type, null);
            }
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        SimpleRecyclerViewHolder hoder = null;

        try {
            // Types 3 and 4 share the title layout, whose title text view id is passed to
            // TextViewHolder.
            if (viewType == 3 || viewType == 4) {
                View view = LayoutInflater.from(context).inflate(R.layout.live_item_title, parent, false);
                hoder = new TextViewHolder(view, R.id.live_item_head_title);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(context).inflate(R.layout.live_item_big, parent, false);
                hoder = new LiveItemViewHolder(view);
                // Marks rooms opened from these rows as entered from the follow list.
                hoder.from = EnumTypeModel.EnterRoomSourceType.FOLLOW.getIndex();
            } else if (viewType == 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.replay_list_new, parent, false);
                hoder = new RecordItemViewHolder(view);
                hoder.from = EnumTypeModel.EnterRoomSourceType.FOLLOW.getIndex();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        // Null when viewType is none of 1 to 4, or when inflation threw an exception or ran out of
        // memory; the OutOfMemoryError branch also requests garbage collection.
        return hoder;
    }
}
