/*
 * Runs a native video encoder on a worker thread fed by a bounded frame queue. The native handle
 * is made at construction; configure records device details in StatsLogger, sets the handle up
 * from the MediaFormat and starts the thread. encodeFrame drops frames that arrive faster than the
 * configured rate. updateBitrate enqueues a reset marker that makes run flush pending output,
 * replace the handle and reconfigure it, in queue order. Encoded buffers reach the EncoderSink
 * flagged 16, plus 1 for key frames, and a config buffer flagged 18 goes ahead of the first frame
 * after each configuration.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class VideoEncoder extends EncoderBase implements Runnable {
    private MediaFormat format;
    private JNIAvVideoEncoder encoder;
    private long handle;
    private BlockingQueue<InputFrame> frameQueue;
    /**
     * Output buffer offered to each native encode or flush and replaced by the array it returns;
     * only the first outputLength[0] bytes are valid, so each result is copied before it reaches
     * the sink.
     */
    private byte[] lastOutput;
    private Thread thread;
    /**
     * Set again on every reset so the new encoder's config is sent before its next frame.
     */
    private boolean needConfig = true;
    private boolean running = true;
    private EncoderSink sink;
    private FrameRateGate limiter;
    private StatsLogger stats = null;

    VideoEncoder(EncoderSink sink) {
        this.sink = sink;
        lastOutput = new byte[1024];
        // At most 10 frames can wait; when the queue is full, encodeFrame blocks the producer.
        frameQueue = new LinkedBlockingQueue<>(10);
        encoder = new JNIAvVideoEncoder();
        // The native handle exists from construction, so configure only has to set it up.
        handle = encoder.create();
        stats = new StatsLogger("av_video");
    }

    @Override
    public void configure(MediaFormat format) throws IOException {
        this.format = format;
        stats.addEntry("sdk ver", Build.VERSION.RELEASE);
        stats.addEntry("manufacturer", Build.MANUFACTURER);
        stats.addEntry("model", Build.MODEL);
        stats.addEntry("analyzer", analyzer.getReport());
        configure();
        thread = new Thread(this, "AvVideoEncoder");
        thread.start();
    }

    private void configure() throws IOException {
        encoder.setDimension(handle, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        int bitrate = 512000;
        int frameRate = 20;
        // Defaults are 512000 bps, 20 fps and a key frame every 40 frames, which is two seconds at
        // 20 fps.
        int keyFrameInterval = 2 * 20;
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            // Converts seconds to frames using the frame rate chosen above: 3 s at 25 fps gives
            // 75.
            keyFrameInterval = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * frameRate;
        }
        // encodeFrame uses this gate to drop input arriving faster than frameRate.
        limiter = new FrameRateGate(frameRate);
        encoder.setBitrate(handle, bitrate);
        encoder.setFrameRate(handle, frameRate, 1);
        encoder.setKeyFrameInterval(handle, keyFrameInterval);
        if (!encoder.prepare(handle)) {
            throw new IOException();
        }
    }

    /**
     * Acts only on a bitrate in 1..3200000 that differs from the current one, and writes it into
     * this.format so the next configure uses it. Example: with 512000 current, a request for
     * 800000 signals, while 4000000 or the same 512000 is ignored.
     */
    @Override
    public void updateBitrate(MediaFormat format) throws IOException {
        // Check if typical changes are requested.
        boolean signal = false;
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            int targetBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            if (targetBitrate > 0 && targetBitrate <= 3200000) {
                if (!this.format.containsKey(MediaFormat.KEY_BIT_RATE)
                        || targetBitrate != this.format.getInteger(MediaFormat.KEY_BIT_RATE)) {
                    this.format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
                    signal = true;
                }
            }
        }

        // Signal to re-configure.
        if (signal) {
            try {
                // The marker is queued behind frames already waiting, so those are still encoded
                // with the old settings.
                frameQueue.put(new InputFrame(0, null, true));
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void encodeFrame(long time, byte[] data) {
        // Until configure builds the limiter, every frame is queued.
        if (limiter == null || limiter.shouldEmit()) {
            try {
                frameQueue.put(new InputFrame(time, data));
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void stop() {
        // Same order as AudioEncoder.stop: clear running, drop queued frames, interrupt, join,
        // then release.
        if (thread != null) {
            running = false;
            frameQueue.clear();
            thread.interrupt();
            joinUntilEnded(thread);
        }
        if(encoder != null){
            encoder.release(handle);
            encoder = null;
            handle = 0;

        }
    }

    @Override
    public void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    @Override
    public void run() {
        long[] pts = new long[1], dts = new long[1];
        boolean[] isKeyFrame = new boolean[1];
        int[] outputLength = new int[1];

        while (running) {
            try {
                // 10000 microseconds is 10 ms, so running is rechecked at least that often.
                InputFrame data = frameQueue.poll(10000, TimeUnit.MICROSECONDS);
                if (data != null) {
                    if (data.isReset()) {
                        // Drains the remaining output under the old settings, then swaps in a
                        // reconfigured handle.
                        flushEncoder();
                        needConfig = true;
                        continue;
                    }
                    byte[] temp = encoder.encode(handle, data.getData(), data.getTimestamp(), lastOutput, outputLength, pts, dts, isKeyFrame);
                    // A null or empty result is skipped without sending anything.
                    if (temp == null || temp.length == 0) {
                        continue;
                    }
                    lastOutput = temp;
                    // 16: video, 1: key frame
                    int flags = 16;
                    if (isKeyFrame[0]) {
                        flags |= 1;
                    }
                    if (needConfig) {
                        needConfig = false;
                        byte[] config = encoder.getCodecConfig(handle);
                        // 16: video, 2: codec config
                        sink.onOutput(format, 18, dts[0], 0, config);
                    }
                    // The composition time is pts minus dts: pts 120 and dts 80 give 40.
                    sink.onOutput(format, flags, dts[0], pts[0] - dts[0], Arrays.copyOf(lastOutput, outputLength[0]));
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Calls flush until it returns nothing, sending each buffer flagged 17 (16 | 1) for key frames
     * or 16 otherwise. It then releases the handle and builds a fresh one from this.format; a
     * configure failure is only printed.
     */
    private void flushEncoder() {
        long[] pts = new long[1], dts = new long[1];
        int[] outputLength = new int[1];
        boolean[] isKeyFrame = new boolean[1];

        while (true) {
            byte[] temp = encoder.flush(handle, lastOutput, outputLength, pts, dts, isKeyFrame);
            if (temp == null || temp.length == 0) {
                break;
            }
            lastOutput = temp;
            int flags = isKeyFrame[0] ? 17 : 16;
            sink.onOutput(format, flags, dts[0], pts[0] - dts[0], Arrays.copyOf(lastOutput, outputLength[0]));
        }

        encoder.release(this.handle);

        // configure also replaces limiter, so rate gating follows the new frame rate.
        encoder = new JNIAvVideoEncoder();
        this.handle = encoder.create();

        try {
            configure();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
