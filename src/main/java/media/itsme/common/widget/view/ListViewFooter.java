package media.itsme.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 列表底部"加载更多"提示, 交给 {@link SuperSwipeRefreshLayout#setFooterView}.
 * 状态: {@link #STATE_NORMAL} 上拉箭头, {@link #STATE_READY} 松手箭头, {@link #STATE_LOADING} 加载圈.
 */
public class ListViewFooter extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private final ImageView arrowView;
    private final ProgressBar progressBar;

    public ListViewFooter(Context context) {
        this(context, null);
    }

    public ListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        arrowView = new ImageView(context);
        addView(arrowView, new LayoutParams(size, size));
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(size, size));
        setState(STATE_NORMAL);
    }

    public void setState(int state) {
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        arrowView.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
        arrowView.setImageResource(state == STATE_READY ? android.R.drawable.arrow_down_float
                : android.R.drawable.arrow_up_float);
    }
}
