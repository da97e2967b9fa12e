/*
 * Shows the users behind recent notifications in a RecyclerView, ten at a time. update and
 * loadMore set the base class's flags and call loadPage. loadPage either resets the offset and
 * clears the rows, or moves the offset on by ten, then asks ApiClient for that page.
 * NotifyCallback turns the "users" array into row models, appends them unless a bind is running,
 * and reports completion to the listener. onBindViewHolder hands each row's model to a
 * NotifyRecentItemHolder.
 */
package media.itsme.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.model.NotifyRecentModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.viewHolder.NotifyRecentItemHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyAdapter extends SimpleRecyclerListAdapter {
    /**
     * Offset of the next page request. It is 0 after a refresh and rises by 10 on each loadMore
     * (10, 20, ...), whatever the response held.
     */
    private int offset = 0;
    /**
     * True only while onBindViewHolder runs; the callback checks it and skips appending rows
     * during a bind.
     */
    private boolean inBind;

    public NotifyAdapter() {
        this.setSonTag("NotifyAdapter");
    }

    public void loadPage() {
        if(_isRefreshingFromTop) {
            offset = 0;
            if(getDataSource()!=null) {
                // The size is read before clear so notifyItemRangeRemoved reports every removed
                // row; for example, 25 rows give a removal of positions 0 to 24.
                int oldDataSize = getDataSource().size();
                getDataSource().clear();
                notifyItemRangeRemoved(0, oldDataSize);
            }
            ApiClient.getRecentNotifyUsers(ApiToken.getToken(), offset, 10, new NotifyCallback());
        }
        else {
            // The offset advances before the request, so the first loadMore after a refresh asks
            // for offset 10 with size 10.
            offset += 10;
            ApiClient.getRecentNotifyUsers(ApiToken.getToken(), offset, 10, new NotifyCallback());
        }
        // The loading flag is cleared as soon as the request is sent, not when its response
        // arrives.
        _isLoading = false;
    }

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.cell_notify_user_list, parent, false);
        NotifyRecentItemHolder holder = new NotifyRecentItemHolder(view);
        return holder;
    }

    @Override
    public void update() {
        _isLoading = true;
        _isRefreshingFromTop = true;
        loadPage();
    }

    @Override
    public void loadMore() {
        _isLoading = true;
        _isRefreshingFromTop = false;
        loadPage();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        inBind = true;
        // Positions at or past the data source size are left unbound.
        if(position<getDataSource().size()) {
            NotifyRecentItemHolder viewHolder = (NotifyRecentItemHolder) holder;
            viewHolder.position = position;
            viewHolder.updateFromModel(getDataSource().get(position).model);
        }
        inBind = false;
    }

    private class NotifyCallback implements ApiClient.ApiCallback {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // getJSONArray throws when "users" is absent (a server error); the catch below then
                // adds nothing and tells the listener the load completed without a list.
                JSONArray users = response.getJSONArray("users");
                if(users!=null) {
                    int count = users.length();
                    List<RecyclerAdapterModel> _list = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        NotifyRecentModel model = NotifyRecentModel.fromJson(users.getJSONObject(i));
                        // Parsing stops at the first item for which fromJson returns null, and any
                        // later items are dropped.
                        if (model == null) break;
                        _list.add(new RecyclerAdapterModel(model));
                    }
                    if(!inBind) addDataSource(_list);
                    if(_listener!=null) _listener.OnLoadDataComplete(NotifyAdapter.this, _list==null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(_listener!=null) _listener.OnLoadDataComplete(NotifyAdapter.this, true);
            }
        }

        /**
         * On error the rows stay as they are and the listener is told the load completed without
         * a list.
         */
        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            if(_listener!=null) _listener.OnLoadDataComplete(NotifyAdapter.this, true);
        }
    }
}
