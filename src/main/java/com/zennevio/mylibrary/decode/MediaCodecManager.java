/*
 * Keeps one process-wide manager that connects a socket receiver on an address and port to a
 * hardware AVC decoder, and tracks a play status. Each Start variant builds the decoder and a
 * receiver that hands packets to it, then binds the port. Only if binding succeeds does it mark
 * the manager started and submit the receiver to the ThreadManager pool. The frame getters read
 * the current decoder's last output and return null before any Start, while the video size comes
 * from the native parser. Stop releases the decoder, receiver and pool and drops the singleton, so
 * the next getInstance builds a fresh manager.
 */
package com.zennevio.mylibrary.decode;

import android.util.Log;
import android.view.Surface;

import com.zennevio.mylibrary.decode.callback.ResultCallback;
import com.zennevio.mylibrary.decode.hw.HGMediaCodec;
import com.zennevio.mylibrary.net.RtpSocketReceiverThread;

public class MediaCodecManager {
    HGMediaCodec hgMediaCodec;
    RtpSocketReceiverThread rtpSocketReceiverThread;
    /**
     * Cleared by Stop, so the manager returned after that starts again at DECODE_STOP with no
     * decoder.
     */
    static MediaCodecManager mInstance;

    public static MediaCodecManager getInstance() {
        // Locking on the class makes the null check and the creation one step, so two first
        // callers cannot build two managers.
        synchronized (MediaCodecManager.class) {
            if (mInstance == null) {
                mInstance = new MediaCodecManager();
            }
        }
        return mInstance;
    }

    /**
     * Only Stop brings this back to DECODE_STOP. A failed bind also leaves it there, so Start can
     * be called again.
     */
    int status = DECODE_STOP;
    public static final int DECODE_STOP = 0x0;
    public static final int DECODE_START = 0x1;
    public static final int DECODE_PAUSE = 0x02;

    /**
     * @param address      设备地址
     * @param port         端口号
     * @param resultCallback 解码回调接口
     */
    public void Start(String address, int port, ResultCallback resultCallback) {
        // A Start while running or paused is ignored, so the live decoder and receiver are never
        // replaced; Stop must come first.
        if (status == DECODE_START || status == DECODE_PAUSE) {
            return;
        }
        hgMediaCodec = new HGMediaCodec(resultCallback);
        rtpSocketReceiverThread = new RtpSocketReceiverThread(address, port, hgMediaCodec);
        // On failure nothing is submitted and status stays DECODE_STOP; the decoder built above is
        // replaced by the next Start.
        boolean initSuccess = rtpSocketReceiverThread.bindPort();
        if (initSuccess) {
            status = DECODE_START;
            ThreadManager.getInstance().addWorkStealingPool(rtpSocketReceiverThread);
        }
    }

    public void DecodeBuffer(byte[] bytes) {
        if (hgMediaCodec != null) {
            // Feeds a packet by hand through the same path the receiver uses, so the pause check
            // and the lazy decoder setup both apply; it is ignored before any Start.
            hgMediaCodec.doRtpRev(bytes);
        }
    }

    //以屏的宽高
    public void Start(String address, int port, int w, int h, ResultCallback resultCallback) {
        if (status == DECODE_START || status == DECODE_PAUSE) {
            return;
        }
        hgMediaCodec = new HGMediaCodec(resultCallback);
        rtpSocketReceiverThread = new RtpSocketReceiverThread(address, port, hgMediaCodec);
        boolean initSuccess = rtpSocketReceiverThread.bindPort();
        if (initSuccess) {
            status = DECODE_START;
            // These values only seed the first configure. The decoder is created on the first
            // packet with no surface, and it takes the parsed stream size whenever that size is
            // valid.
            hgMediaCodec.setWidth(w);
            hgMediaCodec.setHeight(h);
            ThreadManager.getInstance().addWorkStealingPool(rtpSocketReceiverThread);
        }
    }


    //以流的宽高
    public void Start(String address, int port, Surface surface, ResultCallback resultCallback) {
        if (status == DECODE_START || status == DECODE_PAUSE) {
            return;
        }
        hgMediaCodec = new HGMediaCodec(resultCallback);
        rtpSocketReceiverThread = new RtpSocketReceiverThread(address, port, hgMediaCodec);
        boolean initSuccess = rtpSocketReceiverThread.bindPort();
        Log.e("MediaCodec","===="+initSuccess);
        if (initSuccess) {
            status = DECODE_START;
            // Configures now at the current size, 1280x720 by default, so a later packet rebuilds
            // the decoder only if the parsed size differs.
            hgMediaCodec.initDecoder(false, surface);
            ThreadManager.getInstance().addWorkStealingPool(rtpSocketReceiverThread);
        }

    }

    public void Pause() {
        // Only the decoder stops taking packets. The receiver keeps running, and packets that
        // arrive meanwhile are dropped rather than queued.
        status = DECODE_PAUSE;
        hgMediaCodec.pause();
    }

    public void Resume() {
        status = DECODE_START;
        hgMediaCodec.resume();
    }

    public void Stop() {
        // Repeated Stop calls do nothing.
        if (status == DECODE_STOP) {
            return;
        }
        status = DECODE_STOP;
        if (hgMediaCodec != null) {
            // Paused first, so a packet the receiver still delivers is dropped instead of
            // creating a codec that nothing would release.
            hgMediaCodec.pause();
            hgMediaCodec.stop();
        }
        if (rtpSocketReceiverThread != null) {
            rtpSocketReceiverThread.stopRtp();
        }
        ThreadManager.getInstance().releaseWorkStealPool();
        // Dropping the singleton lets the next getInstance return a manager with no leftover
        // decoder or receiver.
        mInstance = null;
    }

    /**
     * 获取每帧帧数据
     *
     * @return
     */
    public byte[] GetFrameBuffer() {
        if (hgMediaCodec != null) {
            // Returns the decoder's live array, which the next decoded frame overwrites and may
            // replace when the output size changes.
            return hgMediaCodec.getOutData();
        } else {
            return null;
        }
    }

    /**
     * 获取每帧YUV数据
     *
     * @return
     */
    public byte[] GetFrameYUVBuffer() {
        if (hgMediaCodec != null) {
            return hgMediaCodec.getYUVData();
        } else {
            return null;
        }
    }

    /**
     * 获取每帧 y数据
     *
     * @return
     */
    public byte[] GetFrameYBuffer() {
        if (hgMediaCodec != null) {
            return hgMediaCodec.getYData();
        } else {
            return null;
        }
    }

    /**
     * 获取每帧 u数据
     *
     * @return
     */
    public byte[] GetFrameUBuffer() {
        if (hgMediaCodec != null) {
            return hgMediaCodec.getUData();
        } else {
            return null;
        }
    }

    /**
     * 获取每帧 v数据
     *
     * @return
     */
    public byte[] GetFrameVBuffer() {
        if (hgMediaCodec != null) {
            return hgMediaCodec.getVData();
        } else {
            return null;
        }
    }

    public int GetVideoWidth() {
        // Read from the native parser, so it reflects the last parsed packet rather than the size
        // the decoder was configured with.
        return RtpParser.getWidth();
    }

    public int GetVideoHeight() {
        return RtpParser.getHeight();
    }

    public int getPlayStatus() {
        // One of DECODE_STOP, DECODE_START or DECODE_PAUSE.
        return status;
    }
}
