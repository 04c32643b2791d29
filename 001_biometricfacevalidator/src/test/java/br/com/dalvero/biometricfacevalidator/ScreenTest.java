/*
 * Robolectric tests of what the validation screen shows: localized texts under a pt-BR config,
 * night colours under the dark theme extra, and how FaceOverlayView draws and resizes its oval.
 * The locale test launches the screen through BiometricValidationLauncher against a local
 * ValidationServer and the fake camera, then feeds painted faces until the first challenge
 * appears. The overlay test draws the view into a bitmap and checks pixel colours at chosen
 * points, advancing the main looper so animations finish.
 */
package br.com.dalvero.biometricfacevalidator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.camera.core.ExperimentalGetImage;
import androidx.core.content.ContextCompat;
import androidx.test.core.app.ApplicationProvider;

import br.com.dalvero.stubs.camera.FacePainter;
import br.com.dalvero.stubs.camera.FakeCamera;
import br.com.dalvero.stubs.camera.Person;
import br.com.dalvero.stubs.server.ValidationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@ExperimentalGetImage
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String UUID = "b5005b06-98e8-40c9-be76-f2931fd17d6f";

    private final Application application = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        // AppCompat's night mode default is process-wide, so it is put back after each test to
        // keep the dark test from reaching the others.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void portugueseLocaleShowsTheScreenInPortuguese() throws Exception {
        ValidationServer server = new ValidationServer(0);
        server.start();
        // Points the IP URL at the server's /ip path so that request also stays local.
        System.setProperty("dalvero.ip.url", server.url() + "/ip");
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install(application);
        try {
            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).create();
            BiometricValidationLauncher launcher = new BiometricValidationLauncher(host.get(), new RecordingCallback(),
                    new FaceBiometricConfig.Builder().setUuid(UUID).setApiUrl(server.url()).setLocale("pt-BR").build());
            host.start().resume();
            launcher.launch(host.get());
            // Robolectric records the started intent instead of opening the screen, so the screen
            // is built from it by hand.
            Intent intent = shadowOf(host.get()).getNextStartedActivityForResult().intent;
            ActivityController<BiometricValidationActivity> controller =
                    Robolectric.buildActivity(BiometricValidationActivity.class, intent).create();
            BiometricValidationActivity activity = controller.get();
            // After create alone the screen shows its starting state, already in Portuguese.
            assertEquals(List.of("", "Inicializando…", "Iniciar", "Trocar câmera"), texts(activity));

            // Authenticates, starts the camera and asks for the first challenge when a face shows.
            controller.start().resume().visible();
            TextView instruction = activity.findViewById(R.id.instructionText);
            // Up to 300 frames of a centred face, until the first challenge's prompt appears.
            for (int frame = 0; frame < 300 && !instruction.getText().toString().startsWith("Aproxime"); frame++) {
                Person.show(new FacePainter.Pose());
            }
            // Once a challenge runs, the action button offers to cancel.
            assertEquals(List.of("Aproxime-se da câmera", "Inicializando…", "Cancelar", "Trocar câmera"), texts(activity));
        } finally {
            FakeCamera.uninstall();
            server.stop();
        }
    }

    @Test
    public void darkThemeModeRunsTheScreenInNightMode() {
        Intent intent = new Intent(application, BiometricValidationActivity.class)
                .putExtra(BiometricValidationActivity.EXTRA_THEME_MODE, "dark");
        BiometricValidationActivity activity =
                Robolectric.buildActivity(BiometricValidationActivity.class, intent).setup().get();

        // Only the night bits of uiMode are compared.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The overlay's background_color from values-night.
        assertEquals(0xFF121212, draw(activity.findViewById(R.id.faceOverlay)).getPixel(1, 1));
    }

    @Test
    public void overlayCutsOutTheOvalAndAnimatesSegmentsAndSize() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FaceOverlayView overlay = new FaceOverlayView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(overlay, new FrameLayout.LayoutParams(300, 400));
        activity.setContentView(root);
        // Lets layout run so the oval bounds exist.
        idle(100);
        RectF oval = overlay.getOvalBounds();
        // 70% of the 300 px width gives 210.
        assertEquals(210, oval.width(), 0.01f);
        // A point on the left segment's arc, off its ball, and its mirror on the right one.
        double angle = Math.toRadians(155);
        float offset = overlay.dpToPx(10);
        // A point on the oval grown by offset: at 155° it sits left of centre and slightly below,
        // where the cosine is about −0.91 and the sine about 0.42.
        int arcX = (int) (oval.centerX() + (oval.width() / 2 + offset) * Math.cos(angle));
        int arcY = (int) (oval.centerY() + (oval.height() / 2 + offset) * Math.sin(angle));
        int background = ContextCompat.getColor(activity, R.color.background_color);

        Bitmap picture = draw(overlay);
        // Before any segment shows, the oval's inside is cut out, the corner has the background,
        // the oval's left edge has the border colour and the arc point still has the background.
        assertEquals(Color.TRANSPARENT, picture.getPixel((int) oval.centerX(), (int) oval.centerY()));
        assertEquals(background, picture.getPixel(1, 1));
        assertEquals(ContextCompat.getColor(activity, R.color.overlay_border_color),
                picture.getPixel((int) oval.left, (int) oval.centerY()));
        assertEquals(background, picture.getPixel(arcX, arcY));

        overlay.setSegmentState(FaceOverlayView.Direction.LEFT, FaceOverlayView.ChallengeState.ACTIVE);
        overlay.animateShowSegments();
        // 1 s of looper time lets the show animation finish.
        idle(1000);
        picture = draw(overlay);
        assertEquals(0xFF4CAF50, picture.getPixel(arcX, arcY));
        // 300 − arcX mirrors the point onto the right segment, which keeps a different colour
        // because only LEFT was made active.
        assertEquals(0xFFD0D0D0, picture.getPixel(300 - arcX, arcY));

        overlay.animateToLargerSize(300);
        idle(1000);
        // animateToLargerSize grows the oval by 1.3 and animateToOriginalSize brings it back, each
        // within the given duration.
        assertEquals(1.3f * oval.width(), overlay.getOvalBounds().width(), 0.01f);
        overlay.animateToOriginalSize(300);
        idle(1000);
        assertEquals(oval.width(), overlay.getOvalBounds().width(), 0.01f);
        overlay.animateToLargerSize(1000);
        idle(500);
        // resetSize halfway through a 1000 ms grow snaps back to the original width, and the rest
        // of that animation must not change it.
        overlay.resetSize();
        assertEquals(oval.width(), overlay.getOvalBounds().width(), 0.01f);
        idle(1000);
        assertEquals(oval.width(), overlay.getOvalBounds().width(), 0.01f);
    }

    /** Instruction, loading text and the two buttons. */
    private static List<String> texts(AppCompatActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.instructionText, R.id.loadingText, R.id.actionButton, R.id.toggleCameraButton}) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static Bitmap draw(View view) {
        // Needs a laid-out view: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle(long milliseconds) {
        // Advances the paused main looper's clock, running the animation frames due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}
