/*
 * Abstract RecyclerView holder that binds an untyped model through updateFromModel, with public
 * from and position ints defaulting to zero.
 */
package media.itsme.common.viewHolder.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SimpleRecyclerViewHolder extends RecyclerView.ViewHolder
{
    public int from = 0;
    public int position = 0;

    public SimpleRecyclerViewHolder(View parent)
    {
        super(parent);
    }

    public abstract void updateFromModel(Object model);
}
