/*
 * Binds a compact replay row from a RecordItemModel: the creator's user info with the signature
 * hidden, a count, an optional name, and a tap that posts an EnterRoomEvent. When the signed-in
 * user owns the replay, a long press opens a confirm dialog. Pressing Yes posts the row's adapter
 * position, then asks the server to delete the replay and posts two more events on success. The
 * only constructor is protected and passes no view up.
 */
package media.itsme.common.viewHolder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.UserInfoViewHolder;

import org.json.JSONObject;

public class LiveItemSmallViewHolder extends SimpleRecyclerViewHolder {

    private View itemView;

    private UserInfoViewHolder userInfoHolder;
    protected TextView statsText;
    private TextView nameText;

    @Override
    public void updateFromModel(Object model) {
        final RecordItemModel recordItemModel = (RecordItemModel)model;

        if (recordItemModel != null) {
            final UserInfoModel infoModel = recordItemModel.liveCreator;
            userInfoHolder.setUserInfo(infoModel);
            userInfoHolder.setUserSignVisible(View.GONE);
            // The count shown ends up as click_users, because this second setText replaces the
            // online_users text set just before.
            statsText.setText("" + recordItemModel.online_users);
            statsText.setText("" + recordItemModel.click_users);

            // nameText is null-checked, so a layout without it still binds.
            if (nameText != null) {
                nameText.setText(recordItemModel.name);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes entry type 2, where the live-list holder passes 1. from and position
                    // come from the base holder.
                    EnterRoomEvent enterRoomEvent = new EnterRoomEvent(recordItemModel, 2, from);
                    enterRoomEvent.count = position;
                    EventBus.getDefault().post(enterRoomEvent);
                }
            });

            // Long-press delete is offered only when the creator id equals the signed-in user id.
            // The else branch clears the listener so a row recycled from an owned replay does not
            // keep it.
            if (ApiToken.getUserId() == infoModel.id) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Context context = v.getContext();

                        DialogTips dialogTips = new DialogTips(context);
                        dialogTips.setContent(context.getString(StringRes.str_delete_replay));
                        dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                            @Override
                            public void clickYesButton() {
                                // The position is read when Yes is pressed, not at bind time.
                                // Event 119 is posted before the server call and regardless of its
                                // outcome.
                                int pos = getAdapterPosition();
                                EventBus.getDefault().post(new BaseEvent(119, Integer.valueOf(pos)));
                                Log.i("id_delete", "recordItemModel.id:" + recordItemModel.id);
                                ApiClient.deleteReplay(recordItemModel.id, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        Log.i("deleteReplay",response.toString());
                                        // Events 701 and 116 are posted only after a successful
                                        // response; errors post nothing.
                                        EventBus.getDefault().post(new BaseEvent(701));
                                        EventBus.getDefault().post(new BaseEvent(116));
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
                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        return true;
                    }
                });
            } else {
                itemView.setOnLongClickListener(null);
            }
        }
    }

    protected LiveItemSmallViewHolder() {
        super(null);
    }
}
