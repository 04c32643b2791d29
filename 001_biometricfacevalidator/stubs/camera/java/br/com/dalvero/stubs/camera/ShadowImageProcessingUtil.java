/*
 * Stand-in for CameraX's native image processing library (libimage_processing_util_jni), which
 * cannot load under Robolectric: the YUV to bitmap conversion behind ImageProxy.toBitmap().
 */
package br.com.dalvero.stubs.camera;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProcessingUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/** Converts YUV 4:2:0 planes to ARGB (full range BT.601) in Java. */
@Implements(value = ImageProcessingUtil.class, isInAndroidSdk = false)
public class ShadowImageProcessingUtil {

    /**
     * Each output pixel reads its own luma byte plus the U and V samples of its 2x2 block, found
     * at (row / 2, column / 2). One chroma pair therefore colours four pixels. Offsets are built
     * from the strides the caller passes, so padded rows or interleaved chroma are read the same
     * way. The bitmap is filled by a single setPixels call, and the method always returns 0.
     */
    @Implementation
    protected static int nativeConvertAndroid420ToBitmap(ByteBuffer y, int yRowStride,
            ByteBuffer u, int uRowStride, ByteBuffer v, int vRowStride, int yPixelStride,
            int uvPixelStride, Bitmap bitmap, int bitmapRowBytes, int width, int height) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int luma = y.get(row * yRowStride + column * yPixelStride) & 0xff;
                // Chroma is stored centred on 128, so a U byte of 100 gives a blueDifference of
                // -28.
                int blueDifference = (u.get(row / 2 * uRowStride + column / 2 * uvPixelStride) & 0xff) - 128;
                int redDifference = (v.get(row / 2 * vRowStride + column / 2 * uvPixelStride) & 0xff) - 128;
                // Alpha is forced opaque. Each channel is clamped before shifting so that a
                // negative or oversized value cannot spill into a neighbouring byte. For example,
                // luma 128 with redDifference 20 gives red 128 + 28.04, which rounds to 156.
                pixels[row * width + column] = 0xff000000
                        | channel(luma + 1.402 * redDifference) << 16
                        | channel(luma - 0.344136 * blueDifference - 0.714136 * redDifference) << 8
                        | channel(luma + 1.772 * blueDifference);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    /**
     * Rounds, then clamps to 0..255: 300.4 becomes 255 and -3 becomes 0.
     */
    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
