/*
 * Small contract for a loading dialog: show it, dismiss it, and set its text from a string
 * resource id.
 */
package media.itsme.common.dialog.progress;

public interface IProgress {
	 void dismissLoadingDialog();
	 void showLoadingDialog();
	 void setText(int id);
}
