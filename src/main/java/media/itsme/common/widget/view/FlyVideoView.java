/*
 * Replaces VideoView's own measuring with the plain size the parent offers.
 */
package media.itsme.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满父布局的 VideoView (登录页背景视频), 不按视频比例留黑边.
 */
public class FlyVideoView extends VideoView {

    public FlyVideoView(Context context) {
        super(context);
    }

    public FlyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 0 as the default, getDefaultSize returns the spec size for EXACTLY and AT_MOST and
        // 0 for UNSPECIFIED. A parent that sets no limit therefore gets an empty view.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
