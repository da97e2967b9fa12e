/*
 * Shows like hearts in one of two ways, depending on the constructor. With a PeriscopeLayout, each
 * addHeart goes straight to that layout. With a LikeHeartView, addHeart posts the color to a
 * Handler; the handler turns it into a drawable resource id and queues it. The first queued heart
 * starts a POLL message that reschedules itself every 100 ms; each POLL decodes at most one queued
 * bitmap, scales it to the heart size and shows it. The Handler binds to the Looper of the thread
 * that creates it, so queueing and polling run on that thread.
 */
package media.itsme.common.controllers.liveroom.gift;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.animation.clicklike.HeartColor;
import media.itsme.common.animation.clicklike.PeriscopeLayout;
import media.itsme.common.utils.BitmapLoader;
import media.itsme.common.widget.view.LikeHeartView;

public class RoomClickHeartController extends ControllerBase {

    private PeriscopeLayout _periscopeLayout = null;
    private LikeHeartView mLikeHeartView;
    /**
     * These defaults apply only with the PeriscopeLayout constructor; the LikeHeartView
     * constructor replaces them with dimension resources.
     */
    private int mHeartWidth = 55;
    private int mHeartHeight = 50;
    private Handler _handler = null;

    private final int MSG_WHAT_ADD = 0;
    private final int MSG_WHAT_POLL = 1;
    /**
     * Marks that the POLL loop has started; it is set once and only gc resets it.
     */
    private boolean mFlag = false;
    ConcurrentLinkedQueue<Integer> queue = null;

    public RoomClickHeartController(PeriscopeLayout periscopeLayout, ControllerBase parent) {
        super(parent);
        this._periscopeLayout = periscopeLayout;
    }

    public RoomClickHeartController(LikeHeartView heartView, ControllerBase parant) {
        super(parant);
        mLikeHeartView = heartView;
        mHeartWidth = TurtleApplication.getInstance().getResources().getDimensionPixelSize(
                AppResources.DimenRes.heart_size_width);
        mHeartHeight = TurtleApplication.getInstance().getResources().getDimensionPixelSize(
                AppResources.DimenRes.heart_size_height);
        mFlag = false;
        initHandler();
        queue = new ConcurrentLinkedQueue<>();
    }

    public void addHeart(HeartColor color) {
        if (_periscopeLayout != null) {
            _periscopeLayout.addHeart(color);
        }

        // With the PeriscopeLayout constructor, or after gc, there is no handler or queue, so both
        // are created here. The ADD message then reaches addHeartToView, which returns early
        // without a LikeHeartView.
        if (_handler == null) {
            initHandler();
        }

        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
        }
        Message msg = _handler.obtainMessage();
        msg.what = MSG_WHAT_ADD;
        msg.obj = color;
        msg.sendToTarget();
    }

    private void addHeartToView(HeartColor heartColor) {
        if (heartColor == null || mLikeHeartView == null) {
            return;
        }
        int res = HeartColor.getResByColor(heartColor.getColor());
        synchronized (queue) {
            queue.offer(res);
        }

        // Starts the polling loop on the first heart only; later hearts just join the queue.
        if (!mFlag) {
            _handler.sendEmptyMessage(MSG_WHAT_POLL);
            mFlag = true;
        }
    }

    private void pollHeartColor() {
        try {
            if (!queue.isEmpty()) {
                // Polls one entry per tick, so a burst of 10 taps is shown over about one second.
                int res = queue.poll();
                Bitmap bitmap = BitmapLoader.decodeBitmap(TurtleApplication.getInstance().getResources(), res);
                if (bitmap != null && mLikeHeartView != null) {
                    bitmap = BitmapLoader.scaleBitmap(bitmap, mHeartWidth,
                        mHeartHeight);
                    mLikeHeartView.showHeartView(bitmap);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        // Reschedules even when the queue is empty, so the loop runs until gc removes the pending
        // messages.
        _handler.sendEmptyMessageDelayed(MSG_WHAT_POLL, 100);
    }

    @Override
    protected void gc() {
        if (_periscopeLayout != null) {
            _periscopeLayout.release();
        }
        _periscopeLayout = null;
        if (_handler != null) {
            // Passing null removes every pending message and callback, which stops the POLL loop.
            _handler.removeCallbacksAndMessages(null);
            _handler.removeMessages(MSG_WHAT_POLL);
        }
        _handler = null;
        mFlag = false;
        if (queue != null) {
            queue.clear();
        }
        queue = null;
        mLikeHeartView = null;
    }

    private void initHandler() {
        _handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_ADD:
                        HeartColor color = (HeartColor) msg.obj;
                        addHeartToView(color);
                        break;
                    case MSG_WHAT_POLL:
                        pollHeartColor();
                        break;

                    default:
                        break;
                }
            }

        };
    }

    public void releaseLikeHeartView() {
        if (mLikeHeartView != null) {
            mLikeHeartView.release();
        }
    }
}
