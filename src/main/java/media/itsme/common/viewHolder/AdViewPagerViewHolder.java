/*
 * Builds one ImageView per ad into the pager on each bind and runs a main-thread timer that
 * advances the page. The timer is a runnable that posts itself again after each run.
 * restartAutoScroll clears any pending copy before posting, attach restarts the timer and detach
 * removes it, so at most one copy is queued. currentPosition follows the pager through its page
 * listener and is the page showNextAd steps from, while adCount gates both stepping and the timer.
 */
package media.itsme.common.viewHolder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.R;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.model.AdViewPageModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.viewpage.AdViewPage;

/**
 * The ad banner row of the hot list: an AdViewPage with one image per ad that turns to the next
 * ad every few seconds. A tap opens the ad's link in WebViewActivity.
 */
public class AdViewPagerViewHolder extends SimpleRecyclerViewHolder {

    private static final long AUTO_SCROLL_DELAY = 4000;

    /**
     * Both values are reset on every bind; an adCount of 0 or 1 keeps the timer off.
     */
    public int currentPosition = 0;
    public int adCount = 0;

    private final Context context;
    private final AdViewPage viewPage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            showNextAd();
            // Posting itself again keeps the turns going every four seconds until removeCallbacks
            // stops them.
            handler.postDelayed(this, AUTO_SCROLL_DELAY);
        }
    };

    public AdViewPagerViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        viewPage = (AdViewPage) itemView.findViewById(R.id.ad_view_page);
        viewPage.setViewHolder(this);
        // The list the row sits in must not take the pager's drags; the timer runs only while shown.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The parent is known only once the row is attached; the cast assumes it is a
                // ViewGroup.
                viewPage.setNestedParent((ViewGroup) v.getParent());
                restartAutoScroll();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(autoScroll);
            }
        });
        viewPage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }
        });
    }

    @Override
    public void updateFromModel(Object model) {
        List<AdViewPageModel> ads = ((AdViewPageModel) model).getAdViewPageModelList();
        List<ImageView> imageViews = new ArrayList<>();
        for (final AdViewPageModel ad : ads) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideLoadUtil.loadImageToImageView(context, imageView, ad.image, 0);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAd(ad);
                }
            });
            imageViews.add(imageView);
        }
        adCount = imageViews.size();
        currentPosition = 0;
        viewPage.setImageViews(imageViews);
        // Setting a new adapter makes the pager rebuild its pages from the new list and start at
        // the first, which matches the reset of currentPosition.
        viewPage.setAdapter(viewPage.new AdVpAdapter());
        restartAutoScroll();
    }

    private void openAd(AdViewPageModel ad) {
        if (TextUtils.isEmpty(ad.link)) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.KEY_OTHER_URL, ad.link);
        intent.putExtra(WebViewActivity.KEY_TITLE, ad.name);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Turns to the next ad; after the last one it starts again at the first. */
    public void showNextAd() {
        if (adCount <= 1) {
            return;
        }
        // With 3 ads at position 2, next is 0. The jump back to the first ad is made without
        // animation, while the steps from 0 to 1 and from 1 to 2 slide smoothly.
        int next = (currentPosition + 1) % adCount;
        viewPage.setCurrentItem(next, next != 0);
    }

    /** Starts the auto-scroll timer again, so the next turn comes a full delay after a touch. */
    public void restartAutoScroll() {
        // Removing first keeps a single pending runnable, so repeated calls never make the timer
        // run faster.
        handler.removeCallbacks(autoScroll);
        if (adCount > 1) {
            handler.postDelayed(autoScroll, AUTO_SCROLL_DELAY);
        }
    }
}
