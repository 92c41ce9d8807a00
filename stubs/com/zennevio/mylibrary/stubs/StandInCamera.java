package com.zennevio.mylibrary.stubs;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the camera that sends the stream: it encodes pictures with JCodec's H264Encoder and
 * packs them as RTP (RFC 6184): single NAL unit packets, FU-A for NAL units over 1400 bytes, the
 * marker bit on a frame's last packet, sequence numbers counting up.
 */
public class StandInCamera {
    private static final int MAX_PAYLOAD = 1400;
    private H264Encoder encoder;
    private int encodedWidth;
    private int encodedHeight;
    private int sequence = 1;
    private int timestamp;

    /** One picture of a single colour (Y, U and V from 0 to 255) as RTP packets. */
    public List<byte[]> frame(int width, int height, int y, int u, int v) {
        if (encoder == null || width != encodedWidth || height != encodedHeight) {
            // A new size starts a new stream, whose first frame carries the SPS and PPS.
            encoder = H264Encoder.createH264Encoder();
            encodedWidth = width;
            encodedHeight = height;
        }
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        int[] colour = {y, u, v};
        for (int plane = 0; plane < 3; plane++) {
            Arrays.fill(picture.getPlaneData(plane), (byte) (colour[plane] - 128));
        }
        ByteBuffer encoded = encoder.encodeFrame(picture, ByteBuffer.allocate(width * height * 3 + 4096)).getData();
        List<ByteBuffer> nalUnits = H264Utils.splitFrame(encoded);
        List<byte[]> packets = new ArrayList<>();
        timestamp += 3000;
        for (int i = 0; i < nalUnits.size(); i++) {
            byte[] nal = new byte[nalUnits.get(i).remaining()];
            nalUnits.get(i).get(nal);
            boolean lastNal = i == nalUnits.size() - 1;
            if (nal.length <= MAX_PAYLOAD) {
                packets.add(packet(new byte[0], nal, 0, nal.length, lastNal));
                continue;
            }
            for (int offset = 1; offset < nal.length; offset += MAX_PAYLOAD) {
                int length = Math.min(MAX_PAYLOAD, nal.length - offset);
                boolean end = offset + length == nal.length;
                byte indicator = (byte) ((nal[0] & 0xe0) | 28);
                byte header = (byte) ((offset == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1f));
                packets.add(packet(new byte[] {indicator, header}, nal, offset, length, lastNal && end));
            }
        }
        return packets;
    }

    private byte[] packet(byte[] prefix, byte[] nal, int offset, int length, boolean marker) {
        ByteBuffer packet = ByteBuffer.allocate(12 + prefix.length + length);
        packet.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) sequence++);
        packet.putInt(timestamp).putInt(0x5354414e);
        return packet.put(prefix).put(nal, offset, length).array();
    }

    /** Sends the packets over UDP to 127.0.0.1:port. */
    public static void send(List<byte[]> packets, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (byte[] packet : packets) {
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
            }
        }
    }
}
