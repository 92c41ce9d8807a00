/*
 * Decodes AVC frames with an Android MediaCodec and keeps copies of the latest output. doRtpRev is
 * the entry point and runs under the object lock. It converts a packet through RtpParser, creates
 * the decoder lazily at the stream size, rebuilds it when the size changes, and passes the data to
 * onFrame. onFrame queues one input and drains every ready output into outData, then splits that
 * into Y, U and V arrays for the getters and notifies the callback. pause and resume gate packets
 * through a volatile flag, and stop releases the codec and clears isInit so the next packet sets
 * it up again.
 */
package com.zennevio.mylibrary.decode.hw;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.zennevio.mylibrary.decode.RtpParser;
import com.zennevio.mylibrary.decode.callback.ResultCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HGMediaCodec implements IMediaCodec {
    private MediaCodec mCodec;
    private Surface surface;
    private byte[] trans_y_datas;
    private byte[] trans_u_datas;
    private byte[] trans_v_datas;
    private byte[] trans_yuv_datas;
    /**
     * Used for the first configure whenever the parser has not yet reported a valid size.
     */
    private int mWidth = 1280;
    private int mHeight = 720;

    /**
     * Presentation time is mCount times this value in microseconds, so the fifth queued frame
     * (mCount 4) is stamped 120.
     */
    private static final int TIME_INTERVAL = 30;
    int mCount = 0;
    boolean isYuv420;
    boolean isInit = false;
    /**
     * Starts at 6,220,800 bytes and is replaced on the first output whose size differs.
     */
    byte[] outData = new byte[1920 * 1080 * 3];
    /**
     * Written by pause and resume on the caller's thread and read in doRtpRev on the receiver's
     * thread.
     */
    volatile boolean isPlay = true;
    ResultCallback onResultCallback;

    public HGMediaCodec(ResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }

    @Override
    public void initDecoder(boolean isYuv420, Surface surface) {
        // The flag is set before the codec is created, so a second call during setup or after it
        // returns at once.
        if (isInit) {
            return;
        } else {
            isInit = true;
        }
        try {
            mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a codec nothing is configured: isInit is cleared so the next frame tries
            // again with this surface.
            isInit = false;
            this.surface = surface;
            return;
        }
        this.isYuv420 = isYuv420;
        this.surface = surface;
        if (onResultCallback != null) {
            // The listener learns the size before the plane arrays are sized. For 1280x720 that
            // gives Y 921,600 bytes, U and V 230,400 each, and a combined array of 1,382,400.
            onResultCallback.widthHeightChange(mWidth, mHeight);
        }
        trans_y_datas = new byte[mWidth * mHeight];
        trans_u_datas = new byte[mWidth * mHeight / 4];
        trans_v_datas = new byte[mWidth * mHeight / 4];
        trans_yuv_datas = new byte[mWidth * mHeight * 3 / 2];

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        // Semi-planar output puts the Y plane first and then interleaved chroma bytes, which is
        // the layout transBytes splits.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // With a surface, frames are rendered there; with null, output is read only through the
        // byte buffers.
        mCodec.configure(mediaFormat, surface, null, 0);
        mCodec.start();
    }

    public byte[] getOutData() {
        return outData;
    }

    public byte[] getYData() {
        return trans_y_datas;
    }

    public byte[] getUData() {
        return trans_u_datas;
    }

    public byte[] getVData() {
        return trans_v_datas;
    }

    /**
     * Builds planar Y, U, V order in one reused array, so each call overwrites the previous
     * result. Before the decoder is set up there are no planes, and it returns null like the
     * plane getters.
     */
    public byte[] getYUVData() {
        if (trans_yuv_datas == null) {
            return null;
        }
        System.arraycopy(trans_y_datas, 0, trans_yuv_datas, 0, trans_y_datas.length);
        System.arraycopy(trans_u_datas, 0, trans_yuv_datas, trans_y_datas.length, trans_u_datas.length);
        System.arraycopy(trans_v_datas, 0, trans_yuv_datas, trans_y_datas.length + trans_u_datas.length, trans_v_datas.length);
        return trans_yuv_datas;
    }

    @Override
    public void onFrame(byte[] buf, int offset, int length) {
        try {
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
            // Waits at most 100 microseconds. If no input buffer is free the data is dropped and
            // mCount does not advance.
            int inputBufferIndex = mCodec.dequeueInputBuffer(100);
            if (inputBufferIndex < 0) {
                return;
            }
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            //清空缓存
            inputBuffer.clear();
            //开始为buffer填充数据
            inputBuffer.put(buf, offset, length);


            //将输入队列放入到MediaCodec中
            mCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * TIME_INTERVAL, 0);
            mCount++;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The first wait is 100 microseconds, and later waits are 0, so the loop drains only
            // what is ready without blocking.
            int outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 100);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                if (outputBuffer != null) {
                    // The array is reallocated only when the output size changes, because get
                    // fills exactly outData.length bytes.
                    if (bufferInfo.size != outData.length) {
                        outData = new byte[bufferInfo.size];
                    }
                    outputBuffer.get(outData);
                    transBytes(outData);
                    if (onResultCallback != null) {
                        onResultCallback.resultCall(1);
                    }
                }
                // Passing true renders the buffer to the surface when one was configured.
                mCodec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            // A failure anywhere in one frame is printed and only that frame is lost; the next
            // packet tries again.
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with doRtpRev, so a frame being decoded finishes before the codec is released.
     */
    @Override
    public synchronized void stop() {
        // Cleared first so that the next packet in doRtpRev runs initDecoder again.
        this.isInit = false;
        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                // Nulled so that a second stop skips the release.
                mCodec = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void pause() {
        // doRtpRev discards packets while this is false, and the codec stays configured.
        this.isPlay = false;
    }

    @Override
    public void resume() {
        this.isPlay = true;
    }

    @Override
    public void setWidth(int width) {
        // Only takes effect at the next initDecoder and is overwritten by any valid parsed size.
        mWidth = width;
    }

    @Override
    public void setHeight(int height) {
        mHeight = height;
    }

    public synchronized void doRtpRev(byte[] bytes) {
        if (isPlay) {
            // A null result means no frame is ready yet, so nothing is fed to the codec.
            byte[] out = RtpParser.rtp2h264(bytes, bytes.length);
            if (out != null) {
                int videoWidth = RtpParser.getWidth();
                int videoHeight = RtpParser.getHeight();
                // On first use the parsed size wins if it is valid; otherwise the current size is
                // kept.
                if (!isInit) {
                    if (isValidSize(videoWidth, videoHeight)) {
                        mWidth = videoWidth;
                        mHeight = videoHeight;
                    }
                    initDecoder(isYuv420, surface);
                } else if (isValidSize(videoWidth, videoHeight)) {
                    // A change such as 1280x720 to 1920x1080 rebuilds the codec and reallocates
                    // the planes. stop is synchronized too, but this thread already holds the
                    // lock.
                    if (videoWidth != mWidth || videoHeight != mHeight) {
                        mWidth = videoWidth;
                        mHeight = videoHeight;
                        stop();
                        initDecoder(isYuv420, surface);
                    }
                }
                onFrame(out, 0, out.length);
            }
        }
    }


    private static boolean isValidSize(int width, int height) {
        // Computed in long; 1920x1080 gives 3,110,400 and passes, while zero or negative sides
        // fail.
        return width > 0 && height > 0 && (long) width * height * 3 / 2 <= Integer.MAX_VALUE;
    }

    private void transBytes(byte[] frameBytes) {

        int i = 0;
        // Each chroma plane is a quarter of Y. Even offsets go to U and odd offsets to V,
        // both at i/2; offsets 4 and 5 fill U[2] and V[2].
        int uvLength = mHeight * mWidth / 4;
        int yLength = mWidth * mHeight;
        // The frame must hold yLength * 3 / 2 bytes; a shorter one throws inside onFrame's catch.
        System.arraycopy(frameBytes, 0, trans_y_datas, 0, yLength);
        // 分离uv
        for (i = 0; i < uvLength * 2; i++) {
            if (i == 0) {
                trans_u_datas[0] = frameBytes[yLength + i];
            } else if (i == 1) {
                trans_v_datas[0] = frameBytes[yLength + i];
            } else if (i % 2 != 0) {
                trans_v_datas[i / 2] = frameBytes[yLength + i];
            } else {
                trans_u_datas[i / 2] = frameBytes[yLength + i];

            }
        }

    }
}
