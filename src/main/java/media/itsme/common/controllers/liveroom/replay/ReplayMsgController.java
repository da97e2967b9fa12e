/*
 * Downloads a replay message file over HTTP into the replay folder on external storage, parses it
 * line by line into time-stamped messages, and hands them out one at a time through
 * UpdateMsgCallBack as playback time moves forward. downloadMsgFile runs on a private
 * HandlerThread and, once the whole body is read, calls parseStream, which builds the list and
 * sends the first message. setCurrentTime then posts lookups to that same worker thread, and
 * sendMsg passes each found message through handler to the thread that created the controller.
 * list, send_position and isMsgDisplay are shared by these threads, and release stops further work
 * by setting isRelease and quitting the worker thread.
 */
package media.itsme.common.controllers.liveroom.replay;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ReplayMsgController {
    private static final String TAG = ReplayMsgController.class.getSimpleName();
    /**
     * Evaluated once, when the class loads.
     */
    private static final String DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/replay";

    private static final int UPDATE_CHECK_SUCCEED = 0;
    private static final int UPDATE_DOWNLOADING = 1;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 2;
    private static final int UPDATE_DOWNLOAD_CANCELED = 3;
    private static final int UPDATE_DOWNLOAD_ERROR = 4;

    /**
     * Message most recently found by sendMsg; parseStream first sets it to the head of the linked
     * chain.
     */
    private MsgModel current;

    /**
     * Read by the download loop, which stops at its next chunk once this is set; each download
     * resets it to false.
     */
    private boolean updateCancel;
    private int progressRate;

    private String fileName;

    /**
     * Polled by the parse and download loops so that they return early after release.
     */
    private boolean isRelease = false;

    private HandlerThread handlerThread = null;
    private Handler workHandler = null;

    /**
     * Offset in seconds, added to playback time as milliseconds in setCurrentTime.
     */
    private int starting_point = 0;
    /**
     * Index of the next list entry findMsgAtSeekTime may return; it only grows until resetPosition
     * sets it back to 0.
     */
    private int send_position = 0;

    /**
     * Starts the worker thread; downloadMsgFile and postTime post their work to workHandler, which
     * release quits and nulls.
     */
    public ReplayMsgController(){
        isRelease = false;
        handlerThread = new HandlerThread("Thread");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    public interface UpdateMsgCallBack{
        public void msg(MsgModel model);
    }
    public void setUpdateMsgCallBack(UpdateMsgCallBack updateMsgCallBack){
        this.updateMsgCallBack=updateMsgCallBack;
    }
    private UpdateMsgCallBack updateMsgCallBack;

    public interface UpdateCallback {
        public void downloadCompleted(Boolean isUpdated, CharSequence message);

    }

    @SuppressLint("HandlerLeak")
    Handler updateHandler = new Handler(new Handler.Callback() {

        @SuppressWarnings("deprecation")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

            }
            return true;
        }
    });

    /**
     * Reads the file named by fileName, which downloadMsgFile sets, and expects one JSON MsgModel
     * per line; lines that parse to null are skipped and parsed messages are appended to list.
     */
    public void parseStream() {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(
                    new File(DIR_PATH,fileName)));
            while (true) {
                String ss = reader.readLine();
                if (ss == null)
                    break;
                // A release during parsing returns before any links are built or any message is
                // sent.
                if( isRelease == true)
                    return;
                MsgModel model= JsonHelper.objectFromJsonString(ss,MsgModel.class);
                if (model != null)
                    list.add(model);
            }
            // With two or more messages, totalMsgTime becomes the span from first to last, and
            // each entry is linked to the next with relative_Time as the gap from its predecessor:
            // times 1000, 1500 and 4000 give relative times 0, 500 and 2500 and a totalMsgTime of
            // 3000. With fewer than two messages, totalMsgTime keeps its previous value, which is
            // 0 on a new controller.
            int size =list.size();
            if(size>1) {
                totalMsgTime = (int) (list.get(size - 1).time - list.get(0).time);
                current =list.get(0);
                current.relative_Time =0;
                MsgModel msgModel = current;
                for(int i =1;i<size;i++)  {
                    if( list.get(i) !=null) {
                        msgModel.next = list.get(i);
                        msgModel.next.relative_Time =(int) (msgModel.next.time - msgModel.time);
                        msgModel =msgModel.next;
                    }
                }
            }
            // Seek time 0 returns the entry at send_position, which is the first message on a
            // fresh controller.
            sendMsg();//第一次播放。

        } catch (Exception e) {
            e.printStackTrace();
        }catch(OutOfMemoryError err){
            err.printStackTrace();
            Logger.log(TAG,"OutOfMemoryError:");
            System.gc();// 回收
        }
    }

    /**
     * Set by sendMsg while a lookup runs, and by setCurrentTime to track whether playback time is
     * inside the message span.
     */
    boolean  isMsgDisplay = false;

    /**
     * Milliseconds between the first and last message, set by parseStream.
     */
    int totalMsgTime;
    /**
     * Scans forward from send_position for the first message at least seekTime ms after the first
     * message. It moves send_position past that message, so each one is returned once until
     * resetPosition(). With times 1000, 1500, 4000 and 5000 and
     * seekTime 400, index 1 is returned and send_position becomes 2.
     */
    public MsgModel findMsgAtSeekTime(long seekTime){

        MsgModel model=null;
        if(list!=null){
            final int size=list.size();
            if( send_position<size){
                for( int i=send_position;i<size;i++){
                    if( list.get(i).time -list.get(0).time>=seekTime) {
                        send_position = i + 1;
                        return list.get(i);
                    }
                }
            }
            return null;
        }else
            return null;
    }

    public void sendMsg(){
        sendMsg(0);
    }
	//seektime是相对播放开始的时间，这回来的是ms。
    public void sendMsg(long seekTime){
        isMsgDisplay = true;
        current = findMsgAtSeekTime(seekTime);
        if(current ==null){
            Log.i(TAG,"context == null ");
            isMsgDisplay=false;
        }else {
            final MsgModel model =current;
            // handler is null after release, so nothing is delivered.
            if( handler !=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        updateMsgCallBack.msg(model);
                    }
                });
            }
            isMsgDisplay=false;
        }
    }

    /**
     * Checks storage on the calling thread, then does the whole transfer on the worker thread. The
     * local name is the URL text after the last slash, so a URL ending in /a/b.json is written to
     * replay/b.json starting at byte 0.
     */
    public void downloadMsgFile(final String msg_url) {

        if( workHandler!=null) {
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                updateHandler.sendMessage(updateHandler.obtainMessage(
                        UPDATE_DOWNLOAD_ERROR, "SD卡没安装"));


                return;
            }
            workHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        Log.v(TAG, "down load start.......");
                        updateCancel = false;
                        long currentPos = 0, length = 0;
                        int index = msg_url.lastIndexOf("/");
                        fileName = msg_url.substring(index + 1);
                        File dir = new File(DIR_PATH);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Mode "rwd" writes file content to storage synchronously on each write.
                        RandomAccessFile tmpFile = new RandomAccessFile(
                                DIR_PATH + "/" + fileName, "rwd");
                        URL url = new URL(msg_url);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.connect();
                        // getContentLength returns -1 when the server sends no length; that case
                        // reports an error and deletes the partly opened file.
                        length = conn.getContentLength();
                        if (length < 0) {
                            updateHandler.sendMessage(updateHandler
                                    .obtainMessage(UPDATE_DOWNLOAD_ERROR, "未知大小"));
                            tmpFile.close();
                            File file = new File(DIR_PATH,
                                    fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                            return;
                        }

                        Log.i(TAG, "currentPos: " + currentPos);
                        Log.i(TAG, "length: " + length);

                        updateHandler.sendMessage(updateHandler
                                .obtainMessage(UPDATE_DOWNLOADING));

                        byte[] buffer = new byte[1024];
                        int offset;
                        long time = System.currentTimeMillis();
                        tmpFile.seek(currentPos);
                        InputStream is = conn.getInputStream();
                        // read returns -1 at end of stream, so the loop ends with offset <= 0. A
                        // cancel breaks out with offset > 0, and the branch below uses this to
                        // tell a cancel from a completed download.
                        while ((offset = (is.read(buffer))) > 0) {
                            if (updateCancel == true) {
                                break;
                            }
                            if (isRelease == true)
                                return;
                            tmpFile.write(buffer, 0, offset);
                            currentPos += offset;
                            // Limits progress status messages to about one per second.
                            if (System.currentTimeMillis() - time >= 1000) {
                                time = System.currentTimeMillis();
                                updateHandler.sendMessage(updateHandler
                                        .obtainMessage(UPDATE_DOWNLOADING));
                            }
                        }
                        if (offset <= 0) {
                            updateHandler.sendMessage(updateHandler
                                    .obtainMessage(UPDATE_DOWNLOADING));
                            updateHandler
                                    .sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                            tmpFile.close();
                            is.close();
                            // parseStream runs here on the worker thread, after both streams are
                            // closed.
                            parseStream();
                        } else {
                            if (updateCancel == true) {
                                updateHandler
                                        .sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
                            }
                            tmpFile.close();
                            is.close();
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        updateHandler.sendMessage(updateHandler.obtainMessage(
                                UPDATE_DOWNLOAD_ERROR, "网络异常--"));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        updateHandler.sendMessage(updateHandler.obtainMessage(
                                UPDATE_DOWNLOAD_ERROR, "文件没找到"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        updateHandler.sendMessage(updateHandler.obtainMessage(
                                UPDATE_DOWNLOAD_ERROR, "网络异常"));
                    }

                }
            });
        }
    }

    /**
     * Sets isRelease first so the parse and download loops stop at their next check. It then drops
     * pending deliveries on handler and pending work on workHandler and quits the worker thread.
     * With workHandler null, later downloads are skipped.
     */
    public void release(){
        isRelease = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        handlerThread.quit();
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        handlerThread = null;
        workHandler = null;

    }
	//记录开始的时间：
    public void setStarting_point(int starting_point){
        this.starting_point = starting_point;
    }
    /**
     * currentTime is playback time in milliseconds, and starting_point seconds are added:
     * starting_point 5 with currentTime 2000 gives 7000. While messages are showing, a time past
     * totalMsgTime turns display off and any other time posts a lookup. While display is off, a
     * time below totalMsgTime turns it back on and posts. Lookups scan forward from send_position,
     * so earlier messages are found again only after resetPosition.
     */
    public void setCurrentTime( long currentTime) {
        currentTime+=starting_point*1000;
        Logger.log(TAG,"setCurrentTime:"+currentTime+","+totalMsgTime);
        if( isMsgDisplay ==true){
            if( currentTime>totalMsgTime){
              isMsgDisplay =false;
            }
            else{
                postTime(currentTime);
            }
        }else{
            if( currentTime<totalMsgTime){
                isMsgDisplay =true;
                postTime(currentTime);
            }
        }
    }

    public void resetPosition(){
        send_position =0;
    }
    /**
     * Runs sendMsg on the worker thread so the list scan stays off the caller's thread.
     */
    private void postTime( final long time){
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                sendMsg(time);
            }
        });

    }
    /**
     * One line of the message file. Differences between time values are compared against
     * millisecond playback times. parseStream sets next and relative_Time after parsing.
     */
    public class MsgModel{
        public long time;
        public int user;
        public int type;
        public String msg;
        public MsgModel next;
        public int relative_Time;
        public long getTime() {
            return time;
        }
        public void setTime(long time) {
            this.time = time;
        }
        public int getUser() {
            return user;
        }
        public void setUser(int user) {
            this.user = user;
        }
        public int getType() {
            return type;
        }
        public void setType(int type) {
            this.type = type;
        }
        public String getMsg() {
            return msg;
        }
        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Filled by parseStream and scanned by findMsgAtSeekTime, possibly on a different thread.
     */
    private ArrayList<MsgModel> list = new ArrayList<ReplayMsgController.MsgModel>();
    /**
     * Bound to the looper of the thread that constructs the controller; sendMsg delivers callbacks
     * through it.
     */
    private Handler handler = new Handler();
}
