/*
 * Renders chat messages in a RecyclerView, choosing a right- or left-aligned bubble layout from
 * the view type and filling it from a ChatMessage. ChatViewHolder looks up its views once and
 * copies the message text to the clipboard on long press. On each bind it sets the emoji-rendered
 * content, an optional time label, the avatar and the sending-state indicators.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.im.emoji.EmojiManager;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.view.CircleImageView;

public class ChatListAdapter extends SimpleRecyclerListAdapter {
    private final static String TAG = ChatListAdapter.class.getName();

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        SimpleRecyclerViewHolder hoder = null;
        // View type 1 inflates the right-side cell and 2 the left-side cell; any other type
        // returns null.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.cell_chat_text_right, parent, false);
            hoder = new ChatViewHolder(itemView, context);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.cell_chat_text_left, parent, false);
            hoder = new ChatViewHolder(itemView, context);
        }
        return hoder;
    }

    /**
     * Plain data read by ChatViewHolder; sendStatus values 0, 1 and 2 select the indicator states
     * set in updateFromModel.
     */
    public static class ChatMessage {
        public int sendStatus;
        public String avatarUrl;
        public String content;
        public String timeText;
    }

    private class ChatViewHolder extends SimpleRecyclerViewHolder {

        private int boundPosition = -1;

        private CircleImageView avatarView;
        private TextView contentView;
        private TextView timeView;
        private ProgressBar sendingProgress;
        private ImageView sendingIcon;

        public ChatViewHolder(View parent, final Context context) {
            super(parent);
            contentView = (TextView) parent.findViewById(AppResources.IdRes.txt_chat_content);
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The service is cast to the android.text ClipboardManager, and the copy
                    // happens only if the service is available.
                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb != null) {
                        cmb.setText(contentView.getText().toString());
                        Logger.log(TAG, context.getResources().getString(AppResources.StringRes.copy_to_ram));
                    }
                    // Returning false leaves the long click unconsumed, so other long-click
                    // handling still runs.
                    return false;
                }
            });
            avatarView = (CircleImageView) parent.findViewById(AppResources.IdRes.img_user_portrait);
            timeView = (TextView) parent.findViewById(AppResources.IdRes.txt_time);
            sendingProgress = (ProgressBar) parent.findViewById(AppResources.IdRes.sending_status_container);
            sendingIcon = (ImageView) parent.findViewById(AppResources.IdRes.iv_sending_status_container);
        }
        @Override
        public void updateFromModel(Object model) {
            ChatMessage data = (ChatMessage) model;
            // A null content leaves the view's current text unchanged.
            if (data.content != null) {
                // render emoji in the message text
            	SpannableString spannableString = EmojiManager.getInstance().parseEmoji(TurtleApplication.getInstance(), data.content);
                contentView.setText(spannableString);
            }
            // A null or empty timeText hides the label with GONE, so it takes no layout space.
            if (data.timeText != null && !data.timeText.equals("")) {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(data.timeText);
            } else
                timeView.setVisibility(View.GONE);


            // The stored value is turned into a full URL by ImageUrls.getImageUrl, with
            // default_head passed to the loader; a null avatarUrl leaves the current image as it
            // is.
            if (data.avatarUrl != null)
                GlideLoadUtil.loadImageToImageView(avatarView.getContext(), avatarView, ImageUrls.getImageUrl(data.avatarUrl), AppResources.DrawableRes.default_head);

            // Cells whose layout lacks the progress view skip the status display; when the
            // progress view exists, sendingIcon is used without a null check.
            if(sendingProgress!=null){
                // 1 hides both indicators, 2 shows only the icon, and 0 shows only the progress
                // bar; any other value leaves the previous visibility.
                if(data.sendStatus == 1) {
                    sendingProgress.setVisibility(View.GONE);
                    sendingIcon.setVisibility(View.GONE);
                }
                else if(data.sendStatus == 2) {
                    sendingProgress.setVisibility(View.GONE);
                    sendingIcon.setVisibility(View.VISIBLE);
                }
                else if(data.sendStatus == 0) {
                    sendingProgress.setVisibility(View.VISIBLE);
                    sendingIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
