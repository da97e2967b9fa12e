/*
 * Shows two kinds of tip dialog, a permissions notice and a single-button message, and keeps at
 * most one instance of each in a field. A repeat call while an instance exists only shows it again
 * if it is hidden, so the content and callback from the first call remain. Each dismiss listener
 * clears its field, so the next call builds a fresh dialog.
 */
package media.itsme.common.controllers;

import android.app.Activity;
import android.content.DialogInterface;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.dialog.DialogTips;

public class DialogTipsController extends ControllerBase {
    private String TAG = "DialogTipsController";
    DialogTips  liveDialogTips;
    DialogTips tickOffDialog;
    public DialogTipsController(ActivityBase activity) {
        super(activity);
    }

    public DialogTipsController(ControllerBase parent) {
        super(parent);
    }
    @Override
    protected void gc() {
        if(liveDialogTips != null){
            liveDialogTips.dismiss();
            liveDialogTips = null;
        }
    }

    /**
     * permissionsType 2 switches the content to the audio tip, and any other value keeps the
     * general tip. Back presses and outside touches are disabled, so the dialog closes only
     * through its buttons.
     */
    public void showPermissionsDialogTips(Activity activity , int permissionsType , DialogTips.IDialogTipCallBack callBack){
        if(liveDialogTips == null){
            liveDialogTips = new DialogTips(activity);
            liveDialogTips.setContent(activity.getResources().getString(AppResources.StringRes.action_permissions_tip));
            if(permissionsType == 2){
                liveDialogTips.setContent(activity.getResources().getString(AppResources.StringRes.action_permissions_audio_tip));
            }
            liveDialogTips.setPosBtnText(activity.getResources().getString(AppResources.StringRes.action_settings));
            liveDialogTips.setPosCancelBtnText(activity.getResources().getString(AppResources.StringRes.action_ok));
            liveDialogTips.registerCallBack(callBack);
            liveDialogTips.setCancelable(false);
            liveDialogTips.setCanceledOnTouchOutside(false);
            liveDialogTips.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(liveDialogTips != null){
                        liveDialogTips = null;
                    }
                }
            });
            liveDialogTips.show();
        }else{
            if(!liveDialogTips.isShowing()){
                liveDialogTips.show();
            }
        }
    }

    /**
     * The message comes from msg. The cancel button is hidden with empty text, leaving only the OK
     * button, and back presses and outside touches are disabled.
     */
    public void showTickOffDialog(final Activity activity, String msg, DialogTips.IDialogTipCallBack callBack) {
        if(tickOffDialog == null){
            this.tickOffDialog = new DialogTips(activity);
            tickOffDialog.setContent(msg);
            tickOffDialog.setPosBtnText(activity.getResources().getString(AppResources.StringRes.action_ok));
            tickOffDialog.setPosCancelBtnText("");
            tickOffDialog.hideCancelBtn();
            tickOffDialog.registerCallBack(callBack);
            tickOffDialog.setCancelable(false);
            tickOffDialog.setCanceledOnTouchOutside(false);
            tickOffDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(tickOffDialog != null){
                        tickOffDialog = null;
                    }
                }
            });
            tickOffDialog.show();
        }else{
            if(!tickOffDialog.isShowing()){
                tickOffDialog.show();
            }
        }
    }
}
