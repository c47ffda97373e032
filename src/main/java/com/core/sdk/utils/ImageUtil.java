/*
 * Bitmap and view-size helpers: decoding a file, shrinking a bitmap's JPEG encoding toward a size
 * limit, and setting a view's size in pixels.
 */
package com.core.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /** Decodes the image file at path; null when it is not a decodable image. */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Re-encodes the bitmap as JPEG, lowering the quality in steps of 10 until it fits in maxKb
     * (or the quality reaches 10), and decodes the result.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The size is compared in whole KB: 1535 bytes count as 1, so with maxKb 1 up to 1023
        // extra bytes pass. There are at most 9 re-encodes, from quality 100 down to 10.
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        // The result is a new bitmap decoded from the JPEG bytes, so it carries the JPEG loss and
        // no alpha; the input bitmap is left as it is.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void setLayoutParamsByPX(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view without params gets plain ViewGroup.LayoutParams; existing params keep their own
        // type and margins.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        // Setting the params requests a new layout, so the new size applies at the next pass.
        view.setLayoutParams(lp);
    }
}
