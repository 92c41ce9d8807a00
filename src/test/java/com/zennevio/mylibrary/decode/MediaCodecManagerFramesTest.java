package com.zennevio.mylibrary.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.zennevio.mylibrary.decode.callback.ResultCallback;
import com.zennevio.mylibrary.stubs.StandInCamera;
import com.zennevio.mylibrary.stubs.StandInDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecManagerFramesTest {
    private final StandInCamera camera = new StandInCamera();
    /**
     * Sums the status values from resultCall; the tests expect this sum to equal the number of
     * frames sent.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Copy-on-write so callbacks can append while the test thread reads the list.
     */
    private final List<String> sizes = new CopyOnWriteArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void resultCall(int status) {
            frames.addAndGet(status);
        }

        @Override
        public void widthHeightChange(int width, int height) {
            sizes.add(width + "x" + height);
        }
    };
    /**
     * JUnit builds a new test object per test, and the previous tearDown's Stop means getInstance
     * gives each test a new manager.
     */
    private final MediaCodecManager manager = MediaCodecManager.getInstance();
    private int port;
    private StandInDecoder decoder;

    @Before
    public void setUp() throws Exception {
        decoder = StandInDecoder.install();
        port = MediaCodecManagerLifecycleTest.freePort();
    }

    @After
    public void tearDown() {
        manager.Stop();
    }

    /**
     * One camera is shared, so RTP sequence numbers keep rising across calls and the encoder is
     * rebuilt only when the size changes.
     */
    private void send(int count, int width, int height) throws Exception {
        for (int i = 0; i < count; i++) {
            StandInCamera.send(camera.frame(width, height, 200, 80, 160), port);
        }
    }

    /**
     * Polls for up to 500 x 20 ms = 10 s, then waits another 100 ms so that a surplus frame would
     * break the exact count check.
     */
    private void awaitFrames(int count) throws Exception {
        for (int i = 0; i < 500 && frames.get() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(count, frames.get());
    }

    private void assertPlanes(int width, int height) {
        assertEquals(width, manager.GetVideoWidth());
        assertEquals(height, manager.GetVideoHeight());
        // Y has one sample per pixel, and U and V one per 2x2 block: 320x240 gives 76800, 19200
        // and 19200 samples with expected values 200, 80 and 160.
        int[][] planes = {{width * height, 200}, {width * height / 4, 80}, {width * height / 4, 160}};
        byte[][] data = {manager.GetFrameYBuffer(), manager.GetFrameUBuffer(), manager.GetFrameVBuffer()};
        for (int p = 0; p < 3; p++) {
            assertEquals(planes[p][0], data[p].length);
            for (byte sample : data[p]) {
                // A tolerance of 4 allows for the encoder's loss.
                assertEquals(planes[p][1], sample & 0xff, 4);
            }
        }
    }

    @Test
    public void framesOverUdpGiveTheSentPicturesPlanes() throws Exception {
        manager.Start("127.0.0.1", port, callback);
        send(3, 320, 240);
        awaitFrames(3);
        assertEquals(List.of("320x240"), sizes);
        assertPlanes(320, 240);
        byte[] y = manager.GetFrameYBuffer();
        byte[] u = manager.GetFrameUBuffer();
        byte[] v = manager.GetFrameVBuffer();
        byte[] yuv = manager.GetFrameYUVBuffer();
        // The YUV buffer is the three planes back to back: Y, then U, then V.
        assertArrayEquals(y, Arrays.copyOfRange(yuv, 0, y.length));
        assertArrayEquals(u, Arrays.copyOfRange(yuv, y.length, y.length + u.length));
        assertArrayEquals(v, Arrays.copyOfRange(yuv, y.length + u.length, yuv.length));
        byte[] output = manager.GetFrameBuffer();
        assertArrayEquals(y, Arrays.copyOfRange(output, 0, y.length));
        // The frame buffer keeps Y first and then U/V pairs, so pair 1 sits at offsets 2 and 3
        // after Y.
        assertEquals(u[1], output[y.length + 2]);
        assertEquals(v[1], output[y.length + 3]);
    }

    @Test
    public void streamSizeReplacesTheStartingSize() throws Exception {
        manager.Start("127.0.0.1", port, 640, 480, callback);
        send(2, 320, 240);
        awaitFrames(2);
        // The 640x480 given to Start is never reported; only the stream's own size reaches
        // widthHeightChange.
        assertEquals(List.of("320x240"), sizes);
        assertPlanes(320, 240);
    }

    @Test
    public void decodeBufferIsDroppedBeforeStartAndDecodedAfter() throws Exception {
        for (byte[] packet : camera.frame(160, 96, 200, 80, 160)) {
            manager.DecodeBuffer(packet);
        }
        // Before Start, packets are dropped, so no 160-wide picture is decoded.
        assertNotEquals(160, manager.GetVideoWidth());
        manager.Start("127.0.0.1", port, callback);
        // A new camera restarts its encoder, so this frame carries its own SPS and PPS.
        StandInCamera started = new StandInCamera();
        for (int i = 0; i < 2; i++) {
            for (byte[] packet : started.frame(160, 96, 200, 80, 160)) {
                manager.DecodeBuffer(packet);
            }
        }
        // Checked without waiting, so DecodeBuffer has already decoded both frames by the time it
        // returns.
        assertEquals(2, frames.get());
        assertPlanes(160, 96);
    }

    @Test
    public void packetsSentWhilePausedAreDropped() throws Exception {
        manager.Start("127.0.0.1", port, callback);
        send(2, 320, 240);
        awaitFrames(2);
        manager.Pause();
        send(3, 320, 240);
        Thread.sleep(500);
        manager.Resume();
        // After Resume the count is still 2, and the final wait for exactly 4 shows that the three
        // frames sent while paused were never decoded later.
        assertEquals(2, frames.get());
        send(2, 320, 240);
        awaitFrames(4);
    }

    @Test
    public void sizeChangeRebuildsTheDecoderAndPlanes() throws Exception {
        manager.Start("127.0.0.1", port, callback);
        send(2, 320, 240);
        awaitFrames(2);
        // A new size makes the camera start a new stream with its own SPS, which should trigger a
        // second size callback and new plane sizes.
        send(2, 176, 144);
        awaitFrames(4);
        assertEquals(List.of("320x240", "176x144"), sizes);
        assertPlanes(176, 144);
    }

    @Test
    public void surfaceOverloadConfiguresEachDecoderWithThatSurface() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        manager.Start("127.0.0.1", port, surface, callback);
        send(2, 320, 240);
        awaitFrames(2);
        // This overload reports 1280x720 before any frame and then the stream's size, and the
        // decoder was configured once for each size, both times with the same Surface.
        assertEquals(List.of("1280x720", "320x240"), sizes);
        assertEquals(List.of(surface, surface), decoder.surfaces);
    }

    @Test
    public void sequenceGapsOfTwoToNineLogTheMissingNumbers() throws Exception {
        manager.Start("127.0.0.1", port, callback);
        for (int sequence : new int[] {100, 103, 113}) {
            // A header-only RTP packet: version 2, payload type 96 and a big-endian sequence
            // number. 100 to 103 skips two numbers, which are logged; 103 to 113 skips nine, and
            // the later jump back to the camera's sequence 1 is not logged either.
            byte[] header = {(byte) 0x80, 96, (byte) (sequence >> 8), (byte) sequence, 0, 0, 0, 0, 0, 0, 0, 0};
            StandInCamera.send(List.of(header), port);
        }
        send(2, 320, 240);
        awaitFrames(2);
        // Rate lines go to the same tag, so they are filtered out before comparing.
        List<String> lost = ShadowLog.getLogsForTag("----doRtpRev").stream().map(item -> item.msg)
               .filter(msg -> !msg.endsWith("rate/s")).collect(Collectors.toList());
        assertEquals(List.of("丢帧序列号：101", "丢帧序列号：102"), lost);
    }
}
