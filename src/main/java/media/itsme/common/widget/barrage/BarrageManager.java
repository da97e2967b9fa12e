/*
 * Scrolls comment views right to left across a container in four horizontal lanes. addBarrageView
 * measures the view and puts it in the lane list holding the fewest views. It takes the Y position
 * from that lane and a start offset from the lane's last view, then starts a linear translation
 * animation. The animation's end listener removes the view from the container and from its lane.
 * stop empties and releases the lanes and the container reference.
 */
package media.itsme.common.widget.barrage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import media.itsme.common.AppResources;
import media.itsme.common.utils.ScreenUtils;

public class BarrageManager {
    private static final String TAG = "BarrageManager";
    private ViewGroup container;
    private int barrage_item_height;
    private int space;
    private int screenWidth;
    private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<>();
    /**
     * Scroll speed in pixels per second; getAnimateDuration divides each item's travel distance by
     * it, so items of any width move at the same speed.
     */
    private float velocity = 120f;
    private ArrayList<View> barrageList1;
    private ArrayList<View> barrageList2;
    private ArrayList<View> barrageList3;
    private ArrayList<View> barrageList4;
    public BarrageManager(ViewGroup container) {
        this.container = container;
        Resources resources = container.getResources();
        barrage_item_height = (int) resources.getDimension(AppResources.DimenRes.barrage_item_height);
        space = (int) resources.getDimension(AppResources.DimenRes.barrage_item_space);
        screenWidth = ScreenUtils.screenWidth;
        barrageList1 = new ArrayList<>();
        barrageList2 = new ArrayList<>();
        barrageList3 = new ArrayList<>();
        barrageList4 = new ArrayList<>();
        Log.i("aaa", "screenWidth:" + screenWidth);
    }

    public void addBarrageView(View view){
        // Width is left unconstrained so getMeasuredWidth gives the content's natural width, which
        // the offset, start position and duration all use; height is forced to the lane height.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(barrage_item_height, View.MeasureSpec.EXACTLY));
        ArrayList<View> finalwayList = findSmallestSizeList(barrageList1, barrageList2, barrageList3, barrageList4);
        if(finalwayList != null) {
            if(finalwayList.size() == 0){
                view.setTag(0);
                finalwayList.add(view);
            }else {
                View otherView = finalwayList.get(finalwayList.size()-1);
                // How far the lane's newest item still reaches past the right screen edge, plus
                // the gap. Example: screenWidth 1080, its translationX 900, width 300, space 20
                // gives 140, so the new view starts at 1220 and trails it by exactly space. A
                // negative result means the lane is clear, and the view starts at the edge.
                int offset = (int) (otherView.getTranslationX() + otherView.getMeasuredWidth() - screenWidth + space);
                if (offset >= 0) {
                    view.setTag(offset);
                } else {
                    view.setTag(0);
                }
                finalwayList.add(view);
                Log.i("aaa", "translationX:" + otherView.getTranslationX());
            }

            // Must follow adding the view to its lane list, because the Y position is looked up
            // from list membership.
            initBarragePosition(view);
            ViewGroup.LayoutParams layoutParams = new ViewGroup
                    .MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(view, layoutParams);
            initAnimation(view);
        }

    }

    /**
     * 返回元素数量最少的List
     */
    private ArrayList<View> findSmallestSizeList(ArrayList<View>...arrays){
        ArrayList<View> largestSizeList = null;
        if(arrays != null && arrays.length != 0){
            if(arrays.length == 1){
                largestSizeList = arrays[0];
            }else{
                largestSizeList = compare(arrays[0], arrays, 1);
            }
        }
        return largestSizeList;
    }

    /**
     * Walks arrays recursively from index i, carrying the smaller list; ties keep temp, so the
     * earliest list wins. Example with sizes 2,1,1,3: list1 loses to list2 at i=1, list2 is kept
     * at i=2 and again at the last step.
     */
    private ArrayList<View> compare(ArrayList<View> temp, ArrayList<View>[] arrays, int i){
        if(i < arrays.length - 1){
            if(temp.size() <= arrays[i].size()){

                return compare(temp, arrays, i+1);
            }else {
                return compare(arrays[i], arrays, i+1);
            }
        }else {
            return temp.size() > arrays[i].size() ? arrays[i] : temp;
        }
    }

    public void start(){

    }

    private void clearAllBarrage(ArrayList<View> arrayList){
        if(arrayList != null){
            for (int i = arrayList.size(); i > 0; i--) {
                View r = arrayList.remove(0);
                r.clearAnimation();
            }
        }
    }

    /**
     * After this the lists and container are null; the null checks in the end listener and
     * removeViewFromList cover animations still running.
     */
    public void stop(){
        queue.clear();
        queue = null;
        container = null;
        clearAllBarrage(barrageList1);
        clearAllBarrage(barrageList2);
        clearAllBarrage(barrageList3);
        clearAllBarrage(barrageList4);
        barrageList1 = null;
        barrageList2 = null;
        barrageList3 = null;
        barrageList4 = null;
    }

    private int getAnimateDuration(View view){
        int widht = view.getMeasuredWidth();
        int distance = widht + screenWidth;
        // Travel runs from screenWidth + tag to -width, so distance is width + screenWidth + tag.
        // Example: width 300, screenWidth 1080, tag 140 at 120 px/s gives 1520 / 120 * 1000 ≈
        // 12666 ms.
        return (int)((distance + (int) view.getTag()) / velocity * 1000);
    }

    private void initAnimation(View view){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                screenWidth + (int) view.getTag(), -view
                .getMeasuredWidth());
        int duration = getAnimateDuration(view);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
                if (container != null){
                    container.removeView(view);
                }
                removeViewFromList(view);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();

    }

    private void removeViewFromList(View view){
        if(barrageList1 != null && barrageList1.contains(view)){
            barrageList1.remove(view);
        } else if(barrageList2 != null && barrageList2.contains(view)){
            barrageList2.remove(view);
        } else if(barrageList3 != null && barrageList3.contains(view)){
            barrageList3.remove(view);
        } else if(barrageList4 != null && barrageList4.contains(view)){
            barrageList4.remove(view);
        }
    }

    /**
     * Lane n (1 to 4) sits at space * n + barrage_item_height * (n - 1); with space 10 and height
     * 40, lane 3 is at 110.
     */
    private void initBarragePosition(View view){
        if(barrageList1.contains(view)){
            view.setTranslationY(space);
        } else if (barrageList2.contains(view)){
            view.setTranslationY(space * 2 + barrage_item_height);
        } else if (barrageList3.contains(view)){
            view.setTranslationY(space * 3 + barrage_item_height * 2);
        } else if (barrageList4.contains(view)){
            view.setTranslationY(space * 4 + barrage_item_height * 3);
        }
    }
}
