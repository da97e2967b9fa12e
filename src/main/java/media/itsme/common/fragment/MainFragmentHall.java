/*
 * Hosts the three-page home hall. A ViewPager backed by HallPagerAdapter holds the follow, hot and
 * new lists in that order, and a TabLayout gives each page a custom tab view whose arrow and title
 * are recorded in TabIndicators. Selecting a page through PageListener wakes the chosen list,
 * pauses or stops the others, posts BaseEvent 501 or 502 and logs behaviour and page-show records,
 * then updates the indicators and reports a screen hit. EventBus events 101 and 122 switch to the
 * hot and follow pages, and onStop quiets the lists. The header also opens user search and a
 * ranking web page.
 */
package media.itsme.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.SearchUserActivity;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.receive.RoomBrocastReceiver;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.PrefsUtils;

public class MainFragmentHall extends FragmentLoad implements View.OnClickListener {
    /**
     * Page 0. Its update check, impression report and scroll-to-top run only when the follow tab
     * is selected.
     */
    private MainHallFragmentFocus focusFragment;
    /**
     * Page 2. Its adapter is resumed only while this page is shown and paused on the other paths.
     */
    private MainHallFragmentNew twoFragment;
    /**
     * Page 1. It is resumed and refreshed when selected, and stopped when another page is selected
     * or the fragment stops.
     */
    private MainHallFragmentHot hotFragment;

    /**
     * Receives down-motion events relayed from the hot page. It may be null, in which case those
     * events are dropped.
     */
    private DownMotionListener downMotionListener;
    protected HallPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    private TabIndicators tabIndicators;
    /**
     * Each page is handed this bar. On selection its vertical translation decides whether the page
     * scrolls back to the top.
     */
    private RelativeLayout bottomTabBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_main_hall, container, false);
        bottomTabBar = (RelativeLayout) view.findViewById(AppResources.IdRes.layout_bar);
        // The rank button is bound before setupViews, which may make it visible from the stored
        // preference.
        topRankButton = (ImageView) view.findViewById(AppResources.IdRes.iv_toprank_list);
        topRankButton.setOnClickListener(this);
        // TabIndicators must exist before setupViews, because createTabView stores each tab's
        // views into it.
        tabIndicators = new TabIndicators();
        setupViews(view);
        // The matching unregister is in onDestroyView.
        registerEventBus();
        view.findViewById(AppResources.IdRes.iv_search).setOnClickListener(this);
        // Starts on the hot page (index 1). This has to come after setupViews, because viewPager
        // is only assigned there.
        viewPager.setCurrentItem(1);

        //掉线刷新关注列表
        handleOfflineNotify();
        return view;
    }


    /**
     * Reads and clears the static offline flag, so one notification moves to the follow page
     * (index 0) exactly once. It runs after the default selection of page 1 so that it overrides
     * it.
     */
    private void handleOfflineNotify() {
        if (RoomBrocastReceiver.manyOffLineNotify) {
            RoomBrocastReceiver.manyOffLineNotify = false;

            viewPager.setCurrentItem(0);

        }
    }


    private ImageView topRankButton;

    /**
     * The null check covers calls made before onCreateView has bound the button.
     */
    public void setTopRankVisibility(int visibility) {
        if (topRankButton != null) topRankButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.iv_search) {
            Intent intentSearchUser = new Intent(getActivity(), SearchUserActivity.class);
            startActivity(intentSearchUser);
            // Records a search-page protocol event under the current session in addition to the
            // click behaviour.
            ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.getSessionId(), ProtocolUtils.SEARCH_PAGE, null);
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_SEARCH_CLICK);
        } else if (id == AppResources.IdRes.iv_toprank_list) {
            Logger.debug("MainFragmentHall", "iv_top_list");
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // The language code is URL-encoded into the query string, and the page anchor is
            // appended after the query.
            String params = "?lang=" + URLEncoder.encode(LocationHelper.getInstance().getLanguageCode());
            intent.putExtra("KEY_OTHER_URL", "http://www.app-host.example/mobile/appweb/web/rank/index.php" + params + "#week");
            intent.putExtra("KEY_TITLE", TurtleApplication.getInstance().getString(AppResources.StringRes.ranking));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the base teardown, so onEventMainThread stops receiving events from
        // here on.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Can be set at any time. The hot page's relay reads this field when an event fires, so a
     * later value still takes effect.
     */
    public void setDownMotionListener(DownMotionListener downMotionListener) {
        this.downMotionListener = downMotionListener;
    }

    private FrameLayout mainBottomTab;

    /**
     * Only read in setupViews. It must be set before onCreateView for the pages to receive it, and
     * a later call reaches no page.
     */
    public void setMainBottomTab(FrameLayout mainBottomTab) {
        this.mainBottomTab = mainBottomTab;
    }

    /**
     * initialize views
     */
    private void setupViews(View rootView) {

        // The pager stays local until its adapter and tabs are wired, and only then is stored in
        // viewPager.
        ViewPager pager = (ViewPager) rootView.findViewById(AppResources.IdRes.viewPager);

        hotFragment = new MainHallFragmentHot();
        hotFragment.setBarViews(bottomTabBar, mainBottomTab);
        // An anonymous relay rather than the listener itself, so it forwards to whatever
        // downMotionListener holds when the event fires.
        hotFragment.setCallback(new DownMotionListener() {
            @Override
            public void onDownMotionEvent() {
                if (downMotionListener != null) {
                    downMotionListener.onDownMotionEvent();
                }
            }
        });

        focusFragment = new MainHallFragmentFocus();
        focusFragment.setBarViews(bottomTabBar, mainBottomTab);

        twoFragment = new MainHallFragmentNew();
        twoFragment.setBarViews(bottomTabBar, mainBottomTab);

        // Pages are added in the order follow, hot, new. Their indices 0, 1 and 2 match the cases
        // in PageListener and the targets in onEventMainThread.
        HallPagerAdapter adapter = new HallPagerAdapter(getChildFragmentManager(), rootView.getContext());
        adapter.addFragment(focusFragment, getString(AppResources.StringRes.item_tab_focus));
        adapter.addFragment(hotFragment, getString(AppResources.StringRes.item_tab_hot));
        adapter.addFragment(twoFragment, getString(AppResources.StringRes.item_tab_recomm));
        this.pagerAdapter = adapter;
        pager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive whichever one is selected, so
        // switching tabs does not destroy a list.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new PageListener());
        tabLayout = (TabLayout) rootView.findViewById(AppResources.IdRes.tabLayout);
        // setupWithViewPager builds one tab per adapter page from getPageTitle. That returns null
        // here, so tab text comes only from the custom views set below.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        int count = tabLayout.getTabCount();
        // The indicator arrays are sized to the tab count before the loop fills them. highlight
        // later walks every slot, so all of them must be filled.
        tabIndicators.setCount(count);

        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.createTabView(i));
        }

        viewPager = pager;

        // The rank button is only switched to visible, and only when the stored flag is true.
        // Otherwise it keeps its layout visibility.
        boolean isOpen = (boolean) PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(), "KEY_TOP_LIST_OPEN", false);

        if (isOpen) {
            setTopRankVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        Logger.debug("MainFragmentHall", "onStop");
        super.onStop();
        // Leaving the screen quiets the lists the same way selecting the follow page does.
        refreshTabs();
    }

    /**
     * Posts event 502 and stops the hot and new lists. It relies on setupViews having created both
     * pages.
     */
    public void refreshTabs() {
        EventBus.getDefault().post(new BaseEvent(502));

        hotFragment.stopList();
        twoFragment.pauseAdapter();
    }

    private TabLayout tabLayout;

    /**
     * EventBus delivers this on the main thread. Type 101 selects the hot page, 122 selects the
     * follow page, and other types are ignored.
     */
    public void onEventMainThread(BaseEvent event) {
        int type = event.getType();
        if (type == 101) {
            viewPager.setCurrentItem(1);
        } else if (type == 122) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Holds each tab's arrow and title by index, filled by createTabView.
     */
    private class TabIndicators {
        public ImageView[] arrows;
        public TextView[] titles;

        /**
         * Replaces both arrays, so any previously stored views are dropped. It must run before
         * setTab.
         */
        public void setCount(int count) {
            arrows = new ImageView[count];
            titles = new TextView[count];
        }

        public void setTab(int idx, ImageView arrow, TextView indicator) {
            arrows[idx] = arrow;
            titles[idx] = indicator;
        }

        /**
         * Shows the arrow only at idx and hides the rest. For example, highlight(2) over three
         * tabs leaves arrows 0 and 1 invisible and shows arrow 2.
         */
        public void highlight(int idx) {
            final int count = arrows.length;
            for (int i = 0; i < count; ++i) {
                if (idx == i) {
                    arrows[i].setVisibility(View.VISIBLE);
                    titles[i].setTextColor(MainFragmentHall.this.getResources().getColor(AppResources.ColorRes.white));
                } else {
                    arrows[i].setVisibility(View.INVISIBLE);
                    titles[i].setTextColor(MainFragmentHall.this.getResources().getColor(AppResources.ColorRes.white));
                }
            }
        }
    }

    /**
     * Keeps fragments and titles in two lists with matching indices. addFragment appends to both,
     * so they stay aligned.
     */
    class HallPagerAdapter extends FragmentPagerAdapter {
        private final List<FragmentLoad> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private Context context;

        public HallPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        public void addFragment(FragmentLoad fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Reports a screen hit for page i. It is called after every selection.
         */
        public void notifyPageShown(int i){
            FragmentLoad fragment = fragments.get(i);
            fragment.sendScreenHit();
        }

        /**
         * Returns the instance built in setupViews. FragmentPagerAdapter asks for it only when no
         * fragment for that position is already attached.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Returns null, so tab text is left entirely to the custom views from createTabView.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        /**
         * Inflates a tab for idx and sets its title from titles. Tab 0 gets the white title
         * colour, and every other tab has its arrow hidden. Both views are then registered with
         * tabIndicators so highlight can switch them later.
         */
        public View createTabView(int idx) {
            View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.layout_item_tab_hall, null);
            TextView txt_title = (TextView) view.findViewById(AppResources.IdRes.txt_title);
            txt_title.setText(titles.get(idx));

            ImageView iv_arrow = (ImageView) view.findViewById(AppResources.IdRes.iv_arrow);
            if (idx == 0) {
                txt_title.setTextColor(MainFragmentHall.this.getResources().getColor(AppResources.ColorRes.white));
            } else {
                iv_arrow.setVisibility(View.INVISIBLE);
            }

            tabIndicators.setTab(idx, iv_arrow, txt_title);

            return view;
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Each case wakes the chosen list, quiets the hot or new list when it is not chosen, and
         * posts 501 for hot or 502 otherwise. After the switch, every position, including unknown
         * ones, updates the indicators and reports a screen hit.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    Logger.debug("MainFragmentHall", "TAB_FANED");
                    focusFragment.checkUpdate();
                    focusFragment.reportImpression();
                    EventBus.getDefault().post(new BaseEvent(502));
                    hotFragment.stopList();
                    twoFragment.pauseAdapter();

                    // A non-zero translation means the bottom bar has moved from its rest
                    // position. The newly shown page is then scrolled back to the top.
                    if (bottomTabBar.getTranslationY() != 0) {
                        focusFragment.scrollToTop();
                    }

                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_FOLLOW_CLICK);
                    ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_MAIN_FOLLOW_SHOW);
                    break;
                case 1:
                    Logger.debug("MainFragmentHall", "TAB_HOT");
                    EventBus.getDefault().post(new BaseEvent(501));
                    hotFragment.resumeList();
                    hotFragment.refreshHotListByTime();
                    hotFragment.reportImpression();
                    twoFragment.pauseAdapter();

                    if (bottomTabBar.getTranslationY() != 0) {
                        hotFragment.scrollToTop();
                    }

                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_HOT_CLICK);
                    ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_MAIN_HOT_SHOW);
                    break;
                case 2:
                    Logger.debug("MainFragmentHall", "TAB_NEW");
                    twoFragment.resumeAdapter();
                    twoFragment.reportModuleImpression();
                    EventBus.getDefault().post(new BaseEvent(502));
                    hotFragment.stopList();

                    if (bottomTabBar.getTranslationY() != 0) {
                        twoFragment.scrollToTop();
                    }

                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_NEW_CLICK);
                    ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_MAIN_NEW_SHOW);
                    break;
                default:
                    break;
            }

            tabIndicators.highlight(position);
            pagerAdapter.notifyPageShown(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
