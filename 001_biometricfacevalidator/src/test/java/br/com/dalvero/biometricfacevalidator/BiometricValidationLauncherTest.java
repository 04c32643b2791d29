package br.com.dalvero.biometricfacevalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.dalvero.biometricfacevalidator.auth.AccessToken;
import br.com.dalvero.biometricfacevalidator.auth.AuthProvider;
import br.com.dalvero.biometricfacevalidator.crypto.DalveRoNative;
import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@ExperimentalGetImage
@RunWith(RobolectricTestRunner.class)
public class BiometricValidationLauncherTest {
    private static final DocumentInfo DOCUMENT =
            new DocumentInfo("390.533.447-05", new GregorianCalendar(1985, 3, 12).getTime());

    private final RecordingCallback callback = new RecordingCallback();

    private static FaceBiometricConfig config(ValidationMode mode) {
        return new FaceBiometricConfig.Builder()
                .setUuid("client").setApiUrl("http://127.0.0.1:1").setLocale("pt-BR")
                .setValidationMode(mode).setDocumentInfo(DOCUMENT).build();
    }

    /** Launches from the host and hands the validation activity's answer back to it. */
    private Intent answer(BiometricValidationLauncher launcher, Activity host, int resultCode, Intent data) {
        launcher.launch(host);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void successFromAppCompatActivityReachesBothCallbackStyles() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity host = controller.get();
        BiometricValidationLauncher launcher =
                new BiometricValidationLauncher(host, callback, config(ValidationMode.LIVENESS_ONLY));
        controller.start().resume();
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);

        Intent started = answer(launcher, host, Activity.RESULT_OK, new Intent()
                .putExtra(BiometricValidationActivity.EXTRA_SUCCESS_MESSAGE, "ok")
                .putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, 93)
                .putExtra(BiometricValidationActivity.EXTRA_FACE_IMAGE, jpeg.toByteArray()));

        assertEquals(BiometricValidationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("pt-BR", started.getStringExtra(BiometricValidationActivity.EXTRA_LOCALE));
        assertFalse(started.hasExtra(BiometricValidationActivity.EXTRA_DOCUMENT_CPF));
        assertEquals(List.of("success: ok with face"), callback.calls);
        assertTrue(callback.result.isSuccess());
        assertEquals(93f, callback.result.getVivacityConfidence(), 0f);
        assertEquals(8, callback.result.getFaceBitmap().getWidth());
        assertFalse(callback.result.hasDocumentValidation());
    }

    @Test
    public void documentResultFromComponentActivityFollowsItsSuccessFlag() {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        ComponentActivity host = controller.get();
        BiometricValidationLauncher launcher =
                new BiometricValidationLauncher(host, callback, config(ValidationMode.LIVENESS_WITH_DOCUMENT));
        controller.start().resume();
        Intent data = new Intent()
                .putExtra(BiometricValidationActivity.EXTRA_SUCCESS_MESSAGE, "doc")
                .putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_SUCCESS, true)
                .putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_NAME, "Maria")
                .putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_CPF, "39053344705")
                .putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_SIMILARITY, 0.97f)
                .putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_AVAILABLE, true);

        Intent started = answer(launcher, host, Activity.RESULT_OK, data);
        answer(launcher, host, Activity.RESULT_OK,
                data.putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_SUCCESS, false));

        assertEquals("390.533.447-05", started.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_CPF));
        assertEquals("12/04/1985", started.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_BIRTH_DATE));
        assertEquals(ValidationMode.LIVENESS_WITH_DOCUMENT.ordinal(),
                started.getIntExtra(BiometricValidationActivity.EXTRA_VALIDATION_MODE, -1));
        assertEquals(List.of("success: doc", "failed: doc"), callback.calls);
        assertTrue(callback.result.hasDocumentValidation());
        assertEquals("Maria", callback.result.getDocumentResult().getNome());
        assertEquals(0.97f, callback.result.getDocumentResult().getBiometriaFacial().getSimilaridade(), 0f);
    }

    @Test
    public void failuresAndErrorsFromFragmentAreRoutedByResultCode() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        BiometricValidationLauncher launcher =
                new BiometricValidationLauncher(fragment, callback, config(ValidationMode.LIVENESS_ONLY));
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        Intent error = new Intent().putExtra(BiometricValidationActivity.EXTRA_ERROR_MESSAGE, "why");

        answer(launcher, host, Activity.RESULT_CANCELED, error);
        answer(launcher, host, Activity.RESULT_CANCELED, null);
        answer(launcher, host, BiometricValidationActivity.RESULT_VALIDATION_ERROR, error);
        answer(launcher, host, 7, error);

        assertEquals(List.of("failed: why", "failed: Validation failed", "error: why",
                "error: Validation was cancelled"), callback.calls);
        assertFalse(callback.result.isSuccess());
    }

    @Test
    public void documentModeNeedsAValidDocument() {
        FaceBiometricConfig.Builder builder = new FaceBiometricConfig.Builder()
                .setValidationMode(ValidationMode.LIVENESS_WITH_DOCUMENT);
        assertThrows(IllegalStateException.class, builder::build);
        builder.setDocumentInfo(new DocumentInfo("390.533.447", DOCUMENT.getBirthDate()));
        assertThrows(IllegalStateException.class, builder::build);
        builder.setDocumentInfo(new DocumentInfo("39053344705", null));
        assertThrows(IllegalStateException.class, builder::build);
        builder.setDocumentInfo(new DocumentInfo("39053344705", DOCUMENT.getBirthDate()));
        assertNotNull(builder.build());
    }

    @Test
    public void deviceIdStaysTheSameAcrossLaunchesAndTheAuthPayloadCarriesTheHostsFacts() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity host = controller.get();
        BiometricValidationLauncher launcher =
                new BiometricValidationLauncher(host, callback, config(ValidationMode.LIVENESS_ONLY));
        controller.start().resume();
        launcher.launch(host);
        String deviceId = BiometricValidationLauncher.getDeviceId();
        launcher.launch(host);

        assertEquals(deviceId, BiometricValidationLauncher.getDeviceId());
        assertEquals(36, deviceId.length());
        assertEquals("1.0.0", BiometricValidationLauncher.getSdkVersion());
        assertEquals(35, BiometricValidationLauncher.getApiLevel());

        BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", exchange -> {
            payloads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("dalvero.ip.url", url + "/ip");
        AuthProvider auth = new AuthProvider(host);
        auth.setUuid("client");
        auth.setApiUrl(url);
        auth.setValidationMode(ValidationMode.LIVENESS_ONLY);
        auth.startAuth(new AuthProvider.AuthCallback() {
            public void onValidationSuccess(AccessToken accessToken) {
            }

            public void onValidationError(String error) {
            }
        });
        JsonObject payload = JsonParser.parseString(DalveRoNative.decryptData(payloads.poll(10, TimeUnit.SECONDS))).getAsJsonObject();
        server.stop(0);
        assertEquals(host.getPackageName(), payload.get("packageID").getAsString());
        assertEquals(deviceId, payload.get("dispositivo").getAsString());
    }
}
