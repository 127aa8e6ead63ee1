package com.cysato.android.binary;

/**
 * Placeholder icon: a 16x16 PNG of one solid colour (grey: not connected).
 */
public class Disconnected {
    public static final byte[] bytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0, -112, -111, 104,
            54, 0, 0, 0, 20, 73, 68, 65, 84, 120, -38, 99, 104, 32, 17, 48,
            -116, 106, 24, -43, 48, 124, 53, 0, 0, 37, -124, -128, 16, -68, 111, -15,
            -49, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
}
