/*
 * Holds rows that show nothing from data; updateFromModel ignores its model.
 */
package media.itsme.common.viewHolder;

import android.view.View;

import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class NullViewHolder extends SimpleRecyclerViewHolder {
    public NullViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void updateFromModel(Object model) {

    }
}
