package sdk.miraeye.avc;

import java.io.ByteArrayOutputStream;

/**
 * The AVCDecoderConfigurationRecord (ISO/IEC 14496-15 5.2.4.1) with one SPS and one PPS: the body
 * of the FLV AVC sequence header.
 */
public class DecoderConfig {
    private int configurationVersion = 1;
    private int profileIndicator;
    private int profileCompatibility;
    private int levelIndicator;
    private int lengthSize = 4;
    private byte[] sps;
    private byte[] pps;

    public void setConfigurationVersion(int version) {
        configurationVersion = version;
    }

    public void setProfileIndicator(int profile) {
        profileIndicator = profile;
    }

    public void setProfileCompatibility(int compatibility) {
        profileCompatibility = compatibility;
    }

    public void setLevelIndicator(int level) {
        levelIndicator = level;
    }

    /** Bytes of each NAL unit length in the samples: 1, 2 or 4. */
    public void setLengthSize(int size) {
        lengthSize = size;
    }

    public void setSps(byte[] sps) {
        this.sps = sps;
    }

    public void setPps(byte[] pps) {
        this.pps = pps;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(configurationVersion);
        out.write(profileIndicator);
        out.write(profileCompatibility);
        out.write(levelIndicator);
        out.write(0xfc | (lengthSize - 1));
        out.write(0xe0 | 1); // one SPS
        out.write(sps.length >>> 8);
        out.write(sps.length);
        out.write(sps, 0, sps.length);
        out.write(1); // one PPS
        out.write(pps.length >>> 8);
        out.write(pps.length);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }
}
