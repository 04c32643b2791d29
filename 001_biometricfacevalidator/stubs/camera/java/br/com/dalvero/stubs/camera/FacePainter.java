// Stand-in for the person in front of the camera: draws what a camera would see of one or more
// faces, in exactly the form the ML Kit face detection stand-in (FaceFinder) reads.
package br.com.dalvero.stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws upright portrait frames of faces: a mid-tone oval on a light background, two dark eyes
 * in its upper half and a dark nose below them. The pose follows FaceFinder's head model, in
 * fractions of the face width: eyes 0.2 to each side of the centre line, the nose 0.3 below
 * them and 0.25 in front of them.
 */
public final class FacePainter {
    public static final int WIDTH = 480, HEIGHT = 640;

    private static final int BACKGROUND = Color.rgb(236, 240, 244);
    private static final int SKIN = Color.rgb(200, 140, 110);
    private static final int EYE = Color.rgb(40, 30, 30);
    private static final int NOSE = Color.rgb(70, 40, 35);

    private static final float FACE_HEIGHT = 1.3f;
    private static final float EYE_HALF_SPACING = 0.2f;
    private static final float EYE_ABOVE_CENTER = 0.15f;
    private static final float EYE_TO_NOSE = 0.3f;
    private static final float NOSE_DEPTH = 0.25f;
    private static final float EYE_WIDTH = 0.16f;
    private static final float OPEN_EYE_HEIGHT = 0.6f;
    private static final float SHUT_EYE_HEIGHT = 0.12f;
    private static final float NOSE_WIDTH = 0.1f;
    private static final float NOSE_HEIGHT = 0.07f;

    private FacePainter() {
    }

    /** Where a face is, how large, and how it is turned. */
    public static final class Pose {
        /** Centre as a fraction of the frame. */
        public float centerX = 0.5f, centerY = 0.5f;
        /** Face width as a fraction of the frame width. */
        public float size = 0.45f;
        /** Degrees, ML Kit's signs: yaw to the camera's right and pitch up are positive. */
        public float yaw, pitch;
        public boolean eyesOpen = true;

        public Pose yaw(float value) {
            yaw = value;
            return this;
        }

        public Pose pitch(float value) {
            pitch = value;
            return this;
        }

        public Pose size(float value) {
            size = value;
            return this;
        }

        public Pose at(float x, float y) {
            centerX = x;
            centerY = y;
            return this;
        }

        public Pose eyesOpen(boolean value) {
            eyesOpen = value;
            return this;
        }
    }

    /** Draws a frame with the faces given; with none it shows only the background. */
    public static Bitmap draw(Pose... faces) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Pose pose : faces) {
            drawFace(canvas, paint, pose);
        }
        return bitmap;
    }

    private static void drawFace(Canvas canvas, Paint paint, Pose pose) {
        float width = pose.size * WIDTH;
        float centerX = pose.centerX * WIDTH;
        float centerY = pose.centerY * HEIGHT;
        double yaw = Math.toRadians(pose.yaw);
        double pitch = Math.toRadians(pose.pitch);

        paint.setColor(SKIN);
        oval(canvas, paint, centerX, centerY, width, width * FACE_HEIGHT);

        float eyeOffset = (float) (EYE_HALF_SPACING * Math.cos(yaw)) * width;
        float eyeY = centerY - EYE_ABOVE_CENTER * width;
        float eyeWidth = EYE_WIDTH * width;
        float eyeHeight = eyeWidth * (pose.eyesOpen ? OPEN_EYE_HEIGHT : SHUT_EYE_HEIGHT);
        paint.setColor(EYE);
        oval(canvas, paint, centerX - eyeOffset, eyeY, eyeWidth, eyeHeight);
        oval(canvas, paint, centerX + eyeOffset, eyeY, eyeWidth, eyeHeight);

        float noseX = centerX + (float) (NOSE_DEPTH * Math.sin(yaw)) * width;
        float noseY = eyeY + (float) (EYE_TO_NOSE - NOSE_DEPTH * Math.sin(pitch)) * width;
        paint.setColor(NOSE);
        oval(canvas, paint, noseX, noseY, NOSE_WIDTH * width, NOSE_HEIGHT * width);
    }

    private static void oval(Canvas canvas, Paint paint, float centerX, float centerY,
            float width, float height) {
        canvas.drawOval(new RectF(centerX - width / 2, centerY - height / 2,
                centerX + width / 2, centerY + height / 2), paint);
    }
}
