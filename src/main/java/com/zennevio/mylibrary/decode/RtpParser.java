/*
 * Native bridge, loaded with the class, that turns packets into AVC data and reports the stream
 * size.
 */
package com.zennevio.mylibrary.decode;

public class RtpParser {
    static {
        System.loadLibrary("rtp_parser-lib");
    }

    public static native byte[] rtp2h264(byte[] data, int length);

    public static native int getWidth();

    public static native int getHeight();
}
