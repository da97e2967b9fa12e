/*
 * AnimationUtils subclasses this for its slide-end callback, and showViewAlphaInfinite accepts one
 * to hear when a limited blink ends.
 */
package media.itsme.common.animation;

import android.view.animation.Animation;

/**
 * Empty callbacks for view animations, so subclasses override only the events they need.
 */
public class AnimationListenerBase2 implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
