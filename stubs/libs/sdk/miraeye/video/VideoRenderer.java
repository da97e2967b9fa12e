// Stand-in for the GL renderer sdk.miraeye.video.VideoRenderer (camera texture -> filters -> frames
// read back for the encoder), which is not in the sources. It draws nothing and makes no GL calls:
// start() reports ready on the main thread, as the real one does once its GL surface is up, and
// then hands the frame listener one frame per 1/frameRate s while output is enabled, stamped with
// wall-clock ms, in the output size (I420 layout, width*height*3/2 bytes; a moving luma ramp on
// grey chroma) — the way the real renderer hands the recorder what it read back.
package sdk.miraeye.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import java.nio.ByteBuffer;

public class VideoRenderer extends TextureView {
    public interface ReadyListener {
        void onReady(VideoRenderer renderer);

        void onRelease(VideoRenderer renderer);
    }

    public interface FrameListener {
        void onFrame(long timestampMs, ByteBuffer frame, VideoRenderer renderer);
    }

    /** Set under synchronized(getParameters()); read by each frame. */
    public static class Parameters {
        private int colorFormat;
        private int inputWidth, inputHeight;
        private int outputWidth = 368, outputHeight = 640;
        private int frameRate = 18;
        private boolean outputEnabled;
        private boolean flipH, flipV;
        private boolean mirror;

        public void setColorFormat(int colorFormat) {
            this.colorFormat = colorFormat;
        }

        public void setInputSize(int width, int height) {
            inputWidth = width;
            inputHeight = height;
        }

        public void setOutputSize(int width, int height) {
            outputWidth = width;
            outputHeight = height;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        public void setOutputEnabled(boolean enabled) {
            outputEnabled = enabled;
        }

        public void setFlip(boolean horizontal, boolean vertical) {
            flipH = horizontal;
            flipV = vertical;
        }

        public void setMirror(boolean mirror) {
            this.mirror = mirror;
        }
    }

    private final Parameters parameters = new Parameters();
    private final VideoFilters filters = new VideoFilters();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReadyListener readyListener;
    private FrameListener frameListener;
    private SurfaceTexture inputTexture;
    private HandlerThread thread;
    private Handler frameHandler;
    private int frameCount;
    private int framerate;
    private long fpsSecond;
    private int fpsCount;

    public VideoRenderer(Context context) {
        super(context);
    }

    public VideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnReadyListener(ReadyListener listener) {
        readyListener = listener;
    }

    public void setOnFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public VideoFilters getFilters() {
        return filters;
    }

    /** Where the camera previews to. */
    public synchronized SurfaceTexture getInputTexture() {
        if (inputTexture == null) {
            inputTexture = new SurfaceTexture(0);
        }
        return inputTexture;
    }

    /** Frames handed out in the last whole second. */
    public int getFramerate() {
        return framerate;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("VideoRenderer");
        thread.start();
        frameHandler = new Handler(thread.getLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (readyListener != null) {
                    readyListener.onReady(VideoRenderer.this);
                }
            }
        });
        frameHandler.post(frameTask);
    }

    public void stop() {
        synchronized (this) {
            if (thread == null) {
                return;
            }
            frameHandler.removeCallbacksAndMessages(null);
            thread.quitSafely();
            thread = null;
            frameHandler = null;
        }
        if (readyListener != null) {
            readyListener.onRelease(this);
        }
    }

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            int width, height, rate;
            boolean enabled;
            synchronized (parameters) {
                width = parameters.outputWidth;
                height = parameters.outputHeight;
                rate = parameters.frameRate > 0 ? parameters.frameRate : 18;
                enabled = parameters.outputEnabled;
            }
            long now = System.currentTimeMillis();
            FrameListener l = frameListener;
            if (enabled && l != null && width > 0 && height > 0) {
                l.onFrame(now, drawFrame(width, height), VideoRenderer.this);
                countFrame(now);
            }
            synchronized (VideoRenderer.this) {
                if (frameHandler != null) {
                    frameHandler.postDelayed(this, 1000 / rate);
                }
            }
        }
    };

    private ByteBuffer drawFrame(int width, int height) {
        int lumaSize = width * height;
        ByteBuffer frame = ByteBuffer.allocate(lumaSize * 3 / 2);
        int shift = frameCount++ * 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame.put((byte) (x + shift));
            }
        }
        while (frame.hasRemaining()) {
            frame.put((byte) 128);
        }
        frame.flip();
        return frame;
    }

    private void countFrame(long now) {
        long second = now / 1000;
        if (second != fpsSecond) {
            framerate = fpsCount;
            fpsCount = 0;
            fpsSecond = second;
        }
        fpsCount++;
    }
}
