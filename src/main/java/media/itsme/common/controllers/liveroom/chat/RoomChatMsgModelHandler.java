/*
 * Buffers chat room messages in one shared queue and hands them to a single registered callback in
 * batches from a background thread. Callers enqueue through starHandleReqThread, which drops the
 * message once the queue reaches the caller's limit and otherwise starts the worker thread if none
 * exists. The worker, while _start is true, removes up to five messages under the queue's lock,
 * passes them to the handler on the worker thread, then sleeps sleepTime milliseconds.
 * stopHandleReqThread empties the queue and ends the thread, and destory also drops the queue and
 * the handler.
 */
package media.itsme.common.controllers.liveroom.chat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.config.BuildConfig;
import media.itsme.common.model.chat.ChatRoomMsgModel;

public class RoomChatMsgModelHandler {

    private static RoomChatMsgModelHandler instance = null;
    private String TAG = "RoomChatMsgModelHandler";
    /**
     * Shared between callers and the worker; every add and remove locks on this list, and destory
     * sets it to null.
     */
    private LinkedList<ChatRoomMsgModel> messageList = null;
    /**
     * 线程是否开启
     */
    private volatile boolean _start = false;
    // 独立线程处理Socket的请求
    private Thread handleReqThread = null;
    /**
     * Holds the message most recently removed by the worker; stop and destory reset it to null.
     */
    private ChatRoomMsgModel entity = null;
    /**
     * 线程等待时间
     */
    private int sleepTime = 800;

    private ChatRoomMsgModelMessageHandler socketMessageHandler = null;

    public RoomChatMsgModelHandler() {

    }

    public static RoomChatMsgModelHandler getInstance() {
        if (instance == null) {
            synchronized (RoomChatMsgModelHandler.class) {
                if (instance == null) {
                    instance = new RoomChatMsgModelHandler();
                }
            }
            // Runs only on the path where the first check saw no instance.
            instance.initMessageList();
        }
        return instance;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * 处理结果
     */
    public void setChatRoomMsgModelMessageHandler(ChatRoomMsgModelMessageHandler messageHandler) {
        // Only the first handler is kept; later calls are ignored until destory clears it.
        if (socketMessageHandler == null) {
            this.socketMessageHandler = messageHandler;
        }
    }

    private void initMessageList() {
        if (messageList == null) {
            messageList = new LinkedList<>();
        }
    }

    private void initHandleReqTask() {
        // Only one worker at a time; stop and destory set this to null, so the next enqueue
        // creates and starts a fresh thread.
        if (handleReqThread == null) {
            handleReqThread = new Thread(new Runnable() {

                public void run() {
                    // 循环处理请求队列
                    while (_start) {
                        try {
                            if (messageList != null && !messageList.isEmpty()) {
                                int size = 0;
                                // Caps each batch at five; with 12 queued and the default 800 ms
                                // sleep, the callback gets 5, 5 and then 2 messages over three
                                // cycles.
                                if (messageList.size() > 5) {
                                    size = 5;
                                } else {
                                    size = messageList.size();
                                }
                                List<ChatRoomMsgModel> list = new ArrayList<ChatRoomMsgModel>();
                                synchronized (messageList) {
                                    for (int i = 0; i < size; i++) {
                                        entity = messageList.removeFirst();
                                        if (entity != null) {
                                            list.add(entity);
                                        }
                                    }
                                }
                                // 回调到调用者
                                if (socketMessageHandler != null && !list.isEmpty()) {
                                    socketMessageHandler.onChatRoomMsgModelMessageHandler(list);
                                }
                            }
                            // 休眠一段时间
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            _start = true;   // before the start: the thread's loop reads it at once
            handleReqThread.start();
        }
    }

    public int getMessageSize() {
        return messageList != null ? messageList.size() : 0;
    }

    public void starHandleReqThread(ChatRoomMsgModel object, int maxSize) {
        initMessageList();
        // When the queue already holds maxSize or more, the message is dropped and no thread is
        // started; for example, with maxSize 50 and 50 queued, the 51st is discarded.
        if (getMessageSize() < maxSize) {
            synchronized (messageList) {
                messageList.addLast(object);
            }
            if (BuildConfig.isDebug) {
                Logger.log(TAG, "starHandleReqThread->add SocketEntity to messageQueue...size:" + getMessageSize());
            }
            initHandleReqTask();
        }
    }

    public void stopHandleReqThread() {
        entity = null;
        // Cleared before the interrupt so that the woken worker sees false and leaves its loop.
        _start = false;
        if (messageList != null) {
            messageList.clear();
        }
        // 销毁掉Socket请求的线程
        if (handleReqThread != null) {
            handleReqThread.interrupt();
        }
        handleReqThread = null;
    }

    public void destory() {
        entity = null;
        _start = false;
        if (messageList != null) {
            messageList.clear();
        }
        // 销毁掉Socket请求的线程
        if (handleReqThread != null && !handleReqThread.isInterrupted()) {
            handleReqThread.interrupt();
        }
        handleReqThread = null;
        // starHandleReqThread recreates the list through initMessageList, so enqueueing after
        // destory still works.
        messageList = null;
        // Frees the slot so setChatRoomMsgModelMessageHandler accepts a new handler.
        socketMessageHandler = null;
    }

    /**
     * 处理结果回调给使用者
     */
    public interface ChatRoomMsgModelMessageHandler {
        public void onChatRoomMsgModelMessageHandler(List<ChatRoomMsgModel> list);
    }
}
