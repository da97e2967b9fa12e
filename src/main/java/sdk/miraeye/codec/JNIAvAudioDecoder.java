/*
 * Declares native audio decoder calls from the miraeyej library, loaded when the class
 * initializes; create returns a handle that the other calls take as self.
 */
package sdk.miraeye.codec;

public class JNIAvAudioDecoder {
    static {
        System.loadLibrary("miraeyej");
    }

    native long create();
    native boolean setConfig(long self, byte[] config);
    native boolean prepare(long self);
    native byte[] decode(long self, byte[] input, long playTime, int [] size, byte[] output, long[] pts);
    native byte[] flush(long self, int [] size, byte[] output, long[] pts);
    native boolean release(long self);
    native int getMediaInfo(long self,int[]sample);
}
