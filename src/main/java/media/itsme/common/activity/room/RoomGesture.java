/*
 * Turns touches on a live room screen into swipe actions. attach builds a GestureDetector with
 * this object as its listener and looks up the room UI frame and the video frame. While attached,
 * onTouch feeds events to the detector, and onFling picks a direction from travel distance and
 * speed. Horizontal flings slide the room UI frame out or back in. Vertical flings are honoured
 * only after setIsSwitchRoom(true); they slide the video frame away, then take the next or
 * previous playlist item and post bus events about it. attach must run before any fling, because
 * the fling methods use the activity and views it stores.
 */
package media.itsme.common.activity.room;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.TypeEvent;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.AppResources;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.proto.message.ProtocolBehavior;

class RoomGesture extends GestureDetector.SimpleOnGestureListener {
    public static final String TAG = "RoomGesture";
    /**
     * Both limits are compared with raw event coordinates in pixels and with the absolute fling
     * velocity.
     */
    private static final int FLING_MIN_DISTANCE = 250;// 移动最小距离
    private static final int FLING_MIN_VELOCITY = 80; // 移动最小速度

    private GestureDetector _gestureDetector;
    private View _roomUIFrame;
    private View _video_frame;
    private RoomActivity _activity;

    /**
     * Set to true when a vertical switch starts and set back to false in that animation's
     * completion callback, so it marks a room switch in progress.
     */
    public boolean _isFlingUpOrDown = false;
    /**
     * Records the last horizontal direction so resetFling can undo it.
     */
    public boolean _isFlingRight = true;
    /**
     * Until this is set to true, up and down flings do nothing.
     */
    private boolean _isSwitchRoom = false;

    public RoomGesture() {

    }

    public void setIsSwitchRoom(boolean isSwitchRoom) {
        _isSwitchRoom = isSwitchRoom;
    }

    /**
     * The activity's layout must hold both view ids, because each fling method animates one of
     * these views.
     */
    public void attach(RoomActivity activity) {
        this._activity = activity;
        _gestureDetector = new GestureDetector(_activity, this);
        _roomUIFrame = _activity.findViewById(AppResources.IdRes.rel_layout_room_wrap);
        _video_frame = _activity.findViewById(AppResources.IdRes.video_frame);
    }

    /**
     * Clears every reference; onTouch then returns false without touching the detector.
     */
    public void deatch() {
        _gestureDetector = null;
        _activity = null;
        _roomUIFrame = null;
        _video_frame = null;
    }

    /**
     * return false when detached.
     *
     * @param motionEvent
     * @return
     */
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // A null detector means deatch has run, so the event is left unhandled.
        if (_gestureDetector != null) {
            return _gestureDetector.onTouchEvent(motionEvent);
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // The checks run in order: left, right, up, down. Example: e1.x=600 and e2.x=300 give a
        // travel of 300 > 250, and with velocityX=-100 (|−100| > 80) flingLeft runs. A diagonal
        // fling that also passes the vertical test still counts only as horizontal.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            flingLeft();
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            flingRight();
        } else if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
                && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
            // An up fling while switching is off stops in this branch and does not fall through to
            // the down check.
            if (_isSwitchRoom) {
                _isFlingUpOrDown = true;
                flingUp();
            }
        } else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
                && Math.abs(velocityY) > FLING_MIN_VELOCITY
                && _isSwitchRoom) {
            _isFlingUpOrDown = true;
            flingDown();
        }
        // Always returns false, so the fling is never reported as consumed.
        return false;
    }

    /**
     * Reverses the last horizontal fling. After flingLeft has hidden the UI, _isFlingRight is
     * false, so flingRight slides it back in from the left.
     */
    public void resetFling() {
        if (!_isFlingRight) {
            flingRight();
        } else {
            flingLeft();
        }
    }

    /**
     * True while the room UI frame is on screen. It flips only when an animation completes, so a
     * fling made during an animation still sees the old value.
     */
    boolean isShow = true;
    AnimationUtils.AnimaitonComplete flingAnimaitonComplete = new AnimationUtils.AnimaitonComplete() {
        @Override
        public void onComplete(View v) {
            isShow = !isShow;
        }
    };

    /**
     * If the UI is shown, it slides out to the right, the share guide tip is hidden and a
     * clear-screen behaviour is logged. If the UI is hidden, it slides in from the left.
     */
    void flingRight() {
        if (isShow) {
            AnimationUtils.hideToRight(_roomUIFrame, -1, flingAnimaitonComplete);
            _activity.hideShareGuideTip();
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_CLEAR_CLICK);
        } else {
            AnimationUtils.showFromLeft(_roomUIFrame, -1, flingAnimaitonComplete);
        }
        _isFlingRight = true;
    }

    /**
     * Mirror of flingRight: hides toward the left, or shows from the right.
     */
    void flingLeft() {
        if (isShow) {
            AnimationUtils.hideToLeft(_roomUIFrame, -1, flingAnimaitonComplete);
            _activity.hideShareGuideTip();
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_CLEAR_CLICK);
        } else {
            AnimationUtils.showFromRight(_roomUIFrame, -1, flingAnimaitonComplete);
        }
        _isFlingRight = false;
    }

    /**
     * The playlist moves on only after the video frame has left through the top. A null next item
     * posts nothing, but the in-progress flag is cleared in either case.
     */
    void flingUp() {
        AnimationUtils.hideToTop(_video_frame, -1, new AnimationUtils.AnimaitonComplete() {
            @Override
            public void onComplete(View v) {
                Logger.debug(TAG, "flingUp onComplete!");
                LiveItemModel live = PlaylistManager.getInstance().nextItem();
                if (live != null) {
                    //1,切换到live中进行
                    EventBus.getDefault().post(new TypeEvent(0));
                    //2,通知他人句柄变化了
                    EventBus.getDefault().post(new BaseEvent(231, live));
                    //3,刷新切换了以后刚开始的画面
                    _video_frame.requestLayout();
                }
                _isFlingUpOrDown = false;
            }
        });
    }

    /**
     * Mirror of flingUp, using the previous playlist item and the switch-room bottom animation.
     */
    void flingDown() {
        AnimationUtils.hideToBottomForSwitchRoom(_video_frame, -1, new AnimationUtils.AnimaitonComplete() {
            @Override
            public void onComplete(View v) {
                Logger.debug(TAG, "flingDown onComplete!");
                LiveItemModel live = PlaylistManager.getInstance().prevItem();
                if (live != null) {
                    EventBus.getDefault().post(new TypeEvent(0));
                    //2,通知他人句柄变化了
                    EventBus.getDefault().post(new BaseEvent(231, live));
                    _video_frame.requestLayout();
                }
                _isFlingUpOrDown = false;
            }
        });
    }


}
