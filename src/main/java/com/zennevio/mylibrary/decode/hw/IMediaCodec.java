/*
 * Contract for a video decoder that is set up on a surface, fed frames, and paused, resumed or
 * stopped.
 */
package com.zennevio.mylibrary.decode.hw;

import android.view.Surface;

public interface IMediaCodec {
    void initDecoder(boolean isYuv420, Surface surface);

    void onFrame(byte[] frame, int offset, int length);

    void stop();

    void pause();

    void resume();

    void setWidth(int width);

    void setHeight(int height);

}
