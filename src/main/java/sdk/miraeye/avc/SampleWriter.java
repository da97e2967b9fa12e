package sdk.miraeye.avc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes NAL units as one AVC sample (ISO/IEC 14496-15): each unit led by its 4-byte big-endian
 * length, the length size the decoder config announces.
 */
public class SampleWriter {
    private final List<NalUnit> units = new ArrayList<>();

    public void addNalu(NalUnit unit) {
        units.add(unit);
    }

    /** Units added so far. */
    public int sampleCount() {
        return units.size();
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (NalUnit unit : units) {
            byte[] data = unit.getData();
            int n = data.length;
            out.write(n >>> 24);
            out.write(n >>> 16);
            out.write(n >>> 8);
            out.write(n);
            out.write(data, 0, n);
        }
        return out.toByteArray();
    }
}
