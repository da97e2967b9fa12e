/*
 * ViewPager for an ad carousel that keeps the parent given to setNestedParent from stealing
 * horizontal drags and reports swipes to an AdViewPagerViewHolder. Dispatched and handled touches
 * ask that parent not to intercept. onInterceptTouchEvent claims a gesture once x moves more than
 * 1 px and restarts auto scrolling. onTouchEvent asks for the next ad on a left swipe from the
 * last page. setViewHolder must come before touches arrive, since both handlers dereference the
 * holder.
 */
package media.itsme.common.viewpage;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.braletro.tookkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.viewHolder.AdViewPagerViewHolder;

public class AdViewPage extends ViewPager
{
    private static final String TAG = AdViewPage.class.getName();
    /**
     * Touch-down coordinates, compared with the current x on ACTION_MOVE to tell the swipe
     * direction.
     */
    private float downX;
    private float downY;
    private float moveX;
    private AdViewPagerViewHolder viewHolder;

    public void setViewHolder(AdViewPagerViewHolder adViewPagerViewHolder) {
        this.viewHolder = adViewPagerViewHolder;
    }

    private ViewGroup nestedParent;
    public void setNestedParent(ViewGroup parent)
    {
        nestedParent = parent;
    }

    public AdViewPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Set by the first move beyond 1 px after a down, so each gesture fires at most one left or
     * right action; cleared on ACTION_DOWN.
     */
    private boolean swipeHandled = false;

    public void setImageViews(List<ImageView> simpleDraweeViews)
    {
        imageViews = simpleDraweeViews;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Repeated on every event because a ViewGroup clears its disallow flag when a new gesture
        // starts with ACTION_DOWN.
        if (nestedParent != null) {
            nestedParent.requestDisallowInterceptTouchEvent(true);
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.log(TAG, "ACTION_DOWN");
                swipeHandled = false;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.log(TAG, "ACTION_MOVE");
                moveX = x;
                // A down with x or y exactly 0 skips swipe detection. Example: down at 200, move
                // to 150 gives 50 > 1, a left swipe; with currentPosition 4 and adCount 5, 4 >= 4
                // and showNextAd runs.
                if (downX != 0 && downY != 0) {
                    if (downX - moveX > 1 && !swipeHandled) {
                        swipeHandled = true;
                        Logger.log(TAG, "向左滑动 position = " + viewHolder.currentPosition);
                        if(viewHolder.currentPosition>= viewHolder.adCount-1){
                            viewHolder.showNextAd();
                        }
                    }
                    if (moveX - downX > 1 && !swipeHandled) {
                        swipeHandled = true;
                        Logger.log(TAG, "向右滑动 position = " + viewHolder.currentPosition);
                    }
                }
                break;

        }
        // The pager still sees every event so it can page, but true is returned either way so this
        // view keeps the gesture.
        super.onTouchEvent(event);
        return true;
    }

    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (nestedParent != null) {
            nestedParent.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    private int lastInterceptX = 0;

    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean res = super.onInterceptTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastInterceptX = (int) event.getX();
        } else {
            // Example: down at 100, a move to 101 differs by 1 and only moves the reference to
            // 101; a move to 103 then differs by 2, so the pager intercepts.
            if (Math.abs((int) event.getX() - lastInterceptX) > 1) {
                nestedParent.requestDisallowInterceptTouchEvent(true);
                viewHolder.restartAutoScroll();
                res = true;
            } else {
                lastInterceptX = (int) event.getX();
            }
        }
        return res;
    }


    /**
     * Serves imageViews one per page, reading the field at call time; identity matching works
     * because instantiateItem returns the ImageView itself.
     */
    public class AdVpAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return imageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ImageView iv = imageViews.get(position);
            ((ViewPager) container).addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void startUpdate(View container)
        {

        }

        @Override
        public void finishUpdate(View container)
        {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {

        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }
    }
}
