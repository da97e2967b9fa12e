/*
 * Carries one queued entry to the encoder worker: a timestamp with frame bytes, or a reset marker
 * (usually with null data) that asks the worker to rebuild its codec.
 */
package sdk.miraeye.codec;

class InputFrame
{
    private long timestamp;
    private byte[] data;

    public InputFrame(long timestamp, byte[] data)
    {
        this(timestamp, data, false);
    }

    private boolean reset;
    public InputFrame(long timestamp, byte[] data, boolean reset) {
        this.timestamp = timestamp;
        this.data = data;
        this.reset = reset;
    }

    public boolean isReset() {
        return reset;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public byte[] getData()
    {
        return data;
    }

}
