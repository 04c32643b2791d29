package br.com.dalvero.biometricfacevalidator.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

/**
 * Utility class for face detection calculations
 */
public class FaceDetectionUtils {
    private static final String TAG = "FaceDetectionUtils";

    /**
     * Checks if a detected face is within an oval guide area
     * @param face The detected face
     * @param imageWidth Width of the image used for detection
     * @param imageHeight Height of the image used for detection
     * @param ovalBounds The boundaries of the oval in view coordinates
     * @param viewWidth Width of the view that shows the camera preview, which the oval lies on
     * @param viewHeight Height of that view
     * @param rotation Camera rotation in degrees (0, 90, 180, 270)
     * @param isFrontCamera Whether the front camera is being used
     * @param logDebugInfo Whether to log debug information
     * @return true if the face is within the oval guide area
     */
    public static boolean isFaceWithinOval(
            Face face,
            int imageWidth,
            int imageHeight,
            RectF ovalBounds,
            float viewWidth,
            float viewHeight,
            int rotation,
            boolean isFrontCamera,
            boolean logDebugInfo) {
        
        // A missing face or oval counts as inside, so the check passes instead of blocking.
        if (face == null || ovalBounds == null) {
            return true; // Safety measure if oval isn't set up yet
        }

        // Get bounding box from the face detection result
        Rect bounds = face.getBoundingBox();

        // The face center coordinates in the upright image, as ML Kit reports them
        float faceCenterX = bounds.centerX();
        float faceCenterY = bounds.centerY();

        // Calculate correct scale factors based on rotation
        float scaleFactorX;
        float scaleFactorY;

        // Any value other than 90 or 270 takes the else branch, so unexpected rotations are
        // handled like 0.
        if (rotation == 90 || rotation == 270) {
            // When rotated 90° or 270°, image width/height are swapped relative to view
            scaleFactorX = viewWidth / imageHeight;
            // Example: a 640x480 image at rotation 90 and a 300x400 view give scaleX = 300/480 =
            // 0.625 and scaleY = 400/640 = 0.625.
            scaleFactorY = viewHeight / imageWidth;
        } else {
            // When rotation is 0° or 180°, dimensions match
            scaleFactorX = viewWidth / imageWidth;
            scaleFactorY = viewHeight / imageHeight;
        }

        // Handle front camera mirroring
        if (isFrontCamera) {
            // For horizontally mirrored front camera, flip X coordinate within the upright width
            faceCenterX = (rotation == 90 || rotation == 270 ? imageHeight : imageWidth) - faceCenterX;
        }

        // Apply scaling to get coordinates in view space
        float scaledFaceCenterX = faceCenterX * scaleFactorX;
        // The preview and the oval's overlay share their origin, so this point and ovalBounds are
        // in the same coordinates.
        float scaledFaceCenterY = faceCenterY * scaleFactorY;

        // Calculate oval properties
        float ovalCenterX = ovalBounds.centerX();
        float ovalCenterY = ovalBounds.centerY();
        float ovalRadiusX = ovalBounds.width() / 2f;
        float ovalRadiusY = ovalBounds.height() / 2f;
        
        // Add tolerance factor (0.8 means face center can be up to 80% from oval center)
        final float TOLERANCE = 0.8f;
        
        // Calculate normalized position (0 to 1 range slightly extended)
        float normalizedX = (scaledFaceCenterX - ovalCenterX) / (ovalRadiusX * TOLERANCE);
        // Dividing by 0.8 of each radius shrinks the accepted ellipse. Example: an oval 300 wide
        // has radiusX 150 and an effective 120, so a center 120 px off horizontally lands exactly
        // on the limit. A zero-width or zero-height oval yields NaN here, which makes the method
        // return false.
        float normalizedY = (scaledFaceCenterY - ovalCenterY) / (ovalRadiusY * TOLERANCE);
        
        // Log positioning info if debug is enabled
        if (logDebugInfo) {
            // Logs eight lines per call, so enable it only while tuning.
            Log.d(TAG, "Face center (image): (" + faceCenterX + ", " + faceCenterY + ")");
            Log.d(TAG, "Face center (view): (" + scaledFaceCenterX + ", " + scaledFaceCenterY + ")");
            Log.d(TAG, "Oval center: (" + ovalCenterX + ", " + ovalCenterY + ")");
            Log.d(TAG, "Normalized position: (" + normalizedX + ", " + normalizedY + ")");
            Log.d(TAG, "Image dimensions: " + imageWidth + "x" + imageHeight);
            Log.d(TAG, "View dimensions: " + viewWidth + "x" + viewHeight);
            Log.d(TAG, "Camera rotation: " + rotation);
            Log.d(TAG, "Is front camera: " + isFrontCamera);
        }
        
        // Check if point is within oval using simplified ellipse equation with tolerance
        return (normalizedX * normalizedX + normalizedY * normalizedY) <= 1.0f;
    }
}
