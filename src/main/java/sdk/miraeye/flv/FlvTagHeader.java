/*
 * Holds a tag's filtered flag, type, timestamp and data size and encodes them through
 * JNITagHeader, either as the tag header or as a tag size value.
 */
package sdk.miraeye.flv;

public class FlvTagHeader
{
    private JNITagHeader jniTagHeader;
    private boolean filtered;
    private int tagType;
    private long timestamp;
    private int dataSize;

    public FlvTagHeader()
    {
        // Defaults to tag type 8, timestamp 0, data size 0 and filtered false.
        this(8, 0L, 0);
    }

    public FlvTagHeader(int tagType, long timestamp, int dataSize)
    {
        this(false, tagType, timestamp, dataSize);
    }

    public FlvTagHeader(boolean filtered, int tagType, long timestamp, int dataSize)
    {
        jniTagHeader = new JNITagHeader();
        this.filtered = filtered;
        this.tagType = tagType;
        this.timestamp = timestamp;
        this.dataSize = dataSize;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public byte[] encode()
    {
        return jniTagHeader.encode(filtered, tagType, timestamp, dataSize);
    }

    /**
     * Uses the same four fields as encode but asks the native side for the tag size bytes instead.
     */
    public byte[] encodeTagSize()
    {
        return jniTagHeader.encodeTagSize(filtered, tagType, timestamp, dataSize);
    }
}
