/*
 * Keeps a PNG as a static byte array and builds a drawable from it when asked. Each
 * getBitmapDrawable call decodes all the bytes afresh, so no Bitmap is shared between callers.
 */
package com.cysato.android.binary;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Placeholder icon: a 16x16 PNG of one solid colour (orange: no operator is online).
 */
public class Offline {
    public static final byte[] bytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0, -112, -111, 104,
            54, 0, 0, 0, 22, 73, 68, 65, 84, 120, -38, 99, 120, -42, -59, 64,
            18, 98, 24, -43, 48, -86, 97, -8, 106, 0, 0, -118, 28, 112, 16, 12,
            -41, -103, -72, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    /**
     * BitmapFactory.decodeByteArray returns null when the bytes can't be decoded as an image.
     */
    public static BitmapDrawable getBitmapDrawable() {
        return new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
