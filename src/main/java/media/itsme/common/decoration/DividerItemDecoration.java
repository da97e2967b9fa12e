/*
 * Spaces and draws item dividers for a RecyclerView. getItemOffsets reserves room after each item,
 * and onDraw paints the drawable into that room. Both get the drawable from getDivider, which
 * loads it once on the first layout or draw pass. When the drawable is null, both methods return
 * without reserving room or drawing.
 */
package media.itsme.common.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider between the items of a list, drawn from the theme's listDivider (subclasses pick another
 * drawable in loadDrawable). Orientation 0 is a horizontal list (dividers on the right of each
 * item), 1 a vertical one (dividers below each item). The drawable is loaded on first use, taking
 * the list's context when none was given.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    protected Context context;
    protected Drawable divider;
    private int orientation;
    private boolean loaded = false;

    public DividerItemDecoration(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * Subclasses override this to set divider. It runs once, after getDivider has made sure
     * context is set, so it can use context without a null check.
     */
    protected void loadDrawable() {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    private Drawable getDivider(RecyclerView parent) {
        // loaded is set before loading, so a null result is kept and loadDrawable is never called
        // a second time.
        if (!loaded) {
            loaded = true;
            if (context == null) {
                context = parent.getContext();
            }
            loadDrawable();
        }
        return divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Drawable d = getDivider(parent);
        if (d == null) {
            return;
        }
        if (orientation == HORIZONTAL) {
            // Math.max turns the -1 that drawables without an intrinsic size report into 0, so
            // such a divider reserves no room.
            outRect.set(0, 0, Math.max(0, d.getIntrinsicWidth()), 0);
        } else {
            outRect.set(0, 0, 0, Math.max(0, d.getIntrinsicHeight()));
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Drawable d = getDivider(parent);
        if (d == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == HORIZONTAL) {
                // The divider starts past the child's right margin and fills the list's height
                // inside its padding. Example: child right 200, margin 8, drawable width 2 gives x
                // from 208 to 210.
                int left = child.getRight() + params.rightMargin;
                d.setBounds(left, parent.getPaddingTop(), left + d.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            } else {
                // This mirrors the horizontal case: the divider starts below the bottom margin and
                // fills the list's width inside its padding.
                int top = child.getBottom() + params.bottomMargin;
                d.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + d.getIntrinsicHeight());
            }
            d.draw(c);
        }
    }
}
