/*
 * Asks the user to confirm a report on a live and its user, then sends the report with an empty
 * reason and note and passes the outcome to the IReport callback. The confirmation DialogTips is
 * built once in showDialog and is closed from the API callback whatever the result. gc() drops
 * every reference.
 */
package media.itsme.common.dialog.room;

import android.content.Context;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiClient;
import media.itsme.common.dialog.DialogTips;

import org.json.JSONObject;

public class DialogReport {

    private Context context;

    private String liveId;

    private String usrId;

    private DialogTips dialog;

    private IReport callBack;


    public DialogReport(IReport _callBack, Context _context, String _liveId,
                        String _userId) {
        this.callBack = _callBack;
        this.context = _context;
        this.liveId = _liveId;
        this.usrId = _userId;

    }

    /**
     * Both outcomes close the confirmation dialog; the callback hears true on success and false on
     * error.
     */
    void report(String uid, String lid, String reason_id, String other) {
        ApiClient.report(uid, lid, reason_id, other, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callBack != null) callBack.onReport(true);
                if (dialog != null) dialog.dismiss();
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                if (callBack != null) callBack.onReport(false);
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * Builds the dialog on first use; later calls only show it again if it is hidden. The cancel
     * callback does nothing.
     */
    public void showDialog() {
        if (dialog == null) {
            dialog = new DialogTips(context);
            dialog.setContent(context.getString(AppResources.StringRes.str_report));
            dialog.registerCallBack(new DialogTips.IDialogTipCallBack() {
                @Override
                public void clickYesButton() {
                    report(usrId, liveId, "", "");
                }

                @Override
                public void clickCancelButton() {
                }
            });

            dialog.show();
        } else {
            if (!dialog.isShowing()) dialog.show();
        }
    }


    /**
     * After gc(), a pending report response finds callBack and dialog null and does nothing.
     */
    public void gc() {
        callBack = null;
        dialog = null;
        context = null;
        usrId = null;
        liveId = null;
    }
}
