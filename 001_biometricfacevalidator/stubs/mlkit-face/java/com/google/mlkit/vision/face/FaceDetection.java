// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (face-detection is not served
// here): its detector reads the image's luminance, turns it upright and finds faces with
// FaceFinder.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to face detection.
 */
public class FaceDetection {
    private FaceDetection() {
    }

    /**
     * Each call builds a new detector that keeps the given options; clients share no state.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new LuminanceFaceDetector(options);
    }

    /**
     * Reduces any input to one 8-bit brightness value per pixel and turns that array upright. It
     * then passes the array to FaceFinder and wraps each hit as a Face. Results and errors come
     * back as already completed Tasks, so listeners need not wait on background work.
     */
    private static final class LuminanceFaceDetector implements FaceDetector {
        private final FaceDetectorOptions options;
        /**
         * Volatile so that a close() on one thread is seen by a later process() on another.
         */
        private volatile boolean closed;

        LuminanceFaceDetector(FaceDetectorOptions options) {
            this.options = options;
        }

        @Override
        public Task<List<Face>> process(InputImage image) {
            // After close, each call fails through the returned task instead of throwing.
            if (closed) {
                return Tasks.forException(
                        new IllegalStateException("This detector is already closed!"));
            }
            int width;
            int height;
            int[] luma;
            // When the image carries both a bitmap and a media image, the bitmap wins.
            Bitmap bitmap = image.getBitmapInternal();
            Image mediaImage = image.getMediaImage();
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                luma = new int[width * height];
                bitmap.getPixels(luma, 0, width, 0, 0, width, height);
                for (int i = 0; i < luma.length; i++) {
                    int color = luma[i];
                    // Integer BT.601 weights that sum to 1000: white (255, 255, 255) gives 255,
                    // and pure red 255 gives 76.
                    luma[i] = (299 * Color.red(color) + 587 * Color.green(color)
                            + 114 * Color.blue(color)) / 1000;
                }
            } else if (mediaImage != null && mediaImage.getPlanes().length > 0) {
                width = mediaImage.getWidth();
                height = mediaImage.getHeight();
                // Only the Y plane is read; chroma plays no part in finding faces. With a
                // rowStride of 640 and a pixelStride of 1, pixel (x 3, y 2) sits at byte 1283.
                Image.Plane plane = mediaImage.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int rowStride = plane.getRowStride();
                int pixelStride = plane.getPixelStride();
                luma = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        luma[y * width + x] = buffer.get(y * rowStride + x * pixelStride) & 0xFF;
                    }
                }
            } else {
                // Input with neither a bitmap nor any plane fails, and the message names its
                // format.
                return Tasks.forException(new IllegalArgumentException(
                        "Unsupported image: format " + image.getFormat()));
            }

            int rotation = image.getRotationDegrees();
            // At 90 or 270 degrees the sides swap: a 640x480 image becomes 480 wide and 640 high.
            int uprightWidth = rotation % 180 == 0 ? width : height;
            int uprightHeight = rotation % 180 == 0 ? height : width;
            int[] upright = rotate(luma, width, height, rotation);

            // Eye-open probabilities are passed on only when the options ask for classification;
            // otherwise they stay null.
            boolean classify = options.classifiesEyes();
            List<Face> faces = new ArrayList<>();
            for (FaceFinder.Found found : FaceFinder.find(upright, uprightWidth, uprightHeight)) {
                // Pitch comes before yaw, matching the constructor's X-then-Y order.
                faces.add(new Face(new Rect(found.left, found.top, found.right, found.bottom),
                        found.pitch, found.yaw,
                        classify ? found.leftEyeOpen : null,
                        classify ? found.rightEyeOpen : null));
            }
            return Tasks.forResult(faces);
        }

        @Override
        public void close() {
            closed = true;
        }

        /** Turns the image clockwise by the rotation (0, 90, 180 or 270 degrees). */
        private static int[] rotate(int[] luma, int width, int height, int rotation) {
            if (rotation == 0) {
                // No rotation returns the same array without copying.
                return luma;
            }
            int[] upright = new int[luma.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int target;
                    if (rotation == 90) {
                        // For 90 degrees, source (x, y) goes to row x, column height-1-y of an
                        // image that is height wide. With width 4 and height 3, pixel (0, 0) lands
                        // at index 2, so the top-left corner moves to the top-right.
                        target = x * height + (height - 1 - y);
                    } else if (rotation == 180) {
                        target = (height - 1 - y) * width + (width - 1 - x);
                    } else {
                        // For 270 degrees, source (x, y) goes to row width-1-x, column y.
                        target = (width - 1 - x) * height + y;
                    }
                    upright[target] = luma[y * width + x];
                }
            }
            return upright;
        }
    }
}
