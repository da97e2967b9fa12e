/*
 * Declares native video decoder calls from the miraeyej library; create returns the handle that
 * the other calls take as self.
 */
package sdk.miraeye.codec;

public class JNIAvVideoDecoder {
    static {
        System.loadLibrary("miraeyej");
    }

    native public long create();
    native public boolean prepare(long self);
    native public int getFormat(long self,int []data);
    native public byte[] decode(long self, byte [] input, long pts, byte [] outputBuf, long[] codes);
    native public byte[] flush(long self, byte [] outputBuf, long[] codes);
    native public boolean release(long self);
}
