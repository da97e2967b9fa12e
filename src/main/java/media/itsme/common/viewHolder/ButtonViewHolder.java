/*
 * Binds a button whose click action comes from the adapter. The model is expected to be a
 * View.OnClickListener, and a null model clears the listener so a recycled row keeps no stale
 * action.
 */
package media.itsme.common.viewHolder;

import android.view.View;
import android.widget.Button;

import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class ButtonViewHolder extends SimpleRecyclerViewHolder {

    private Button button;

    public ButtonViewHolder(View itemView, int buttonId) {
        super(itemView);
        button = (Button) itemView.findViewById(buttonId);
    }

    @Override
    public void updateFromModel(Object model) {
        if (model != null) {
            View.OnClickListener clickListener = (View.OnClickListener)model;
            button.setOnClickListener(clickListener);
        } else {
            button.setOnClickListener(null);
        }
    }
}
