package com.cysato.android.binary;

/**
 * Placeholder icon: a 16x16 PNG of one solid colour (purple: a voice message).
 */
public class AudioIcon {
    public static final byte[] bytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0, -112, -111, 104,
            54, 0, 0, 0, 22, 73, 68, 65, 84, 120, -38, 99, -88, -74, 63, 66,
            18, 98, 24, -43, 48, -86, 97, -8, 106, 0, 0, -52, 72, 126, 16, 15,
            -70, 13, 56, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
}
