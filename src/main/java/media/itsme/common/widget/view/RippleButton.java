/*
 * Draws a filled circle that grows from the view's center while an animation runs, then swaps in a
 * drawable background and tells an optional listener that the animation ended. onLayout stores the
 * center. startRippleAnimate turns drawing on and starts an animator that writes the radius
 * through mRadiusProperty. Each write invalidates the view, so onDraw repaints the circle at the
 * new size. The center and size come from layout, so the ripple has a meaningful origin only once
 * the view has been laid out.
 */
package media.itsme.common.widget.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import media.itsme.common.AppResources;

public class RippleButton extends RelativeLayout {

    /**
     * Current circle radius in pixels, written through mRadiusProperty while the animation runs.
     */
    private float radius;

    private float paintX;

    private float paintY;

    private Paint backgroundPaint;

    /**
     * Drawable applied when the animation ends; setAnimateEndBackGround replaces it and should be
     * called before starting.
     */
    private int animateEndBackGroundResource = AppResources.DrawableRes.login_btn_twitter_bg;

    private Context _context;

    /**
     * Gates onDraw: true from startRippleAnimate until the animation ends, so the circle is
     * painted only during the ripple.
     */
    private boolean isShowRipple = false;

    public RippleButton(Context context) {
        this(context, null);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
        // A layout skips onDraw unless told otherwise, and onDraw paints the ripple.
        setWillNotDraw(false);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(AppResources.ColorRes.titlebar_background));
    }

    public void startRippleAnimate() {
        isShowRipple = true;
        startAnimator();
    }

    public void setAnimateEndBackGround(int resId) {
        this.animateEndBackGroundResource = resId;
    }

    /**
     * Takes a color resource id, not a color value, because it is resolved through
     * getResources().getColor.
     */
    public void setRippleColor(int color) {
        backgroundPaint.setColor(_context.getResources().getColor(color));
    }

    private void startAnimator() {
        float targetRadius;
        float initRadius;
        int min;
        int max;
        // Start and end radii come from the shorter and longer sides. After layout the center sits
        // at half of each side. For a 200 x 100 view, min is 100 and paintY is 50, and 50 > 50
        // fails, so the initial radius is 50. Likewise max is 200 and paintX is 100, so the target
        // is 100.
        if (getHeight() < getWidth()) {
            min = getHeight();
            max = getWidth();
        } else {
            min = getWidth();
            max = getHeight();
        }
        if (min / 2 > paintY) {
            initRadius = min - paintY;
        } else {
            initRadius = paintY;
        }
        if (max / 2 > paintX) {
            targetRadius = max - paintX;
        } else {
            targetRadius = paintX;
        }
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(this, mRadiusProperty, initRadius, targetRadius));
        // Duration scales with the target radius: 1200 ms for the whole longer side, so 600 ms for
        // the example above.
        set.setDuration((long) (1200f / max * targetRadius));
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clearing the flag stops onDraw from painting the circle, and the new background
                // takes its place.
                isShowRipple = false;
                setBackgroundResource(animateEndBackGroundResource);
                if (_animateListener != null) {
                    _animateListener.animateEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The center is recomputed on every layout from integer halves of the measured size.
        paintX = getMeasuredWidth() / 2;
        paintY = getMeasuredHeight() / 2;
        Log.i("aaa", "paintX:" + paintX + ",paintY:" + paintY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is drawn before super.onDraw, so anything the parent draws lands on top of
        // it.
        if (isShowRipple) {
            canvas.save();
            canvas.drawCircle(paintX, paintY, radius, backgroundPaint);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    /**
     * Animator target for the radius; set also invalidates, so each animation frame triggers
     * onDraw.
     */
    private Property<RippleButton, Float> mRadiusProperty = new Property<RippleButton, Float>(Float.class, "radius") {
        @Override
        public Float get(RippleButton object) {
            return object.radius;
        }

        @Override
        public void set(RippleButton object, Float value) {
            object.radius = value;
            RippleButton.this.invalidate();
        }
    };

    public interface AnimateListener {
        public void animateEnd();
    }

    /**
     * Optional; while it is null the end of the animation is not reported.
     */
    AnimateListener _animateListener;

    public void setAnimateListener(AnimateListener animateListener) {
        _animateListener = animateListener;
    }
}
