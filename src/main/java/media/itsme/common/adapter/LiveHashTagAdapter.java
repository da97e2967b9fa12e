/*
 * Searches live streams and recorded broadcasts for one tag with two parallel requests and shows
 * the results as one list, lives first and records after. Each successful response replaces its
 * own cached list and rebuilds the rows from both caches, so the answer that arrives second yields
 * the full list. The liveLoaded and recordLoaded flags decide whether an empty or failed answer is
 * reported as an error. After release(), late responses change nothing.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.R;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.viewHolder.LiveItemViewHolder;
import media.itsme.common.viewHolder.RecordItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import com.braletro.tookkit.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据标签搜索的列表
 */

public class LiveHashTagAdapter extends SimpleRecyclerListAdapter {
    /**
     * Set by release(); every callback checks it before touching the rows or the listener.
     */
    boolean released = false;

    /**
     * Used as the model type of each live row built here and matched against viewType in
     * onCreateSimpleViewHolder; records use 2.
     */
    private int liveViewType = 1;
    private int recordViewType = 2;

    /**
     * Caches of the latest successful answers. search() does not clear them, so until the record
     * search answers, records from the previous tag still follow the new lives.
     */
    private List<RecyclerAdapterModel> liveItems = null;
    private List<RecyclerAdapterModel> recordItems = null;

    /**
     * Each flag is set by the other search's callback: recordLoaded when the live search answers,
     * liveLoaded when the record search answers. Both are reset at the start of each search().
     */
    private boolean liveLoaded = false;
    private boolean recordLoaded = false;

    public LiveHashTagAdapter() {

        liveItems = new ArrayList<RecyclerAdapterModel>();
        recordItems = new ArrayList<RecyclerAdapterModel>();

        setSonTag("LiveHashTagAdapter");
    }

    /**
     * Based on the two caches, not on the rows currently shown.
     */
    public boolean hasNoItems() {

        return liveItems.isEmpty() && recordItems.isEmpty();
    }

    public void search(String hashTag) {

        liveLoaded = false;
        recordLoaded = false;

        Map<String, String> params = new HashMap<>();
        // The same map, holding only the tag, is sent to both requests.
        params.put("tag", hashTag);

        ApiClient.ApiCallback perfectServiceListener = new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (BuildConfig.isDebug) {
                    Logger.log("LiveHashTagActivity", "response=" + response);
                }

                // Set before the released check, so it changes even after release().
                recordLoaded = true;

                if (!released) {
                    handleLiveResponse(response);
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                if (!released) {
                    // A failed live search is reported as an error only while the record search
                    // has not answered successfully.
                    if (!liveLoaded) {
                        notifyLoadComplete(true);
                    }
                }
            }
        };

        ApiClient.liveTagSearchLive(params, perfectServiceListener);

        ApiClient.ApiCallback recordTagSearchListener = new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (BuildConfig.isDebug) {
                    Logger.log("LiveHashTagActivity", "liveTagSearchRecord response=" + response);
                }

                liveLoaded = true;
                if (!released) {
                    handleRecordResponse(response);
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                if (!released) {
                    // A failed record search is reported as an error only while the live search
                    // has not answered successfully.
                    if (!recordLoaded) {
                        notifyLoadComplete(true);
                    }
                }
            }
        };

        // The two requests are independent, so their callbacks can arrive in either order.
        ApiClient.liveTagSearchRecord(params, recordTagSearchListener);
    }

    /**
     * A missing or non-zero dm_error (default -1) keeps the cached lives and is reported as an
     * error only while the record search has not answered.
     */
    private void handleLiveResponse(JSONObject response) {
        int dmError = response.optInt("dm_error", -1);
        // 有数据
        if (dmError == 0) {
            JSONArray jsonArry = response.optJSONArray("lives");

            if (liveItems != null) {
                liveItems.clear();
            }

            if (jsonArry != null && jsonArry.length() > 0) {
                int length = jsonArry.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = jsonArry.optJSONObject(i);
                    // Entries that are not objects are skipped rather than ending the loop.
                    if (obj != null) {
                        LiveItemModel liveModel = LiveItemModel.fromJson(obj);
                        RecyclerAdapterModel model = new RecyclerAdapterModel(liveViewType, liveModel);
                        liveItems.add(model);
                    }
                }
            }

            // With lives found, the rows are the new lives plus the cached records, and success is
            // reported even if the record search is still pending.
            if (liveItems != null && !liveItems.isEmpty()) {
                List<RecyclerAdapterModel> items = new ArrayList<RecyclerAdapterModel>();
                items.addAll(liveItems);

                if (recordItems != null && !recordItems.isEmpty()) {
                    items.addAll(recordItems);
                }

                setDataSource(items);
                notifyLoadComplete(false);
            } else {
                // With no lives, the rows become a copy of the cached records. An error is
                // reported only while the record search has not answered, so an empty live result
                // after records arrived stays silent.
                setDataSource(new ArrayList<RecyclerAdapterModel>(recordItems));
                if (!liveLoaded) {
                    notifyLoadComplete(true);
                }
            }
        } else if (!liveLoaded) {
            notifyLoadComplete(true);
        }
    }

    /**
     * Record counterpart of handleLiveResponse: a missing or non-zero dm_error keeps the cached
     * records and is reported as an error only while the live search has not answered.
     */
    private void handleRecordResponse(JSONObject response) {

        int dmError = response.optInt("dm_error", -1);

        if (dmError == 0) {

            JSONArray jsonArry = response.optJSONArray("records");

            if (recordItems != null) {
                recordItems.clear();
            }

            if (jsonArry != null && jsonArry.length() > 0) {
                int length = jsonArry.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = jsonArry.optJSONObject(i);
                    // Non-object entries are skipped, not treated as the end.
                    if (obj != null) {
                        RecordItemModel liveModel = RecordItemModel.fromJson(obj);
                        RecyclerAdapterModel model = new RecyclerAdapterModel(recordViewType, liveModel);
                        recordItems.add(model);
                    }
                }
            }

            // With records found, the rows are the cached lives followed by the new records, and
            // success is reported.
            if (recordItems != null && !recordItems.isEmpty()) {

                List<RecyclerAdapterModel> items = new ArrayList<>();

                if (liveItems != null && !liveItems.isEmpty()) {
                    items.addAll(liveItems);
                }

                items.addAll(recordItems);
                setDataSource(items);
                notifyLoadComplete(false);

            } else {
                // With no records, the rows fall back to a copy of the cached lives, and an error
                // is reported only while the live search has not answered.
                setDataSource(new ArrayList<RecyclerAdapterModel>(liveItems));
                if (!recordLoaded) {
                    notifyLoadComplete(true);
                }
            }
        } else if (!recordLoaded) {
            notifyLoadComplete(true);
        }
    }

    /**
     * One search can call this more than once, once for each answer that reaches it.
     */
    private void notifyLoadComplete(boolean isError) {
        if (_listener != null) {
            _listener.OnLoadDataComplete(this, isError);
        }
    }

    /**
     * Pending requests are not cancelled here; answers that come later change no rows, and the
     * listener is dropped as well.
     */
    public void release() {
        released = true;
        _listener = null;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        SimpleRecyclerViewHolder hoder = null;

        try {
            // 直播
            if (viewType == liveViewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.live_item_big, parent, false);
                // Unlike the follow list, tag results make live_name_container visible.
                view.findViewById(R.id.live_name_container).setVisibility(View.VISIBLE);
                hoder = new LiveItemViewHolder(view);
                // Marks rooms opened from these rows as entered from a hashtag search.
                hoder.from = EnumTypeModel.EnterRoomSourceType.HASHTAG.getIndex();
            }
            // 录播
            else if (viewType == recordViewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.replay_list_new, parent, false);
                hoder = new RecordItemViewHolder(view);
                hoder.from = EnumTypeModel.EnterRoomSourceType.HASHTAG.getIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        // Null for any other view type, or when inflation threw an exception or ran out of memory;
        // the OutOfMemoryError branch also requests garbage collection.
        return hoder;
    }
}
