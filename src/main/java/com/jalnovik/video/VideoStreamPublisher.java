/*
 * Front object for publishing camera video: start creates a VideoStreamRecorder, which opens the
 * camera at once, and the other methods forward to it. The calls need an order: start, then
 * setListener, then connect, since connect hands the listener to the recorder, which builds its
 * RTMP publisher from it and starts capture before connecting. Every forwarding method does
 * nothing before start.
 */
package com.jalnovik.video;

import android.app.Activity;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.audio.PublishListener;

import sdk.miraeye.video.VideoRenderer;

public class VideoStreamPublisher
{
    private String url;
    private String streamName;
    private String sessionId;
    private PublishListener listener;

    private Activity context;

    private VideoStreamRecorder recorder;

    /**
     * Preferred camera preview size, passed to the recorder and from there to CameraHelper.
     */
    private int width = 640, height = 480;
    public int cameraId = 1;
    private Boolean flashEnabled = false;
    /**
     * Holds 0 or 1 for non-negative ids, and switchCamera toggles it between the two.
     */
    private int currentCameraId = 1;
    public static boolean enabled = true;

    public void start(Activity context, VideoRenderer cameraRender, String streamName, String url, String sessionId, int cameraId)
    {
        this.context = context;
        this.url = url;
        this.streamName = streamName;
        this.sessionId = sessionId;
        this.cameraId = cameraId;

        // The given id is reduced modulo 2, so 3 becomes 1 and 2 becomes 0.
        this.currentCameraId = cameraId % 2;

        // The display rotation is read once here; later rotations are not passed on.
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        this.recorder = new VideoStreamRecorder(cameraRender, currentCameraId, rotation, width, height);
    }

    public boolean switchCamera()
    {
        // The id flips even when there is no recorder, in which case false is returned.
        currentCameraId = (currentCameraId + 1) % 2;
        Logger.info("VideoStreamPublisher", "switch cameraId:"+ currentCameraId);

        if(recorder != null)
        {
            return recorder.switchCamera(currentCameraId);
        }

        return false;
    }

    public void toggleFlash()
    {
        if(recorder != null)
        {
            // The flag flips whether or not the camera accepted torch mode, since the result of
            // setFlash is not read.
            flashEnabled = !flashEnabled;
            recorder.setFlash(flashEnabled);
        }
    }

    public void setBeauty(boolean isBeautify)
    {
        if(recorder != null)
        {
            recorder.setBeauty(isBeautify);
        }
    }

    /**
     * Must follow setListener; a listener still null at this point is passed on as null.
     */
    public void connect()
    {
        Logger.info("VideoStreamPublisher", "connect begin _url->" + url);
        if(recorder != null)
        {
            recorder.setListener(listener);
            recorder.connect(url, streamName, sessionId);
        }
    }

    public void stop()
    {
        if(recorder != null)
        {
            // The recorder reference is kept after destroy.
            recorder.destroy();
        }
    }

    public void onResume()
    {
        Logger.info("VideoStreamPublisher", "onResume");
        if(recorder != null)
        {
            recorder.onResume();
        }
    }

    public void onPause()
    {
        Logger.info("VideoStreamPublisher", "onPause");
        if(recorder != null)
        {
            recorder.onPause();
        }
    }

    public void setListener(PublishListener callback)
    {
        this.listener = callback;
    }
}
