/*
 * Shows a popup of quick chat phrases above a text anchor and lets the user pick one by
 * long-pressing the anchor and sliding a finger up over the rows. initQuickSpeechPopup creates the
 * popup. Only when GiftCache.jsonThree is non-null does it add a long-click listener that sizes
 * and shows the popup, and a touch listener that maps the finger's y offset to a row. Moves go
 * through getIndex and select, which highlight a row and store its popup position in oldIndex. A
 * release inside a row sends that row's text to the listener through sendQuickSpeech, and every
 * release schedules a hide through the handler. gc dismisses the popup and drops the listener.
 */
package media.itsme.common.controllers.liveroom.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.popup.FastInputPopup;
import media.itsme.common.model.chat.ChatRoomMsgModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.ScreenUtils;

import com.braletro.tookkit.log.Logger;

public class QuickSpeechController extends ControllerBase {
    private FastInputPopup _fastInputPopup;
    private Handler _handler = null;
    /**
     * Codes for messages sent to the handler from initHandler; a delayed MSG_WHAT_HIDE dismisses
     * the popup.
     */
    private int MSG_WHAT_SHOW = 0;
    private int MSG_WHAT_HIDE = 1;
    private OnQuickSpeechListener _onQuickSpeechListener;
    /**
     * Set on each long press: the item count plus the 40dp by 180dp row size used to map touch
     * coordinates to rows.
     */
    private int _count = 0;
    private int _itemHeight = 0;
    private int _itemWidth = 0;
    /**
     * Popup position of the last highlighted row, -1 until a move selects one; sendQuickSpeech
     * reads the text at this position.
     */
    private int oldIndex = -1;
    /**
     * Maps a row counted upward from the anchor to a popup position. On the first long press with
     * 5 items it becomes 4,3,2,1,0, so row 0, just above the anchor, is the last item.
     */
    List<Integer> indexList = null;
    private int upIndex = -1;
    /**
     * The first show is placed 30dp higher than later ones.
     */
    private boolean isFirstShow = true;
    /**
     * Set by the long press and cleared on every release, so the release of a plain tap sends
     * nothing.
     */
    private boolean _popupShown = false;

    public QuickSpeechController(ControllerBase parent, OnQuickSpeechListener onQuickSpeechListener) {
        super(parent);
        _onQuickSpeechListener = onQuickSpeechListener;
    }

    @Override
    protected void gc() {
        if (_fastInputPopup != null) {
            _fastInputPopup.dismiss();
            _fastInputPopup.applyDefaultAnimation();
        }
        _fastInputPopup = null;
        _onQuickSpeechListener = null;
    }

    /**
     * init fast input view
     */
    public void initQuickSpeechPopup(Context context, TextView anchor) {
        _fastInputPopup = new FastInputPopup(context);
        _fastInputPopup.setItemClickListener(new FastInputPopup.ItemClickListener() {
            @Override
            public void onItemClick(String text) {
                if (!TextUtils.isEmpty(text)) {
                }
            }
        });
        printLog("" + GiftCache.jsonThree);
        // Without GiftCache.jsonThree the popup only loads its speeches and the anchor gets the
        // hint text; no long-click or touch listener is set, so nothing here opens the popup.
        if (GiftCache.jsonThree == null) {
            _fastInputPopup.loadSpeeches();
            anchor.setText(context.getString(R.string.room_chat_edittext_hint));
        } else {
            indexList = new ArrayList<>();
            initHandler();
            anchor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (_fastInputPopup != null) {
                        _count = _fastInputPopup.getItemCount();
                        if (_count > 0) {
                            for (int i = 0; i < _count; i++) {
                                indexList.add(i);
                            }
                            Collections.reverse(indexList);
                        }
                        _itemHeight = NetworkUtils.dip2px(
                                TurtleApplication.getInstance().getApplicationContext(), 40);
                        _itemWidth = NetworkUtils.dip2px(
                                TurtleApplication.getInstance().getApplicationContext(), 180);
                        // Height is 40dp per item when there is more than one item, else 50dp, and
                        // yPos leaves another 50dp above the screen bottom. For example 4 items
                        // give 160dp, so yPos is the screen height minus 210dp in pixels.
                        int height = _count > 1 ? _itemHeight * _count : NetworkUtils.dip2px(
                                TurtleApplication.getInstance().getApplicationContext(), 50);
                        int yPos = ScreenUtils.screenHeight - height - NetworkUtils.dip2px(TurtleApplication.getInstance().getApplicationContext(), 50);
                        if (isFirstShow) {
                            isFirstShow = !isFirstShow;
                            yPos -= NetworkUtils.dip2px(TurtleApplication.getInstance().getApplicationContext(), 30);
                        }
                        printLog("initQuickSpeechPopup yPos->" + yPos + ";_itemWidth=" + _itemWidth + "; _itemHeight=" + _itemHeight);
                        _fastInputPopup.showAt(anchor, NetworkUtils.dip2px(TurtleApplication.getInstance().getApplicationContext(), 11), yPos);
                        _popupShown = true;
                    }
                    // Returning true consumes the long press.
                    return true;
                }
            });
            anchor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    printLog("onTouch getAction=" + motionEvent.getAction() +
                            "; x:" + motionEvent.getX() + "; y:" + motionEvent.getY());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            if (_handler != null) {
                                // The popup hides 500ms after release; ACTION_MOVE removes pending
                                // hides, so a hide queued by an earlier release cannot close the
                                // popup during a new drag.
                                _handler.sendEmptyMessageDelayed(MSG_WHAT_HIDE, 500);
                            }
                            // y is relative to the anchor, so it is negative once the finger is
                            // above it.
                            upIndex = getIndex((int) motionEvent.getY());
                            // Sends only when this press opened the popup and the finger is inside
                            // an item row above the anchor and left of the 180dp item width.
                            if (_popupShown && upIndex >= 0 && upIndex < _count
                                    && motionEvent.getX() < _itemWidth) {
                                sendQuickSpeech();
                            }
                            _popupShown = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            select(getIndex((int) motionEvent.getY()));
                            if (_handler != null) {
                                _handler.removeMessages(MSG_WHAT_HIDE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the view's own touch handling run, which is what
                    // detects the long click.
                    return false;
                }
            });
        }
    }

    /**
     * Turns a y relative to the anchor into a row counted upward; only negative y gives a row, and
     * any y of 0 or more returns -1. With _itemHeight 80, y = -130 gives |-130/80| = 1, the second
     * row, and y from -1 to -79 gives row 0. If _itemHeight is still 0 the division throws
     * ArithmeticException, which is caught, and -1 is returned.
     */
    private int getIndex(int y) {
        int index = -1;
        if (y < 0) {
            try {
                index = Math.abs(y / _itemHeight);
                printLog("moveY=" + y + "; _itemHeight=" + _itemHeight + "; Math.abs(y/_itemHeight)=" + index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return index;
    }

    /**
     * Highlights a row by turning its index into a popup position through indexList. The previous
     * position goes to updateSelection with the new one, so the popup can move the highlight.
     * Indexes outside 0 to _count-1 leave the selection unchanged.
     */
    private void select(int index) {
        if (_count > 0 &&
                indexList == null && indexList.isEmpty()) {
            if (indexList == null) {
                indexList = new ArrayList<>();
            }
            for (int i = 0; i < _count; i++) {
                indexList.add(i);
            }
            Collections.reverse(indexList);
        }
        if (index >= 0 && index < _count) {
            if (_fastInputPopup != null && indexList != null && !indexList.isEmpty()) {
                int pos = indexList.get(index);
                _fastInputPopup.updateSelection(oldIndex, pos);
                oldIndex = pos;
            }
        }
    }

    /**
     * Wraps the text at oldIndex in a type-10 ChatRoomMsgModel, the type RoomChatController
     * renders as user chat, and passes it to the listener. It then records a QUICK_INPUT protocol
     * event with the language code as "from" and the phrase as "type". Nothing is sent or recorded
     * once gc has cleared the listener.
     */
    private void sendQuickSpeech() {
        if (_fastInputPopup == null) {
            return;
        }
        String speech = _fastInputPopup.getItemText(oldIndex);
        printLog("QuickSpeechController speech text=" + speech);
        if (_onQuickSpeechListener != null) {
            ChatRoomMsgModel model = new ChatRoomMsgModel(10);
            model.message = speech;
            _onQuickSpeechListener.onQuickSpeech(model);

            //上报常用语
            Map<String, String> protoMap = new HashMap<String, String>();
            protoMap.put("from", "" + LocationHelper.getInstance().getLanguageCode());
            protoMap.put("type", "" + speech);
            ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.pageSessionId, ProtocolUtils.QUICK_INPUT, protoMap);
        }
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it. It is created
        // only in the jsonThree branch, so _handler stays null otherwise.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int handlerType = msg.what;
                if (handlerType == MSG_WHAT_SHOW) {

                } else if (handlerType == MSG_WHAT_HIDE) {
                    if (_fastInputPopup != null) {
                        _fastInputPopup.dismiss();
                    }
                }
            }
        };
    }

    private void printLog(String message) {
        // Logs only in debug builds.
        if (BuildConfig.isDebug) {
            Logger.log("QuickSpeechController", "" + message);
        }
    }

    //=== event API ===

    /**
     * 快捷语 监听
     */
    public interface OnQuickSpeechListener {
        /**
         * Receives the ready-made message model for the chosen phrase.
         */
        public void onQuickSpeech(ChatRoomMsgModel speech);
    }
}
