/*
 * Native audio encoder calls from the miraeyej library; AudioEncoder calls create, the three
 * setters and prepare before encode, getCodecConfig and release.
 */
package sdk.miraeye.codec;

class JNIAvAudioEncoder {
    static {
        System.loadLibrary("miraeyej");
    }

    native long create();
    native void setBitrate(long self, int bitrate);
    native void setSampleRate(long self, int sampleRate);
    native void setChannelCount(long self, int channelCount);
    native boolean prepare(long self);
    native byte[] encode(long self, byte [] input, long playTime, long [] pts, byte [] output);
    native boolean release(long self);
    native byte[] getCodecConfig(long self);
}
