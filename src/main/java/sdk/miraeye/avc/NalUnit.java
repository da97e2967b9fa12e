package sdk.miraeye.avc;

/**
 * One H.264 NAL unit: the header byte and the payload, without a start code.
 */
public class NalUnit {
    private final byte[] data;

    public NalUnit(byte[] data) {
        this.data = data;
    }

    /** 7 is an SPS, 8 a PPS, 5 an IDR slice. */
    public int nalType() {
        return data[0] & 0x1f;
    }

    public byte[] getData() {
        return data;
    }
}
