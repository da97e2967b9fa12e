/*
 * Runs a native audio encoder on its own worker thread. configure reads bitrate, sample rate and
 * channel count from the MediaFormat, falling back to 64000, 44100 and 2, sets up the native side
 * and starts the thread. encodeFrame only enqueues timestamped input frames. run takes frames from
 * the queue, sends the codec config ahead of the first encoded buffer, and passes each encoded
 * buffer to the EncoderSink with the timestamp the native side returns.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AudioEncoder extends EncoderBase implements Runnable {
    private MediaFormat format;
    private JNIAvAudioEncoder encoder = null;
    private long handle;
    private BlockingQueue<InputFrame> frameQueue = new LinkedBlockingDeque<>();
    private boolean running = true;
    private Thread thread = null;
    private boolean needConfig = true;
    private EncoderSink sink;
    private static final String TAG = AudioEncoder.class.toString();

    public AudioEncoder(EncoderSink dataSink) { sink = dataSink; }

    @Override
    public void configure(MediaFormat format) throws IOException {
        this.format = format;
        int bitRate = 64000;
        int sampleRate = 44100;
        int channels = 2;

        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        // Each configure makes a new native handle, and stop releases it.
        encoder = new JNIAvAudioEncoder();
        handle = encoder.create();
        encoder.setBitrate(handle, bitRate);
        encoder.setSampleRate(handle, sampleRate);
        encoder.setChannelCount(handle, channels);
        // A failed prepare throws before the thread starts, and the handle already created is left
        // for stop to release.
        if (!encoder.prepare(handle)) {
            throw new IOException();
        }
        // Reset to true so a configure after stop can run the loop again.
        running = true;
        thread = new Thread(this, "AvAudioEncoder");
        thread.start();
    }

    @Override
    public void updateBitrate(MediaFormat format) throws IOException {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void encodeFrame(long time, byte[] data) {
        try {
            // The deque is unbounded, so put never waits for space; an interrupt only logs, and
            // the frame is lost.
            frameQueue.put(new InputFrame(time, data));
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void stop() {
        if (thread != null) {
            // running is cleared before the interrupt so the loop exits instead of polling again;
            // the handle is released only after joinUntilEnded returns.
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
    public void run() {
        long[] pts = new long[1];
        byte[] temp = new byte[1];
        while (running) {
            InputFrame data = null;
            try {
                // 10000 microseconds is 10 ms, so running is rechecked at least that often; an
                // interrupt leaves data null.
                data = frameQueue.poll(10000, TimeUnit.MICROSECONDS);
            } catch (InterruptedException e) {
            }
            if (data != null) {
                // needConfig is never set back to true, so the config buffer goes out once per
                // instance, just ahead of the first frame's output.
                if (needConfig) {
                    needConfig = false;
                    // 8: audio, 2: codec config
                    sink.onOutput(format, 10, 0, 0,
                            encoder.getCodecConfig(handle));
                }
                // temp is both the output buffer handed to the native side and the result it
                // returns; a null result skips the sink and is passed back as the next buffer.
                temp = encoder.encode(handle, data.getData(), data.getTimestamp(), pts, temp);
                if (temp != null) {
                    // 8: audio
                    sink.onOutput(format, 8, pts[0], 0,
                            temp);
                }
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        stop();
        super.finalize();
    }
}
