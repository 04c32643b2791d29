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

@ExperimentalGetImage
public class BiometricValidationLauncher {

    private final ActivityResultLauncher<Intent> validationLauncher;
    private ValidationResultCallback callback;
    /**
     * Static and set only by launch, so every instance shares the context of the most recent
     * launch, and getDeviceId sees null until some launch has run.
     */
    private static Context appContext;
    private String localeString;
    private String themeModeString;
    private ValidationMode validationMode = ValidationMode.LIVENESS_ONLY;
    private DocumentInfo documentInfo = null;
    private String uuid = null;
    private static String sdkVersion = "1.0.0";
    private String apiUrl = null;
    /**
     * Interface for receiving validation results.
     */
    public interface ValidationResultCallback {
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
     * Config values are copied into fields here; later setter calls change only the intents built
     * by subsequent launch calls.
     */
    @ExperimentalGetImage
    public BiometricValidationLauncher(@NonNull AppCompatActivity activity,
                                       @NonNull ValidationResultCallback callback,
                                       @NonNull FaceBiometricConfig config) {
        this.callback = callback;
        this.localeString = config.getLocaleString();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();
        
        // registerForActivityResult must run before the activity reaches STARTED, or AndroidX
        // throws IllegalStateException, so build this launcher in onCreate or as a field
        // initializer.
        this.validationLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> handleResult(result.getResultCode(), result.getData())
        );
    }
    
    @ExperimentalGetImage
    public BiometricValidationLauncher(@NonNull ComponentActivity activity,
                                       @NonNull ValidationResultCallback callback,
                                       @NonNull FaceBiometricConfig config) {
        this.callback = callback;
        this.localeString = config.getLocaleString();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();
        
        // Same registration-timing rule as the AppCompatActivity constructor.
        this.validationLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> handleResult(result.getResultCode(), result.getData())
        );
    }
    
    @ExperimentalGetImage
    public BiometricValidationLauncher(@NonNull Fragment fragment,
                                       @NonNull ValidationResultCallback callback,
                                       @NonNull FaceBiometricConfig config) {
        this.callback = callback;
        this.localeString = config.getLocaleString();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();
        
        // For a Fragment this must run before the fragment is created, such as in a field
        // initializer or onCreate.
        this.validationLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Launches the biometric validation activity with the configured parameters.
     * 
     * @param context Context used to start the activity
     */
    @ExperimentalGetImage
    public void launch(@NonNull Context context) {
        appContext = context;
        Intent intent = new Intent(context, BiometricValidationActivity.class);
        
        // Null or empty strings leave the extra out entirely, so the activity applies its own
        // default.
        if (localeString != null && !localeString.isEmpty()) {
            intent.putExtra("locale", localeString);
        }
        if (themeModeString != null && !themeModeString.isEmpty()) {
            intent.putExtra("theme_mode", themeModeString);
        }
        if (uuid != null && !uuid.isEmpty()) {
            intent.putExtra("uuid", uuid);
        }
        if (apiUrl != null && !apiUrl.isEmpty()){
            intent.putExtra("api_url", apiUrl);
        }
        // The mode travels as its ordinal, so reordering or inserting ValidationMode constants
        // changes which mode the activity receives.
        intent.putExtra("validation_mode", validationMode.ordinal());
        // Document extras are sent only when both a DocumentInfo exists and the mode requires it;
        // otherwise they are silently omitted.
        if (documentInfo != null && validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
            intent.putExtra("document_cpf", documentInfo.getCpf());
            intent.putExtra("document_birth_date", documentInfo.getFormattedBirthDate());
        }
        
        validationLauncher.launch(intent);
    }
    /**
     * Uses the context stored by the last launch call from any instance.
     */
    public static String getDeviceId() {
        return DeviceIdHelper.getOrCreateDeviceId(appContext);
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The result goes to whichever callback is set when it arrives, not the one set at launch.
     */
    public void setCallback(@NonNull ValidationResultCallback callback) {
        this.callback = callback;
    }

    public void setLocale(String localeString) {
        this.localeString = localeString;
    }

    public String getLocale() {
        return localeString;
    }

    public void setThemeMode(String themeModeString) {
        this.themeModeString = themeModeString;
    }

    public String getThemeMode() {
        return themeModeString;
    }
    
    /**
     * Sets the validation mode.
     * 
     * @param mode The validation mode to use
     */
    public void setValidationMode(ValidationMode mode) {
        this.validationMode = mode;
    }
    
    /**
     * Gets the current validation mode.
     * 
     * @return The current validation mode
     */
    public ValidationMode getValidationMode() {
        return validationMode;
    }
    
    /**
     * Sets the document validation information.
     * This is only used when the validation mode is LIVENESS_WITH_DOCUMENT.
     * 
     * @param documentInfo Document validation information
     */
    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }
    
    /**
     * Gets the document validation information.
     * 
     * @return Document validation information
     */
    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAPIUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getAPIUrl() {
        return apiUrl;
    }
    /**
     * Handles the result from the biometric validation activity.
     * 
     * @param resultCode Result code from the activity
     * @param data Intent containing the result data
     */
    private void handleResult(int resultCode, Intent data) {
        // With no callback the result is dropped, and there is no retry or queue.
        if (callback == null) {
            return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                // The fallback text applies only when no Intent came back; an Intent without
                // "success_message" yields a null message.
                String successMessage = data != null ?
                        data.getStringExtra("success_message") : "Validation successful";
                
                Bitmap faceBitmap = null;
                
                // Any returned data is treated as a document result
                if (data != null) {
                    // If the extra is missing, success defaults to true for every mode except
                    // LIVENESS_WITH_DOCUMENT, which defaults to false.
                    boolean documentSuccess = data.getBooleanExtra("document_success",
                            validationMode != ValidationMode.LIVENESS_WITH_DOCUMENT);
                    
                    // Extrair a imagem da face
                    byte[] fotoBytes = data.getByteArrayExtra("face_image");
                    if (fotoBytes != null) {
                        // decodeByteArray returns null for bytes it cannot decode, so faceBitmap
                        // may still be null here.
                        faceBitmap = BitmapFactory.decodeByteArray(fotoBytes, 0, fotoBytes.length);
                    }
                    
                    // Extrair informações do documento
                    String name = data.getStringExtra("document_name");
                    String document = data.getStringExtra("document_cpf");
                    String dob = data.getStringExtra("document_birth_date");
                    // A missing similarity reads as 0.0f, which cannot be told apart from a real
                    // zero score.
                    float similarity = data.getFloatExtra("document_similarity", 0.0f);
                    String vivacity = data.getStringExtra("document_vivacity");
                    // Confidence is read as an int and widened, so 87 arrives as 87.0f, and a
                    // missing extra gives 0.0f.
                    float vivacityConfidence = data.getIntExtra("document_vivacity_confidence", 0);
                    String probability = data.getStringExtra("document_probability");
                    // Every returned Intent produces a ValidationResult tagged
                    // LIVENESS_WITH_DOCUMENT, whatever mode was configured.
                    boolean available = data.getBooleanExtra("document_available", false);
                    
                    // Create document validation result
                    DocumentValidationResult docResult = new DocumentValidationResult(
                            name, document, dob, vivacity, 
                            similarity, probability, 
                            available
                    );
                    
                    // Create combined validation result
                    ValidationResult result = new ValidationResult(
                            documentSuccess, 
                            successMessage, 
                            Float.valueOf(vivacityConfidence), 
                            faceBitmap, 
                            docResult, 
                            ValidationMode.LIVENESS_WITH_DOCUMENT
                    );
                    
                    // Call the document complete callback
                    callback.onDocumentValidationComplete(result);
                } else {
                    // Extrair a imagem da face
                    if (data != null && data.hasExtra("face_image")) {
                        byte[] fotoBytes = data.getByteArrayExtra("face_image");
                        if (fotoBytes != null) {
                            faceBitmap = BitmapFactory.decodeByteArray(fotoBytes, 0, fotoBytes.length);
                        }
                    }
                    
                    // Call the standard success callback
                    callback.onValidationSuccess(successMessage, faceBitmap);
                }
                break;
                
            case Activity.RESULT_CANCELED:
                // As with success, only a missing Intent gets the fallback; an Intent without
                // "error_message" passes null.
                String failureMessage = data != null ?
                        data.getStringExtra("error_message") : "Validation failed";
                callback.onValidationFailed(failureMessage);
                break;
                
            // Error result code returned by the validation activity
            case 3:
                String errorMessage = data != null ?
                        data.getStringExtra("error_message") : "An error occurred during validation";
                callback.onValidationError(errorMessage);
                break;
                
            // Any code other than OK, CANCELED or 3 is reported as an error with fixed text.
            default:
                callback.onValidationError("Validation was cancelled");
                break;
        }
    }
}
