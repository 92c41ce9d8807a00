package com.zennevio.mylibrary.decode.callback;

/**
 * resultCall receives 1 after each decoded frame is split into Y, U and V planes.
 */
public interface ResultCallback {
        void resultCall(int status);

        /**
         * 宽度或者高度变化时调用此方法
         * @param width
         * @param height
         */
        void widthHeightChange(int width, int height);
}
