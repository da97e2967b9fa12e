/*
 * Loads the miraeyej library on first use and declares native encode and decode for the four video
 * data header fields.
 */
package sdk.miraeye.flv;

class JNIVideoDataHeader
{
    static
    {
        System.loadLibrary("miraeyej");
    }

    native int decode(byte[] bytes, int[] frameType, int[] codecId, int[] avcPacketType, long[] compositionTime);
    native byte[] encode(int frameType, int codecId, int avcPacketType, long compositionTime);
}
