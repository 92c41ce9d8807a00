package com.zennevio.mylibrary.stubs;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's H.264 decoder, which Robolectric's MediaCodec lacks: it decodes each
 * queued buffer with JCodec and writes the picture as COLOR_FormatYUV420SemiPlanar, the Y plane
 * and then U/V pairs.
 */
public class StandInDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    /** The Surface that each configure got, in order. */
    public final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    private H264Decoder decoder;
    private int width;
    private int height;

    /** Registers a new stand-in for video/avc; every MediaCodec created after this uses it. */
    public static StandInDecoder install() {
        StandInDecoder codec = new StandInDecoder();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1920 * 1088 * 3 / 2, codec));
        return codec;
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // The Surface is only recorded, and pixels are still written to the output buffer, whereas
        // a real MediaCodec decoder configured with a Surface renders there and gives no readable
        // output buffer.
        surfaces.add(surface);
        decoder = new H264Decoder();
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[][] buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420).getData();
        Picture picture = decoder.decodeFrame(in, buffer);
        if (picture == null) {
            return;
        }
        int stride = picture.getWidth();
        int w = picture.getCroppedWidth();
        int h = picture.getCroppedHeight();
        // JCodec keeps samples minus 128.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.put((byte) (picture.getPlaneData(0)[y * stride + x] + 128));
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                out.put((byte) (picture.getPlaneData(1)[y * stride / 2 + x] + 128));
                out.put((byte) (picture.getPlaneData(2)[y * stride / 2 + x] + 128));
            }
        }
    }
}
