/*
 * Shows the live room's public chat in a RecyclerView and keeps it scrolled to the newest line
 * unless the user is dragging. init binds a vertical LinearLayoutManager, the ChatListAdapter and
 * a ScrollController. onChatMsg and onAllChatMsg append messages to the adapter, which halves its
 * data once it holds 100 entries, then ask the scroll controller to scroll to the last position.
 * ChatItemViewHolder renders each message by its type and posts a user-info event when the text of
 * a chat, gift or heart line is tapped. gc detaches the adapter and scroll listener and cancels
 * pending scroll resets.
 */
package media.itsme.common.controllers.liveroom.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.animation.clicklike.HeartColor;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.model.chat.ChatRoomMsgModel;
import media.itsme.common.model.chat.GiftMsgInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.ColorUtil;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.AvatarViewHolder;

public class RoomChatController extends ControllerBase {
    public final String TAG = "RoomChatController";
    private RecyclerView _chatListView;
    private ChatListAdapter _chatViewAdapter;
    /**
     * Also the RecyclerView scroll listener, which decides whether new messages scroll the list.
     */
    private ScrollController _scrollController;

    public RoomChatController(ControllerBase parentController) {
        super(parentController);
    }

    /**
     * Must run before any message arrives; until then the adapter is null, and onChatMsg and
     * onAllChatMsg drop what they receive.
     */
    public void init(RoomActivity liveRoomRootView) {
        Logger.logFormat(TAG, "init");
        RecyclerView chatView = (RecyclerView) liveRoomRootView.findViewById(R.id.listview_public_chat);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(liveRoomRootView.getApplicationContext(), LinearLayoutManager.VERTICAL, false);//创建线性管理，参数（上下文context，升降还是平排序排,控制是逆序还是顺序)
        chatView.setLayoutManager(layoutManager);//设置列表管理；
        _chatViewAdapter = new ChatListAdapter();
        chatView.setAdapter(_chatViewAdapter);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring on each insert.
        chatView.setHasFixedSize(true);
        _chatListView = chatView;
        _scrollController = new ScrollController();
        _chatListView.addOnScrollListener(_scrollController);//滚动监听
    }

    /**
     * 添加一行到聊天列表中来
     *
     */
    public void onChatMsg(ChatRoomMsgModel chat) {
        // Messages are dropped without notice before init or after gc, when the adapter is null.
        if ( _chatViewAdapter!=null) {
            _chatViewAdapter.addChatMsg(chat);
            _scrollController.scrollToBottom();
        }
    }

    /**
     * 添加所有的 chat 到聊天列表中来
     *
     */
    public void onAllChatMsg(List<ChatRoomMsgModel> list) {
        // A null list is ignored.
        if (_chatViewAdapter != null && list != null) {
            _chatViewAdapter.addChatMsg(list);
            _scrollController.scrollToBottom();
        }
    }

    /**
     * Data entries are RecyclerAdapterModel objects built from the message type and the
     * ChatRoomMsgModel; trim runs before each add to cap the list size.
     */
    private class ChatListAdapter extends SimpleRecyclerListAdapter {

        private static final String CHAT_LIST_TAG = "ChatListAdapter";

        private static final int MAX_LENGTH_DATA = 100;

        public ChatListAdapter() {
            List<RecyclerAdapterModel> chats = new ArrayList<RecyclerAdapterModel>();
            setDataSource(chats);
            setSonTag(CHAT_LIST_TAG);
        }

        /**
         * The trim comes before the add, so single adds never exceed 100: at 100 entries the list
         * drops to 50 and then holds 51.
         */
        public void addChatMsg(ChatRoomMsgModel chat) {
            trim();
            addDataSource(new RecyclerAdapterModel(chat.type, chat));
        }

        /**
         * trim looks only at the size before the add, so 99 entries plus 30 new ones give 129, and
         * the next add cuts them to subList(64, 129), which is 65.
         */
        public void addChatMsg(List<ChatRoomMsgModel> addlist) {
            trim();
            List<RecyclerAdapterModel> recyclerAdapterModelList = new ArrayList<RecyclerAdapterModel>();
            for (ChatRoomMsgModel chat : addlist)
                recyclerAdapterModelList.add(new RecyclerAdapterModel(chat.type, chat));
            addDataSource(recyclerAdapterModelList);
        }

        @Override
        public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view;
            // Type 16 gets the system item layout and every other type the normal one.
            // ChatItemViewHolder binds both, so both layouts need the ids it looks up.
            if (viewType == 16) {
                view = LayoutInflater.from(context).inflate(R.layout.room_chat_item_system, parent, false);
            } else {

                view = LayoutInflater.from(context).inflate(R.layout.room_chat_item_normal, parent, false);
            }
            return new ChatItemViewHolder(view);
        }

        private void trim() {
            List<RecyclerAdapterModel> list = getDataSource();
            // At the limit, the older half is cut. With 100 entries, subList(50, 100) becomes the
            // new source. subList is a view backed by the previous list.
            if (list.size() >= MAX_LENGTH_DATA) {
                Logger.logFormat(CHAT_LIST_TAG, "trim chat list,cur:%d", list.size());
                List<RecyclerAdapterModel> temp = list.subList(list.size() / 2, list.size());
                setDataSource(temp);
            }
        }

    }

    /**
     * Binds one message to a row and keeps the bound model so a tap can open that sender's info.
     */
    private class ChatItemViewHolder extends SimpleRecyclerViewHolder implements View.OnClickListener {
        private TextView textView;
        private LinearLayout level_bg;
        private ImageView level_img;
        private TextView level_num;
        private ChatRoomMsgModel _chatRoomMsgModel;//默认这里是空的
        private ImageView active;
        private View layout_item;

        public ChatItemViewHolder(View parent) {
            super(parent);
            textView = (TextView) parent.findViewById(R.id.chat_text);
            textView.setOnClickListener(this);
            level_bg = (LinearLayout) parent.findViewById(R.id.root_level);
            level_img = (ImageView) parent.findViewById(R.id.img_level);
            level_num = (TextView) parent.findViewById(R.id.num_level);
            active = (ImageView) parent.findViewById(R.id.active);
            layout_item = parent.findViewById(R.id.layout_item);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.chat_text && _chatRoomMsgModel != null) {
                switch (_chatRoomMsgModel.type) {
                    case 10://用户聊天
                    case 11://送出礼物
                    case 15://对喜欢心的点击
                        Logger.log(TAG, "onClick MT_Chat");
                        AvatarViewHolder avatar = new AvatarViewHolder();
                        avatar.setUserInfo(_chatRoomMsgModel.fromUser);
                        EventBus.getDefault().post(new BaseEvent(210, avatar));

                        //点击评论用户的头像
                        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_COMMENT_USER_CLICK);

                        break;
                }

            }
        }

        @Override
        public void updateFromModel(Object model) {
            ChatRoomMsgModel msgModel = (ChatRoomMsgModel) model;
            _chatRoomMsgModel = msgModel;
            if (msgModel != null) {
                showChat(msgModel);
            }
        }

        /**
         * Builds the sender prefix and then the body for the type into builder, and sets the
         * result on textView. If the level has an icon resource, the level badge is shown, tinted
         * by level. Otherwise the nick, or the id when the nick is empty, is added in red with a
         * colon. In both cases the HTML-escaped nick then follows in bold with ": ".
         */
        private void onMtChat(ChatRoomMsgModel chatMsg, SpannableStringBuilder builder, UserInfoModel user) {
            builder.append(" ");
            int resId = UserInfoModel.levelToResId(TurtleApplication.getInstance().getApplicationContext(), user.ulevel);
            if (resId > 0) {
                level_bg.setVisibility(View.VISIBLE);
                // The root_level background must be a GradientDrawable or this cast throws
                // ClassCastException; setColor recolors it to the level's color.
                GradientDrawable myGrad = (GradientDrawable) level_bg.getBackground();
                myGrad.setColor(UserInfoModel.levetToColor(user.ulevel));
                level_img.setImageResource(UserInfoModel.levelToResId(TurtleApplication.getInstance().getApplicationContext(), user.ulevel));
                level_img.setVisibility(View.VISIBLE);
                level_num.setText(String.valueOf(user.ulevel));
            } else {//没有等级图标时，用红色字体显示昵称或id
                int idx = builder.length();
                builder.append(TextUtils.isEmpty(user.nick) ? String.valueOf(user.id) : user.nick);
                builder.append(":");
                builder.setSpan(new ForegroundColorSpan(Color.RED), idx, builder.length(), 0);
            }

            String str = "<b color='" + "#111111" + "'" + " size=" + "\'19\'" + ">" + TextUtils.htmlEncode(String.valueOf(user.nick)) + ": " + "</b>";

            builder.append(Html.fromHtml(str));//追加字符串以用来显示ta的昵称

            if (chatMsg.type == 10) {//用户聊天消息
                builder.append(chatMsg.message);
                textView.setText(builder);
            } else if (chatMsg.type == 15) {//点亮了一个XXX颜色的心
                builder.append(TurtleApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_light_on_heart)).append(" ");
                // Exceptions and OutOfMemoryError from loading the drawable are caught, so the
                // line is still shown; on OutOfMemoryError a garbage collection is requested.
                try {
                    int id = HeartColor.getResByColor(chatMsg.message);
                    if (id != -1) {
                        active.setBackgroundResource(id);
                    } else {
                        active.setBackgroundResource(R.drawable.pl_red);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
                active.setVisibility(View.VISIBLE);
                textView.setText(builder);
            } else if (chatMsg.type == 11) {//送出礼物
                // Type 11 messages must be GiftMsgInfoModel instances or this cast throws. The
                // text is the str_send_gift string, a carriage return, then the gift name.
                GiftMsgInfoModel giftModel = (GiftMsgInfoModel) chatMsg;
                builder.append(TurtleApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_send_gift) + "\r");
                builder.append(giftModel.gift.name);
                textView.setText(builder);
            }
        }

        /**
         * System line: the fixed "It's", "Me:" prefix separated by backspace characters, then the
         * message, all in the tab_fouce_bg color, with no sender shown.
         */
        private void onMtSysterm(SpannableStringBuilder builder, ChatRoomMsgModel chatMsg) {
            int idx = builder.length();
            builder.append("It's");
            builder.append("\b");
            builder.append("Me:");
            builder.append("\b");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(ColorUtil.getColor2(R.color.tab_fouce_bg)), idx, end, 0);
            idx = builder.length();
            builder.append(chatMsg.message);
            builder.setSpan(new ForegroundColorSpan(ColorUtil.getColor2(R.color.tab_fouce_bg)), idx, builder.length(), 0);
            textView.setText(builder);
        }

        /**
         * The level badge and heart icon are hidden first because rows are recycled and a previous
         * binding may have shown them; onMtChat turns them back on as needed. Type 10 with
         * chat_type 0 gets the bubble background and text_color2, while other chat types and gifts
         * get no background and text_color5.
         */
        private void showChat(ChatRoomMsgModel chatMsg) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            UserInfoModel user = chatMsg.fromUser;
            level_bg.setVisibility(View.GONE);
            active.setVisibility(View.GONE);
            switch (chatMsg.type) {
                case 10:
                    if (chatMsg.chat_type == 0) {
                        layout_item.setBackgroundResource(R.drawable.bg_room_chat_item);
                        textView.setTextColor(ColorUtil.getColor2(R.color.text_color2));
                    } else {
                        layout_item.setBackground(null);
                        textView.setTextColor(ColorUtil.getColor2(R.color.text_color5));
                    }
                    onMtChat(chatMsg, builder, user);
                    break;
                case 11://送出礼物事件
                    layout_item.setBackground(null);
                    textView.setTextColor(ColorUtil.getColor2(R.color.text_color5));
                    onMtChat(chatMsg, builder, user);
                    break;
                case 15://点亮心事件
                    layout_item.setBackgroundResource(R.drawable.bg_room_chat_item);
                    onMtChat(chatMsg, builder, user);
                    break;
                case 16:
                    onMtSysterm(builder, chatMsg);
                    break;
            }
        }

    }

    /*
    * 展示最后一个滚轴在底部
    * */

    private class ScrollController extends RecyclerView.OnScrollListener implements Runnable {//实现了Runnable
        /**
         * Cleared when the user starts dragging and set again by run once the 5-second delay
         * passes.
         */
        private boolean _needToScrollToBottom = true;
        /**
         * Bound to the creating thread's looper; null after discard.
         */
        private Handler _handler = new Handler();

        /**
         * Smooth-scrolls to the last item only while auto-scroll is on; with 120 items it targets
         * position 119.
         */
        public void scrollToBottom() {
            //滚动到最后一条
            if (_needToScrollToBottom && _chatListView != null && _chatViewAdapter != null) {
                int pos = _chatViewAdapter.getItemCount() - 1;
                Logger.logFormat(TAG, "scrollToBottom,pos:%d", pos);
                _chatListView.smoothScrollToPosition(pos);
            }
        }

        /**
         * Removes the pending run before nulling the handler; after this onScrollStateChanged
         * ignores every state change, so the flag keeps its last value.
         */
        public void discard() {
            _handler.removeCallbacks(this);//清除所有与runnable相关到timer
            _handler = null;
        }

        @Override
        public void run() {
            //停止拖动5秒后恢复自动滚动到底部
            _needToScrollToBottom = true;
            Logger.logFormat(TAG, "auto scrollToBottom,true");
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (_handler != null) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    _needToScrollToBottom = false;
                    _handler.removeCallbacks(this);
                    Logger.logFormat(TAG, "auto scrollToBottom,false");
                } else {
                    _handler.postDelayed(this, 5000);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            /*
            * dx – The amount of horizontal scroll.水平方向上的
dy – The amount of vertical scroll.垂直方向上的
            * */
        }
    }

    @Override
    protected void gc() {
        Logger.log(TAG, "gc");
        if (_chatListView != null) {
            _chatListView.setAdapter(null);
            if (_scrollController != null) {
                _chatListView.removeOnScrollListener(_scrollController);
            }
            _chatListView = null;
        }

        if (_scrollController != null) {
            _scrollController.discard();
            _scrollController = null;
        }
        if (_chatViewAdapter != null) {
            _chatViewAdapter.setDataSource(null);
            _chatViewAdapter = null;
        }
    }
}
