/*
 * Pages a user's black list from ApiClient, 20 entries per request, and shows each entry in a
 * BlackListItemViewHolder with no header row.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.BlackListItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class BlackListAdapter extends UserListAdapter {

    private UserInfoModel userInfo;

    public BlackListAdapter(UserInfoModel userInfo) {
        this.userInfo = userInfo;
        setSonTag("BlackListAdapter");
    }

    @Override
    public void loadFirstPage(UserListCallback dataListener) {
        // With a null userInfo no request is made, so dataListener is never called.
        if (userInfo != null)
            ApiClient.getBlackList(userInfo.id, 0, 20, dataListener);
    }

    @Override
    public void loadNextPage(UserListCallback dataListener, int start) {
        // start is the offset supplied by the caller; the page size stays fixed at 20.
        if (userInfo != null)
            ApiClient.getBlackList(userInfo.id, start, 20, dataListener);
    }

    @Override
    public Object createHeader(int count, int status) {
        // Returning null here and from createHeaderHolder means this list supplies no header.
        return null;
    }

    @Override
    public SimpleRecyclerViewHolder createHeaderHolder(Context ctx, ViewGroup parent) {
        return null;
    }

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_blacklist, parent, false);
        return new BlackListItemViewHolder(itemView);
    }
}
