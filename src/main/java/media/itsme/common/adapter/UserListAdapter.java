/*
 * Base for paged user lists whose subclasses supply the requests and the header row. update resets
 * start and calls loadFirstPage, and loadMore calls loadNextPage with start; both are ignored
 * while _isLoading is set. Both share one UserListCallback. The callback builds an optional header
 * row (type 1) from createHeader plus one type-2 row per user. onDataLoaded then replaces or
 * appends the rows, advances start and notifies the listener. After gc, responses no longer change
 * the rows, start or the listener.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.UserItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

/**
 * 用户列表的基类
 */
public abstract class UserListAdapter extends SimpleRecyclerListAdapter {
    /**
     * Offset passed to loadNextPage. It grows by the user rows received; a header row is not
     * counted, so 10 users plus a header advance it by 10.
     */
    protected int start = 0;
    /**
     * Set by gc; onDataLoaded and the callback check it before touching rows or start.
     */
    private boolean cancelled = false;
    /**
     * One callback serves the adapter's whole life; requests are never detached, so overlapping
     * loads are held back only by _isLoading.
     */
    private UserListCallback callback = new UserListCallback(this);

    public UserListAdapter() {
        cancelled = false;
    }

    @Override
    public void gc() {
        cancelled = true;
    }

    @Override
    public void update(){
        // Ignored while a load is pending; _isLoading is cleared in onDataLoaded or
        // onErrorResponse.
        if(_isLoading) return;
        _isLoading = true;
        _isRefreshingFromTop = true;
        start = 0;
        loadFirstPage(callback);
    }

    @Override
    public void loadMore(){
        if(_isLoading) return;
        _isLoading = true;
        _isRefreshingFromTop = false;
        loadNextPage(callback, start);
    }

    private void onDataLoaded(List<RecyclerAdapterModel> list){
        if(cancelled) return;
        if(list!=null) {
            start += list.size();
            Logger.debug("UserListAdapter", "onRespones->_isRefreshingFromTop->"+_isRefreshingFromTop+";_start=" + start);
            if (_isRefreshingFromTop){
                Logger.debug("UserListAdapter", "setDataSource");
                setDataSource(list);
            }else {
                Logger.debug("UserListAdapter", "addAllDataSource");
                addDataSource(list);
            }
        }
        // A null list marks a failed load; an empty list still counts as success.
        if(_listener != null) _listener.OnLoadDataComplete(this, list==null);
        _isLoading = false;
    }


    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        SimpleRecyclerViewHolder holder=null;
        // Type 1 is the subclass's header and type 2 a user row; other types get null.
        if(viewType == 1){
            holder = createHeaderHolder(context, parent);
        }
        else if(viewType == 2){
            View view= LayoutInflater.from(context).inflate(AppResources.LayoutRes.cell_hall_rec_user_list, parent, false);
            holder=new UserItemViewHolder(view);
        }

        return holder;
    }

    public abstract void loadFirstPage(UserListCallback callback);

    public abstract void loadNextPage(UserListCallback callback, int start);

    public abstract SimpleRecyclerViewHolder createHeaderHolder(Context context, ViewGroup parent);
    /**
     * Receives the response's total and start, each -1 when absent; returning null leaves the
     * header out.
     */
    public abstract Object createHeader(int total, int start);


    public class UserListCallback implements ApiClient.ApiCallback {
        private UserListAdapter host;
        UserListCallback(UserListAdapter host) {
            this.host = host;
        }

        @Override
        public void onResponse(JSONObject response) {
            if(host!=null) {
                List<RecyclerAdapterModel> list = new ArrayList<>();
                int headers = 0;
                JSONArray users = response.optJSONArray("users");
                if(users!=null) {
                    int count = users.length();
                    // A header is added only when the page has at least one user.
                    if (count > 0) {
                        int start = response.optInt("start", -1);
                        int total = response.optInt("total", -1);
                        Object param = createHeader(total, start);
                        if (param != null) {
                            list.add(new RecyclerAdapterModel(1, param));
                            headers = 1;
                        }
                    }
                    for (int i = 0; i < count; i++) {
                        JSONObject item = users.optJSONObject(i);
                        // Parsing stops at the first element that is not a JSON object.
                        if (item == null) break;
                        JSONObject _u = item.optJSONObject("user");
                        UserInfoModel m = UserInfoModel.fromJson(_u);
                        // relation is null when the item has none.
                        m.relation = item.optString("relation", null);
                        RecyclerAdapterModel model = new RecyclerAdapterModel(2, m);
                        list.add(model);
                    }
                }
                if (!host.cancelled) host.start -= headers;
                host.onDataLoaded(list);
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            // The flag is cleared here first because onDataLoaded returns early after gc and would
            // leave it set.
            UserListAdapter.this._isLoading = false;
            host.onDataLoaded((List<RecyclerAdapterModel>) null);
        }
    }
}
