/*
 * End-to-end Robolectric tests of a validation launched the way an app launches it: a host
 * activity builds BiometricValidationLauncher with a RecordingCallback, launches it, and the
 * BiometricValidationActivity is then built from the recorded intent. setUp starts a local
 * ValidationServer and the fake camera and points the IP URL property at the server. Tests feed
 * painted faces or looper steps until the screen reaches a state, and returnResult hands the
 * screen's result code and intent to the host, so assertions read what the app callback got. Cases
 * cover success with and without a document, denied permission, refused authentication, server
 * loss, face timeout, cancel, on-screen guidance and a camera switch.
 */
package br.com.dalvero.biometricfacevalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.test.core.app.ApplicationProvider;

import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;
import br.com.dalvero.stubs.camera.FacePainter.Pose;
import br.com.dalvero.stubs.camera.FakeCamera;
import br.com.dalvero.stubs.camera.Person;
import br.com.dalvero.stubs.server.ValidationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@ExperimentalGetImage
@RunWith(RobolectricTestRunner.class)
public class ValidationFlowTest {
    private static final String UUID = "b5005b06-98e8-40c9-be76-f2931fd17d6f";

    private final Application application = ApplicationProvider.getApplicationContext();
    private ValidationServer server;
    private final RecordingCallback callback = new RecordingCallback();
    private AppCompatActivity host;
    /**
     * Kept so returnResult can hand the result back against the same request.
     */
    private Intent started;
    private BiometricValidationActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new ValidationServer(0);
        server.start();
        System.setProperty("dalvero.ip.url", server.url() + "/ip");
        // Granted for every test; deniedCameraPermissionReturnsError withdraws it again.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install(application);
    }

    @After
    public void tearDown() {
        FakeCamera.uninstall();
        server.stop();
    }

    /** Launches the validation from a host activity, as an app does, and builds the activity started. */
    private void launch(FaceBiometricConfig.Builder config) {
        // The launcher is built while the host is only created, and it launches after the host has
        // resumed.
        ActivityController<AppCompatActivity> hostController = Robolectric.buildActivity(AppCompatActivity.class).create();
        host = hostController.get();
        BiometricValidationLauncher launcher =
                new BiometricValidationLauncher(host, callback, config.setApiUrl(server.url()).build());
        hostController.start().resume();
        launcher.launch(host);
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        // setup() runs create, start, resume and visible, so the screen starts working at once.
        activity = Robolectric.buildActivity(BiometricValidationActivity.class, started).setup().get();
    }

    /** Hands the validation activity's result back to the host. */
    private void returnResult() {
        ShadowActivity shadow = shadowOf(activity);
        // Delivers the screen's result code and intent to the host as if the screen had finished;
        // idling the looper then lets the delivery reach the callback.
        shadowOf(host).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs step (a frame, or a looper step) until done holds; fails after 20 s. */
    private static void until(BooleanSupplier done, Runnable step) {
        // Wall-clock deadline; the assertion inside the loop fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step.run();
        }
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean instructionIs(int stringId) {
        // Compared with the resource string, so the check follows the configured locale.
        return text(R.id.instructionText).equals(activity.getString(stringId));
    }

    /** Shows the camera frames of these faces (none: an empty frame) until the instruction reads stringId. */
    private void showUntil(int stringId, Pose... faces) {
        until(() -> instructionIs(stringId), () -> Person.show(faces));
    }

    @Test
    public void livenessOnlyValidationReturnsSuccessWithFaceImage() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID));
        Person.play(activity, 60000);

        returnResult();
        // A single success call whose message is liveness_confirmed and which carried a face
        // bitmap.
        assertEquals(List.of("success: " + activity.getString(R.string.liveness_confirmed) + " with face"), callback.calls);
        assertTrue(callback.result.isSuccess());
        assertTrue(callback.result.getVivacityConfidence() > 0);
        assertNotNull(callback.result.getFaceBitmap());
    }

    @Test
    public void livenessWithDocumentReturnsTheRegistryData() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID)
                .setValidationMode(ValidationMode.LIVENESS_WITH_DOCUMENT)
                .setDocumentInfo(new DocumentInfo("390.533.447-05", new GregorianCalendar(1985, 3, 12).getTime())));
        Person.play(activity, 60000);

        returnResult();
        // onDocumentValidationComplete's default routes a successful result to onValidationSuccess.
        assertEquals(List.of("success: " + activity.getString(R.string.document_validated) + " with face"), callback.calls);
        // The registry fields come from the test server's answer for the document that was sent.
        DocumentValidationResult document = callback.result.getDocumentResult();
        assertEquals("Maria Aparecida Souza", document.getNome());
        assertEquals("39053344705", document.getDocumento());
        assertEquals("12/04/1985", document.getDataNascimento());
        assertEquals("confiavel", document.getBiometriaFacial().getVivacidade());
        assertTrue(document.getBiometriaFacial().getSimilaridade() > 0);
        assertEquals("alta", document.getBiometriaFacial().getProbabilidade());
        assertTrue(document.getBiometriaFacial().isDisponivel());
    }

    @Test
    public void deniedCameraPermissionReturnsError() {
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        launch(new FaceBiometricConfig.Builder().setUuid(UUID));
        // Steps the looper until the screen asks for the camera permission.
        until(() -> shadowOf(activity).getLastRequestedPermission() != null, Person::step);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers that request as a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        returnResult();
        // A denied permission ends with the screen's own error code and the matching error
        // message.
        assertEquals(BiometricValidationActivity.RESULT_VALIDATION_ERROR, shadowOf(activity).getResultCode());
        assertEquals(List.of("error: " + activity.getString(R.string.camera_permission_denied)), callback.calls);
    }

    @Test
    public void refusedAuthenticationFinishesWithoutResult() {
        launch(new FaceBiometricConfig.Builder().setUuid("00000000-0000-0000-0000-000000000000"));
        // The screen finishes on its own once authentication is refused.
        until(activity::isFinishing, Person::step);

        returnResult();
        // The failure message here is a literal, not a string resource.
        assertEquals(List.of("failed: Validation failed"), callback.calls);
    }

    @Test
    public void serverFailureAfterAuthenticationFailsTheLivenessCheck() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID));
        showUntil(R.string.challenge_move_closer, new Pose());
        // The first challenge shows that authentication already succeeded; stopping the server now
        // makes only the later liveness call fail.
        server.stop();
        Person.play(activity, 60000);

        returnResult();
        assertEquals(List.of("failed: " + activity.getString(R.string.liveness_validation_error)), callback.calls);
    }

    @Test
    public void configuredFaceDetectionTimeoutEndsTheValidationWithoutAFace() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID).setFaceDetectionTimeOutMS(1000));
        // Empty frames only, until the 1000 ms face timeout finishes the screen.
        until(activity::isFinishing, Person::show);

        returnResult();
        assertEquals(List.of("failed: " + activity.getString(R.string.face_detection_timeout)), callback.calls);
    }

    @Test
    public void cancelButtonFinishesWithoutResultAndStopsTheCamera() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID));
        // streamingFront is null while no camera streams and FALSE once the back camera streams,
        // as the switch test relies on.
        until(() -> FakeCamera.streamingFront() != null, Person::step);

        activity.findViewById(R.id.actionButton).performClick();
        // Cancelling must stop the stream and then finish with RESULT_CANCELED and no result
        // intent.
        until(() -> FakeCamera.streamingFront() == null, Person::step);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void guidanceFollowsTheFaceUntilTheCapture() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID));
        until(() -> FakeCamera.streamingFront() != null, Person::step);
        FaceOverlayView overlay = activity.findViewById(R.id.faceOverlay);
        float originalWidth = overlay.getOvalBounds().width();

        // Before any face, then after a face was lost.
        showUntil(R.string.no_face_detected);
        showUntil(R.string.multiple_faces_detected,
                new Pose().size(0.3f).at(0.25f, 0.5f), new Pose().size(0.3f).at(0.75f, 0.5f));
        showUntil(R.string.no_face_detected);
        showUntil(R.string.face_outside_oval, new Pose().size(0.2f).at(0.85f, 0.5f));

        // The first challenge grows the oval over 1 s.
        showUntil(R.string.challenge_move_closer, new Pose());
        // 100 ms beyond the 1 s grow; the width is checked to within 1 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(originalWidth * 1.3f, overlay.getOvalBounds().width(), 1f);

        // A large face passes Move Closer, then a normal face passes Move Back.
        showUntil(R.string.challenge_move_back, new Pose().size(0.6f));
        until(() -> !instructionIs(R.string.challenge_move_back), () -> Person.show(new Pose()));
        // A turn or tilt follows, with the oval back at its size.
        assertTrue(List.of(activity.getString(R.string.challenge_turn_left),
                activity.getString(R.string.challenge_turn_right),
                activity.getString(R.string.challenge_tilt_up),
                activity.getString(R.string.challenge_tilt_down)).contains(text(R.id.instructionText)));
        // Leaving the distance steps restores the original oval width.
        assertEquals(originalWidth, overlay.getOvalBounds().width(), 1f);

        // poseFor answers whichever turn or tilt is shown, until the blink is asked.
        until(() -> instructionIs(R.string.challenge_blink),
                () -> Person.show(Person.poseFor(activity, text(R.id.instructionText), true)));
        // The blink passes with shut eyes; the capture waits for them to open.
        showUntil(R.string.waiting_for_open_eyes, new Pose().eyesOpen(false));
        showUntil(R.string.validation_successful, new Pose());
        // After the capture, the loading text shows the liveness check in progress.
        assertEquals(activity.getString(R.string.validating_liveness), text(R.id.loadingText));
    }

    @Test
    public void validationGoesOnAfterSwitchingToTheBackCamera() {
        launch(new FaceBiometricConfig.Builder().setUuid(UUID));
        showUntil(R.string.challenge_move_closer, new Pose());

        activity.findViewById(R.id.toggleCameraButton).performClick();
        // Waits until the back camera streams before the rest of the sequence.
        until(() -> Boolean.FALSE.equals(FakeCamera.streamingFront()), Person::step);
        Person.play(activity, 60000);

        returnResult();
        // The switch must not break the flow: the result is still a success.
        assertTrue(callback.result.isSuccess());
    }
}
