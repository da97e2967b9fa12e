/*
 * Pages the accounts a user follows from ApiClient, 20 per request starting at offset 0, into
 * UserInfoItemViewHolder rows with no header.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.UserInfoItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class FollowListAdapter extends UserListAdapter {


    private UserInfoModel userInfo;
    private ActivityBase activity ;

    public FollowListAdapter(UserInfoModel userInfo,ActivityBase activityBase) {
        this.activity = activityBase;
        this.userInfo = userInfo;
        setSonTag("FollowListAdapter");
    }

    @Override
    public void loadFirstPage(UserListCallback dataListener) {
        loadNextPage(dataListener,0);
    }

    @Override
    public void loadNextPage(UserListCallback dataListener, int start) {
        // With a null userInfo no request is made and dataListener is never called.
        if (userInfo != null)
            ApiClient.getFollowList(userInfo.id, start, 20, dataListener);
    }

    @Override
    public Object createHeader(int count, int status) {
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
        // Passes -1 as the holder mode, a value FansListAdapter never holds, since it keeps only 0
        // or a positive mode.
        return new UserInfoItemViewHolder(itemView,activity,-1,this);
    }
}
