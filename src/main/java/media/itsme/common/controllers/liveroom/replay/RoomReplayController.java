/*
 * Drives the replay seek bar, the time labels and the play/pause button, and reports user actions
 * to a ReplayListener in milliseconds. The player's duration and position arrive as EventBus
 * events in milliseconds, are cut to whole seconds, and reach the views through handler, so the
 * seek bar's max and progress are in seconds. init must run before any update reaches handler,
 * because handleMessage writes to the views that init looks up. The constructor registers with
 * EventBus, and gc unregisters and drops handler, after which updates are ignored.
 */
package media.itsme.common.controllers.liveroom.replay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.event.BaseEvent;

public class RoomReplayController extends ControllerBase {
    public final String TAG =RoomReplayController.class.getSimpleName();
    public RoomReplayController(ControllerBase parent) {
        super(parent);
        EventBus.getDefault().register(this);
    }

    public void init(RoomActivity liveRoomRootView) {
        _seekbar = (SeekBar) liveRoomRootView.findViewById(AppResources.IdRes.seekbar);
        _currentTime = (TextView)liveRoomRootView.findViewById(AppResources.IdRes.current_play_time);
        _totalTime = (TextView)liveRoomRootView.findViewById(AppResources.IdRes.total_play_time);
        _play_Btn = (ImageView)liveRoomRootView.findViewById(AppResources.IdRes.img_pause);
        _seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUs) {
                Log.d(TAG,"onProgressChanged ,PROGRESS:"+progress);
                if (replayListener!=null) {
                    replayListener.onProgressChanged((long) (progress * 1000));
                }
                currentProgress = progress;
                _currentTime.setText(parseTime(progress));
                int time = _seekbar.getMax()-currentProgress;
                if(time==0&&replayListener!=null){
                    replayListener.finish();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG,"onStartTrackingTouch");
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG,"onStopTrackingTouch");
                if (replayListener!=null&&currentProgress>=0){
                    replayListener.onDragSeekbar(currentProgress*1000);
                    replayListener.onProgressChanged((long) (currentProgress*1000));
                }
                isDrag =false;
            }
        });

        _play_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(replayListener !=null) {
                    replayListener.changePlayState(  isPlay==false);
                }
                if(isPlay) {
                    isPlay = false;
                    _play_Btn.setImageResource(AppResources.DrawableRes.play_img);
                }
                else {
                    isPlay = true;
                    _play_Btn.setImageResource(AppResources.DrawableRes.pause_img);
                }
            }
        });
    }

    protected TextView _currentTime,_totalTime;
    protected SeekBar _seekbar;
    protected ImageView _play_Btn;
    private int currentProgress =0;
    private boolean isPlay =true;
    /**
     * True between the start and stop of a touch drag; setCurrentTime ignores player positions
     * during this time so they don't move the thumb under the user's finger.
     */
    private boolean isDrag =false ;
    public interface ReplayListener{
        public void changePlayState(boolean isPlay);
        public void onDragSeekbar(long totaltime);//time in ms.
        public void onProgressChanged(long totalTime);//time in ms
        public void finish();
    }
    ReplayListener replayListener;

    public void setReplayListener(ReplayListener replayListener) {
        this.replayListener = replayListener;
    }

    private static final int TOTAL_TIME = 1;
    private static final int CURRENT_TIME =2;

    /**
     * Seconds, carried to handler in arg2 with arg1 as the TOTAL_TIME tag.
     */
    public void setTotalTime( int totalTime){
        if( handler !=null) {
            Message message = handler.obtainMessage();
            message.arg1 = TOTAL_TIME;
            message.arg2 = totalTime;
            handler.sendMessage(message);
        }
    }
    public void setCurrentTime(int currentTime){
        if( handler !=null && isDrag == false) {
            Message message = handler.obtainMessage();
            message.arg1 = CURRENT_TIME;
            message.arg2 = currentTime;
            handler.sendMessage(message);
        }
    }


    /**
     * arg1 TOTAL_TIME sets the total label and the bar's max; any other tag sets progress.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if( msg.arg1== TOTAL_TIME){
                _totalTime.setText("/"+parseTime(msg.arg2));
                _seekbar.setMax(msg.arg2);
            }else
                {
                _seekbar.setProgress(msg.arg2);
            }

        }
    };


    /**
     *秒转时间显示
     */
    private String parseTime(int second) {

        StringBuilder sb =new StringBuilder();
        String time ="";
        if (second<10){//<10s
            time=sb.append("00:0").append(second).toString();
        }else if(second<60){

            time=sb.append("00:").append(second).toString();
        }else if(second<600) {
            // Under 60 s the minutes are fixed at 00. From 60 to 3599, sec holds minutes and min
            // holds seconds, so 125 gives 02:05 and 754 gives 12:34.
            int sec = second / 60;

            int min = second % 60;
            if (min < 10){
                time = sb.append("0").append(sec).append(":0").append(min).toString();
            }else{
                time = sb.append("0").append(sec).append(":").append(min).toString();
            }

        }else if (second<3600) {
            int sec = second / 60;
            int min = second % 60;
            if (min < 10){
                time = sb.append(sec).append(":0").append(min).toString();
            }else {
                time = sb.append(sec).append(":").append(min).toString();
            }

        }else if(second<36000){
            // From one hour on, h, mis and min are hours, minutes and seconds, zero-padded: 3725
            // gives 01:02:05.
            int h = second / 3600;
            int sec = second % 3600;
            int mis = sec / 60;
            int min = sec%60;
            if(mis<10){
                if(min<10){
                    time = sb.append("0").append(h).append(":0").append(mis).append(":0").append(min).toString();
                }else {
                    time = sb.append("0").append(h).append(":0").append(mis).append(":").append(min).toString();
                }

            }else {
                if(min<10){
                    time = sb.append("0").append(h).append(":").append(mis).append(":0").append(min).toString();
                }else {
                    time = sb.append("0").append(h).append(":").append(mis).append(":").append(min).toString();
                }
            }
        }else{
            // Ten hours or more put a slash before the hour instead of zero padding, so 36000
            // gives /10:00:00.
            int h = second / 3600;
            int sec = second % 3600;
            int mis = sec / 60;
            int min = sec%60;
            if(mis<10){
                if(min<10){
                    time = sb.append("/").append(h).append(":0").append(mis).append(":0").append(min).toString();
                }else {
                    time = sb.append("/").append(h).append(":0").append(mis).append(":").append(min).toString();
                }

            }else {
                if(min<10){
                    time = sb.append("/").append(h).append(":").append(mis).append(":0").append(min).toString();
                }else {
                    time = sb.append("/").append(h).append(":").append(mis).append(":").append(min).toString();
                }
            }
        }
        return    time;
    }

    /**
     * EventBus calls this on the main thread. Type 227 carries the duration and type 228 the
     * position, both in milliseconds; integer division drops the remainder, so 2999 becomes 2.
     */
    public void onEventMainThread(BaseEvent baseEvent) {
        int type = baseEvent.getType();
        if(type==227){
            long duration = (Long)baseEvent.getParam();
            setTotalTime((int)(duration/1000));
            Log.i("aaa","总时间:"+duration);
        }
        else  if(type==228){
            long pos = (Long)baseEvent.getParam();
            setCurrentTime((int)(pos/1000));
            Log.i("aaa","进度改变:"+pos);
        }
    }

    @Override
    protected void gc() {
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }
}
