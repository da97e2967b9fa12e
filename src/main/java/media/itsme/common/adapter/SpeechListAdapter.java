/*
 * Backs a ListView. setData replaces the phrases and asks the list to redraw, and getView shows
 * each phrase in the platform's one-line row.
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

/**
 * Quick-reply phrases of FastInputPopup, one text row each.
 */
public class SpeechListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Never null: both the initial list and setData's null case give getCount zero instead of
     * failing.
     */
    private List<String> speeches = new ArrayList<String>();

    public SpeechListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> datas) {
        // The caller's list is kept, not copied, so later changes to it show after the next
        // notifyDataSetChanged.
        speeches = datas != null ? datas : new ArrayList<String>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return speeches.size();
    }

    @Override
    public Object getItem(int position) {
        return speeches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are cast straight to TextView, which works because the root of
        // simple_list_item_1 is a TextView.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        textView.setText(speeches.get(position));
        return textView;
    }
}
