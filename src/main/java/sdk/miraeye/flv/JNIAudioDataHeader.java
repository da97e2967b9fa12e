/*
 * Loads the miraeyej native library when the class is first initialized and declares native encode
 * and decode for audio data header fields.
 */
package sdk.miraeye.flv;

class JNIAudioDataHeader
{
    static
    {
        System.loadLibrary("miraeyej");
    }

    native int decode(byte[] bytes, int[] soundFormat, int[] soundRate, int[] soundSize, int[] soundType, int[] aacPacketType);
    native byte[] encode(int soundFormat, int soundRate, int soundSize, int soundType, int aacPacketType);
}
