package br.com.dalvero.biometricfacevalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.test.core.app.ApplicationProvider;

import br.com.dalvero.biometricfacevalidator.model.ValidationMode;
import br.com.dalvero.biometricfacevalidator.model.ValidationResult;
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

import java.util.ArrayList;
import java.util.List;

@ExperimentalGetImage
@RunWith(RobolectricTestRunner.class)
public class ValidationFlowTest {
    private static final String UUID = "b5005b06-98e8-40c9-be76-f2931fd17d6f";

    private final Application application = ApplicationProvider.getApplicationContext();
    private ValidationServer server;
    private final List<String> calls = new ArrayList<>();
    private ValidationResult result;

    private final BiometricValidationLauncher.ValidationResultCallback callback =
            new BiometricValidationLauncher.ValidationResultCallback() {
                @Override
                public void onValidationComplete(ValidationResult validationResult) {
                    result = validationResult;
                }

                @Override
                public void onValidationSuccess(String message, Bitmap faceBitmap) {
                    calls.add("success: " + message);
                }

                @Override
                public void onValidationFailed(String message) {
                    calls.add("failed: " + message);
                }

                @Override
                public void onValidationError(String errorMessage) {
                    calls.add("error: " + errorMessage);
                }
            };

    @Before
    public void setUp() throws Exception {
        server = new ValidationServer(0);
        server.start();
        System.setProperty("dalvero.ip.url", server.url() + "/ip");
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install(application);
    }

    @After
    public void tearDown() {
        FakeCamera.uninstall();
        server.stop();
    }

    @Test
    public void livenessOnlyValidationReturnsSuccessWithFaceImage() {
        ActivityController<AppCompatActivity> hostController = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity host = hostController.get();
        FaceBiometricConfig config = new FaceBiometricConfig.Builder()
                .setUuid(UUID).setApiUrl(server.url()).build();
        BiometricValidationLauncher launcher = new BiometricValidationLauncher(host, callback, config);
        hostController.start().resume();
        launcher.launch(host);

        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<BiometricValidationActivity> controller =
                Robolectric.buildActivity(BiometricValidationActivity.class, intent).setup();
        Person.play(controller.get(), 60000);

        ShadowActivity shadow = shadowOf(controller.get());
        shadowOf(host).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        System.out.println(calls + " " + result.getMessage() + " " + result.getVivacityConfidence());
        assertTrue(result.isSuccess());
        assertNotNull(result.getFaceBitmap());
    }
}
