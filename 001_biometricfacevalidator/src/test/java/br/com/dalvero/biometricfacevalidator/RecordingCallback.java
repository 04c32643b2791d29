/*
 * Collects what BiometricValidationLauncher hands to the app: onValidationComplete stores the
 * whole result, while the three message callbacks each append one line to calls, prefixed
 * "success:", "failed:" or "error:", with " with face" added when a bitmap came. Tests compare
 * calls with one-line lists and read result's fields.
 */
package br.com.dalvero.biometricfacevalidator;

import android.graphics.Bitmap;

import androidx.camera.core.ExperimentalGetImage;

import br.com.dalvero.biometricfacevalidator.model.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The calling app's callback in tests: keeps the last ValidationResult and the calls of the other
 * callback style in order.
 */
@ExperimentalGetImage
class RecordingCallback implements BiometricValidationLauncher.ValidationResultCallback {
    final List<String> calls = new ArrayList<>();
    ValidationResult result;

    @Override
    public void onValidationComplete(ValidationResult validationResult) {
        result = validationResult;
    }

    @Override
    public void onValidationSuccess(String message, Bitmap faceBitmap) {
        calls.add("success: " + message + (faceBitmap != null ? " with face" : ""));
    }

    @Override
    public void onValidationFailed(String message) {
        calls.add("failed: " + message);
    }

    @Override
    public void onValidationError(String errorMessage) {
        calls.add("error: " + errorMessage);
    }
}
