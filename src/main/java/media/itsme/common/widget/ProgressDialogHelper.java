/*
 * Holds at most one loading dialog in a static field. A new one replaces the stored reference, and
 * cancelling or dismissing both clear it and fire the given dismiss listener.
 */
package media.itsme.common.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import media.itsme.common.R;

public class ProgressDialogHelper
{
    private static ProgressDialog progressDialog = null;

    public static void createProgressDialog(Context context, DialogInterface.OnDismissListener listener)
    {
        // Empty title, indeterminate and cancellable, so back or an outside tap cancels it and
        // routes into dismissProgressDialog.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_terms_loading),
                true, true, new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                dismissProgressDialog();
            }
        });
        progressDialog.setOnDismissListener(listener);
    }

    public static void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // Cleared even when nothing was shown, so repeated calls do nothing further.
        progressDialog = null;
    }
}
