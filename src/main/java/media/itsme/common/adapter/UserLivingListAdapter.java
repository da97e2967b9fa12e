/*
 * Lists a user's records twenty per page as type-2 rows, and the constructor loads the first page
 * at once. update and loadMore set the refresh flag and call loadPage. loadPage detaches any
 * earlier LivingCallback, clears _isLoading and sends a new request, so a new call replaces one
 * still in flight. The callback parses the records and fills blank creators with the adapter's
 * user. onDataLoaded then replaces or appends the rows and moves start on by 20.
 * onCreateSimpleViewHolder also handles types 1 and 3, which LivingCallback does not create.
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
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.viewHolder.ButtonViewHolder;
import media.itsme.common.viewHolder.NullViewHolder;
import media.itsme.common.viewHolder.RecordItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

public class UserLivingListAdapter extends SimpleRecyclerListAdapter {
    private LivingCallback callback;
    private int start = 0;
    private UserInfoModel user;
    /**
     * context and fragment are not kept; the first request is sent from inside the constructor.
     */
    public UserLivingListAdapter(Context context, UserInfoModel user, SimpleListFragment fragment){
        this.user = user;
        update();
    }
    @Override
    public void update(){
        _isRefreshingFromTop = true;
        start = 0;
        loadPage();
    }

    @Override
    public void loadMore(){
        _isRefreshingFromTop = false;

        loadPage();
    }

    private void loadPage(){
        // Detaching makes the old request's response a no-op, and clearing _isLoading lets the new
        // request go out.
        if(callback != null){
            callback.detach();
            _isLoading = false;
        }

        // With no user, no request is sent and the rows stay as they are.
        if(user == null) return;
        if(_isLoading) return;
        _isLoading = true;
        callback = new LivingCallback(this);
        ApiClient.getUserRecords(user.id, start, 20, callback);
    }

    private void onDataLoaded(List<RecyclerAdapterModel> list){
        if(list==null) return;
        // start advances by the page size of 20, not by the number of records received.
        start += 20;
        if(_isRefreshingFromTop) setDataSource(list);
        else addDataSource(list);
    }


    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context=parent.getContext();
        Logger.debug("UserLivingListAdapter","onCreateSimpleViewHolder ..viewType="+viewType);
        SimpleRecyclerViewHolder hoder=null;
        // Type 1 shows a small live item with a NullViewHolder, type 2 a replay row, and type 3 a
        // no-live layout whose btn_goto_hot id goes to ButtonViewHolder; other types get null.
        if(viewType== 1)
        {
            View view= LayoutInflater.from(context).inflate(AppResources.LayoutRes.live_item_small, parent, false);
            hoder=new NullViewHolder(view);
        }else
        if(viewType== 2)
        {
            View view= LayoutInflater.from(context).inflate(AppResources.LayoutRes.replay_list_new, parent, false);
            hoder=new RecordItemViewHolder(view);
        }else if(viewType==3) {
            View view= LayoutInflater.from(context).inflate(AppResources.LayoutRes.live_item_no_live, parent, false);
            hoder=new ButtonViewHolder(view,AppResources.IdRes.btn_goto_hot);
        }
        return hoder;
    }

    public class LivingCallback implements ApiClient.ApiCallback {
        protected UserLivingListAdapter host;
        LivingCallback(UserLivingListAdapter host){
            this.host = host;
        }

        public void detach(){
            host = null;
        }

        @Override
        public void onResponse(JSONObject response) {
            // Responses to a detached callback are dropped.
            if(host!=null) {
                List<RecyclerAdapterModel> list = new ArrayList<>();
                JSONArray records = response.optJSONArray("records");
                int count = 0;
                if (records != null) count = records.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject item = records.optJSONObject(i);
                        if (item == null) break;
                        RecordItemModel m = RecordItemModel.fromJson(item);
                        // Records whose creator has a blank nick are credited to the adapter's
                        // user.
                        if (StringUtils.isBlank(m.liveCreator.nick)) {
                            m.liveCreator = user;
                        }
                        RecyclerAdapterModel model = new RecyclerAdapterModel(2, m);
                        list.add(model);
                    }
                }

                host.onDataLoaded(list);

                // Clears the outer adapter's flag; the listener is told the load succeeded even
                // when no records came back.
                _isLoading = false;
                Logger.debug("UserLivingListAdapter", "onResponse ..");
                if (_listener != null)_listener.OnLoadDataComplete(UserLivingListAdapter.this, false);
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            // After an error _isLoading stays set until the next loadPage, which clears it when it
            // detaches this callback.
            if(_listener != null) _listener.OnLoadDataComplete(UserLivingListAdapter.this, true);
        }
    }
}
