// Stand-in for the person in front of the camera: reads the instruction that the validation screen
// shows and sends the camera stand-in frames of a face doing it.
package br.com.dalvero.stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import br.com.dalvero.biometricfacevalidator.R;

import java.time.Duration;

/**
 * Plays the person for BiometricValidationActivity under Robolectric's paused main looper.
 */
public final class Person {
    private static final float TURN_YAW = 25f;
    private static final float TILT_PITCH = 20f;
    private static final float CLOSE_SIZE = 0.6f;
    private static final long FRAME_INTERVAL_MS = 40;

    private Person() {
    }

    /**
     * The pose that does what the instruction asks; a frontal face for any other text. A turn is
     * made toward the side the screen shows it: the front camera's preview is mirrored.
     */
    public static FacePainter.Pose poseFor(Activity activity, String instruction, boolean frontCamera) {
        FacePainter.Pose pose = new FacePainter.Pose();
        if (instruction.equals(activity.getString(R.string.challenge_move_closer))) {
            pose.size(CLOSE_SIZE);
        } else if (instruction.equals(activity.getString(R.string.challenge_turn_left))) {
            pose.yaw(frontCamera ? TURN_YAW : -TURN_YAW);
        } else if (instruction.equals(activity.getString(R.string.challenge_turn_right))) {
            pose.yaw(frontCamera ? -TURN_YAW : TURN_YAW);
        } else if (instruction.equals(activity.getString(R.string.challenge_tilt_up))) {
            pose.pitch(TILT_PITCH);
        } else if (instruction.equals(activity.getString(R.string.challenge_tilt_down))) {
            pose.pitch(-TILT_PITCH);
        } else if (instruction.equals(activity.getString(R.string.challenge_blink))) {
            pose.eyesOpen(false);
        }
        return pose;
    }

    /**
     * Sends the camera a frame of the pose asked for, waits a frame's time and runs what is due
     * on the main looper.
     */
    public static void show(FacePainter.Pose... faces) {
        FakeCamera.sendFrame(FacePainter.draw(faces));
        // CameraX takes the image on the main thread's handler.
        shadowOf(Looper.getMainLooper()).idle();
        step();
    }

    /**
     * Does what the activity's instruction asks, frame after frame, until the activity finishes
     * or the time runs out.
     */
    public static void play(Activity activity, long timeoutMs) {
        TextView instruction = activity.findViewById(R.id.instructionText);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Boolean front = FakeCamera.streamingFront();
            show(poseFor(activity, instruction.getText().toString(), front == null || front));
        }
    }

    /**
     * Lets a frame travel through the camera and the analysis, then advances the main looper by
     * the same time.
     */
    public static void step() {
        try {
            Thread.sleep(FRAME_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_INTERVAL_MS));
    }
}
