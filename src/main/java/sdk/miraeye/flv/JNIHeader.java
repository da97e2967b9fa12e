/*
 * Loads the miraeyej library on first use and declares native size, decode and encode calls for
 * the header fields.
 */
package sdk.miraeye.flv;

class JNIHeader
{
    static
    {
        System.loadLibrary("miraeyej");
    }

    native int bytes();
    native int decode(byte[] bytes, int[] version, boolean[] audioPresent, boolean[] videoPresent);
    native byte[] encode(int version, boolean audioPresent, boolean videoPresent);
}
