/*
 * Integer constants for stream code: payload kinds numbered from 0 for unknown, and the format
 * tags used with H.264 and VP8.
 */
package com.solbetor.graphics;

public class RTSP
{
    /* Pay load types */
    public static final int RTSP_PAYLOAD_UNKNOWN = 0;
    public static final int RTSP_PAYLOAD_JPEG = 1;
    public static final int RTSP_PAYLOAD_H264 = 2;
    public static final int RTSP_PAYLOAD_VP8 = 3;
    public static final int RTSP_PAYLOAD_OPUS = 4;

    /* Payload format tags. */
    public static final int RTSP_FORMAT_TAG_H264 = 97;
    public static final int RTSP_FORMAT_TAG_VP8 = 110;
}
