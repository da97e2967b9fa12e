/*
 * Holds sound format, rate, size, type and packet type and encodes them through
 * JNIAudioDataHeader; AudioTagBuilder prepends the result to a body.
 */
package sdk.miraeye.flv;

public class AudioTagHeader
{
    private int soundFormat;
    private int soundRate;
    private int soundSize;
    private int soundType;
    private int aacPacketType;
    private JNIAudioDataHeader jniHeader;

    public AudioTagHeader()
    {
        this(0);
    }

    public AudioTagHeader(int aacPacketType)
    {
        // Defaults to sound format 10, rate 3, size 1 and type 1; the no-argument constructor also
        // uses packet type 0.
        this(10, 3, 1, 1, aacPacketType);
    }

    public AudioTagHeader(int soundFormat, int soundRate, int soundSize, int soundType, int aacPacketType)
    {
        jniHeader = new JNIAudioDataHeader();
        this.soundFormat = soundFormat;
        this.soundRate = soundRate;
        this.soundSize = soundSize;
        this.soundType = soundType;
        this.aacPacketType = aacPacketType;
    }

    public int getAacPacketType()
    {
        return aacPacketType;
    }

    public byte[] encode()
    {
        return jniHeader.encode(soundFormat, soundRate, soundSize, soundType, aacPacketType);
    }
}
