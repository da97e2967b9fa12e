/*
 * Empty implementation of the nineoldandroids Animator.AnimatorListener, so subclasses override
 * only the callbacks they need.
 */
package media.itsme.common.animation;

import com.nineoldandroids.animation.Animator;

public class AnimationListenerBase implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {

	}
	@Override
	public void onAnimationEnd(Animator animation) {

	}

	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}
}
