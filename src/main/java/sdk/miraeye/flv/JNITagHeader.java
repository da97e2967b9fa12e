/*
 * Loads the miraeyej library on first use and declares native calls that give byte sizes and
 * encode or decode a tag header and its tag size.
 */
package sdk.miraeye.flv;

class JNITagHeader
{
    static
    {
        System.loadLibrary("miraeyej");
    }

    native int tagSizeBytes();
    native int bytes();
    native int decode(byte[] bytes, boolean[] filtered, int[] tagType, long[] timestamp, int[] dataSize);
    native int decodeTagSize(byte[] bytes);
    native byte[] encode(boolean filtered, int tagType, long timestamp, int dataSize);
    native byte[] encodeTagSize(boolean filtered, int tagType, long timestamp, int dataSize);
}
