/*
 * Adds to the inherited user row a long-press confirm dialog that asks the server to remove the
 * bound user from the black list. On a successful reply it posts the holder itself on the
 * EventBus. Binding is left to the parent row holder, which supplies userModel.
 */
package media.itsme.common.viewHolder;

import android.content.Context;
import android.view.View;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.api.ApiClient;
import media.itsme.common.dialog.DialogTips;

import org.json.JSONObject;

public class BlackListItemViewHolder extends UserItemViewHolder {

    @Override
    public void updateFromModel(Object model) {
        super.updateFromModel(model);
    }

    public BlackListItemViewHolder(View itemView) {
        super(itemView);

        View container = itemView.findViewById(IdRes.user_info_container);

        // The listener reads userModel only when Yes is pressed, so the request targets whichever
        // user is bound at that moment, not the one bound at construction.
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Context context = v.getContext();

                DialogTips dialogTips = new DialogTips(context);
                dialogTips.setContent(context.getString(StringRes.otheruserhome_blacklist));
                dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                    @Override
                    public void clickYesButton() {
                        ApiClient.removeFromBlackList(userModel.id, new ApiClient.ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // The holder itself is the event payload, so a subscriber can tell
                                // which row was affected. Nothing is posted on error.
                                EventBus.getDefault().post(BlackListItemViewHolder.this);
                            }

                            @Override
                            public void onErrorResponse(int errCode, String err) {

                            }
                        });
                    }

                    @Override
                    public void clickCancelButton() {

                    }
                });
                dialogTips.show();

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

}
