/*
 * Binds a full replay row from a RecordItemModel: creator avatar and nickname, a count, and the
 * replay name with hash-tag handling. Tapping the row posts an EnterRoomEvent with entry type 2.
 * For the signed-in user's own replays, a long press opens a confirm dialog. Pressing Yes posts
 * event 119 with the adapter position, then requests deletion and posts events 701 and 116 on
 * success. Views are found once in the constructor.
 */
package media.itsme.common.viewHolder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.AppResources.DrawableRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.utils.HashTagTextHelper;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONObject;

public class RecordItemViewHolder extends SimpleRecyclerViewHolder {
    private TextView onlineNumText;
    private ImageView userImage;
    private TextView userNameText;
    private TextView signatureText;

    private View itemView;


    @Override
    public void updateFromModel(Object model) {
        final RecordItemModel recordItemModel = (RecordItemModel)model;

        if (recordItemModel != null) {
            final  UserInfoModel infoModel = recordItemModel.liveCreator;
            // The count ends up as click_users, because the second setText replaces the
            // online_users text.
            onlineNumText.setText("" + recordItemModel.online_users);
            onlineNumText.setText("" + recordItemModel.click_users);

            // The load uses the application context, so it is tied to the application's lifecycle
            // rather than the activity's. default_head shows until the avatar arrives.
            GlideLoadUtil.loadImageToImageView(itemView.getContext().getApplicationContext(), userImage,
                    ImageUrls.getAvatarUrl(infoModel.portrait), DrawableRes.default_head);

            userNameText.setText(infoModel.nick);

            // A null name clears the text so a recycled row does not keep an old title. Hash-tag
            // handling is applied only when a name exists.
            if (recordItemModel.name != null) {
                signatureText.setText(recordItemModel.name);
                HashTagTextHelper.setHashTagText(signatureText);
            }else{
                signatureText.setText("");
            }

            Log.i("RecordItem","model.name: " + recordItemModel.name);
            // A new tap listener is set on every bind and captures this bind's model, so a
            // recycled row opens the replay it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnterRoomEvent enterRoomEvent = new EnterRoomEvent(recordItemModel, 2, from);
                    enterRoomEvent.count = position;
                    EventBus.getDefault().post(enterRoomEvent);
                }
            });

            // Delete-on-long-press is offered only when the creator id equals the signed-in user
            // id. Otherwise the listener is cleared, so a row recycled from an owned replay does
            // not keep it.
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
                                // getAdapterPosition is read when Yes is pressed, so it reflects
                                // any shifts since binding. Event 119 is posted before the network
                                // call and regardless of its result.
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
                        // also open the replay.
                        return true;
                    }
                });
            } else {
                itemView.setOnLongClickListener(null);
            }
        }
    }

    public RecordItemViewHolder(View itemView) {
        super(itemView);

        onlineNumText = (TextView) itemView.findViewById(IdRes.txt_record_onlinenum);
        signatureText = (TextView) itemView.findViewById(IdRes.record_user_signature);
        userImage = (ImageView) itemView.findViewById(IdRes.record_user_image);
        userNameText = (TextView) itemView.findViewById(IdRes.record_user_name);
        // The itemView field holds the record_item_view child, not the root, so taps and long
        // presses register only within that child.
        this.itemView = itemView.findViewById(IdRes.record_item_view);
    }
}
