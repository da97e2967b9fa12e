/*
 * Wraps a plain Dialog that holds a spinner image and a line of text, and exposes it through
 * IProgress. Showing starts a rotation on the image and dismissing clears it. The back key is only
 * logged: onKey returns false, so the dialog's normal back handling still runs, and
 * setOnCancelListener lets the caller react when that cancels it.
 */
package media.itsme.common.dialog.progress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.animation.factory.RotateAnimaFactory;

public class DialogForProgress        
        implements DialogInterface.OnKeyListener, IProgress{
	private final static String TAG =  "DialogForProgress";
	private Dialog progressDialog;
    private View contentView;
    private TextView _txt;
    private ImageView _loading;

	/**
	 * 加载进度条
	 * 
	 * @param activity
	 */
	public DialogForProgress(Activity activity ) {
		// The layout is inflated with no parent and then handed to the dialog as its whole
		// content, so the spinner and text views are found on this inflated view.
		contentView = LayoutInflater.from(activity).inflate(
				AppResources.LayoutRes.progress_loading, null, false);
		_loading = (ImageView) contentView.findViewById(AppResources.IdRes.img);
		_txt = (TextView) contentView.findViewById(AppResources.IdRes.text);
		progressDialog = new Dialog(activity,
				AppResources.StyleRes.dialog);
		progressDialog.setContentView(contentView);
		progressDialog.getWindow().setBackgroundDrawableResource(
				AppResources.Color2.transparent_color);
		// 监听back按键
		progressDialog.setOnKeyListener(this);
	}


	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		Logger.debug(TAG, "onBackPressed - onKey");
		// Logging is the only effect here; no key is consumed, whichever key arrived.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Logger.debug(TAG, "onBackPressed - KEYCODE_BACK");
		}
		return false;
	}

	@Override
	public void setText(int id) {
		_txt.setText(id);
	}

	@Override
	public void showLoadingDialog() {
		// The animation starts only when the dialog is hidden, so a second call while showing
		// neither restarts the spin nor shows twice.
		if (!progressDialog.isShowing()) {
			_loading.startAnimation(RotateAnimaFactory.loading());
			progressDialog.show();
		}
	}

	@Override
	public void dismissLoadingDialog() {
		// Clears the animation only when the dialog is showing; after a back-key cancel the dialog
		// is already hidden, so this call does nothing.
		if (progressDialog.isShowing()) {
			_loading.clearAnimation();
			progressDialog.dismiss();
		}
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		progressDialog.setOnCancelListener(listener);
	}

}
