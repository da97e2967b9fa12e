/*
 * Native video encoder calls from the miraeyej library; VideoEncoder creates a handle, sets
 * dimension, bitrate, frame rate and key frame interval, prepares it, then encodes, flushes and
 * releases.
 */
package sdk.miraeye.codec;

class JNIAvVideoEncoder {
    static {
        System.loadLibrary("miraeyej");
    }

    native long create();
    native void setDimension(long self, int width, int height);
    native void setBitrate(long self, int bitrate);
    native void setFrameRate(long self, int numerator, int denominator);
    native void setKeyFrameInterval(long self, int interval);
    native void setThreadCount(long self, int n);
    native void setPixelFormat(long self, int format);
    native boolean prepare(long self);
    /**
     * The one-element arrays are outputs: VideoEncoder reads size[0] bytes of the returned array,
     * plus the pts, dts and key flag.
     */
    native byte[] encode(long self, byte [] input, long pts, byte [] outputBuf, int [] size,  long [] outputPts, long [] outputDts, boolean [] isKeyFrame);
    native byte[] flush(long self, byte [] outputBuf, int [] size,  long [] outputPts, long [] outputDts, boolean [] isKeyFrame);
    native boolean release(long self);
    native byte[] getCodecConfig(long self);
}
