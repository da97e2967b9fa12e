package sdk.miraeye.codec;

import android.media.MediaFormat;

/** Interface for receiving data. */
public interface EncoderSink {
    /** Called when a buffer is ready to be read. */
    void onOutput(MediaFormat format, int flags, long time, long compositionTime, byte[] data);

    /**
     * End of stream. FlvMuxer passes it to its FlvSink while holding its lock.
     */
    void onEnd();
}
