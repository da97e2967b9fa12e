/*
 * Every slide goes through one private helper that builds a TranslateAnimation measured in
 * fractions of the view's own size, so 1f is a full width or height. The public show and hide
 * methods differ only in their start and end offsets and in whether the view ends INVISIBLE. The
 * alpha and rotate helpers start looping animations that run until the view's animation is
 * replaced or cleared.
 */
package media.itsme.common.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import media.itsme.common.animation.factory.RotateAnimaFactory;

/**
 * View animations used by the room. A duration of -1 (or any value below 1) means the default
 * 300 ms. show* makes the view visible and slides it in from the named side; hideToBottom/Left/
 * Right slide it out and leave it INVISIBLE. The switch-room slides (hideToTop,
 * hideToBottomForSwitchRoom) leave visibility alone: the view springs back when the slide ends and
 * shows the next room. complete, when not null, runs after the slide ends.
 */
public class AnimationUtils {

    private static final int DEFAULT_DURATION = 300;

    /**
     * Called once per slide with the animated view, after any change to INVISIBLE.
     */
    public interface AnimaitonComplete {
        void onComplete(View view);
    }

    private static void slide(final View view, int duration, float fromX, float toX, float fromY, float toY,
                              final boolean hideAtEnd, final AnimaitonComplete complete) {
        // A null view is ignored and complete is never called.
        if (view == null) {
            return;
        }
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        // Example: a duration of -1 or 0 gives 300 ms, while 500 stays 500.
        anim.setDuration(duration > 0 ? duration : DEFAULT_DURATION);
        anim.setAnimationListener(new AnimationListenerBase2() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // No fill-after is set, so the view snaps back to its place when the slide ends.
                // INVISIBLE keeps a hidden view out of sight while it keeps its layout space.
                if (hideAtEnd) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (complete != null) {
                    complete.onComplete(view);
                }
            }
        });
        // Only slides that end at rest, which are the show methods, make the view visible first.
        // showFromLeft ends at (0, 0), but hideToTop ends at (0, -1) and is left alone.
        if (toX == 0f && toY == 0f) {
            view.setVisibility(View.VISIBLE);
        }
        view.startAnimation(anim);
    }

    public static void showFromBottom(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 0f, 0f, 1f, 0f, false, complete);
    }

    public static void showFromLeft(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, -1f, 0f, 0f, 0f, false, complete);
    }

    public static void showFromRight(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 1f, 0f, 0f, 0f, false, complete);
    }

    public static void hideToBottom(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 0f, 0f, 0f, 1f, true, complete);
    }

    public static void hideToLeft(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 0f, -1f, 0f, 0f, true, complete);
    }

    public static void hideToRight(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 0f, 1f, 0f, 0f, true, complete);
    }

    public static void hideToTop(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 0f, 0f, 0f, -1f, false, complete);
    }

    public static void hideToBottomForSwitchRoom(View view, int duration, AnimaitonComplete complete) {
        slide(view, duration, 0f, 0f, 0f, 1f, false, complete);
    }

    /** Blinks the view (fade out and back) for ever, each fade taking duration ms. */
    public static void showViewAlphaInfinite(TextView view, int duration) {
        showViewAlphaInfinite(view, duration, Animation.INFINITE, null);
    }

    /** Blinks the view repeatCount more times; listener hears the end. */
    public static void showViewAlphaInfinite(TextView view, int duration, int repeatCount, AnimationListenerBase2 listener) {
        if (view == null) {
            return;
        }
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
        // Unlike the slides, the duration here is used as given, with no 300 ms default.
        alpha.setDuration(duration);
        // REVERSE turns every other pass into a fade back in. Example: repeatCount 1 gives one
        // fade out then one fade in, two durations in all.
        alpha.setRepeatMode(Animation.REVERSE);
        alpha.setRepeatCount(repeatCount);
        // Without a listener none is set, and no end event is heard.
        if (listener != null) {
            alpha.setAnimationListener(listener);
        }
        view.startAnimation(alpha);
    }

    /** Spins the view for ever, a turn a second. */
    public static void showViewRotateInfinite(View view) {
        if (view != null) {
            view.startAnimation(RotateAnimaFactory.loading());
        }
    }

    /** Spins the view for ever, a turn every duration ms. */
    public static void showViewRotateInfinite(View view, int duration) {
        if (view != null) {
            // A fresh animation is made per call, so changing its duration leaves other spinners
            // at their own speed.
            Animation rotate = RotateAnimaFactory.loading();
            rotate.setDuration(duration);
            view.startAnimation(rotate);
        }
    }
}
