/*
 * Feeds hand-built RTP packets straight to RtpParser.rtp2h264 and checks that single NAL units,
 * FU-A fragments and STAP-A aggregates give Annex B frames only at the marker packet, that widths
 * and heights are read from the SPS, and that header fields (CSRCs, extension, padding) are
 * skipped or rejected when the packet is too short.
 */
package com.zennevio.mylibrary.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpParserTest {
    // 176x144, picture order count type 1, with an emulation prevention byte.
    static final byte[] BASELINE_SPS = HexFormat.of().parseHex("6742c01ed0000186a08000222e066000030d40a0b139");
    // 1920x1088 cropped to 1080, with scaling lists.
    static final byte[] HIGH_SPS = HexFormat.of().parseHex(
            "67640028ad8a3c704c220a4924924924924924924924924924924924924924924924936501e0089f95");
    static final byte[] PPS = HexFormat.of().parseHex("68ce3c80");
    static final byte[] START_CODE = {0, 0, 0, 1};

    static byte[] rtp(int firstByte, boolean marker, byte[]... parts) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The fixed 12-byte header: the first byte comes from the caller (0x80 means version 2
        // with no padding, extension or CSRC), 0xe0 is the marker bit plus payload type 96 while
        // 0x60 is type 96 alone, then sequence 1, timestamp 9 and SSRC 1 2 3 4.
        packet.writeBytes(new byte[] {(byte) firstByte, (byte) (marker ? 0xe0 : 0x60), 0, 1, 0, 0, 0, 9, 1, 2, 3, 4});
        for (byte[] part : parts) {
            packet.writeBytes(part);
        }
        return packet.toByteArray();
    }

    static byte[] parse(byte[] packet) {
        return RtpParser.rtp2h264(packet, packet.length);
    }

    /**
     * Each NAL unit gets a 4-byte start code, which is the form the parser is expected to produce.
     */
    static byte[] annexB(byte[]... nalUnits) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] nal : nalUnits) {
            frame.writeBytes(START_CODE);
            frame.writeBytes(nal);
        }
        return frame.toByteArray();
    }

    @Test
    public void singleNalUnitsAndFuAFragmentsGiveTheSameFrameAtTheMarker() {
        byte[] idr = new byte[3000];
        for (int i = 0; i < idr.length; i++) {
            idr[i] = (byte) (i * 7 + 1);
        }
        idr[0] = 0x65;
        byte[] expected = annexB(BASELINE_SPS, PPS, idr);

        // NAL units are buffered until the marker packet, which returns SPS, PPS and IDR together.
        assertNull(parse(rtp(0x80, false, BASELINE_SPS)));
        assertNull(parse(rtp(0x80, false, PPS)));
        assertArrayEquals(expected, parse(rtp(0x80, true, idr)));
        assertEquals(176, RtpParser.getWidth());
        assertEquals(144, RtpParser.getHeight());

        assertNull(parse(rtp(0x80, false, BASELINE_SPS)));
        assertNull(parse(rtp(0x80, false, PPS)));
        // FU-A indicator: the IDR's NRI bits 0x60 plus type 28. The FU headers are 0x85 (start bit
        // 0x80, type 5), 0x05 (middle) and 0x45 (end bit 0x40), so the rebuilt NAL header is
        // 0x60|5 = 0x65 and byte 0 of idr is not sent.
        byte indicator = (byte) (0x60 | 28);
        assertNull(parse(rtp(0x80, false, new byte[] {indicator, (byte) 0x85}, Arrays.copyOfRange(idr, 1, 1400))));
        assertNull(parse(rtp(0x80, false, new byte[] {indicator, 0x05}, Arrays.copyOfRange(idr, 1400, 2800))));
        assertArrayEquals(expected, parse(rtp(0x80, true, new byte[] {indicator, 0x45}, Arrays.copyOfRange(idr, 2800, 3000))));
    }

    @Test
    public void stapAWithCsrcsExtensionAndPadding() {
        byte[] csrcs = new byte[8];
        byte[] extension = {0x10, 0x00, 0x00, 0x01, 9, 9, 9, 9};
        // STAP-A header type 24, then a 2-byte size ahead of each NAL unit; {0, 4} further on is
        // the PPS's size.
        byte[] stapA = {24, 0, (byte) HIGH_SPS.length};
        // With the P bit set, the last byte (3) gives how many bytes of padding, itself included,
        // the parser must drop.
        byte[] padding = {0, 0, 3};
        // V=2, P, X and two CSRCs
        byte[] packet = rtp(0xb2, true, csrcs, extension, stapA, HIGH_SPS, new byte[] {0, 4}, PPS, padding);
        assertArrayEquals(annexB(HIGH_SPS, PPS), parse(packet));
        assertEquals(1920, RtpParser.getWidth());
        assertEquals(1080, RtpParser.getHeight());
    }

    @Test
    public void packetShorterThanItsHeaderGivesNull() {
        // 11 bytes is one short of the fixed header.
        assertNull(parse(new byte[11]));
        // 0x82 claims two CSRCs (8 bytes), but only 4 bytes follow the fixed header.
        assertNull(parse(rtp(0x82, true, new byte[4])));
        // The extension header gives a length of 2 words (8 bytes), but only one byte follows it.
        assertNull(parse(rtp(0x90, true, new byte[] {0, 0, 0, 2, 0x65})));
    }
}
