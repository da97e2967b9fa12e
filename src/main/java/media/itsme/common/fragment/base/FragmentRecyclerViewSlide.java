/*
 * Lets a top bar and a bottom bar react to the scroll events of a FlyRecyclerView. The caller must
 * assign recyclerView and call setBarViews before the view is created. That is because
 * initFragmentView builds the two ObservableBar objects from those fields and registers them as
 * scroll callbacks. onDestroy removes both callbacks again.
 */
package media.itsme.common.fragment.base;

import android.view.View;

import media.itsme.common.widget.view.recyclerview.FlyRecyclerView;
import media.itsme.common.widget.view.recyclerview.ObservableBar;

/**
 * Class - 带有头部和尾部滑动的Fragment
 *
 */
public abstract class FragmentRecyclerViewSlide extends FragmentLoad {

    protected FlyRecyclerView recyclerView; //重要、必须初始化

    protected ObservableBar topBar; //设置注册该类的观察方法
    protected ObservableBar bottomBar; //设置注册该类的观察方法
    private View topBarView;
    private View bottomTabView;

    /**
     * 设置头部和尾部的View
     * @param barView 头部View
     * @param tabView 底部tab的View
     */
    public void setBarViews(View barView, View tabView){
        topBarView = barView;
        bottomTabView = tabView;
    }

    @Override
    protected View initFragmentView() {

        topBar = new ObservableBar(topBarView, recyclerView, 0);
        bottomBar = new ObservableBar(bottomTabView, recyclerView, 1);

        //设置滑动的时候执行上下隐藏的动画
        recyclerView.addScrollViewCallbacks(topBar);
        recyclerView.addScrollViewCallbacks(bottomBar);

        // Returns the base class's null, so no content view is added to the base layout.
        return super.initFragmentView();
    }

    /**
     * 清理监听等操作
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView.removeScrollViewCallbacks(topBar);
        recyclerView.removeScrollViewCallbacks(bottomBar);
    }

}
