// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (face-detection is not served here);
// only the members the library calls.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import androidx.annotation.Nullable;

/**
 * A face found by a {@link FaceDetector}, in the coordinates of the upright image.
 */
public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    @Nullable private final Float leftEyeOpenProbability;
    @Nullable private final Float rightEyeOpenProbability;

    Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY,
            @Nullable Float leftEyeOpenProbability, @Nullable Float rightEyeOpenProbability) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Pitch in degrees: positive when the face looks up. */
    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    /** Yaw in degrees: positive when the face turns to the camera's right. */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    /** Probability that the subject's left eye is open, or null without classification. */
    @Nullable
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    /** Probability that the subject's right eye is open, or null without classification. */
    @Nullable
    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}
