/*
 * Splits the publisher's start into two steps. The arguments are stored first, and the full start
 * call is made once the preview surface exists.
 */
package com.jalnovik;

import android.app.Activity;
import android.view.SurfaceView;

import com.jalnovik.video.VideoStreamPublisher;

import sdk.miraeye.video.VideoRenderer;

/**
 * The publish settings other screens choose (camera, hardware encoder), and the publisher of the
 * SurfaceView-preview path: a VideoStreamPublisher whose renderer is made for the preview once
 * setPreview names it. start() only keeps the arguments.
 */
public class StreamConfig extends VideoStreamPublisher {
    /**
     * Process-wide defaults read by other screens. Camera 1 is the one CameraUtils treats as
     * front.
     */
    public static int cameraId = 1;
    public static boolean hdEncoderEnabled = false;

    private Activity context;
    private String streamName;
    private String url;
    private String sessionId;
    private int startCameraId;

    public void start(Activity context, String streamName, String url, String sessionId, int cameraId) {
        this.context = context;
        this.streamName = streamName;
        this.url = url;
        this.sessionId = sessionId;
        this.startCameraId = cameraId;
    }

    public void setPreview(SurfaceView preview) {
        // Must follow start(Activity, ...); before that, the stored context and strings are null.
        // Each call builds a new renderer from the preview's context.
        start(context, new VideoRenderer(preview.getContext()), streamName, url, sessionId, startCameraId);
    }
}
