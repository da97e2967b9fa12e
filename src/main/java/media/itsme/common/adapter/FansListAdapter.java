/*
 * Loads either a user's fan list, paged 20 at a time, or the manager list in a single request,
 * depending on a mode fixed at construction. Each entry is shown in a UserInfoItemViewHolder,
 * which also receives that mode and this adapter.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.UserInfoItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class FansListAdapter extends UserListAdapter {

    private int mode = 0;
    private UserInfoModel userInfo;
    private ActivityBase activity;

    public FansListAdapter(UserInfoModel userInfo,ActivityBase activity,int mode) {
        this.userInfo = userInfo;
        this.activity = activity;
        // Only a positive mode replaces the default 0; for example, passing -1 leaves the adapter
        // in fan-list mode.
        if(mode>0)
        this.mode = mode;
        setSonTag("FansListAdapter");
    }

    @Override
    public void gc() {
        super.gc();
    }

    @Override
    public void loadFirstPage(UserListCallback dataListener) {
        // The first page is simply the fan or manager request at offset 0.
        loadNextPage(dataListener,0);
    }

    @Override
    public void loadNextPage(UserListCallback dataListener,int start) {
        if (userInfo != null)
            switch (mode) {
                // The manager list ignores start, so every page request fetches the same list.
                case 1:
                    Logger.log("FansListAdapter", "MANAGER_LIST");
                    ApiClient.getManagerList(userInfo.id,dataListener);
                    break;
                case 0:
                    Logger.log("FansListAdapter", "FAN_LIST");
                    ApiClient.getFansList(userInfo.id, start, 20, dataListener);
                    break;
                // A positive mode other than 1 makes no request, so the listener is never called.
                default:
                    break;
            }
    }

    @Override
    public Object createHeader(int count, int status) {
        // A null header and null header holder mean this list has no header row.
        return null;
    }

    @Override
    public SimpleRecyclerViewHolder createHeaderHolder(Context ctx, ViewGroup parent) {
        return null;
    }

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.cell_hall_rec_user_list, parent, false);
        return new UserInfoItemViewHolder(itemView, this.activity,mode,this);
    }
}
