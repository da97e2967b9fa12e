/*
 * Captures camera video and microphone audio, encodes both and publishes them. The constructor
 * opens the camera through CameraHelper and registers a ready listener and a frame listener on the
 * renderer. setListener then creates the RtmpPublisher and calls startCapture, which on the
 * handler's thread builds an H.264 format and an AAC format, starts AudioRecord and creates two
 * encoders sharing one FlvMuxer. Rendered frames go through VideoFrameSink to the video encoder,
 * and AudioCaptureThread feeds PCM to the audio encoder once the first frame has arrived. The
 * muxer's tags land in FlvFileWriter, which writes them to publish.flv and sends them to the
 * publisher; destroy tears everything down and deletes the file.
 */
package com.jalnovik.video;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamAnalytics;
import com.jalnovik.audio.PublishListener;
import com.jalnovik.audio.QosController;
import com.jalnovik.audio.RtmpPublisher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import sdk.miraeye.codec.EncoderBase;
import sdk.miraeye.codec.FlvMuxer;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.AudioTagHeader;
import sdk.miraeye.flv.FlvHeader;
import sdk.miraeye.flv.FlvTagHeader;
import sdk.miraeye.video.VideoFilters;
import sdk.miraeye.video.VideoRenderer;

public class VideoStreamRecorder
{
    private static String logTag = "VideoRendererRecorder";
    /**
     * Set by setListener and used by the pause, resume, error and timeout paths.
     */
    PublishListener callback;
    RtmpPublisher publisher;
    private AudioRecord audioRecord;
    private EncoderBase videoEncoder, audioEncoder;
    private AudioCaptureThread audioThread;
    private MediaPacket currentPacket;
    /**
     * Set by the first video frame handed to the encoder; until then each audio buffer that is
     * read is dropped.
     */
    private boolean videoReady = false;
    /**
     * Null until startCapture's task runs. startCapture uses it to choose between full setup and
     * renderer reconfiguration, and stopAll resets it so the next start builds everything again.
     */
    MediaFormat mediaFormat = null;
    /**
     * Size of the encoded output, portrait; the renderer scales the camera preview to it.
     */
    private int videoWidth = 368, videoHeight = 640;
    int rotation = 0;
    private VideoRenderer renderer;
    private CameraHelper cameraHelper = null;
    // camera parameters
    int cameraId = 1;
    /**
     * Set by onPause and cleared by onResume; while true no audio is encoded and no FLV tag is
     * written or sent.
     */
    private boolean paused = false;
    /**
     * Cleared by destroy to end the audio loop; startCapture sets it again.
     */
    private boolean running = true;
    private int retryIntervalMs = 50;
    /**
     * With one check per retry interval, 2400 checks at 50 ms give about 120 seconds before the
     * resend loop gives up.
     */
    private int maxTimeoutCount = 50 * 48;
    private int timeoutCounter = 0;
    /**
     * Preferred preview size for CameraHelper, not the encoded size.
     */
    private int width, height;
    private final int streamType = 1;
    /**
     * Must run on a thread with a Looper, since createHandler builds a Handler bound to the
     * current thread. The camera is opened here, before any publisher exists.
     */
    public VideoStreamRecorder(VideoRenderer renderer, int cameraId, int rotation, int width, int height)
    {
        this.width = width;
        this.height = height;
        this.renderer = renderer;
        this.rotation = rotation;
        this.cameraId = cameraId;
        cameraHelper = new CameraHelper();
        cameraHelper.openCamera(this.cameraId, rotation, this.width, this.height);
        renderer.setOnReadyListener(new RendererReadyListener());
        renderer.setOnFrameListener(new VideoFrameSink());

        createHandler();
    }

    /**
     * Returns false when no helper exists or torch mode is refused.
     */
    public Boolean setFlash(Boolean isEnable)
    {
        Boolean isSupport = false;
        if(cameraHelper != null)
        {
            isSupport = cameraHelper.setTorch(isEnable);
        }

        return isSupport;
    }

    public void setBeauty(Boolean isBeautify)
    {
        if(renderer != null)
        {
            try
            {
                VideoFilters filters = renderer.getFilters();
                if (isBeautify)
                {
                    // Level 4 for the filter at index 0 when on and 1 when off; 1 is also what
                    // onReady applies by default.
                    filters.setBeautifyLevel(0, 4);
                } else
                {
                    filters.setBeautifyLevel(0, 1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call replaces the publisher with a new one built on the listener and restarts capture;
     * connect needs a publisher, so this must come first.
     */
    public void setListener(PublishListener listener)
    {
        this.callback=listener;
        this.publisher = new RtmpPublisher(callback);
        startCapture();
    }
    public void connect(String url, String streamId, String sessionId)
    {
        this.publisher.connect(url, streamId, sessionId);
    }


    Handler handler = null;
    /**
     * Releases the current camera, opens the new one with the same rotation and preferred size,
     * and reconfigures the renderer through startCapture; encoders already set up are kept. Always
     * returns true.
     */
    public boolean switchCamera(int newCameraId)
    {
        cameraId = newCameraId;

        cameraHelper.release();
        cameraHelper.openCamera(newCameraId, rotation, this.width, this.height);
        startCapture();

        return true;
    }

    /**
     * Stops the audio thread first, so it stops reading, then the camera, the microphone and both
     * encoders; each is nulled so a second call does nothing.
     */
    public void stopAll()
    {
        if (audioThread != null)
        {
            audioThread.interrupt();
            audioThread = null;
        }

        if(cameraHelper != null)
        {
            cameraHelper.release();
        }

        if (audioRecord != null)
        {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        if (videoEncoder != null)
        {
            videoEncoder.stop();
            videoEncoder.cancel();
            videoEncoder = null;
        }

        if (audioEncoder != null)
        {
            audioEncoder.stop();
            audioEncoder.cancel();
            audioEncoder = null;
        }
        mediaFormat = null;
    }

    public void destroy()
    {
        // Cleared first so the audio loop sees the stop before its resources go away.
        running =false;
        stopAll();

        if (publisher != null)
        {
            publisher.close();
            publisher = null;
        }

        if(handler != null)
        {
            // Drops pending resend messages; with the handler nulled, a message still being
            // handled stops rescheduling.
            handler.removeMessages(1);
        }
        handler = null;
        deleteRecordFile();

        renderer = null;
    }

    public void onResume()
    {
        // The listener hears onPublishBack only after a real pause, not on a first resume.
        if (paused)
        {
            paused = false;
            if(callback != null)
            {
                callback.onPublishBack();
            }
        }

        // A resume gives the resend loop a fresh timeout period.
        timeoutCounter = 0;

        Logger.debug(logTag, "onResume...isConnected:" + ((publisher == null) ? false : publisher.isConnected()));
    }
    public void onPause()
    {
        paused = true;

        if(callback != null)
        {
            callback.onPublishLeave();
        }
        Logger.debug(logTag, "onPause...isConnected:" + ((publisher == null) ? false : publisher.isConnected()));
    }

    /**
     * Full setup runs when mediaFormat is null: formats, microphone, encoders and the audio thread
     * are built on the handler's thread, and the renderer is configured afterwards. Otherwise only
     * the renderer is reconfigured, as after a camera switch.
     */
    private void startCapture()
    {
        running = true;

        if(mediaFormat == null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mediaFormat = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
                    mediaFormat.setInteger("bitrate", 600000);  // 600kbps
                    mediaFormat.setInteger("frame-rate", 18); // 15 18 23 30
                    // The interval is in seconds, so at 18 frames per second about every 18th
                    // frame is a key frame.
                    mediaFormat.setInteger("i-frame-interval", 1);
                    mediaFormat.setInteger("max-input-size", 0); // only for decoder

                    MediaFormat aFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
                    // The stereo input mask stored here is read back as the AudioRecord channel
                    // config, so recording and encoding agree on two channels.
                    aFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
                    aFormat.setInteger("bitrate", 32000);  // 32kbps 64kbps 80kbps
                    // 使用双声道录制

                    int bufferSize = 0;
                    int audioSampleRate = aFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelConfig = aFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK);
                    int bitwidth = AudioFormat.ENCODING_PCM_16BIT;

                    // Smallest buffer Android accepts for 44100 Hz stereo 16-bit PCM.
                    bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, channelConfig, bitwidth);
                    try
                    {
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, audioSampleRate, channelConfig, bitwidth, bufferSize);
                        audioRecord.startRecording();

                        // Both encoders write to one muxer, so audio and video tags come out
                        // interleaved through a single FlvFileWriter.
                        FlvMuxer muxer = new FlvMuxer(new FlvFileWriter());
                        videoEncoder = EncoderBase.create(2, muxer);
                        audioEncoder = EncoderBase.create(3, muxer);

                        videoEncoder.configure(mediaFormat);
                        audioEncoder.configure(aFormat);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Without encoders nothing can be published, so the listener is told.
                        if (callback != null)
                        {
                            callback.onPublishError();
                        }
                        return;
                    }

                    // The audio thread starts only after the encoders exist, and the renderer is
                    // configured last, once videoEncoder is set.
                    audioThread = new AudioCaptureThread();
                    audioThread.start();

                    configureRenderer();  // 配置渲染
                }
            });
        }
        else
        {
            configureRenderer();  // 配置渲染
        }
    }

    /**
     * Reads videoEncoder and the camera's preview size, so it needs both the encoders and an open
     * camera.
     */
    private void configureRenderer()
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Configure the preview
        synchronized (renderer.getParameters())
        {
            // The parameters object is locked while all its fields change, and renderer.start runs
            // only after the lock is released.
            VideoRenderer.Parameters params = renderer.getParameters();

            Camera.Size size = cameraHelper.getPreviewSize();
            params.setColorFormat(videoEncoder.getCount());

            //content aspect
            params.setInputSize(size.width, size.height);

            params.setOutputSize(videoWidth, videoHeight);
            params.setFrameRate(18);

            params.setOutputEnabled(true);

            // 前置摄像头且安装角度为270度时翻转
            if(cameraId == 1 && cameraInfo.orientation == 270)
            {
                params.setFlip(true, true);
            }
            else
            {
                params.setFlip(false, false);
            }

            // 前置摄像头左右镜像
            params.setMirror((cameraId == 1));
        }
        renderer.start();
    }

    /**
     * Loops until running is cleared or the thread is interrupted, and returns at once when the
     * microphone is missing or no longer recording. Other errors are printed and the loop goes on.
     */
    class AudioCaptureThread extends Thread
    {
        AudioCaptureThread()
        {
            super("AudioRecordThread");
        }
        @Override
        public void run()
        {
            // 2048 bytes of 16-bit stereo are 512 sample frames, about 11.6 ms at 44100 Hz.
            final int BUFLEN = 2048;
            final byte[] buf = new byte[BUFLEN];
            while (running && !isInterrupted())
            {
                try
                {
                    // The field is copied into a local under the thread's own lock, so a field
                    // nulled by stopAll mid-pass is not read again.
                    AudioRecord r; synchronized (this) {  r = audioRecord; }

                    if (r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    {
                        int len = r.read(buf, 0, BUFLEN);
                        // Negative values are AudioRecord error codes and are skipped.
                        if (len >= 0)
                        {
                            EncoderBase encoder = null;
                            synchronized (this) {  encoder = audioEncoder;  }
                            if (encoder != null && videoReady)
                            {
                                synchronized (this)
                                {
                                    if(paused == false)
                                    {
                                        // Wall-clock milliseconds serve as the timestamp. copyOf
                                        // trims the block to the bytes read, 2048 or fewer, and
                                        // gives the encoder its own array while buf is reused.
                                        encoder.encodeFrame(System.currentTimeMillis(), Arrays.copyOf(buf, len));
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false when there is no video encoder or updateBitrate throws. The shared mediaFormat
     * is changed in place, so the new bitrate is kept for later use.
     */
    public boolean setBitrate(int bps)
    {
        boolean isOk = true;
        try
        {
            EncoderBase vencoder = videoEncoder;
            if(vencoder != null)
            {
                // The encoder holds mediaFormat itself and applies only a bitrate that differs
                // from it, so the new one comes in a format of its own.
                MediaFormat target = new MediaFormat();
                target.setInteger("bitrate", bps);
                try
                {
                    Logger.warn(logTag, "videoEncoder,reset bitrate:%d", bps);
                    vencoder.updateBitrate(target);
                    // Runs only after updateBitrate has returned, so an update that throws leaves
                    // mediaFormat and the analytics at the old value.
                    mediaFormat.setInteger("bitrate", bps);
                    StreamAnalytics.getInstance().setVideoBitrate(bps);
                }
                catch (Exception e)
                {
                    Logger.info(logTag, "_videoEncoder.setParameters failed", e);
                    isOk = false;
                }
            }
            else
            {
                isOk = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isOk = false;
        }

        return isOk;
    }
    /**
     * Renderer callbacks: onReady starts the camera preview into the renderer's input texture, and
     * onRelease stops it without closing the camera.
     */
    class RendererReadyListener implements VideoRenderer.ReadyListener
    {
        @Override
        public void onReady(VideoRenderer renderer)
        {
            try
            {
                timeoutCounter = 0;
                // 默认应用滤镜
                VideoFilters filters = VideoStreamRecorder.this.renderer.getFilters();
                filters.addFilter(0, VideoFilters.DEFAULT_FILTER);
                filters.setBeautifyLevel(0, 1);

                synchronized (this)
                {
                    try
                    {
                        cameraHelper.startPreview(renderer.getInputTexture());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // retry the preview without a texture
                        cameraHelper.startPreview(null);
                    }

                    // Hands QosController this recorder and the bitrate stored in mediaFormat,
                    // which setBitrate keeps up to date.
                    QosController.getInstance().setVideoRendererRecorder(VideoStreamRecorder.this, mediaFormat.getInteger("bitrate"));

                    Logger.debug(logTag, "onReady startPreview");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onRelease(VideoRenderer renderer)
        {
            synchronized (this)
            {
                if(cameraHelper != null)
                {
                    // The camera stays open, so a later onReady can restart the preview.
                    cameraHelper.stopPreview();
                }
                Logger.debug(logTag, "onUnready stopCamera");
            }
        }
    }

    /**
     * Receives each rendered output frame, copies it into a reusable array and passes it to the
     * video encoder; frames are dropped while no encoder exists.
     */
    class VideoFrameSink implements VideoRenderer.FrameListener
    {
        private long lastFpsSecond = System.currentTimeMillis()/1000;
        /**
         * Starts at one byte, so the first frame always allocates; it is reallocated only when the
         * frame size changes.
         */
        private byte[] pixelBuffer = new byte[1];

        @Override
        public void onFrame(long timestamp, ByteBuffer data, VideoRenderer renderer)
        {
            EncoderBase vencoder = videoEncoder;
            if (vencoder != null)
            {
                try
                {
                    // Set on every frame; the first one lets the audio thread begin encoding.
                    videoReady = true;
                    if (pixelBuffer.length != data.limit())
                        pixelBuffer = new byte[data.limit()];

                    // 从头开始读取数据
                    ((Buffer) data).position(0);
                    data.get(pixelBuffer);

                    vencoder.encodeFrame(timestamp, pixelBuffer);
                    long second = timestamp / 1000;
                    // Logs the renderer frame rate at most once per second of timestamps, when
                    // timestamp / 1000 moves on.
                    if (lastFpsSecond != second)
                    {
                        lastFpsSecond = second;
                        Logger.verbose(logTag, "fps: " + VideoStreamRecorder.this.renderer.getFramerate());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One video tag, held for the handler's resend loop.
     */
    class MediaPacket
    {
        public FlvTagHeader tagHeader;
        public AudioDataHeader dataHeader;
        public byte[] tagData;
    };
    /**
     * Sink for the shared muxer: each tag is appended to publish.flv in external storage and sent
     * to the publisher. If the file cannot be opened, fileStream stays null and tags are only
     * sent.
     */
    class FlvFileWriter implements FlvMuxer.FlvSink
    {
        FileOutputStream fileStream;

        FlvFileWriter()
        {
            try {
                fileStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/publish.flv"));
            } catch (FileNotFoundException e) {
            }
        }

        @Override
        public void onMetadata(FlvHeader h)
        {
            synchronized (this)
            {
                try
                {
                    if (fileStream != null)
                    {
                        // The FLV header goes to the file before any tag.
                        fileStream.write(h.encode());
                    }
                }
                catch (IOException e)
                {
                }
            }
        }

        @Override
        public void onAudioTag(FlvTagHeader h, AudioTagHeader a, byte[] data)
        {
            // Tags produced while paused are dropped, not queued.
            if(paused)
            {
                return;
            }

            try
            {
                synchronized (this)
                {
                    try
                    {
                        if (fileStream != null) {
                            // Each tag is written as header, body, then the trailing tag size that
                            // FLV keeps after every tag.
                            fileStream.write(h.encode());
                            fileStream.write(data);
                            fileStream.write(h.encodeTagSize());
                        }
                    } catch (IOException e)
                    {
                    }
                    // A file error is ignored, so the tag is still sent and counted by its body
                    // length.
                    if (publisher != null)
                    {
                        publisher.sendAudioTag(h, a, data);
                        StreamAnalytics.getInstance().addAudioBytes(data.length);
                        if (publisher.isConnected() == false)
                        {
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoTag(FlvTagHeader h, AudioDataHeader v, byte[] data)
        {
            // As with audio, video tags produced while paused are dropped.
            if(paused)
            {
                return;
            }
            try
            {
                synchronized (this)
                {
                    try
                    {
                        if (fileStream != null)
                        {
                            fileStream.write(h.encode());
                            fileStream.write(data);
                            fileStream.write(h.encodeTagSize());
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    if (publisher != null)
                    {
                        // Sent under the same lock as the file write, so audio and video tags
                        // reach the publisher one at a time.
                        publisher.sendVideoTag(h, v, data);
                        StreamAnalytics.getInstance().addVideoBytes(data.length);
                        if (publisher.isConnected() == false)
                        {
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onEnd()
        {
            synchronized (this)
            {
                // Closing and nulling under the lock means any later tag skips the file but is
                // still sent.
                if (fileStream != null)
                    try { fileStream.close(); } catch (IOException e) { e.printStackTrace(); }
                fileStream = null;
            }
        }
    }

    /**
     * Handler bound to the thread that built the recorder; startCapture posts its setup to it, and
     * message 1 drives the resend loop.
     */
    private void createHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                    {
                        // Runs only while there is a packet, a handler and a publisher; each pass
                        // counts one step towards the timeout.
                        if(currentPacket != null && handler != null && publisher != null)
                        {
                            boolean isReady = publisher.isConnected();
                            timeoutCounter++;
                            if(timeoutCounter > maxTimeoutCount)
                            {
                                // destroy closes the publisher and nulls the handler, so this pass
                                // returns at once instead of rescheduling.
                                destroy();
                                callback.onPublishTimeout();
                                return;
                            }


                            publisher.sendVideoTag(currentPacket.tagHeader, currentPacket.dataHeader, currentPacket.tagData);
                            // Resends the same packet every 50 ms until the counter passes its
                            // limit.
                            handler.sendEmptyMessageDelayed(1, retryIntervalMs);
                        }
                        break;

                    }
                }
            }
        };
    }

    /**
     * Same path FlvFileWriter writes to; a failure to delete is ignored.
     */
    private void deleteRecordFile()
    {
        try
        {
            File rtmpfile = new File(Environment.getExternalStorageDirectory().getPath()+"/publish.flv");
            if(rtmpfile.exists())
            {
                rtmpfile.delete();
            }
        }
        catch (Exception e)
        {
        }
    }
}
