package br.com.dalvero.biometricfacevalidator.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.camera.core.ExperimentalGetImage;
import androidx.test.core.app.ApplicationProvider;

import br.com.dalvero.biometricfacevalidator.BiometricValidationActivity;
import br.com.dalvero.stubs.camera.FakeCamera;
import br.com.dalvero.stubs.camera.Person;
import br.com.dalvero.stubs.server.ValidationServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs ExampleActivity under Robolectric, doing the host's part: the validation server and camera
 * stand-ins, starting the launched validation activity, the person in front of the camera, and
 * handing the activity's result back. Robolectric needs a JUnit run, so main runs this class.
 */
@ExperimentalGetImage
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleMain.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runExample() throws Exception {
        Application application = ApplicationProvider.getApplicationContext();
        ValidationServer server = new ValidationServer(Integer.getInteger("example.port", 0));
        server.start();
        try {
            System.setProperty("example.apiUrl", server.url());
            System.setProperty("dalvero.ip.url", server.url() + "/ip");
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
            FakeCamera.install(application);

            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
            BiometricValidationActivity validation =
                    Robolectric.buildActivity(BiometricValidationActivity.class, intent).setup().get();
            Person.play(validation, 60000);
            if (!validation.isFinishing()) {
                throw new IllegalStateException("The validation did not finish within 60 s");
            }
            ShadowActivity shadow = shadowOf(validation);
            shadowOf(app).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FakeCamera.uninstall();
            server.stop();
        }
    }
}
