/*
 * Drives a DialogForProgress through an account bind. loading sets the text and shows the spinner,
 * and success and fail swap in a result string, then dismiss the dialog half a second later.
 */
package media.itsme.common.dialog.account;

import android.app.Activity;
import android.os.Handler;

import media.itsme.common.AppResources;
import media.itsme.common.dialog.progress.DialogForProgress;
import media.itsme.common.dialog.progress.IProgress;

/**
 * 实现账户绑定进度接口
 */
public class ProgressConnect implements  IProgressConnect{
	/**
	 * Milliseconds the success or failure text stays visible before the dialog is dismissed.
	 */
	private static final int TIME_DELAY = 500;
	private IProgress _progress;
	public ProgressConnect(Activity activity){
		_progress = new DialogForProgress(activity);
	}
	@Override
	public void loading(int txt) {
		_progress.setText(txt);
		_progress.showLoadingDialog();	
	}

	@Override
	public void success() {
		_progress.setText(AppResources.StringRes.str_reset_succeed);
		// new Handler() binds to the calling thread's Looper, so success and fail must be called
		// on a thread that has one, such as the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				_progress.dismissLoadingDialog();
			}
		},TIME_DELAY);
	}

	@Override
	public void fail() {
		_progress.setText(AppResources.StringRes.str_reset_failure);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				_progress.dismissLoadingDialog();
			}
		},TIME_DELAY);			
	}

}
