/*
 * Overlay layout that floats tinted heart images from the bottom centre to a random point on the
 * top edge along a random Bezier path. addHeart queues a color int and, on its first call, starts
 * a Handler loop that every 500 ms polls one color and launches one heart. Finished heart views go
 * into a reuse list instead of being removed. release must be called when the layout is done with:
 * it stops the loop, clears the queue, cache and children, and sets _isGc so later calls and
 * callbacks do nothing. Touches pass through to the views underneath.
 */
package media.itsme.common.animation.clicklike;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braletro.tookkit.log.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import media.itsme.common.AppResources;
import media.itsme.common.utils.DensityUtil;

public class PeriscopeLayout extends RelativeLayout {
    private final String TAG = "PeriscopeLayout";
    private static final int CONSUME_TIME = 500;//消费心的时间间隔设定为500ms
    /**
     * Cap on pending hearts counted by _sizeColor; hearts added while the count is at the cap are
     * dropped, not queued.
     */
    private static final int MAX_COLOR_SIZE = 1000;

    /**
     * Created on the first addHeart on the calling thread, which therefore needs a Looper; null
     * means the consume loop is not running.
     */
    private Handler _consumeHeart;
    private Interpolator _linearInterpolator = new LinearInterpolator();
    private Random random = new Random();
    private Drawable mDrawable;
    private int mWidth;
    private int mHeight;
    /**
     * Intrinsic size of the heart drawable, used as each heart view's size and to centre it on the
     * bottom edge.
     */
    private int dWidth;
    private int dHeight;
    private ConsumeHeartRunable mConsumeHeartRunable;
    /**
     * Pending tint colors; release sets this to null, after which only the _isGc checks keep
     * addHeart and the consumer from touching it.
     */
    private ConcurrentLinkedQueue<Integer> mColorQueue = new ConcurrentLinkedQueue<>();
    private boolean _isGc = false;
    private List<View> mViewCahce = new LinkedList<View>();
    /**
     * Number of queued colors, raised before offer in addHeart and lowered before poll in the
     * consumer; it enforces the 1000 cap and tells the consumer whether to start a heart.
     */
    private int _sizeColor = 0;

    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PeriscopeLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        _isGc = false;
        // Every heart shares this one Drawable; each heart's color comes from setColorFilter, not
        // from separate images.
        mDrawable = getResources().getDrawable(AppResources.DrawableRes.pl_red);
        mConsumeHeartRunable = new ConsumeHeartRunable();
        dHeight = mDrawable.getIntrinsicHeight();
        dWidth = mDrawable.getIntrinsicWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }

    public void addHeart(HeartColor heartColor) {
        if (!_isGc) {
            if (heartColor == null)
                return;

            // Lazily starts the consume loop, so nothing is posted until a first heart arrives.
            if (_consumeHeart == null) {
                _consumeHeart = new Handler();
                _consumeHeart.postDelayed(mConsumeHeartRunable, CONSUME_TIME);
            }

            if (_sizeColor < MAX_COLOR_SIZE) {
                _sizeColor++;//最多保存1000个心
                int color = heartColor.rgb();
                mColorQueue.offer(color);
                Logger.log(TAG, "mColorQueue.offer(color);----------");
            }
        }
    }

    /**
     * getCacheView returns null until the layout has been measured, so a color consumed before
     * then is dropped without a heart.
     */
    private void start(int color) {
        View addView = getCacheView(color);
        if (addView != null) {
            Animator animator = getAnimator(addView);
            animator.addListener(new AnimEndListener(addView));
            animator.start();
        }
    }

    public void release() {
        Logger.logFormat(TAG,"release");
        _isGc = true;
        if (mColorQueue != null) {
            mColorQueue.clear();
            mViewCahce.clear();
        }
        if (_consumeHeart != null)
            _consumeHeart.removeCallbacksAndMessages(null);
        removeAllViews();
        _consumeHeart = null;
        // Dropping the queue reference relies on _isGc already being true, which makes addHeart
        // and the consumer skip it.
        mColorQueue = null;
    }

    /**
     * 每次运行添加的时候调用
     */
    private View getCacheView(int color) {
        ImageView imageView = null;
        if (mWidth == 0 || mHeight == 0) {
            return imageView;
        }

        // Example: a 300x400 layout with a 40x36 drawable gives x = 130 and y = 364, centring the
        // heart on the bottom edge.
        int x = (mWidth - dWidth) / 2;
        int y = mHeight - dHeight;
        if (mViewCahce.isEmpty()) {
            LayoutParams layoutParams = new LayoutParams(dWidth, dHeight);
            layoutParams.setMargins(x, y, 0, 0);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            imageView = new ImageView(getContext());
            imageView.setImageDrawable(mDrawable);
            imageView.setLayoutParams(layoutParams);
            addView(imageView);

            Logger.logFormat(TAG, "getCacheView,create");
        } else {
            // A reused view is moved with setX/setY rather than margins because the Bezier updater
            // left it at its last animated position.
            imageView = (ImageView) mViewCahce.remove(0);
            imageView.setX(x);//设置在最低部
            imageView.setY(y);
            Logger.logFormat(TAG, "getCacheView,cache");
        }
        // setColorFilter(int) tints with SRC_ATOP, so the heart's shape is kept and only its color
        // changes.
        imageView.clearAnimation();
        imageView.setColorFilter(color);

        return imageView;
    }

    private Animator getAnimator(View target) {
        AnimatorSet enter = getEnterAnimtor(target);
        ValueAnimator bezierValueAnimator = getBezierValueAnimator(target);
        AnimatorSet finalSet = new AnimatorSet();
        // The enter set runs 400 ms while the path runs 3 to 5 s; the outer linear interpolator is
        // applied to both children.
        finalSet.playTogether(enter, bezierValueAnimator);
        finalSet.setInterpolator(_linearInterpolator);
        finalSet.setTarget(target);
        return finalSet;
    }

    /**
     * 动画入场的效果
     */
    private AnimatorSet getEnterAnimtor(View target) {
        int x = (mWidth - dWidth) / 2;
        int y = mHeight - dHeight;
        // Fades and grows from 20% to full size; during those 400 ms the Bezier listener also sets
        // alpha on every frame.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, View.ALPHA, 0.2f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.2f, 1f);
        AnimatorSet enter = new AnimatorSet();
        enter.setDuration(400);
        enter.setInterpolator(new LinearInterpolator());
        enter.playTogether(alpha, scaleX, scaleY);
        enter.setTarget(target);
        return enter;
    }

    /**
     * 获取一个贝塞尔曲线
     */
    private ValueAnimator getBezierValueAnimator(View target) {
        //初始化一个贝塞尔计算器- - 传入
        BezierEvaluator evaluator = new BezierEvaluator(getPointF(2), getPointF(1));
        //这里最好画个图 理解一下 传入了起点 终点 以及两个位移点供计算用
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, new PointF((mWidth - dWidth) / 2, mHeight - dHeight),
                new PointF(random.nextInt(getWidth()), 0));
        // The path starts at the same bottom-centre spot as getCacheView and ends at a random x on
        // the top edge (y = 0); the first control point uses scale 2, which halves its y and keeps
        // it in the upper half.
        animator.addUpdateListener(new BezierListenr(target));
        animator.setTarget(target);
        // nextInt(3) yields 0 to 2, so the flight lasts 3000, 4000 or 5000 ms.
        animator.setDuration(1000 * (3 + random.nextInt(3)));//设置3-5 随机
        return animator;
    }

    /**
     * 根据 宽 高 获取随机一个位移点
     *
     * @param scale 缩放率
     */
    private PointF getPointF(int scale) {
        int width = mWidth;
        int height = mHeight;
        // Sizes of 100 px or less are replaced by fixed dp sizes so random.nextInt gets a positive
        // bound; a bound of 0 or less would make nextInt throw.
        if (width <= 100) {
            width = DensityUtil.dpToPx(getContext(), 200f);
        }
        if (height <= 100) {
            height = DensityUtil.dpToPx(getContext(), 165f);
        }

        PointF pointF = new PointF();
        // Example: width 300, height 400 and scale 2 give x in 0..199 and y in 0..299,
        // integer-divided to 0..149.
        pointF.x = random.nextInt((width - 100));//减去100 是为了控制 x轴活动范围
        //保证 受缩放的 影响 不会落在 底部线以下
        pointF.y = random.nextInt((height - 100)) / scale;

        return pointF;
    }

    /**
     * Returning false here and in onTouchEvent lets every touch reach the views beneath the
     * hearts.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //不拦截任何触摸事件
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    class AnimEndListener extends AnimatorListenerAdapter {
        private View target;

        public AnimEndListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Only returns the view to the reuse list while the layout is live; after release it
            // stays out of the cache.
            if(!_isGc)
                mViewCahce.add(target);
        }
    }

    private class BezierListenr implements ValueAnimator.AnimatorUpdateListener {

        private View target;

        public BezierListenr(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            //这里获取到贝塞尔曲线计算出来的的x y值 赋值给view 这样就能让爱心随着曲线走啦
            PointF pointF = (PointF) animation.getAnimatedValue();
            // setX/setY override the layout margins on every frame, which is why reused views need
            // no new LayoutParams.
            target.setX(pointF.x);
            target.setY(pointF.y);
            // 这里顺便做个透明度动画吧 属性动画就是方便 一晃而过...
            target.setAlpha(1 - animation.getAnimatedFraction());
        }
    }

    private class ConsumeHeartRunable implements Runnable {

        @Override
        public void run() {
            Logger.logFormat(TAG, "ConsumeHeartRunable : mViewCahce.size() = %d", mViewCahce.size());
            if (!_isGc) {
                if (_consumeHeart == null) {
                    return;
                }
                // The counter tracks queued colors, so a heart is started only when one is
                // pending; poll's Integer is unboxed for start.
                if (_sizeColor > 0) {
                    _sizeColor--;
                    start(mColorQueue.poll());
                }
                // Reposts itself every 500 ms even when nothing is queued, so at most two hearts
                // start per second until release.
                _consumeHeart.postDelayed(this, CONSUME_TIME);
            }
        }
    }
}
