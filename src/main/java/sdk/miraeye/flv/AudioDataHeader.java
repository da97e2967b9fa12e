/*
 * Holds a frame type, codec id, packet type and composition time and turns them into header bytes
 * through JNIVideoDataHeader.encode. VideoTagBuilder puts those bytes in front of a tag body. The
 * setters can change fields after construction, and each encode call reads the current values.
 */
package sdk.miraeye.flv;

public class AudioDataHeader
{
    private JNIVideoDataHeader jniVideoHeader;
    private int frameType;
    private int codecId;
    private int avcPacketType;
    private long compositionTime;

    public AudioDataHeader()
    {
        // Defaults to frame type 1, packet type 0 and composition time 0.
        this(1, 0, 0L);
    }

    public AudioDataHeader(int frameType, int avcPacketType, long compositionTime)
    {
        // Codec id defaults to 7 when not given.
        this(frameType, 7, avcPacketType, compositionTime);
    }

    public AudioDataHeader(int frameType, int codecId, int avcPacketType, long compositionTime)
    {
        jniVideoHeader = new JNIVideoDataHeader();
        this.frameType = frameType;
        this.codecId = codecId;
        this.avcPacketType = avcPacketType;
        this.compositionTime = compositionTime;
    }

    public int getFrameType()
    {
        return frameType;
    }

    public void setFrameType(int frameType)
    {
        this.frameType = frameType;
    }

    public void setCodecId(int codecId)
    {
        this.codecId = codecId;
    }

    public int getAvcPacketType()
    {
        return avcPacketType;
    }

    public void setAvcPacketType(int packetType)
    {
        this.avcPacketType = packetType;
    }

    public void setCompositionTime(long compositionTime)
    {
        this.compositionTime = compositionTime;
    }

    public byte[] encode()
    {
        return jniVideoHeader.encode(frameType, codecId, avcPacketType, compositionTime);
    }
}
