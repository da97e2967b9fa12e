/*
 * Holds a version and audio and video presence flags and gets their encoded bytes from JNIHeader.
 */
package sdk.miraeye.flv;

public class FlvHeader
{
    private JNIHeader jniHeader;
    private int version;
    private boolean audioPresent;
    private boolean videoPresent;

    public FlvHeader()
    {
        // Defaults to both audio and video present, with version 1.
        this(true, true);
    }

    public FlvHeader(boolean audioPresent, boolean videoPresent)
    {
        this(1, audioPresent, videoPresent);
    }

    public FlvHeader(int version, boolean audioPresent, boolean videoPresent)
    {
        jniHeader = new JNIHeader();
        this.version = version;
        this.audioPresent = audioPresent;
        this.videoPresent = videoPresent;
    }

    public byte[] encode()
    {
        return jniHeader.encode(version, audioPresent, videoPresent);
    }
}
