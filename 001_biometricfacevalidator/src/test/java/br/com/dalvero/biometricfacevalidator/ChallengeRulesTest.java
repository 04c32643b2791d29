/*
 * Robolectric tests of the challenge rules: the order ChallengeManager gives challenges in for
 * each count and difficulty, whether FaceDetectionUtils puts painted faces inside or outside the
 * preview oval at every rotation, and how FaceBiometricValidator answers right, wrong, missing and
 * late faces. A proxy callback turns each validator call into a string in events and remembers the
 * newest requested challenge. The helpers start, show and waitUntil send painted frames through
 * the fake camera and run the main looper until the expected number of calls has arrived, so each
 * assertion reads the tail of events.
 */
package br.com.dalvero.biometricfacevalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.view.PreviewView;
import androidx.test.core.app.ApplicationProvider;

import br.com.dalvero.biometricfacevalidator.utils.FaceDetectionUtils;
import br.com.dalvero.stubs.camera.FacePainter;
import br.com.dalvero.stubs.camera.FakeCamera;
import br.com.dalvero.stubs.camera.Person;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@ExperimentalGetImage
@RunWith(RobolectricTestRunner.class)
public class ChallengeRulesTest {
    /** The oval of a 1080x1920 preview (70% by 60% of it, centred). */
    private static final RectF OVAL = new RectF(162, 384, 918, 1536);

    private final Application application = ApplicationProvider.getApplicationContext();
    private AppCompatActivity activity;
    private PreviewView previewView;
    /**
     * Filled from whatever thread the validator calls back on while the test thread reads it,
     * hence the copy-on-write list; start clears it for each run.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile for the same reason; it keeps the challenge object itself, so the test can read its
     * type and instruction text and not just the logged name.
     */
    private volatile Challenge requested;

    /** Records each call: its name, and the challenge's type name or the error. */
    private final FaceBiometricValidator.ValidationCallback callback =
            (FaceBiometricValidator.ValidationCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {FaceBiometricValidator.ValidationCallback.class}, (proxy, method, args) -> {
                        // Methods without parameters get null args, so they log their name alone,
                        // as onFaceNotDetected does.
                        Object argument = args == null ? null : args[0];
                        if (argument instanceof Challenge) {
                            argument = ((Challenge) argument).getTypeName();
                            // Only a request updates requested; a passed challenge is just logged
                            // by name, so requested stays on the newest request.
                            if (method.getName().equals("onChallengeRequested")) {
                                requested = (Challenge) args[0];
                            }
                        }
                        // String arguments such as error messages follow after a space, giving
                        // entries like "onError <message>"; any other argument leaves the name
                        // alone.
                        events.add(method.getName() + (argument instanceof String ? " " + argument : ""));
                        return null;
                    });

    @Before
    public void setUp() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install(application);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        previewView = new PreviewView(activity);
        // These layout params give the preview the size that OVAL's coordinates assume.
        activity.setContentView(previewView, new ViewGroup.LayoutParams(1080, 1920));
    }

    @After
    public void tearDown() {
        FakeCamera.uninstall();
    }

    @Test
    public void sequencesStartWithCloserAndBackAndEndWithBlink() {
        // Both counts open with Move Closer and Move Back and close with the blink; count 3 puts
        // one movement and one frown between them, count 5 two of each.
        assertEquals(List.of("Move Closer", "Move Back", "Movement", "Frown", "Blink (last)"),
                walk(new ChallengeManager(application, 3)));
        assertEquals(List.of("Move Closer", "Move Back", "Movement", "Frown", "Movement", "Frown", "Blink (last)"),
                walk(new ChallengeManager(application, 5)));

        // The difficulty level takes effect through generateCustomSequence; easy, medium and hard
        // give one, two and four movements, with no frown.
        ChallengeManager manager = new ChallengeManager(application);
        manager.setDifficultyLevel(ChallengeManager.DIFFICULTY_EASY);
        manager.generateCustomSequence();
        assertEquals(List.of("Move Closer", "Move Back", "Movement", "Blink (last)"), walk(manager));
        manager.setDifficultyLevel(ChallengeManager.DIFFICULTY_MEDIUM);
        manager.generateCustomSequence();
        assertEquals(List.of("Move Closer", "Move Back", "Movement", "Movement", "Blink (last)"), walk(manager));
        manager.setDifficultyLevel(ChallengeManager.DIFFICULTY_HARD);
        manager.generateCustomSequence();
        assertEquals(List.of("Move Closer", "Move Back", "Movement", "Movement", "Movement", "Movement",
                "Blink (last)"), walk(manager));
    }

    @Test
    public void centredFaceIsInsideTheOvalAndFarOffFaceOutsideAtEveryRotation() {
        // The default pose and nearby (at 0.35, 0.6) must land inside the oval, while the two
        // small poses placed at 0.15 must land outside.
        Face centred = detect(new FacePainter.Pose());
        Face nearby = detect(new FacePainter.Pose().at(0.35f, 0.6f));
        Face farOff = detect(new FacePainter.Pose().at(0.15f, 0.15f).size(0.2f));
        Face aside = detect(new FacePainter.Pose().at(0.15f, 0.5f).size(0.2f));
        for (int rotation : new int[] {0, 90, 180, 270}) {
            // The analyzer's image is upright at 0 and 180, turned sideways at 90 and 270.
            int width = rotation % 180 == 0 ? FacePainter.WIDTH : FacePainter.HEIGHT;
            int height = rotation % 180 == 0 ? FacePainter.HEIGHT : FacePainter.WIDTH;
            // Each pose must get the same verdict from the front and the back camera at every
            // rotation.
            for (boolean front : new boolean[] {false, true}) {
                assertTrue(FaceDetectionUtils.isFaceWithinOval(centred, width, height, OVAL, 1080, 1920, rotation, front, false));
                assertTrue(FaceDetectionUtils.isFaceWithinOval(nearby, width, height, OVAL, 1080, 1920, rotation, front, false));
                assertFalse(FaceDetectionUtils.isFaceWithinOval(farOff, width, height, OVAL, 1080, 1920, rotation, front, false));
                assertFalse(FaceDetectionUtils.isFaceWithinOval(aside, width, height, OVAL, 1080, 1920, rotation, front, false));
            }
        }
    }

    @Test
    public void eachChallengePassesOnTheRightMoveAndNotOnTheWrongOne() {
        // The limit is raised from config()'s 2 to 15, since every challenge here first gets a
        // deliberately wrong frame.
        FaceBiometricValidator validator =
                new FaceBiometricValidator(activity, config().setMaxIncorrectChallengeAttemps(15).build());
        Set<String> seen = new HashSet<>();
        // The movements are shuffled: start again, front and back camera in turn, until all were asked.
        for (int run = 0; run < 12 && seen.size() < 8; run++) {
            boolean front = run % 2 == 0;
            start(validator, front);
            for (Challenge challenge = requested; challenge != null && seen.size() < 8; ) {
                FacePainter.Pose right = Person.poseFor(activity, challenge.getInstructionText(), front);
                boolean last = challenge.getType() == Challenge.TYPE_BLINK;
                int mark = events.size();
                // The wrong frame yields one call; the right one yields a debug call and
                // onChallengePassed, plus the next onChallengeRequested unless it was the blink,
                // so 1 then 3 calls, or 1 then 2 at the end.
                show(1, wrongPose(challenge, right));
                show(last ? 2 : 3, right);
                assertEquals(List.of("debugLiveDetector", "debugLiveDetector", "onChallengePassed " + challenge.getTypeName()),
                        events.subList(mark, mark + 3));
                seen.add(challenge.getTypeName());
                // After a pass, requested already holds the next challenge; the blink ends the
                // run.
                challenge = last ? null : requested;
            }
            validator.stopValidation(); // before the final capture, which would ask the server
        }
        assertEquals(Set.of("Move Closer", "Move Back", "Turn Head Left", "Turn Head Right", "Tilt Up", "Tilt Down",
                "Frown", "Blink"), seen);
    }

    @Test
    public void wrongMovesAndALostFaceEndTheValidationAndStopEndsTheFrames() throws InterruptedException {
        FaceBiometricValidator validator = new FaceBiometricValidator(activity, config().build());
        // A stop before any start must not throw.
        validator.stopValidation();
        start(validator, true);
        FacePainter.Pose back = new FacePainter.Pose().size(0.3f);
        // A small face is the wrong move for Move Closer; with config()'s limit of 2 the first two
        // wrong frames give one call each and the third gives two, ending in onError.
        show(1, back);
        show(1, back);
        show(2, back);
        assertEquals("onError " + activity.getString(R.string.too_many_incorrect_attempts), last());

        start(validator, true);
        // An empty frame reports the missing face without ending the validation.
        show(1, null);
        assertEquals("onFaceNotDetected", last());
        // Sleeping past config()'s 1000 ms face-detection timeout turns the next empty frame into
        // an error.
        Thread.sleep(1100);
        show(1, null);
        assertEquals("onError " + activity.getString(R.string.face_detection_timeout), last());

        start(validator, true);
        // A second stop must be harmless, and no frame sent afterwards may produce a call.
        validator.stopValidation();
        validator.stopValidation();
        int heard = events.size();
        for (int frame = 0; frame < 5; frame++) {
            Person.show(new FacePainter.Pose());
        }
        assertEquals(heard, events.size());
    }

    @Test
    public void timedOutChallengeFailsOrMovesOnAsConfigured() throws InterruptedException {
        FaceBiometricValidator validator = new FaceBiometricValidator(activity, config().build());
        start(validator, true);
        // Outlasting the 5000 ms timeout makes the next frame end the run, since config() leaves
        // every challenge required.
        Thread.sleep(5100);
        show(2, new FacePainter.Pose());
        assertEquals("onError " + activity.getString(R.string.challenge_timed_out), last());

        // With challenges not required, the same wait skips Move Closer and requests Move Back
        // instead.
        validator = new FaceBiometricValidator(activity, config().setRequireAllChallenges(false).build());
        start(validator, true);
        Thread.sleep(5100);
        show(2, new FacePainter.Pose());
        assertEquals("onChallengeRequested Move Back", last());
    }

    private static FaceBiometricConfig.Builder config() {
        // Base settings: 5 challenges, a 5000 ms timeout, 2 wrong attempts and a 1000 ms wait for
        // a face; tests override single values.
        return new FaceBiometricConfig.Builder()
                .setChallengeCount(5).setTimeout(5000).setMaxIncorrectChallengeAttemps(2).setFaceDetectionTimeOutMS(1000);
    }

    /** Walks the sequence from its start, naming each challenge; turns and tilts are "Movement". */
    private static List<String> walk(ChallengeManager manager) {
        List<String> names = new ArrayList<>();
        Set<String> movements = new HashSet<>();
        // Restarts so the walk begins at the first challenge, even on a manager that was walked
        // before.
        manager.startStandardSequence();
        for (Challenge challenge = manager.getCurrentChallenge(); challenge != null; challenge = manager.getCurrentChallenge()) {
            String name = challenge.getTypeName();
            // Each turn or tilt may appear once per sequence; the assertion catches a repeat
            // before the name is collapsed.
            if (name.startsWith("Turn") || name.startsWith("Tilt")) {
                assertTrue("repeated " + name, movements.add(name));
                name = "Movement";
            }
            names.add(manager.isLastChallenge() ? name + " (last)" : name);
            assertTrue(names.size() < 12);
            manager.startNextChallenge();
        }
        return names;
    }

    private static Face detect(FacePainter.Pose pose) {
        List<Face> faces = FaceDetection.getClient(new FaceDetectorOptions.Builder().build())
                .process(InputImage.fromBitmap(FacePainter.draw(pose), 0)).getResult();
        // Exactly one face must be found in the painted bitmap, which is fed at rotation 0.
        assertEquals(1, faces.size());
        return faces.get(0);
    }

    /** The opposite move; open eyes for a blink, a turned head for a frown. */
    private static FacePainter.Pose wrongPose(Challenge challenge, FacePainter.Pose right) {
        switch (challenge.getType()) {
            case Challenge.TYPE_MOVE_CLOSER:
                return new FacePainter.Pose().size(0.3f);
            case Challenge.TYPE_MOVE_BACK:
                return new FacePainter.Pose().size(0.8f);
            case Challenge.TYPE_FROWN:
                return new FacePainter.Pose().yaw(25);
            default:
                // Turns and tilts get the right pose's yaw and pitch negated, the opposite
                // direction; the blink also lands here.
                return new FacePainter.Pose().yaw(-right.yaw).pitch(-right.pitch);
        }
    }

    /** Starts the validator and shows a face until it asks for the first challenge. */
    private void start(FaceBiometricValidator validator, boolean front) {
        // Clearing first lets last() and the call counts refer to this run only.
        events.clear();
        validator.startValidation(previewView, activity, callback, front, OVAL);
        // A frame sent while the camera starts may be lost.
        for (int attempt = 0; attempt < 10 && events.isEmpty(); attempt++) {
            FakeCamera.sendFrame(FacePainter.draw(new FacePainter.Pose()));
            waitUntil(1000, () -> !events.isEmpty());
        }
        // At least three calls must arrive, the latest being the Move Closer request.
        waitUntil(5000, () -> events.size() >= 3);
        assertEquals("onChallengeRequested Move Closer", last());
    }

    /** Sends a frame of the pose (none: no face) and waits for that many more calls. */
    private void show(int calls, FacePainter.Pose pose) {
        // The target is taken before the frame is sent, so only calls from this frame are counted.
        int expected = events.size() + calls;
        FakeCamera.sendFrame(pose == null ? FacePainter.draw() : FacePainter.draw(pose));
        waitUntil(5000, () -> events.size() >= expected);
        // The count must match exactly, so an unexpected extra call fails with the full event list
        // as the message.
        assertEquals(events.toString(), expected, events.size());
    }

    /** Runs the main looper until the condition holds, for about that many milliseconds at most. */
    private static void waitUntil(int milliseconds, BooleanSupplier condition) {
        // Each pass idles the main looper and parks about 1 ms, so milliseconds counts passes;
        // time spent in idle() makes the real wait longer.
        for (int wait = 0; wait < milliseconds && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(1_000_000L);
        }
    }

    private String last() {
        return events.get(events.size() - 1);
    }
}
