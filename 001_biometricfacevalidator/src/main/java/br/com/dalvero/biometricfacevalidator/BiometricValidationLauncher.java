package br.com.dalvero.biometricfacevalidator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.fragment.app.Fragment;

import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;
import br.com.dalvero.biometricfacevalidator.model.ValidationResult;

/**
 * Main launcher for the Biometric Face Validator.
 * Use this class to launch the validation activity and handle the result.
 */
@ExperimentalGetImage
public class BiometricValidationLauncher {

    /**
     * Registered once in the constructor, because AndroidX only allows registerForActivityResult
     * before the activity or fragment is started. It cannot be created lazily in launch().
     */
    private final ActivityResultLauncher<Intent> validationLauncher;
    private ValidationResultCallback callback;
    private String localeString;
    private String themeModeString;
    /**
     * Every constructor overwrites this with config.getValidationMode(). launch() calls ordinal()
     * on it, so it must be non-null by then.
     */
    private ValidationMode validationMode = ValidationMode.LIVENESS_ONLY; // Default to existing behavior
    private DocumentInfo documentInfo = null;
    private String uuid = null;
    private String apiUrl = null;
    private final FaceBiometricConfig config;

    // Store the launching context's application, not an activity, to use for device ID generation
    private static Context appContext;

    // SDK version information
    private static String sdkVersion = "1.0.0";

    /**
     * Callback interface for receiving validation results.
     */
    public interface ValidationResultCallback {
        /**
         * Called when the validation process completes.
         *
         * @param result The validation result containing success status and details.
         */
        void onValidationComplete(ValidationResult result);

        /**
         * Called when the validation is successful.
         * 
         * @param message Success message
         * @param faceBitmap Bitmap of the captured/detected face image (if available)
         */
        void onValidationSuccess(String message, Bitmap faceBitmap);
        
        /**
         * Called when the validation fails.
         * 
         * @param message Error message explaining why validation failed
         */
        void onValidationFailed(String message);
        
        /**
         * Called when an error occurs during validation.
         * 
         * @param errorMessage Description of the error
         */
        void onValidationError(String errorMessage);
        
        /**
         * Called when a successful validation returns result data.
         * 
         * @param result The complete validation result including document information
         */
        default void onDocumentValidationComplete(ValidationResult result) {
            // Overriding this replaces the routing, so onValidationSuccess and onValidationFailed
            // are then not called for document results unless the override calls them.
            if (result.isSuccess()) {
                onValidationSuccess(result.getMessage(), result.getFaceBitmap());
            } else {
                onValidationFailed(result.getMessage());
            }
        }
    }

    /**
     * Create a new BiometricValidationLauncher with configuration.
     * This constructor uses the FaceBiometricConfig class for initialization.
     *
     * @param activity The activity that will handle the result
     * @param callback The callback to receive validation results
     * @param config The configuration for the biometric validation
     */
    @ExperimentalGetImage
    public BiometricValidationLauncher(
            @NonNull AppCompatActivity activity,
            @NonNull ValidationResultCallback callback,
            @NonNull FaceBiometricConfig config) {

        this.callback = callback;
        this.localeString = config.getLocaleString();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();
        this.config = config;

        // All three constructors copy the same six config values and keep the config for the
        // challenge and timeout settings, which launch() sends too. The result lambda reads fields
        // only when the result arrives, so setters called after launch() still change who receives
        // the result and how it is read.
        // registerForActivityResult must run before the activity reaches STARTED, or AndroidX
        // throws IllegalStateException, so build this launcher in onCreate or as a field
        // initializer.
        this.validationLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Create a new BiometricValidationLauncher with configuration.
     * This version works with ComponentActivity.
     *
     * @param activity The activity that will handle the result
     * @param callback The callback to receive validation results
     * @param config The configuration for the biometric validation
     */
    @ExperimentalGetImage
    public BiometricValidationLauncher(
            @NonNull ComponentActivity activity,
            @NonNull ValidationResultCallback callback,
            @NonNull FaceBiometricConfig config) {

        this.callback = callback;
        this.localeString = config.getLocaleString();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();
        this.config = config;

        // Same registration-timing rule as the AppCompatActivity constructor.
        this.validationLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Create a new BiometricValidationLauncher with configuration.
     * This version works with Fragment.
     *
     * @param fragment The fragment that will handle the result
     * @param callback The callback to receive validation results
     * @param config The configuration for the biometric validation
     */
    @ExperimentalGetImage
    public BiometricValidationLauncher(
            @NonNull Fragment fragment,
            @NonNull ValidationResultCallback callback,
            @NonNull FaceBiometricConfig config) {

        this.callback = callback;
        this.localeString = config.getLocaleString();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();
        this.config = config;

        // For a Fragment this must run before the fragment is created, such as in a field
        // initializer or onCreate.
        this.validationLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Launch the biometric validation activity.
     *
     * @param context The context used to launch the activity
     */
    @ExperimentalGetImage
    public void launch(@NonNull Context context) {
        // Store context for device ID generation
        appContext = context.getApplicationContext();

        // appContext is static and shared by every launcher instance. The most recent launch()
        // decides which Context getDeviceId() uses.
        Intent intent = new Intent(context, BiometricValidationActivity.class);

        // Pass configuration to the activity
        if (localeString != null && !localeString.isEmpty()) {
            // Null or empty strings are left out here and below, so the activity sees those extras
            // as absent rather than empty.
            intent.putExtra(BiometricValidationActivity.EXTRA_LOCALE, localeString);
        }

        if (themeModeString != null && !themeModeString.isEmpty()) {
            intent.putExtra(BiometricValidationActivity.EXTRA_THEME_MODE, themeModeString);
        }

        if (uuid != null && !uuid.isEmpty()) {
            intent.putExtra(BiometricValidationActivity.EXTRA_UUID, uuid);
        }

        if (apiUrl != null && !apiUrl.isEmpty()) {
            intent.putExtra(BiometricValidationActivity.EXTRA_API_URL, apiUrl);
        }

        // Pass validation mode
        intent.putExtra(BiometricValidationActivity.EXTRA_VALIDATION_MODE, validationMode.ordinal());

        // Pass document info if available
        if (documentInfo != null && validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
            // The validation mode above is sent as an ordinal, so reordering the ValidationMode
            // constants changes the int the activity receives. CPF and birth date are sent only in
            // LIVENESS_WITH_DOCUMENT mode; a DocumentInfo set in any other mode is ignored.
            intent.putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_CPF, documentInfo.getCpf());
            intent.putExtra(BiometricValidationActivity.EXTRA_DOCUMENT_BIRTH_DATE, documentInfo.getFormattedBirthDate());
        }

        // Pass the challenge and timeout settings
        intent.putExtra(BiometricValidationActivity.EXTRA_CHALLENGE_COUNT, config.getChallengeCount());
        intent.putExtra(BiometricValidationActivity.EXTRA_TIMEOUT_MILLIS, config.getTimeoutMillis());
        intent.putExtra(BiometricValidationActivity.EXTRA_REQUIRE_ALL_CHALLENGES, config.isRequireAllChallenges());
        intent.putExtra(BiometricValidationActivity.EXTRA_MAX_INCORRECT_CHALLENGE_ATTEMPTS, config.getMaxIncorrectChallengeAttemps());
        intent.putExtra(BiometricValidationActivity.EXTRA_FACE_DETECTION_TIMEOUT_MS, config.getFaceDetectionTimeOutMS());

        validationLauncher.launch(intent);
    }

    /**
     * Get the unique device ID.
     *
     * @return The device ID stored for this app on the device
     */
    public static String getDeviceId() {
        // Requires launch() to have run at least once, because appContext is only assigned there.
        return DeviceIdHelper.getOrCreateDeviceId(appContext);
    }

    /**
     * Get the SDK version.
     *
     * @return The version of the SDK being used
     */
    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Get the Android API level of the current device.
     *
     * @return The integer API level (e.g., 29 for Android 10)
     */
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Set the callback to receive validation results.
     *
     * @param callback The callback to set
     */
    public void setCallback(@NonNull ValidationResultCallback callback) {
        // Also applies to a result from an activity that was already launched. With null,
        // handleResult drops results.
        this.callback = callback;
    }

    /**
     * Set the locale for the validation activity.
     *
     * @param localeString The locale string
     */
    public void setLocale(String localeString) {
        this.localeString = localeString;
    }

    /**
     * Get the current locale string.
     *
     * @return The locale string or null if not set
     */
    public String getLocale() {
        return this.localeString;
    }

    /**
     * Set the theme mode for the validation activity.
     *
     * @param themeModeString The theme mode string
     */
    public void setThemeMode(String themeModeString) {
        this.themeModeString = themeModeString;
    }

    /**
     * Get the current theme mode.
     *
     * @return The theme mode string
     */
    public String getThemeMode() {
        return this.themeModeString;
    }

    /**
     * Set the validation mode.
     *
     * @param mode The validation mode to use
     */
    public void setValidationMode(ValidationMode mode) {
        // Read again when the result arrives, to decide whether document extras are parsed and
        // which mode the result reports.
        this.validationMode = mode;
    }

    /**
     * Get the current validation mode.
     *
     * @return The validation mode
     */
    public ValidationMode getValidationMode() {
        return this.validationMode;
    }

    /**
     * Set document information for document validation.
     *
     * @param documentInfo The document information
     */
    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    /**
     * Get the current document information.
     *
     * @return The document information
     */
    public DocumentInfo getDocumentInfo() {
        return this.documentInfo;
    }

    /**
     * Set the UUID passed to the validation activity.
     *
     * @param uuid The UUID to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Get the current UUID.
     *
     * @return The UUID or null if not set
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * Set the API URL for the validation API.
     *
     * @param apiUrl The API URL to set
     */
    public void setAPIUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Get the current API URL.
     *
     * @return The API URL or null if not set
     */
    public String getAPIUrl() {
        return this.apiUrl;
    }

    /**
     * Handle the result from the validation activity.
     */
    private void handleResult(int resultCode, Intent data) {
        // Without a callback the result is discarded; it is not kept for a later setCallback().
        if (callback == null) {
            return;
        }

        ValidationResult result;

        switch (resultCode) {
            // The fixed message is used only when no Intent comes back. An Intent without the
            // extra yields a null message.
            case Activity.RESULT_OK:
                // Extract success data
                String successMessage = data != null ?
                        data.getStringExtra(BiometricValidationActivity.EXTRA_SUCCESS_MESSAGE) :
                        "Validation successful";

                Bitmap faceBitmap = null;
                if (data != null && data.hasExtra(BiometricValidationActivity.EXTRA_FACE_IMAGE)) {
                    byte[] fotoBytes = data.getByteArrayExtra(BiometricValidationActivity.EXTRA_FACE_IMAGE);
                    if (fotoBytes != null) {
                        // decodeByteArray returns null for bytes it cannot decode, so faceBitmap
                        // may be null even on success.
                        faceBitmap = BitmapFactory.decodeByteArray(fotoBytes, 0, fotoBytes.length);
                    }
                }

                // Get the vivacity confidence
                float vivacityConfidence = 0;
                if (data != null) {
                    // Read as an int and widened, so the confidence has no fractional part. It is
                    // read in both modes despite the document_ key.
                    vivacityConfidence = data.getIntExtra(BiometricValidationActivity.EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, 0);
                }

                // Extract document validation data if available
                DocumentValidationResult documentResult = null;
                // The mode comes from this launcher's field, not from the returned Intent. With no
                // data the result reports LIVENESS_ONLY even when document mode was requested.
                if (data != null && validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
                    // If the extra is missing, a document result counts as failed.
                    boolean documentSuccess = data.getBooleanExtra(BiometricValidationActivity.EXTRA_DOCUMENT_SUCCESS, false);
                    String docName = data.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_NAME);
                    String docCpf = data.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_CPF);
                    String docBirthDate = data.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_BIRTH_DATE);
                    float docSimilarity = data.getFloatExtra(BiometricValidationActivity.EXTRA_DOCUMENT_SIMILARITY, 0);
                    String docVivacity = data.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_VIVACITY);
                    String docProbability = data.getStringExtra(BiometricValidationActivity.EXTRA_DOCUMENT_PROBABILITY);
                    boolean docAvailable = data.getBooleanExtra(BiometricValidationActivity.EXTRA_DOCUMENT_AVAILABLE, false);

                    // Argument order differs from the read order above: the vivacity string comes
                    // before the similarity float.
                    documentResult = new DocumentValidationResult(
                            docName, docCpf, docBirthDate, docVivacity,
                            docSimilarity, docProbability, docAvailable
                    );

                    result = new ValidationResult(
                            documentSuccess, successMessage, vivacityConfidence, faceBitmap, documentResult, ValidationMode.LIVENESS_WITH_DOCUMENT
                    );

                    // Call the document complete callback
                    callback.onDocumentValidationComplete(result);
                } else {
                    result = new ValidationResult(
                            true, successMessage, vivacityConfidence, faceBitmap, null, ValidationMode.LIVENESS_ONLY
                    );

                    // Call the standard success callback
                    callback.onValidationSuccess(successMessage, faceBitmap);
                }
                break;

            // This is also the code the framework reports when the user backs out of the activity,
            // usually with null data.
            case Activity.RESULT_CANCELED:
                // Extract failure data
                String errorMessage = data != null ?
                        data.getStringExtra(BiometricValidationActivity.EXTRA_ERROR_MESSAGE) :
                        "Validation failed";

                result = new ValidationResult(
                        false, errorMessage, 0.0f, null, null, validationMode
                );
                callback.onValidationFailed(errorMessage);
                break;

            // A custom result code above RESULT_FIRST_USER (1).
            case BiometricValidationActivity.RESULT_VALIDATION_ERROR:
                // Extract error data
                String error = data != null ?
                        data.getStringExtra(BiometricValidationActivity.EXTRA_ERROR_MESSAGE) :
                        "An error occurred during validation";

                result = new ValidationResult(
                        false, error, 0.0f, null, null, validationMode
                );
                callback.onValidationError(error);
                break;

            // Every other code, including 1 and 2, is reported as a failure with a fixed message, and
            // as an error to onValidationError.
            default:
                // Unknown result
                result = new ValidationResult(
                        false, "Validation was cancelled", 0.0f, null, null, validationMode
                );
                callback.onValidationError("Validation was cancelled");
                break;
        }

        // Activity result callbacks run on the main thread, once per delivered result.
        callback.onValidationComplete(result);
    }
}
