package media.itsme.common.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 {@link SuperSwipeRefreshLayout} 里的列表: 下拉刷新由外层布局完成, 列表本身只需是普通 ListView.
 */
public class PullToRefreshListView extends ListView {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
