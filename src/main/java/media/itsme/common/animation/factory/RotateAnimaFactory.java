/*
 * Builds a new RotateAnimation on every call, so a caller may change it, as AnimationUtils does
 * with the duration.
 */
package media.itsme.common.animation.factory;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class RotateAnimaFactory {

    /** A loading spinner: one even turn a second about the view's centre, repeated forever. */
    public static Animation loading() {
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // Linear, so the speed stays even and each repeat joins the next without easing.
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }
}
