package com.zennevio.mylibrary.example;

import com.zennevio.mylibrary.decode.MediaCodecManager;
import com.zennevio.mylibrary.decode.callback.ResultCallback;
import com.zennevio.mylibrary.stubs.StandInCamera;
import com.zennevio.mylibrary.stubs.StandInDecoder;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host engine's part: starts the manager on a local port, has the camera stand-in send a
 * few frames of -Dwidth x -Dheight (320x240 by default) and prints what the host gets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        StandInDecoder.install();
        MediaCodecManager manager = MediaCodecManager.getInstance();
        int port;
        // Binding port 0 and closing the socket gives a port number that was free a moment ago,
        // which Start then binds.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        manager.Start("127.0.0.1", port, new ResultCallback() {
            @Override
            public void resultCall(int status) {
                System.out.printf("frame %dx%d: Y %d, U %d, V %d%n", manager.GetVideoWidth(), manager.GetVideoHeight(),
                        manager.GetFrameYBuffer()[0] & 0xff, manager.GetFrameUBuffer()[0] & 0xff,
                        manager.GetFrameVBuffer()[0] & 0xff);
            }

            @Override
            public void widthHeightChange(int width, int height) {
                System.out.printf("widthHeightChange %dx%d%n", width, height);
            }
        });
        StandInCamera camera = new StandInCamera();
        int width = Integer.getInteger("width", 320);
        int height = Integer.getInteger("height", 240);
        for (int i = 0; i < 5; i++) {
            // Colour changes from frame to frame: frame i has Y 40+40i and V 200-20i, so the last
            // one (i=4) is Y 200, U 90, V 120; the sleep gives the receiver time to decode before
            // the next frame.
            StandInCamera.send(camera.frame(width, height, 40 + 40 * i, 90, 200 - 20 * i), port);
            Thread.sleep(200);
        }
        manager.Stop();
    }
}
