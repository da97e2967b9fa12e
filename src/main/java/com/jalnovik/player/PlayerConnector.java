/*
 * Fetches a play URL over HTTP, parses the JSON reply and reports success, failure or giving up to
 * a ConnectorListener, retrying after errors. A result of 0 delivers the url. A result of 4, a
 * parse exception or a transport error schedules a retry, and any other code fails. Retries and
 * listener calls go through a Handler bound to the constructing thread's Looper, so the object
 * must be built on a thread that has one. stop cancels the pending request and retry and silences
 * the listener.
 */
package com.jalnovik.player;

import android.os.Handler;
import android.os.Message;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamAnalytics;
import com.jalnovik.client.HttpTask;
import com.jalnovik.client.HttpTask.ResponseCallback;

import java.util.Random;

import org.json.JSONObject;

public class PlayerConnector implements ResponseCallback {
      
    public interface ConnectorListener{
        void onFailed();
        void onSuccess(String url);
        void onGaveUp();
    }
    
    private Handler handler;
    private ConnectorListener listener;
    private String url;
    private HttpTask request;
    /**
     * Message code for a delayed reconnect; it is the only code the handler acts on.
     */
    private final int retryMessage = 1; 
    /**
     * Failed attempts since the last success. It is not reset by connect, only by a result of 0.
     */
    private int reconnectCount = 0; 
    /**是否停止后续的任务*/
    private boolean stopped = false;
    
    public PlayerConnector(ConnectorListener listener){
        initHandler();
        this.listener = listener;
    }
    
    private void initHandler(){
        // A Handler created without a Looper argument binds to the current thread's Looper.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case retryMessage:
                    // A retry message can still arrive after stop; this check keeps it from
                    // opening a new request.
                    if (!stopped){
                        doConnect();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }

    public void connect(String url){
        this.url = url;
        doConnect(); 
    }
    
    public void stop(){
        stopped = true;
        // Posted callbacks read listener only when they run, so nulling it here drops any that are
        // already queued.
        listener = null;
        handler.removeMessages(retryMessage);
        final HttpTask r = request;
        request = null;
        if (r != null){
            r.cancel();
        }
    }
    
    private void doConnect(){
        Logger.debug("PlayerConnector", "doConnect _reconnectCount->" + reconnectCount);
        // Cancels the earlier task before the field is overwritten, since after that stop would
        // have no reference left to cancel it with.
        if (request != null){
            request.cancel();
            request = null;
        }
        request = new HttpTask(url, this);
        StreamAnalytics.getInstance().onRequest(url);
    }
    
    @Override
    public void onResponse(String response) {
        StreamAnalytics.getInstance().onResponse();
        try{
            final JSONObject json = new JSONObject(response);
            int retCode = json.getInt("result");
            // For example, {"result":0,"url":"x"} resets the count and posts onSuccess("x"). A
            // missing url yields an empty string through optString.
            if (retCode == 0){
                reconnectCount = 0;
                final String url = json.optString("url");
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null){
                            listener.onSuccess(url);
                        }
                    }
                });
            }else if (retCode == 4){
                // Result 4 is retried like a transport error instead of being reported as a
                // failure.
                scheduleRetry();
            }
            else{
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null){
                            listener.onFailed();
                        }
                    }
                });
            }
        }catch(Exception e){
            // Non-JSON text, or a missing or non-integer result, lands here and counts toward the
            // retry limit.
            Logger.debug("PlayerConnector", "onResponse exception", e);
            scheduleRetry();
        }
    }

    @Override
    public void onError(String err) {
        scheduleRetry();
    }
    
    private void scheduleRetry(){
        // The count rises before the check, so failures 1 to 7 each schedule a retry and the
        // eighth gives up: at most eight attempts in a row without a success.
        reconnectCount++;
        if (reconnectCount < 8){
            final Random random = new Random();
            // nextInt(3) returns 0, 1 or 2, and 0 is raised to 1. The delay is therefore 1 s two
            // times in three and 2 s otherwise.
            int tt = random.nextInt(3);
            if (tt <= 0){
                tt = 1;
            }
            handler.sendEmptyMessageDelayed(retryMessage, tt*1000);
            Logger.info("PlayerConnector", "retry,delay:%d", tt);
        }else{
            // The count stays at 8 or more, so any later failure before a success also gives up at
            // once.
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null){
                        listener.onGaveUp();
                    }
                }
            });
        }
    }
}
