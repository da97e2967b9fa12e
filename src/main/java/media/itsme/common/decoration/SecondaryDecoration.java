/*
 * Draws separator lines between RecyclerView rows with one drawable whose intrinsic height sets
 * their thickness. getItemOffsets reserves that height below every item and above the adapter's
 * first one, and onDraw paints into those gaps. Lines are indented 55dp, except the line above the
 * first visible row and the line below the last visible row.
 */
package media.itsme.common.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import media.itsme.common.AppResources;
import media.itsme.common.utils.DensityUtil;

public class SecondaryDecoration extends RecyclerView.ItemDecoration {

    protected Drawable divider;

    private Context context;

    public SecondaryDecoration(Context context){
        divider = context.getResources().getDrawable(
                AppResources.DrawableRes.secondary_line);
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Adapter position, so only the real first item gets the extra top gap; with a 2px
        // drawable it gets outRect (0,2,0,2) and the others get (0,0,0,2).
        final int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == 0) {
            outRect.set(0,    divider.getIntrinsicHeight() ,0, divider.getIntrinsicHeight() );
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {


        final int left = parent.getPaddingLeft() + DensityUtil.dpToPx(context,55.0F);
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            // Index 0 is the first visible child, not adapter position 0, so the full-width head
            // line is drawn above whichever row is topmost.
            if (i == 0) {
                final int leftHead = parent.getPaddingLeft();
                final int rightHead = parent.getWidth() - parent.getPaddingRight();
                final int bottomHead = child.getTop();
                final int topHead = bottomHead - divider.getIntrinsicHeight();

                divider.setBounds(leftHead, topHead, rightHead, bottomHead);
                divider.draw(canvas);
                divider.setBounds(left,top,right,bottom);
                divider.draw(canvas);
            } else if (i == childCount - 1) {
                final int leftEnd = parent.getPaddingLeft();
                final int rightEnd = parent.getWidth() - parent.getPaddingRight();

                divider.setBounds(leftEnd, top, rightEnd, bottom);
                divider.draw(canvas);
            } else {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
