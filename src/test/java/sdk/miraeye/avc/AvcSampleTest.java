/*
 * Splits one Annex-B buffer with NalDecoder into three NAL units, SPS, PPS and IDR slice, with no
 * start codes. It then checks that SampleWriter writes the slice behind a 4-byte big-endian
 * length. It also checks that DecoderConfig builds the decoder configuration record from the SPS
 * and PPS, with the profile, compatibility and level copied from SPS bytes 1 to 3.
 */
package sdk.miraeye.avc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvcSampleTest {
    // Annex-B as the encoder hands it out: SPS and PPS after 4-byte start codes, a slice after a
    // 3-byte one.
    private static final byte[] ANNEX_B = {
            0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f,
            0, 0, 0, 1, 0x68, (byte) 0xce,
            0, 0, 1, 0x65, 0x11, 0x22 };

    @Test
    public void annexBBecomesLengthPrefixedSampleAndDecoderConfig() throws Exception {
        NalDecoder decoder = new NalDecoder();
        decoder.decode(ANNEX_B, true);
        // Both the 4-byte and the 3-byte start codes are recognised, so three units come out.
        assertEquals(3, decoder.count());
        NalUnit sps = decoder.nextUnit();
        NalUnit pps = decoder.nextUnit();
        NalUnit slice = decoder.nextUnit();
        // The type is the low 5 bits of the first byte: 0x67 & 0x1f = 7, 0x68 gives 8 and 0x65
        // gives 5.
        assertEquals(7, sps.nalType());
        assertEquals(8, pps.nalType());
        assertEquals(5, slice.nalType());

        SampleWriter sample = new SampleWriter();
        sample.addNalu(slice);
        // The slice is 3 bytes (0x65 0x11 0x22), so the prefix is 0, 0, 0, 3.
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 0x65, 0x11, 0x22 }, sample.encode());

        DecoderConfig config = new DecoderConfig();
        config.setConfigurationVersion(1);
        config.setProfileIndicator(sps.getData()[1] & 0xff);
        config.setProfileCompatibility(sps.getData()[2] & 0xff);
        config.setLevelIndicator(sps.getData()[3] & 0xff);
        config.setLengthSize(4);
        config.setSps(sps.getData());
        config.setPps(pps.getData());
        // The expected bytes are: version 1; then 0x42, 0xc0, 0x1f; then 0xff, which is 0xfc | (4
        // − 1); then 0xe1, which is 0xe0 | 1 SPS; then SPS length 0, 4 and the SPS; then PPS count
        // 1, length 0, 2 and the PPS.
        assertArrayEquals(new byte[] { 1, 0x42, (byte) 0xc0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, 4,
                0x67, 0x42, (byte) 0xc0, 0x1f, 1, 0, 2, 0x68, (byte) 0xce }, config.encode());
    }
}
