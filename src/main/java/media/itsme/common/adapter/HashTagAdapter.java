/*
 * Shows hash tags as a list with the tag name on each row; the count text is filled in on every
 * bind but kept hidden. The adapter holds whatever list setHashTags hands it, and neither
 * setHashTags nor clear refreshes the view.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.model.HashTagModel;

public class HashTagAdapter extends BaseAdapter {

    private Context context;
    private List<HashTagModel> hashTags;

    public HashTagAdapter(Context context) {
        this.context = context;
        hashTags = new ArrayList<HashTagModel>();
    }

    /**
     * clear data;
     */
    public void clear() {
        // Empties the held list in place, which also empties a list passed in earlier through
        // setHashTags, since the same object is held.
        if (hashTags != null) {
            hashTags.clear();
        }
    }


    /**
     * Keeps the given list itself, not a copy. datas must not be null, because getCount reads its
     * size.
     */
    public void setHashTags(List<HashTagModel> datas) {
        hashTags = datas;
    }


    @Override
    public Object getItem(int position) {
        return hashTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return hashTags.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashTagViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.search_hashtag_layout_item, null);
            holder = new HashTagViewHolder();
            holder.tag = (TextView) convertView.findViewById(AppResources.IdRes.txt_tag);
            holder.tagNum = (TextView) convertView.findViewById(AppResources.IdRes.txt_tagnum);
            convertView.setTag(holder);
        } else {
            holder = (HashTagViewHolder) convertView.getTag();
        }
        HashTagModel model = hashTags.get(position);
        holder.tag.setText(model.name);
        // The count is set and then hidden on every bind, so a recycled row never shows it.
        holder.tagNum.setText("" + model.num);
        holder.tagNum.setVisibility(View.GONE);
        return convertView;
    }


    private class HashTagViewHolder {
        TextView tag;
        TextView tagNum;
    }

}
