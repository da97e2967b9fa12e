/*
 * Adds a fixed, undrawn top gap of dividerHeight pixels above each RecyclerView row but the first.
 */
package media.itsme.common.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecordDividerDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight;

    public RecordDividerDecoration(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Layout position 0 gets no top gap, so spacing only falls between rows.
        if(parent.getChildLayoutPosition(view)!=0)
        outRect.top = dividerHeight;
    }
}
