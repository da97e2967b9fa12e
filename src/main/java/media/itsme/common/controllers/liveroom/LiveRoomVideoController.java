/*
 * Drives the video side of a live room: publishing from a renderer when the type is 0, watching a
 * live stream for other types, and replaying a recorded stream when the type is 2. init must run
 * before start, since it stores the activity, model and type, builds the handler and registers
 * with EventBus. The handler also runs a once-a-second broadcast timer whose "HH:MM:SS" text lives
 * in a static field, so isNeedToSave and getBroadcastTime can read it without an instance. stop
 * and gc release the player and publishers and halt the timer, and EventBus events 212 and 213
 * with parameter 2 trigger stop.
 */
package media.itsme.common.controllers.liveroom;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.Camera.CameraPreview;
import com.jalnovik.player.ijkplayer.IjkVideoView;

import de.greenrobot.event.EventBus;

import java.util.Date;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.controllers.liveroom.player.VideoPlayer;
import media.itsme.common.controllers.liveroom.player.VideoPublisher;
import media.itsme.common.controllers.liveroom.player.VideoRendererPublisher;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.utils.DateUtils;

import sdk.miraeye.video.VideoRenderer;

public class LiveRoomVideoController extends ControllerBase {

    public final static String TAG="LiveRoomVideoController";
    protected          Activity          _context;

    protected          Handler           _handler;

    protected          VideoRenderer     _videoRenderer;
    protected          VideoPlayer       _player;
    protected          VideoPublisher    _publisher;
    protected          VideoRendererPublisher       videoRendererPublisher;

    private IjkVideoView _playVideoView;
    private CameraPreview _publishSurfaceView;

    /**
     * Defaults to 1 until init overwrites it, and is passed to whichever publisher is created.
     */
    private int cameraId=1;

    protected          int               type;
    /*
    *   Start类型
    *   0: Publish
    *   1: Watch
    *   2: Watch Repay
    */


    LiveItemModel _liveModel;
    protected Boolean _stopped;
    private   int     MSG_WHAT_CASTTIME=1;
    private  Date startTime=new Date();
    /**
     * Static and shared by every instance; an empty string means the timer has not started since
     * the last init.
     */
    private  static  String broadcastTime="";  
    private TextView _broadcastTime;

    public LiveRoomVideoController(ControllerBase cb) {
        super(cb);
    }

    public void init(Activity context, LiveItemModel liveModel, int type, int cameraID) {
        _context = context;
        this.type = type;
        _liveModel = liveModel;
        this.cameraId=cameraID;
        // Clearing the shared time here lets beginBroadcastCountTime start a fresh count for this
        // room.
        broadcastTime="";
        initHandler();
        EventBus.getDefault().register(this);

        _broadcastTime = (TextView) _context.findViewById(AppResources.IdRes.text_broadcastTime);
    }

    public void setPlayerView(IjkVideoView playerView){
        Logger.debug(TAG, "setPlayerView");
        _playVideoView = playerView;
    }

    public void setPublishView(CameraPreview publishSurfaceView) {
        Logger.debug(TAG,"setPublishView");
        _publishSurfaceView = publishSurfaceView;
    }

    public void setPublishView(VideoRenderer videoRenderer) {
        Logger.debug(TAG,"setPublishView");
        _videoRenderer = videoRenderer;
    }

    public void start() {
        _stopped = false;
        // Type 0 publishes; every other value watches, and only type 2 replays.
        if (type == 0) {
            startVideoRendererPublisher();
        } else {
            startWatch(type == 2);
        }
    }


    private void initHandler(){
        _handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Each tick recomputes the elapsed time from startTime and then schedules the next
                // tick one second later, so the chain keeps running until stop or gc removes the
                // pending message.
                if(msg.what==MSG_WHAT_CASTTIME){
                    broadcastTime =countDownTime();
                    if (_broadcastTime != null) {
                        _broadcastTime.setText(broadcastTime);
                    }
                    _handler.sendEmptyMessageDelayed(MSG_WHAT_CASTTIME,1000);
                }else if (msg.what == 220) {
                    // Message 220 is re-posted as an EventBus event of the same type, which is how
                    // event 212 sends a follow-up after stop.
                    EventBus.getDefault().post(new BaseEvent(220));
                }
            }
        };
    }
    /**
     * 开始直播
     */
    public void beginBroadcastCountTime(){
        // Starts the timer only while no time has been recorded, so a repeat call after the first
        // tick does not reset startTime.
        if(TextUtils.isEmpty(broadcastTime)){
           startTime  =new Date();
            _handler.sendEmptyMessage(MSG_WHAT_CASTTIME);
        }
    }

    /**
     * 直播时长是否满30分钟
     */
    public static boolean isNeedToSave(){
        // The time is split on ":"; for example "00:29:59" gives false, while "00:30:00" and
        // "01:05:00" give true. An empty or malformed string makes parseInt throw, which is
        // caught, so the result stays false.
        boolean result=false;
        String time=broadcastTime;
        try{
            String[] array = time.split(":");
            if(Integer.parseInt(array[0])<=0&&Integer.parseInt(array[1])<30){
                result=false;
            }else{
                result=true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static String getBroadcastTime() {
        return broadcastTime;
    }

    public void stop() {
        Logger.debug(TAG,"stop");
        // Stops playback and publishing, cancels pending timer ticks and unregisters from
        // EventBus; broadcastTime keeps its last value.
        _stopped = true;

        if (_player != null) {
            _player.disConnect();
            _player = null;
        }
        if (_publisher != null) {
            _publisher.stop();
            _publisher.gc();
            _publisher = null;
        }
        if (videoRendererPublisher != null) {
            videoRendererPublisher.stop();
            videoRendererPublisher.gc();
            videoRendererPublisher = null;
        }
        if(_handler!=null){
            _handler.removeMessages(MSG_WHAT_CASTTIME);
        }

        _context = null;

        EventBus.getDefault().unregister(this);
    }

    private void startWatch(boolean isReplay)
    {
        Logger.debug(TAG,"startWatch");

        // The player is created once and reused if start runs again.
        if (_player == null){
            _player = new VideoPlayer();
            _player.init(_context, _playVideoView, _liveModel);
        }

        if(isReplay){
            // Replay requires the model to be a RecordItemModel with at least one stream address,
            // since the cast and index 0 are used without checks.
            Log.i(TAG,"stream_addr :"+ ((RecordItemModel)_liveModel).stream_addr[0]);
            _player.connectReplay(((RecordItemModel)_liveModel).stream_addr[0]);
        }else{
            _player.connectStream();
        }
    }

    private void startPublish(){
        Logger.debug(TAG,"startPublish");
        // Builds a camera-preview publisher for type 0; if a publisher already exists, it only
        // logs a warning and keeps the existing one.
        if (type == 0) {
            if (_publisher != null) {
                Logger.warn(TAG, "publisher is not null!!!");
            } else {
                _publisher = new VideoPublisher(_context,_publishSurfaceView,_liveModel,this.cameraId);
                _publisher.startPublish();
            }
        }
    }

    private void startVideoRendererPublisher() {
        Logger.debug(TAG,"startVideoRendererPublisher");
        if (type == 0) {
            // A second start for type 0 keeps the existing renderer publisher and only logs a
            // warning.
            if (videoRendererPublisher != null) {
                Logger.warn(TAG, "videoRendererPublisher is not null!!!");
            } else {
                videoRendererPublisher = new VideoRendererPublisher(_context, _videoRenderer, _liveModel, this.cameraId);
                videoRendererPublisher.startPublish();
            }
        }
    }


    public void onDestroy(){
        // Forwards destroy to the player and the camera publisher only.
        if(_player!=null){
            _player.onDestroy();
        }
        if(_publisher!=null){
            _publisher.onDestroy();
        }
    }

    public void onResume(){
        if(_player!=null){
            _player.onResume();
        }
        if(_publisher!=null){
            _publisher.onResume();
        }
        if(videoRendererPublisher!=null){
            videoRendererPublisher.onResume();
        }
    }

    public void onPause(){
        if(_player!=null){
            _player.onPause();
        }
        if(_publisher!=null){
            _publisher.onPause();
        }
        if(videoRendererPublisher!=null){
            videoRendererPublisher.onPause();
        }
    }
    
    public void seekToPos(long pos){
        if(_player!=null){
            _player.seekToPos(pos);
        }
    }

    public void pause(){
        if(_player!=null){
            _player.pause();
        }
    }

    public void play(){
        if(_player!=null){
            _player.start();
        }
    }

    public boolean isPlaying(){
        return _player!=null?_player.isPlaying():false;
    }

    /**
     * EventBus delivers these on the main thread. The parameter must be an Integer, and only state
     * 2 triggers a stop. Event 212 also queues message 220 after stop; stop removes only timer
     * messages, so 220 still goes out.
     */
    public void onEventMainThread(BaseEvent event){
        switch (event.getType()){
            case 213:
                int state = (Integer)event.getParam();
                if( state == 2 ) {
                    stop();
                }
                break;
            case 212:
                int state2 = (Integer)event.getParam();
                if( state2 == 2 ) {
                    stop();
                    _handler.sendEmptyMessage(220);
                }
                break;

        }
    }

    @Override
    protected void gc() {
        Logger.info(TAG,"gc");
        // stop already releases the player and publishers, so the checks below find them null
        // unless stop left something behind; gc also stops the renderer and drops every view and
        // context reference.
        stop();
        if (_player != null) {
            _player.disConnect();
            _player = null;
        }
        if (_publisher != null) {
            _publisher.gc();
            _publisher = null;
        }
        if(_handler!=null){
            _handler.removeMessages(MSG_WHAT_CASTTIME);
        }
        if(_videoRenderer!=null){
            _videoRenderer.stop();
            _videoRenderer = null;
        }
        _handler = null;
        _liveModel = null;
        _context = null;

        _playVideoView = null;
        _publishSurfaceView = null;
    }

    /**
     * 计时
     */
    public  String countDownTime(){
        // DateUtils supplies hour, minute and second strings at indexes 1 to 3. Each value below
        // 10 is padded to two digits, so 3 h, 7 min and 45 s gives "03:07:45".
        Date currTime=new Date();
        String[] intervalTime = DateUtils.getTimeDifference(startTime, currTime);
        String s=intervalTime[0];
        String hour=intervalTime[1];
        String min=intervalTime[2];
        String seconds=intervalTime[3];
        StringBuilder timeStr=new StringBuilder();
        if(Integer.valueOf(hour)<10){
            timeStr.append("0"+hour);
        }else{
            timeStr.append(hour);
        }
        if(Integer.valueOf(min)<10){
            timeStr.append(":0"+min);
        }else{
            timeStr.append(":"+min);
        }
        if(Integer.valueOf(seconds)<10){
            timeStr.append(":0"+seconds);
        }else{
            timeStr.append(":"+seconds);
        }
        return timeStr.toString();
    }
}
