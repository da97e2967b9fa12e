/*
 * Places children left to right and starts a new row when the next child would pass the inner
 * width, with the same break rule in both measure and layout. Gone children take no space. The
 * measured width is the widest row plus padding. The height is the sum of the tallest child in
 * each row plus the gaps between rows.
 */
package media.itsme.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的标签布局: 子View从左到右排列, 一行放不下时换到下一行.
 * 子View之间的横向、纵向间距由 setPaddingHorizontal / setPaddingVerical 设置.
 */
public class AdaptionViewGroupLayout extends ViewGroup {

    private int paddingHorizontal;
    private int paddingVertical;

    public AdaptionViewGroupLayout(Context context) {
        super(context);
    }

    public AdaptionViewGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaddingHorizontal(int padding) {
        paddingHorizontal = padding;
        requestLayout();
    }

    public void setPaddingVerical(int padding) {
        paddingVertical = padding;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit, every child fits on one row.
            maxWidth = Integer.MAX_VALUE;
        }
        int lineWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // The x > 0 test puts a child wider than the row on a row of its own. Example with
            // inner width 100, gap 10 and widths 40, 40 and 30: the first two end at 90, x becomes
            // 100, and 100 + 30 passes 100, so the third starts a new row.
            if (x > 0 && x + w > lineWidth) {
                x = 0;
                y += lineHeight + paddingVertical;
                lineHeight = 0;
            }
            x += w + paddingHorizontal;
            // Subtracting the gap added after the last child means the width counts only what is
            // drawn.
            usedWidth = Math.max(usedWidth, x - paddingHorizontal);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every row ends at or before the measured usedWidth, so breaks made with the final width
        // match the measure pass even when the view was measured narrower than offered.
        int lineWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > lineWidth) {
                x = 0;
                y += lineHeight + paddingVertical;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + paddingHorizontal;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
