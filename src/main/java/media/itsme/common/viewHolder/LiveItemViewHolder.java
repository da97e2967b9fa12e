/*
 * Binds a live-stream list card from a LiveItemModel: creator avatar, nickname, level badge, cover
 * image, city, formatted online count, a fixed living status, and a title with hash-tag handling.
 * The constructor looks up views once and wires the avatar and info-area listeners, which read the
 * liveModel field at click time, so each rebind retargets them without new listeners. Tapping the
 * cover or the info area posts an EnterRoomEvent, and the info area also records a behaviour for
 * the hot or follow sources. Tapping the avatar posts the creator as event 102.
 */
package media.itsme.common.viewHolder;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.api.ImageUrls;
import media.itsme.common.AppResources.DrawableRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.utils.HashTagTextHelper;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.AvatarViewHolder;

/**
 * 直播列表ViewHolder
 */
public class LiveItemViewHolder extends SimpleRecyclerViewHolder {
    //用户头像
    private AvatarViewHolder avatarHolder = new AvatarViewHolder();
    //用户昵称
    private TextView userNameText;
    //直播间的名称
    private TextView liveNameText;
    //直播间封面
    private ImageView coverImage;
    //所在城市
    private TextView locationText;
    //在线人数
    private TextView onlineNumText;

    //直播状态
    private TextView statusText;

    private View itemView;

    /**
     * This is the last bound model. The constructor's listeners read it when clicked, so the card
     * must be bound before those views are clicked.
     */
    private LiveItemModel liveModel;

    private LinearLayout levelContainer;
    private ImageView levelImage;
    private TextView levelText;

    @Override
    public void updateFromModel(Object model) {

        // A null model leaves every view as it was after the previous bind.
        liveModel = (LiveItemModel) model;
        if (liveModel != null) {
            UserInfoModel userInfoModel = liveModel.liveCreator;
            // The level badge is shown only for ulevel above 0. Each of its pieces is
            // null-checked, so a layout may leave them out.
            if (userInfoModel.ulevel > 0) {
                if (levelContainer != null) {
                    levelContainer.setVisibility(View.VISIBLE);

                    // The level's drawable id is turned into a res:/ URI so the same Glide helper
                    // used for network images can load the local resource, with a transparent
                    // placeholder.
                    int imgResId = UserInfoModel.levelToResId(itemView.getContext(), userInfoModel.ulevel);

                    if (levelImage != null) {
                        GlideLoadUtil.loadImageToImageView(levelImage.getContext(), levelImage
                                , Uri.parse("res:/" + imgResId), android.R.color.transparent);
                        levelImage.setVisibility(View.VISIBLE);
                    }


                    // The container background must be a GradientDrawable, or this cast throws.
                    // Its fill is recoloured for each level.
                    GradientDrawable myGrad = (GradientDrawable) levelContainer.getBackground();
                    myGrad.setColor(UserInfoModel.levetToColor(userInfoModel.ulevel));

                    if (levelText != null) {
                        levelText.setText(String.valueOf(userInfoModel.ulevel));
                    }
                }

            } else {
                if (levelContainer != null) {
                    levelContainer.setVisibility(View.GONE);
                }
            }
            if (levelContainer != null && userInfoModel.ulevel <= 0) {
                levelContainer.setVisibility(View.GONE);
            }
            avatarHolder.setUserInfo(userInfoModel);
            userNameText.setText(userInfoModel.nick);
            // When the stream image is null or empty, the cover falls back to the creator's
            // portrait. Both cases show cover_holder while loading.
            if (liveModel.image != null && !liveModel.image.equals("")) {
                GlideLoadUtil.loadImageToImageView(itemView.getContext(), coverImage, ImageUrls.getImageUrl(liveModel.image),
                        DrawableRes.cover_holder);
            } else {

                GlideLoadUtil.loadImageToImageView(itemView.getContext(), coverImage, ImageUrls.getImageUrl(userInfoModel.portrait),
                        DrawableRes.cover_holder);
            }
            // A null or empty city shows the defaultCity string resource instead.
            if (liveModel.city != null && !liveModel.city.equals("")) {
                locationText.setText(liveModel.city);
            } else {
                locationText.setText(StringRes.defaultCity);
            }

            onlineNumText.setText("" + StringUtils.formatCount(liveModel.online_users));

            // The status is always the living text; this holder sets no other status.
            statusText.setText(StringRes.item_audio_status_living);

            // Title rules: a null name becomes empty, then an empty title is replaced by the tag.
            // For example, name null and tag "#music" shows "#music".
            if (liveModel.name != null) {
                liveNameText.setText(liveModel.name);
            }else{
                liveNameText.setText("");
            }

            if (TextUtils.isEmpty(liveModel.name)){
                liveNameText.setText(liveModel.tag);
            }

            // This runs after the final text is set, so the hash-tag handling covers whichever of
            // name or tag ended up shown.
            HashTagTextHelper.setHashTagText(liveNameText);

            //点封面，进入直播间
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The cover listener is recreated on every bind and captures liveModel through
                    // the field. It uses entry type 1, against 2 in the replay holders.
                    EnterRoomEvent enterRoomEvent = new EnterRoomEvent(liveModel, 1, from);
                    enterRoomEvent.count = position;
                    EventBus.getDefault().post(enterRoomEvent);
                }
            });

        }
    }

    /**
     * Only the level views are null-checked during binding, so the other ids must exist in the
     * layout.
     */
    public LiveItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        // attach wires the avatar helper to this layout before any bind calls setUserInfo on it.
        avatarHolder.attach(itemView);
        coverImage = (ImageView) itemView.findViewById(IdRes.img_cover);
        liveNameText = (TextView) itemView.findViewById(IdRes.live_name);
        userNameText = (TextView) itemView.findViewById(IdRes.txt_username);
        locationText = (TextView) itemView.findViewById(IdRes.txt_location);
        onlineNumText = (TextView) itemView.findViewById(IdRes.txt_onlinenum);

        //状态
        statusText = (TextView) itemView.findViewById(IdRes.video_status_txt);

        levelContainer = (LinearLayout) itemView.findViewById(IdRes.root_level);
        levelImage = (ImageView) itemView.findViewById(IdRes.img_level);
        levelText = (TextView) itemView.findViewById(IdRes.num_level);

        //点头像，发送主播信息
        itemView.findViewById(IdRes.img_user_avatar).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts the creator of the model that is bound at click time, as event
                        // 102.
                        EventBus.getDefault().post(new BaseEvent(102, liveModel.liveCreator));

                    }
                });


        // 点信息区，进入直播间
        itemView.findViewById(IdRes.info_container).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EnterRoomEvent enterRoomEvent = new EnterRoomEvent(liveModel, 1, from);
                        enterRoomEvent.count = position;
                        EventBus.getDefault().post(enterRoomEvent);

                        // A behaviour is recorded only for the hot and follow sources; other
                        // sources enter the room without a record.
                        if (from == EnumTypeModel.EnterRoomSourceType.HOT.getIndex()) {
                            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_HOT_ITEM_CLICK);
                        } else if (from == EnumTypeModel.EnterRoomSourceType.FOLLOW.getIndex()) {
                            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_MAIN_FOLLOW_ITEM_CLICK);
                        }
                    }
                });
        //设置封面高度
        ViewGroup.LayoutParams ll = coverImage.getLayoutParams();
        // The height is set to the screen width, so a full-width card gets a square cover.
        // requestLayout makes the new params take effect.
        ll.height = ScreenUtils.screenWidth;
        coverImage.requestLayout();
    }
}
