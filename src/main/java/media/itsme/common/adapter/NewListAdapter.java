/*
 * Loads the list of new lives with one request and shows each as a grid cell. update() stamps the
 * time and calls requestNewLiveList with ListResponseListener. On success the lives array is
 * turned into rows and replaces the data source; on error the current rows stay and the load
 * listener is told the load failed.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.viewHolder.UserItemGridViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新主播列表适配器
 */
public class NewListAdapter extends SimpleRecyclerListAdapter {

    private static final String sonTag = NewListAdapter.class.getName();

    private boolean isLoading = false;

    private long lastUpdateTime = 0;

    private ListResponseListener responseListener = new ListResponseListener(this);

    private Handler handler = new Handler();

    public NewListAdapter() {
        setSonTag(sonTag);
    }

    @Override
    public void update() {
        this.lastUpdateTime = System.currentTimeMillis();
        this.requestList();
    }

    private void requestList() {
        ApiClient.requestNewLiveList(
                1000, responseListener);
    }

    /**
     * Null means the request failed: the rows are kept and the listener gets true. An empty list
     * still replaces the rows and reports false.
     */
    private void onListLoaded(List<RecyclerAdapterModel> dataList) {
        if (dataList != null) {
            this.setDataSource(dataList);
        }

        if (this._listener != null) {
            this._listener.OnLoadDataComplete(this, dataList == null);
        }
    }

    /**
     * Parsing stops at the first entry that is not a JSON object and returns the rows read so far,
     * so later valid entries are lost.
     */
    private List<RecyclerAdapterModel> parseList(JSONObject body) {
        List<RecyclerAdapterModel> dataList = new ArrayList<RecyclerAdapterModel>();

        JSONArray users = body.optJSONArray("lives");
        if (users != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject json = users.optJSONObject(i);
                if (json == null) {
                    return dataList;
                }

                LiveItemModel liveItem = LiveItemModel.fromJson(json);
                int rt = 3;

                // A live with a name gets view type 3 and one without gets 2; both use the same
                // grid cell.
                if (TextUtils.isEmpty(liveItem.name)) {
                    rt = 2;
                }
                RecyclerAdapterModel model = new RecyclerAdapterModel(rt, liveItem);
                dataList.add(model);

            }

        }
        return dataList;
    }

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        SimpleRecyclerViewHolder viewHolder = null;
        View itemView;
        // Any view type other than 2 or 3 returns null.
        switch (viewType) {
            case 2:
            case 3:
                itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.cell_user_infor_grid, parent, false);
                viewHolder = new UserItemGridViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    /**
     * Both outcomes end in onListLoaded, so the load listener hears back on success and on failure
     * alike.
     */
    class ListResponseListener implements ApiClient.ApiCallback {

        private NewListAdapter host;

        ListResponseListener(NewListAdapter tableView) {
            this.host = tableView;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (host != null) {
                List<RecyclerAdapterModel> dataList = NewListAdapter.this.parseList(response);
                host.onListLoaded(dataList);
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String statusMsg) {
            if (host != null) {
                host.onListLoaded(null);
            }
        }
    }
}
