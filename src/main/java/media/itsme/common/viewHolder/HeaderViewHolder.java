/*
 * Holds a header row whose content is fixed by its layout. Binding does nothing, so any model
 * passed in is ignored.
 */
package media.itsme.common.viewHolder;

import android.view.View;

import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class HeaderViewHolder extends SimpleRecyclerViewHolder {
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void updateFromModel(Object model) {

    }
}
