/*
 * Runs a tap-through guide inside a ViewPager. The constructor makes every page view send its
 * clicks to this object, gives the pager an adapter that serves the given views in list order, and
 * shows the pager. After that, each tap goes to onClick, which moves one page forward or hides the
 * pager on the last page.
 */
package media.itsme.common.controllers.liveroom.guide;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * First-watch guide: shows the guide pages in the given pager. A tap turns to the next page; a tap
 * on the last page hides the guide.
 */
public class RoomGuideControl implements View.OnClickListener {

    private final ViewPager viewPager;
    private final List<View> views;

    /**
     * The list is kept by reference, so the adapter's page count and the last-page test in onClick
     * always use the same views.
     */
    public RoomGuideControl(ViewPager viewPager, List<View> views) {
        this.viewPager = viewPager;
        this.views = views;
        for (View v : views) {
            v.setOnClickListener(this);
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return RoomGuideControl.this.views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The caller's own view goes into the pager, so it must have no other parent;
                // destroyItem removes it so it can be added again when the user pages back.
                View page = RoomGuideControl.this.views.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Example with three pages: a tap on page 2 gives next = 3, which is not below 3, so the
        // pager is hidden instead of turned.
        int next = viewPager.getCurrentItem() + 1;
        if (next < views.size()) {
            viewPager.setCurrentItem(next);
        } else {
            viewPager.setVisibility(View.GONE);
        }
    }
}
