/*
 * Shows a list whose first row is a header view and whose other rows are live items fetched with
 * ApiClient.liveList. update() requests the hashtag list into GiftCache.jsonTwo if it is not yet
 * cached, then requests the live list. The response goes through HeaderDataCallback to
 * parseResponse, which rebuilds the rows with the header first, and then to applyItems, which
 * installs the rows and notifies the load listener. startPolling() keeps re-requesting the live
 * list through the adapter's Handler until stopPolling() clears the shared polling flag.
 */
package media.itsme.common.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.Consts;
import media.itsme.common.R;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.viewHolder.HeaderViewHolder;
import media.itsme.common.viewHolder.UserItemGridViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import com.braletro.tookkit.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 带有 Header 的列表适配器
 */
@SuppressWarnings("rawtypes")
public class HeaderRecyclerListAdapter extends SimpleRecyclerListAdapter {

    /**
     * Used both as the model type of the row parseResponse puts at index 0 and as the view type
     * returned for position 0.
     */
    public final int headerViewType = 0;

    /**
     * Model and view type of every live row after the header.
     */
    public final int itemViewType = 1;

    /**
     * Optional; if it is still null when the header holder is created, an empty LinearLayout is
     * created and kept here.
     */
    private View headerView;

    private String tag = "HeaderRecyclerListAdapter";

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Read by each scheduled run; clearing it ends the polling chain after the run already posted.
     */
    private boolean polling = false;

    private long lastUpdateTime = 0;

    /**
     * Passed as the first argument of every liveList call; the delay between polls comes from
     * Consts.connectTimeout instead.
     */
    int refreshIntervalMs = 1000;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * adapter.
     */
    private Handler handler = new Handler();

    private HeaderDataCallback refreshCallback;

    public HeaderRecyclerListAdapter () {
        refreshCallback = new HeaderDataCallback(this);
        setSonTag(tag);
    }

    @Override
    public void update() {
        // _isLoading is cleared again in fetchHeaderData as soon as the request is issued, not
        // when the response arrives.
        _isLoading = true;
        lastUpdateTime = System.currentTimeMillis();

        fetchHashTagList();
        fetchHeaderData();
    }

    private void fetchHeaderData() {
        ApiClient.liveList(refreshIntervalMs, refreshCallback);
        _isLoading = false;
    }

    /**
     * Requested only while GiftCache.jsonTwo is null; an error response stores nothing, so the
     * next update() asks again. The map sent holds no parameters.
     */
    private void fetchHashTagList() {
        // 标签列表只获取一次并缓存
        if (GiftCache.jsonTwo == null) {
            Logger.log(tag, "getHashTagList...");
            final Map<String, String> mapTag =  new HashMap<>();
            final ApiClient.ApiCallback callbackTag = new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    GiftCache.jsonTwo = response;
                }
                @Override
                public void onErrorResponse(int statusCode, String exceptionMessage) {
                }
            };
            ApiClient.hashTagList(mapTag, callbackTag);
        }
    }


    /**
     * Each run re-posts itself only while polling is true, so the runs form one chain spaced
     * Consts.connectTimeout apart; a run that finds polling false sends no request and ends the
     * chain.
     */
    private void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (polling) {
                    ApiClient.liveList(refreshIntervalMs, refreshCallback);
                    scheduleRefresh();
                }
            }
        }, Consts.connectTimeout);
    }

    public void startPolling() {
        // The guard keeps a second call from starting a parallel chain.
        if (!polling) {
            polling = true;
            scheduleRefresh();
        }
    }

    public void stopPolling() {
        polling = false;
    }

    /**
     * A null list means the request failed: the old rows stay and the listener gets isError true.
     */
    private void applyItems(List<RecyclerAdapterModel> items) {
        // 失败了, 不清空列表
        if (items != null) {
            setDataSource(items);
        }
        if (_listener != null) {
            _listener.OnLoadDataComplete(this, items == null);
        }
    }

    /**
     * Always returns at least the header row, so a response without "lives" yields a header-only
     * list.
     */
    private List<RecyclerAdapterModel> parseResponse(final JSONObject response ) {

        List<RecyclerAdapterModel> itemList = new ArrayList<>();
        // header view
        RecyclerAdapterModel headerModel = new RecyclerAdapterModel(headerViewType, "");
        itemList.add(headerModel);

        // 加入正常的数据
        JSONArray jsonArray = response.optJSONArray("lives");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // 结束循环
                if (obj == null) {
                    // Parsing stops at the first entry that is not an object; for lives [a, b, 7,
                    // c] the result is header, a, b.
                    return itemList;
                }
                else {

                    LiveItemModel live = LiveItemModel.fromJson(obj);
                    RecyclerAdapterModel item = new RecyclerAdapterModel(itemViewType, live);
                    itemList.add(item);
                }
            }

        }

        return itemList;
    }
    class HeaderDataCallback implements ApiClient.ApiCallback {

        private HeaderRecyclerListAdapter host;

        HeaderDataCallback(HeaderRecyclerListAdapter host) {
            this.host = host;
        }

        @Override
        public void onResponse(JSONObject response) {
            // parseResponse runs on the enclosing adapter, which is the same object as host
            // because the constructor passes this.
            if (host != null) {

                host.applyItems(parseResponse(response));

            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            if (host != null) {
                host.applyItems((List<RecyclerAdapterModel>) null);
            }
        }
    }


    public boolean isHeaderPosition(int position) {
        // Matches parseResponse placing the header model first.
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // header type
            return headerViewType;
        }
        return itemViewType;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {

        SimpleRecyclerViewHolder holder;

        // 0 is headerViewType; every other type gets the grid cell layout.
        if (viewType == 0) {

            if (headerView == null) {
                // Stored back in the field, so every header holder created later wraps this same
                // view.
                headerView = new LinearLayout(parent.getContext());
            }
            holder = new HeaderViewHolder(headerView);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_user_infor_grid, parent, false);
            holder = new UserItemGridViewHolder(view);
        }
        return holder;
    }
}
