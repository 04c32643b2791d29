package br.com.dalvero.biometricfacevalidator.example;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;

import br.com.dalvero.biometricfacevalidator.BiometricValidationLauncher;
import br.com.dalvero.biometricfacevalidator.FaceBiometricConfig;
import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;
import br.com.dalvero.biometricfacevalidator.model.ValidationResult;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * The example app: starts a face validation as soon as it is created and prints what the library
 * returns. Its settings are system properties: example.mode, example.cpf, example.birthDate
 * (yyyy-MM-dd), example.locale, example.uuid, and example.apiUrl (set by the host).
 */
@ExperimentalGetImage
public class ExampleActivity extends AppCompatActivity
        implements BiometricValidationLauncher.ValidationResultCallback {
    private static final String CLIENT_UUID = "b5005b06-98e8-40c9-be76-f2931fd17d6f";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ValidationMode mode = ValidationMode.valueOf(System.getProperty("example.mode", "LIVENESS_ONLY"));
        FaceBiometricConfig.Builder config = new FaceBiometricConfig.Builder()
                .setUuid(System.getProperty("example.uuid", CLIENT_UUID))
                .setApiUrl(System.getProperty("example.apiUrl"))
                .setValidationMode(mode)
                .setLocale(System.getProperty("example.locale", "en"));
        if (mode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
            LocalDate birthDate = LocalDate.parse(System.getProperty("example.birthDate", "1985-04-12"));
            config.setDocumentInfo(new DocumentInfo(System.getProperty("example.cpf", "390.533.447-05"),
                    Date.from(birthDate.atStartOfDay(ZoneId.systemDefault()).toInstant())));
        }
        // Registered before the activity is started, as AndroidX requires.
        BiometricValidationLauncher launcher = new BiometricValidationLauncher(this, this, config.build());
        launcher.launch(this);
    }

    @Override
    public void onValidationComplete(ValidationResult result) {
        Bitmap face = result.getFaceBitmap();
        System.out.println("onValidationComplete:"
                + "\n  success: " + result.isSuccess()
                + "\n  message: " + result.getMessage()
                + "\n  vivacity confidence: " + result.getVivacityConfidence()
                + "\n  mode: " + result.getValidationMode()
                + "\n  face: " + (face != null ? face.getWidth() + "x" + face.getHeight() : "none"));
        if (result.hasDocumentValidation()) {
            DocumentValidationResult document = result.getDocumentResult();
            DocumentValidationResult.BiometriaFacial biometrics = document.getBiometriaFacial();
            System.out.println("  name: " + document.getNome()
                    + "\n  CPF: " + document.getDocumento()
                    + "\n  birth date: " + document.getDataNascimento()
                    + "\n  vivacity: " + biometrics.getVivacidade()
                    + "\n  similarity: " + biometrics.getSimilaridade()
                    + "\n  probability: " + biometrics.getProbabilidade()
                    + "\n  available: " + biometrics.isDisponivel());
        }
    }

    @Override
    public void onValidationSuccess(String message, Bitmap faceBitmap) {
        System.out.println("onValidationSuccess: " + message
                + (faceBitmap != null ? " (face " + faceBitmap.getWidth() + "x" + faceBitmap.getHeight() + ")" : ""));
    }

    @Override
    public void onValidationFailed(String message) {
        System.out.println("onValidationFailed: " + message);
    }

    @Override
    public void onValidationError(String errorMessage) {
        System.out.println("onValidationError: " + errorMessage);
    }
}
