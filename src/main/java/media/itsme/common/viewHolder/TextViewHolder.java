/*
 * Binds a plain string into the TextView whose id is given to the constructor. The model must be a
 * String, and a null model shows empty text.
 */
package media.itsme.common.viewHolder;

import android.view.View;
import android.widget.TextView;

import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class TextViewHolder extends SimpleRecyclerViewHolder {
    private TextView textView;

    @Override
    public void updateFromModel(Object model) {
        String txt = (String)model;
        textView.setText(txt);
    }


    public TextViewHolder(View itemView, int txtResID) {
        super(itemView);
        textView = (TextView)itemView.findViewById(txtResID);
    }
}
