/*
 * Queues and plays gift animations received in a live room. onReceiveGift finds the gift's
 * resource folder or zip, unzipping it asynchronously if needed. It then posts a message to a
 * main-looper Handler, so onPlayGiftNormal always runs on the UI thread. Full-screen gifts go to a
 * lazily inflated surface view, with a big queue drained by that view's end listener. Other gifts
 * use two stacked slots that merge repeats into a running count and share one small queue. init
 * must run before gifts arrive, and after gc new gifts are dropped.
 */
package media.itsme.common.controllers.liveroom.gift;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.animation.gift.IGiftAnimRemove;
import media.itsme.common.animation.gift.RoomContinueGift;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.AppResources;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.PlayGiftModel;
import media.itsme.common.model.chat.GiftMsgInfoModel;
import media.itsme.common.utils.GiftResourceHelper;
import media.itsme.common.widget.gift.PlayGiftSurfaceView;

import com.braletro.tookkit.log.Logger;

import org.json.JSONObject;

/**
 * 礼物动画控制器
 */
public class RoomGiftReceiveController extends ControllerBase {

    /**
     * Waiting small gifts, shared by both slots: whichever slot's animation ends first takes the
     * next entry.
     */
    private ConcurrentLinkedQueue<PlayGiftModel> mSmallGiftQueue = null;
    /**
     * Waiting full-screen gifts, one entry per unit of count, drained one at a time by the surface
     * view's end listener.
     */
    private ConcurrentLinkedQueue<PlayGiftModel> mBigGiftQueue = null;

    private Context mContext;
    private Handler mHandler = null;

    /**
     * The only message kind the handler acts on; arg1 carries the isNormal flag as 1 or 0 and obj
     * carries the GiftMsgInfoModel.
     */
    private final int MSG_WHAT_PLAY = 1;

    /**
     * Upper and lower slots for small gifts; a slot counts as free when it has no child views, and
     * the lower one is filled first.
     */
    private RelativeLayout rel_gift_layout_up;
    private RelativeLayout rel_gift_layout_down;
    /**
     * Inflated on the first full-screen gift; isInflate guards against inflating twice, since a
     * ViewStub leaves its parent once inflated.
     */
    private ViewStub mGiftPlayViewStub;

    private PlayGiftSurfaceView mPlayGiftSurfaceView;

    /**
     * Views currently shown in each slot, replaced on every start and read to decide whether a new
     * gift merges into the one on screen.
     */
    private RoomContinueGift mUpRoomContinueGift;
    private RoomContinueGift mDownRoomContinueGift;
    private PlayGiftSurfaceView.PlayGiftListener mPlayGiftListener;
    /**
     * One MATCH_PARENT params object shared by every slot view.
     */
    private RelativeLayout.LayoutParams mRelLayoutParams;

    //ViewStub 标识
    private  boolean isInflate = false;

    public RoomGiftReceiveController(ControllerBase p) {
        super(p);
    }

    /**
     * Creates the queues, listener and handler; until this runs, sendGiftModelToPlay drops every
     * gift because mHandler is null. Resetting isInflate makes the next full-screen gift inflate
     * the stub again.
     */
    public void init(View giftLayout, Context context) {
        //绑定控件
        rel_gift_layout_up = (RelativeLayout) giftLayout
                .findViewById(AppResources.IdRes.rel_gift_layout_up);
        rel_gift_layout_down = (RelativeLayout) giftLayout
                .findViewById(AppResources.IdRes.rel_gift_layout_down);
        mContext = context;
        mRelLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSmallGiftQueue = new ConcurrentLinkedQueue<PlayGiftModel>();
        mBigGiftQueue = new ConcurrentLinkedQueue<PlayGiftModel>();
        // Built before any inflate so the listener is ready to attach as soon as the stub is first
        // inflated.
        initPlayGiftListener();
        //绑定ViewStub
        mGiftPlayViewStub = (ViewStub) giftLayout.findViewById(AppResources.IdRes.play_gift_viewstub);
        initHandler();

        isInflate = false;
    }

    /**
     * Picks the isNormal flag: false when a local resource folder exists or was just unzipped, so
     * the gift plays its own frames; true to fall back to the plain slot animation.
     */
    public void onReceiveGift(GiftMsgInfoModel sendGiftModel) {
        printLog("onReceiveGift..");
        if (sendGiftModel == null) {
            printLog("onReceiveGift..sendGiftModel == null");
            return;
        }
        if (!TextUtils.isEmpty(sendGiftModel.gift.img_bag)) {
            // Example: an img_bag of a/b/rose.zip gives rose.zip, and the folder name becomes
            // rose; a name with no dot is used as is.
            String zipFileName = getFilenameFromZipUrl(sendGiftModel.gift.img_bag);
            String filename = zipFileName;
            if (zipFileName.contains(".")) {
                filename = zipFileName.substring(0, zipFileName.lastIndexOf("."));
            }

            if (GiftResourceHelper.isGiftFolderExist(filename)) {
                sendGiftModelToPlay(sendGiftModel, false);
            } else if (GiftResourceHelper.isGiftZipExist(zipFileName)) {
                //解压文件
                GiftResourceHelper.unzipGiftAsync(sendGiftModel, zipFileName, new GiftResourceHelper.ZipExtractListener() {
                    @Override
                    public void onUpZipFileListener(GiftMsgInfoModel giftMsgInfoModel, boolean success) {
                        // Whatever thread this callback runs on, posting through the handler moves
                        // playing onto the main looper; a failed unzip falls back to the plain
                        // animation.
                        sendGiftModelToPlay(giftMsgInfoModel, !success);
                    }
                });
            } else {
                sendGiftModelToPlay(sendGiftModel, true);
            }
        } else {
            sendGiftModelToPlay(sendGiftModel, true);
        }
    }

    /**
     * Hands the gift to the handler instead of playing it directly, so every path, including the
     * unzip callback, runs in arrival order on the UI thread.
     */
    private void sendGiftModelToPlay(GiftMsgInfoModel giftMsgInfoModel, boolean isNormal) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_PLAY;
            msg.arg1 = isNormal ? 1 : 0;
            msg.obj = giftMsgInfoModel;
            msg.sendToTarget();
        }
    }

    //初始化异步句柄
    private void initHandler() {

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_WHAT_PLAY:
                        handlerMessage(msg);
                        break;
                }
            }
        };
    }

    /**
     * Copies the message into a new PlayGiftModel. When isNormal is false, it takes type and time
     * from the gift's JSON config and lists its frame images. Full-screen types go to the surface
     * view or big queue and return; every other case falls through to the small-gift slots.
     */
    public void onPlayGiftNormal(GiftMsgInfoModel sendGiftModel, boolean isNormal) {
        PlayGiftModel model = new PlayGiftModel();
        model.count = sendGiftModel.count;
        model.gift = sendGiftModel.gift;
        model.giftType = sendGiftModel.giftType;
        model.totalTime = sendGiftModel.totalTime;
        model.transaction_id = sendGiftModel.transaction_id;
        model.chat_type = sendGiftModel.chat_type;
        model.type = sendGiftModel.type;
        model.fromUser = sendGiftModel.fromUser;
        model.toUser = sendGiftModel.toUser;
        model.message = sendGiftModel.message;
        model.relation = sendGiftModel.relation;

        if (!isNormal) {
            String zipFileName = getFilenameFromZipUrl(model.gift.img_bag);
            String filename = zipFileName;
            if (zipFileName.contains(".")) {
                filename = zipFileName.substring(0, zipFileName.lastIndexOf("."));
            }

            JSONObject jsonObject = GiftResourceHelper.loadGiftJson(filename, model.gift.name);
            printLog("onPlayGiftNormal gift config ->" + jsonObject);
            if (jsonObject != null) {
                // Missing keys default to 0.
                model.giftType = jsonObject.optInt("type", 0);
                model.totalTime = jsonObject.optInt("time", 0);
            }

            List<String> list = GiftResourceHelper.listGiftImages(filename);
            model.mGiftPathList = list;

            if (model.giftType == EnumTypeModel.GiftPlayType.FULL_SCREEN.getIndex() ||
                    model.giftType == EnumTypeModel.GiftPlayType.FULL_SCREEN_WHIT_HEAD.getIndex()) {
                //播放大动画
                if (!isInflate) {
                    mPlayGiftSurfaceView = (PlayGiftSurfaceView) mGiftPlayViewStub.inflate();
                    mPlayGiftSurfaceView.setPlayGiftListener(mPlayGiftListener);
                    isInflate = true;
                }

                if (model.gift.type == EnumTypeModel.GiftPlayType.FULL_SCREEN_WHIT_HEAD.getIndex()) {
                    mPlayGiftSurfaceView.isCastle = true;
                    mPlayGiftSurfaceView.setSendGiftUserUri(ImageUrls.getImageUri(model.fromUser.portrait));
                } else {
                    mPlayGiftSurfaceView.isCastle = false;
                }

                // While a full-screen gift is playing, count 3 adds the same model three times,
                // and onPlayGiftEnd then plays them one after another.
                if (mPlayGiftSurfaceView != null) {
                    if (mPlayGiftSurfaceView.isPlayingGift()) {
                        //如果大动画正在播放就存入队列
                        //入栈除了点击连接，多少次就入栈多少次
                        for (int i = 0; i < model.count; i++) {
                            mBigGiftQueue.offer(model);
                        }
                        return;
                    } else {
                        //播放大动画
                        mPlayGiftSurfaceView.addPlayGiftModel(model);
                        return;
                    }
                }

            } else if (model.giftType == EnumTypeModel.GiftPlayType.LEFT_IN_NORMAL.getIndex()) {
                //帧动画
                AnimationDrawable frameAnimation = GiftResourceHelper.buildFrameAnimation(list, model.totalTime);
                // If buildFrameAnimation returns null, the model keeps no drawable.
                if (frameAnimation != null) {
                    model.animationDrawable = frameAnimation;
                }
            } else if (model.giftType == EnumTypeModel.GiftPlayType.LEFT_IN_NONE.getIndex()) {
                //无礼物动画
                if (BuildConfig.isDebug) {
                    Log.i("Normal Anim", "model.giftType没有动画");
                }
            }
        }

        //播放小动画
        if (rel_gift_layout_down.getChildCount() == 0) {

            startDownAnima(rel_gift_layout_down, model);

        } else {
            //判断是否显示连接,显示的话叠加计算
            PlayGiftModel oldModel = mDownRoomContinueGift.getSendGiftModel();

            if (oldModel != null && oldModel.fromUser != null && oldModel.fromUser.id == model.fromUser.id && oldModel.gift != null
                    && oldModel.gift.type == model.gift.type && oldModel.gift.name.equals(model.gift.name)) {
                // A merge only adds the count to the displayed total and returns, so the new model
                // itself is not shown.
                mDownRoomContinueGift.addMacCountText(model.count);
                return;
            }

            if (rel_gift_layout_up.getChildCount() == 0) {

                startUpAnima(rel_gift_layout_up, model);
                return;
            }
            oldModel = mUpRoomContinueGift.getSendGiftModel();

            // The upper slot matches by sender and gift id. Anything else waits in the queue as one
            // entry carrying its full count.
            if (oldModel.fromUser.id == model.fromUser.id && oldModel.gift != null && model.gift != null
                    && oldModel.gift.id == model.gift.id) {
                mUpRoomContinueGift.addMacCountText(model.count);
                return;
            } else {
                //添加到队列里面
                mSmallGiftQueue.offer(model);
            }

        }

    }

    /**
     * Returns the part after the last slash, or the input unchanged when it is empty or has no
     * slash.
     */
    private String getFilenameFromZipUrl(String img_bag) {
        String zipFileName = img_bag;
        if (!TextUtils.isEmpty(img_bag) && img_bag.contains("/")) {
            zipFileName = img_bag.substring(img_bag.lastIndexOf("/") + 1);
        }
        return zipFileName;
    }

    /**
     * Exceptions while playing are caught and discarded, so one failing gift does not escape
     * handleMessage and later messages still run.
     */
    private void handlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_WHAT_PLAY:

                try {
                    GiftMsgInfoModel sendGiftModel = (GiftMsgInfoModel) msg.obj;
                    onPlayGiftNormal(sendGiftModel, (msg.arg1 == 1));
                } catch (Exception e) {
                }

                break;
        }
    }

    //礼物动画监听监听类
    private void initPlayGiftListener() {
        // Runs when the surface view finishes a gift and starts the next queued full-screen gift
        // if there is one. With an empty queue nothing plays until a new gift finds the view idle.
        mPlayGiftListener = new PlayGiftSurfaceView.PlayGiftListener() {
            @Override
            public void onPlayGiftEnd() {

                if (mBigGiftQueue != null) {
                    PlayGiftModel model = mBigGiftQueue.poll();
                    if (model != null && mPlayGiftSurfaceView != null) {
                        mPlayGiftSurfaceView.addPlayGiftModel(model);
                    }
                }
            }
        };
    }

    private void printLog(String content) {
        if (BuildConfig.isDebug) {

            Logger.debug("RoomGiftReceiveController", "" + content);
        }
    }

    //开始运行小礼物动画(下部分)
    private void startDownAnima(final RelativeLayout root, PlayGiftModel sendGiftModel) {
        mDownRoomContinueGift = new RoomContinueGift(mContext);
        //设置数据模型
        mDownRoomContinueGift.setSendGiftMode(sendGiftModel);
        mDownRoomContinueGift.setLayoutParams(mRelLayoutParams);
        mDownRoomContinueGift.addMacCountText(sendGiftModel.count);
        mDownRoomContinueGift.addIGiftAnimRemove(new IGiftAnimRemove() {

            @Override
            public void remove() {
                mDownRoomContinueGift.gc();
                root.removeView(mDownRoomContinueGift);
                PlayGiftModel model = null;
                if (mSmallGiftQueue != null) {
                    model = mSmallGiftQueue.poll();
                }
                if (model != null) {
                    startDownAnima(root, model);
                } else {
                    Log.i("Normal Anim", "动画结束，清除全部小动画View");
                    root.removeAllViews();
                }
            }
        });
        root.addView(mDownRoomContinueGift);
        mDownRoomContinueGift.startAnimation();
    }

    //开始运行小礼物动画(上部分)
    private void startUpAnima(final RelativeLayout root, PlayGiftModel sendGiftModel) {
        mUpRoomContinueGift = new RoomContinueGift(mContext);
        //设置数据模型
        mUpRoomContinueGift.setSendGiftMode(sendGiftModel);
        mUpRoomContinueGift.setLayoutParams(mRelLayoutParams);

        mUpRoomContinueGift.addMacCountText(sendGiftModel.count);
        mUpRoomContinueGift.addIGiftAnimRemove(new IGiftAnimRemove() {

            @Override
            public void remove() {
                mUpRoomContinueGift.gc();
                root.removeView(mUpRoomContinueGift);
                Log.i("AnimationEnd", "Up remove view");
                PlayGiftModel model = null;
                if (mSmallGiftQueue != null) {
                    model = mSmallGiftQueue.poll();
                }
                if (model != null) {
                    startUpAnima(root, model);
                }
            }

        });
        root.addView(mUpRoomContinueGift);

        mUpRoomContinueGift.startAnimation();

    }

    /**
     * Cancels pending play messages, empties and nulls both queues, and drops view and context
     * references. Afterwards sendGiftModelToPlay ignores new gifts, and the end listener's null
     * checks stop draining.
     */
    @Override
    protected void gc() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.removeMessages(MSG_WHAT_PLAY);
        }

        if (mBigGiftQueue != null) {
            mBigGiftQueue.clear();
        }

        if (mSmallGiftQueue != null) {
            mSmallGiftQueue.clear();
        }

        rel_gift_layout_up = null;
        rel_gift_layout_down = null;

        mSmallGiftQueue = null;
        mBigGiftQueue = null;

        mRelLayoutParams = null;
        mContext = null;
        mPlayGiftSurfaceView = null;
        mHandler = null;
    }

    //release GiftSurfaceView
    public void releaseGiftSurfaceView(){
        if(mPlayGiftSurfaceView != null){
            mPlayGiftSurfaceView.release();
        }
    }
}
