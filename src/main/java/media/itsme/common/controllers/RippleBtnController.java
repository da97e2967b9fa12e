/*
 * Drives a RippleButton and its hint image and text, all looked up in the given view, through
 * three states: normal, loading and error. showErrorHint marks the controller as not normal and
 * plays a ripple animation with clicks switched off. When the animation ends, clicks come back and
 * a restore to the normal hint is scheduled 3000 ms later on the main looper. A tap in the error
 * state only restores normal and is not forwarded. init must run before the animation-end callback
 * fires and before onDestroy, because both use the handler that init creates.
 */
package media.itsme.common.controllers;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.widget.view.RippleButton;

public class RippleBtnController implements View.OnClickListener {

	/**
	 * Only showErrorHint sets this to false, and only the click path and the delayed runnable set
	 * it back to true; calling showNormalHint directly leaves it unchanged.
	 */
	private boolean _isNormal = true;

	RippleButton _rippleButton;
	ImageView _imageView_hint;
	TextView _textView_hint;

	/**
	 * Public resource ids that callers may overwrite before showing a hint; each show method reads
	 * them at call time.
	 */
	public int _image_error_hint = AppResources.DrawableRes.password_title;
	public int _image_loading_hint = AppResources.DrawableRes.password_loading;
	public int _image_normal_hint = AppResources.DrawableRes.icon_fan;

	public int _text_loading_hint = AppResources.StringRes.loading_text;
	public int _text_normal_hint = AppResources.StringRes.loading_text;

	public int _animateEndBackGround = AppResources.DrawableRes.login_btn_error_red;
	public int _rippleColor = AppResources.Color2.red;
	public int _normalBtnBackGround = AppResources.DrawableRes.login_btn_twitter_bg;
	/**
	 * Created in init on the main looper, so the delayed restore runs on the UI thread.
	 */
	Handler _handler;
	Runnable _runnable;
	public RippleBtnController(View view) {
		_rippleButton = (RippleButton) view.findViewById(AppResources.IdRes.ripple_layout_btn);
		_imageView_hint = (ImageView) view.findViewById(AppResources.IdRes.ripple_hint_img);
		_textView_hint = (TextView) view.findViewById(AppResources.IdRes.ripple_hint_text);
	}

	public void init() {
		_rippleButton.setOnClickListener(this);
		_handler = new Handler(Looper.getMainLooper());
		// The _isNormal check makes the runnable do nothing if a tap already restored the normal
		// state during the delay.
		_runnable = new Runnable() {
			@Override
			public void run() {
				if (!_isNormal) {
					_isNormal = true;
					showNormalHint();
				}
			}
		};

		_rippleButton.setAnimateListener(new RippleButton.AnimateListener() {
			@Override
			public void animateEnd() {
				// Guards against a callback that arrives after onDestroy has cleared the button.
				if (_rippleButton != null) {
					_rippleButton.setOnClickListener(RippleBtnController.this);
					// Removing before posting keeps at most one pending restore, so a second error
					// restarts the timer. For example, an animation ending at t restores at t+3000
					// ms, and one ending at t+1000 moves that to t+4000 ms.
					_handler.removeCallbacks(_runnable);
					_handler.postDelayed(_runnable, 3000);
				}
			}
		});
	}

	public void showErrorHint(String text) {
		this._isNormal = false;
		// Stops the endless rotation that showLoadingHint may have started, so the error image
		// does not keep spinning.
		_imageView_hint.clearAnimation();
		_textView_hint.setText(text);
		_imageView_hint.setImageResource(_image_error_hint);
		_imageView_hint.setVisibility(View.VISIBLE);
		if (_rippleBtnListener != null) {
			_rippleBtnListener.onErrorHint();
		}
		showRippleAnimate();
	}

	public void showErrorHint(int strId) {
		this._isNormal = false;
		_imageView_hint.clearAnimation();
		_textView_hint.setText(strId);
		_imageView_hint.setImageResource(_image_error_hint);
		_imageView_hint.setVisibility(View.VISIBLE);
		if (_rippleBtnListener != null) {
			_rippleBtnListener.onErrorHint();
		}
		showRippleAnimate();
	}

	/**
	 * The click listener stays removed for the whole animation and is set again only in
	 * animateEnd, so taps during the ripple are ignored.
	 */
	private void showRippleAnimate() {
		if (_rippleButton != null) {
			_rippleButton.setOnClickListener(null);
			_rippleButton.setRippleColor(_rippleColor);
			_rippleButton.setAnimateEndBackGround(_animateEndBackGround);
			_rippleButton.startRippleAnimate();
		}
	}

	public void showNormalHint() {
		showNormalHint(false);
	}
	/**
	 * With hasImage false the image becomes GONE and takes no layout space. Resetting the
	 * background and click listener undoes the end background and disabled clicks left by
	 * showRippleAnimate.
	 */
	public void showNormalHint(boolean hasImage) {
		_imageView_hint.clearAnimation();
		if (hasImage) {
		_imageView_hint.setImageResource(_image_normal_hint);
			_imageView_hint.setVisibility(View.VISIBLE);
		}else{
			_imageView_hint.setVisibility(View.GONE);
		}
		_textView_hint.setText(_text_normal_hint);
		if (_rippleButton != null) {
			_rippleButton.setBackgroundResource(_normalBtnBackGround);
			_rippleButton.setOnClickListener(this);
		}
		if (_rippleBtnListener != null) {
			_rippleBtnListener.onNormalHint();
		}
	}

	/**
	 * Clicks are switched off here and nothing in this method turns them back on; they return
	 * through showNormalHint or the end of an error ripple.
	 */
	public void showLoadingHint() {
		if (_rippleButton != null) {
			_rippleButton.setOnClickListener(null);
		}
		_textView_hint.setText(_text_loading_hint);
		_imageView_hint.setImageResource(_image_loading_hint);
		_imageView_hint.setVisibility(View.VISIBLE);
		// The rotation runs until a later showErrorHint or showNormalHint calls clearAnimation.
		AnimationUtils.showViewRotateInfinite(_imageView_hint);
		if (_rippleBtnListener != null) {
			_rippleBtnListener.onLoadingHint();
		}
	}

	/**
	 * After this, the null checks on _rippleButton make the show methods and animateEnd skip the
	 * button, and the pending restore is cancelled.
	 */
	public void onDestroy() {
		_rippleBtnListener = null;
		_rippleButton = null;
		_handler.removeCallbacks(_runnable);
		_handler = null;
		_runnable = null;
	}

	@Override
	public void onClick(View v) {
		// In the error state the first tap only dismisses the error; a tap reaches the listener
		// only when _isNormal is true.
		int vId = v.getId();
		if (vId == AppResources.IdRes.ripple_layout_btn) {
			if (!_isNormal) {
				_isNormal = true;
				showNormalHint();
			} else {
				if (_rippleBtnListener != null) {
					_rippleBtnListener.rippleBtnClick(v);
				}
			}
		}
	}

	/**
	 * Optional; every call site checks it for null.
	 */
	RippleBtnListener _rippleBtnListener;

	public void setRippleBtnListener(RippleBtnListener rippleBtnListener) {
		_rippleBtnListener = rippleBtnListener;
	}

	public interface RippleBtnListener {
		void rippleBtnClick(View v);

		void onLoadingHint();

		void onNormalHint();

		void onErrorHint();
	}
}
