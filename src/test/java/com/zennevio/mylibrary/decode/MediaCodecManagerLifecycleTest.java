/*
 * Checks the manager's state machine without frames: Start, Pause, Resume and Stop move between
 * the DECODE_ statuses, Start while paused is ignored, Stop frees the UDP port and the singleton,
 * and a Start whose bind fails leaves the manager stopped and can be retried.
 */
package com.zennevio.mylibrary.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecManagerLifecycleTest {

    /**
     * The OS picks a free loopback port, which is released again when the socket closes.
     */
    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A socket closed while its receiver is blocked frees the port when that receive ends. */
    static void bindWithin2s(int port) throws Exception {
        // Up to 101 tries, 20 ms apart (about 2 s), and the last BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
                return;
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void startPauseResumeStop() throws Exception {
        int port = freePort();
        MediaCodecManager manager = MediaCodecManager.getInstance();
        // A null callback is accepted.
        manager.Start("127.0.0.1", port, null);
        assertEquals(MediaCodecManager.DECODE_START, manager.getPlayStatus());
        byte[] frameBuffer = manager.GetFrameBuffer();
        // No frame has come yet, so there are no planes to join.
        assertNull(manager.GetFrameYUVBuffer());

        manager.Pause();
        assertEquals(MediaCodecManager.DECODE_PAUSE, manager.getPlayStatus());
        int otherPort = freePort();
        // Start while paused is ignored: the status stays paused and the frame buffer is the same
        // object.
        manager.Start("127.0.0.1", otherPort, null);
        assertEquals(MediaCodecManager.DECODE_PAUSE, manager.getPlayStatus());
        assertSame(frameBuffer, manager.GetFrameBuffer());
        // This bind would throw if the ignored Start had bound otherPort.
        new DatagramSocket(otherPort, InetAddress.getLoopbackAddress()).close();

        manager.Resume();
        assertEquals(MediaCodecManager.DECODE_START, manager.getPlayStatus());
        manager.Stop();
        assertEquals(MediaCodecManager.DECODE_STOP, manager.getPlayStatus());
        bindWithin2s(port);
        // Stop clears the singleton, so the next getInstance builds a new manager.
        assertNotSame(manager, MediaCodecManager.getInstance());
    }

    @Test
    public void failedBindLeavesStopAndStartCanBeTriedAgain() throws Exception {
        MediaCodecManager manager = MediaCodecManager.getInstance();
        int port;
        try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = taken.getLocalPort();
            // The port is still held by taken, so the bind inside Start fails and the status stays
            // DECODE_STOP.
            manager.Start("127.0.0.1", port, null);
            assertEquals(MediaCodecManager.DECODE_STOP, manager.getPlayStatus());
        }
        // taken was closed when the try block ended, so this retry binds.
        manager.Start("127.0.0.1", port, null);
        assertEquals(MediaCodecManager.DECODE_START, manager.getPlayStatus());
        manager.Stop();
    }
}
