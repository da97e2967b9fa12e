/*
 * Shows user search results. Callers pass lists of UserInfoModel to addUsers, which wraps each one
 * in a RecyclerAdapterModel and appends it. Every row gets a UserInfoItemViewHolder built from the
 * search_user_cell layout, and that holder receives the click listener set beforehand.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.UserInfoItemViewHolder;
import media.itsme.common.viewHolder.UserItemViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

/**
 * 搜索的适配器
 */
public class SearchUserAdapter extends SimpleRecyclerListAdapter {
    ActivityBase activity;

    /**
     * Read when a holder is created, so setting it later affects only holders made afterwards.
     */
    private UserItemViewHolder.ItemClickListener clickListener;

    public void setClickListener(UserItemViewHolder.ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public SearchUserAdapter(ActivityBase activity){
        this.activity = activity;
        this.setSonTag("SearchUserAdapter");
    }



    /**
     * Only appends, never clears; users must not be null.
     */
    public void addUsers(List<UserInfoModel> users){
        List<RecyclerAdapterModel> models = new ArrayList<>();
        for (int i = 0 ; i < users.size(); i++){
            UserInfoModel user = users.get(i);
            RecyclerAdapterModel userInfoModel = new RecyclerAdapterModel(user);
            models.add( userInfoModel);
        }
        addDataSource(models);
    }


    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context=parent.getContext();

        View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.search_user_cell, parent, false);
        UserInfoItemViewHolder holder = new UserInfoItemViewHolder(view, activity, -1, this);
        holder.setOnItemClickListener(clickListener);
        return holder;
    }
}
