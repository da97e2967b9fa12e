package sdk.miraeye.codec;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * The static analyzer is shared by all encoders and stays null until init() runs.
 */
public abstract class EncoderBase
{
    static VideoCodecAnalyzer analyzer = null;
    public abstract void configure(MediaFormat format) throws IOException;
    public abstract void stop();
    public abstract void cancel();
    public abstract void encodeFrame(long timestamp, byte[] data);
    public abstract int getCount();
    public abstract void updateBitrate(MediaFormat format) throws IOException;

    /**
     * Waits until the worker has ended, even when the calling thread is interrupted meanwhile, so
     * a release after it never frees what the worker still uses; the caller's interrupt is kept.
     */
    static void joinUntilEnded(Thread thread)
    {
        boolean interrupted = false;
        while (thread.isAlive())
        {
            try { thread.join(); } catch (InterruptedException e) { interrupted = true; }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Types 1 to 3 always pick a fixed encoder, and any other type throws.
     */
    public static EncoderBase create(int type, EncoderSink sink) throws IllegalArgumentException
    {
        EncoderBase encoder;
        switch(type)
        {
            case 0:
                // hardware encoder only when the analyzer is enabled and ready
                if((analyzer == null) || !analyzer.isEnabled() || !analyzer.isReady())
                    encoder = new VideoEncoder(sink);
                else
                    encoder = new HardwareMediaEncoder(sink);
                break;
            case 1:
                encoder = new HardwareMediaEncoder(sink);
                break;
            case 2:
                encoder = new VideoEncoder(sink);
                break;
            case 3:
                encoder = new AudioEncoder(sink);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return encoder;
    }

    /**
     * Runs only once. With a null listener, notifyListener reports nothing.
     */
    public static void init()
    {
        if (analyzer == null) {
            analyzer = new VideoCodecAnalyzer(null);
            analyzer.notifyListener();
        }
    }
}
