/*
 * Hosts a subclass's content view inside a shared layout that also holds loading, error and empty
 * overlays, and switches between them. onCreateView inflates the base layout and captures the four
 * containers. It then asks the subclass for content through initFragmentView, adds that view to
 * the content container, starts the loading spinner and wires the retry button to reloadBtnClick.
 * Subclasses then call the show methods as their data loads, and every one of them needs
 * onCreateView to have run first. onDestroyView stops the spinner and unregisters from EventBus if
 * registerEventBus was called.
 */
package media.itsme.common.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.R;
import media.itsme.common.utils.AnalyticsTracker;

/**
 * Class - 基础页面
 *
 */
public abstract class FragmentLoad extends Fragment {

    public static final String TAG = "FragmentBase";

    /**
     * Only holds the subclass view. Its own visibility is never changed, so showDataView works by
     * hiding the three overlays.
     */
    private RelativeLayout dataView; //内容主题View，初始化方法initFragmentView()中返回

    private View reloadView; //出错容器View
    protected View emptyView; //空数据容器View
    private View loadView; //正在加载容器View
    /**
     * Guards unregisterEventBus so that onDestroyView only unregisters a fragment that registered.
     * registerEventBus sets it to true.
     */
    protected Boolean isRegisterEventBus = false; //是否已经注册EventBus

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_base, container,
                false);

        reloadView = rootView.findViewById(R.id.loading_fail_container);
        emptyView = rootView.findViewById(R.id.loading_empty_container);
        loadView = rootView.findViewById(R.id.loading_container);
        dataView = (RelativeLayout)rootView.findViewById(R.id.normal_view);

        // initFragmentView runs inside view creation, so any state a subclass reads in it must be
        // set before the fragment's view is created. A null result leaves the content container
        // empty.
        View fragmentView = initFragmentView();
        if (fragmentView != null){
            dataView.addView(fragmentView);
        }

        //加载图标开始加载的动画
        View loadingView = loadView.findViewById(R.id.loading_image);
        // Started on every view creation and cleared by removeEmptyViewAnimate in onDestroyView.
        AnimationUtils.showViewRotateInfinite(loadingView);

        initReloadView();

        return rootView;

    }

    /**
     * 出错刷新按钮
     */
    private void initReloadView() {
        View reloader = reloadView.findViewById(R.id.text_reload);
        reloader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base reloadBtnClick does nothing, so a subclass overrides it to retry
                // loading.
                reloadBtnClick();
            }
        });
    }

    /**
     * 刷新事件
     */
    protected void reloadBtnClick() {
    }

    /**
     * 移除加载图标的动画
     */
    private void removeEmptyViewAnimate(){
        if (loadView != null){
            View loadImageView = loadView.findViewById(R.id.loading_image);
            // Stops the infinite rotation started in onCreateView.
            loadImageView.clearAnimation();
        }
    }

    /**
     * 初始化显示UI内容，通过子类实现，返回内容
     * @return fragement的主题内容View
     */
    protected View initFragmentView(){
        // The base returns null, so the content container stays empty unless a subclass overrides
        // this.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(TAG, "onDestroy");
        // This is a no-op when registerEventBus was never called.
        unregisterEventBus();
        removeEmptyViewAnimate();
    }

    /**
     * 注册EventBus
     */
    protected void registerEventBus() {
        isRegisterEventBus = true;
        EventBus.getDefault().register(this);
    }

    /**
     * 取消注册EventBus
     */
    protected void unregisterEventBus() {
        if (isRegisterEventBus) {
            EventBus.getDefault().unregister(this);
            isRegisterEventBus = false;
        }
    }

    /**
     * 获取当前的屏幕名称
     * @return 屏幕名称
     */
    protected String getScreenName(){
        return null;
    }

    /**
     * 发送当前屏幕
     */
    public void sendScreenHit(){
        String screenName = getScreenName();
        // getScreenName returns null by default, so nothing is tracked unless a subclass supplies
        // a non-empty name.
        if (!TextUtils.isEmpty(screenName)){
            Logger.verbose(TAG, "sendScreenHit:" + screenName);
            AnalyticsTracker.getInstance().trackScreen(screenName);
        }
    }

    /**
     * 设置空数据内容提示
     * @param message 提示文本
     */
    protected void setEmptyMessage(String message){
        // Needs emptyView from onCreateView and looks up the hint TextView on each call.
        TextView emptyHint = (TextView) emptyView.findViewById(R.id.empty_hint);
        emptyHint.setText(message);
    }

    /**
     * 返回空数据处理
     */
    protected void emptyViewRefresh(){

    }

    /**
     * 显示空数据
     */
    public void showEmptyView(){
        // Each show method leaves exactly one overlay visible, or none, and never touches the
        // content container.
        emptyView.setVisibility(View.VISIBLE);
        reloadView.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
    }

    /**
     * 显示数据
     */
    public void showDataView() {
        // All three overlays are hidden, which leaves only the content container.
        emptyView.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
    }

    /**
     * 显示重新加载
     */
    protected void showReloadView() {
        emptyView.setVisibility(View.GONE);
        reloadView.setVisibility(View.VISIBLE);
        loadView.setVisibility(View.GONE);
    }

    /**
     * 显示正在加载
     */
    protected void showLoadingView() {
        emptyView.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
    }

}
