/*
 * Bundles what a face validation produced into one value for callers to read. It has no setters,
 * so each field keeps the value given to its constructor. The validation mode says whether a
 * document result is expected, and hasDocumentValidation checks that the mode asks for one and
 * that one was actually supplied.
 */
package br.com.dalvero.biometricfacevalidator.model;

import android.graphics.Bitmap;

/**
 * Class representing the result of face validation
 */
public class ValidationResult {
    private boolean isSuccess;
    private String message;
    /**
     * A boxed Float, so it may be null when the caller has no confidence value to pass.
     */
    private Float vivacityConfidence;
    private Bitmap faceBitmap;
    private DocumentValidationResult documentResult;
    private ValidationMode validationMode;

    /**
     * @noinspection unused
     */
    public ValidationResult(boolean isSuccess, String message, Float vivacityConfidence, Bitmap faceBitmap, ValidationMode validationMode) {
        // This constructor leaves documentResult null, so hasDocumentValidation returns false for
        // results built here.
        this.isSuccess = isSuccess;
        this.message = message;
        this.faceBitmap = faceBitmap;
        this.vivacityConfidence = vivacityConfidence;
        this.validationMode = validationMode;
    }

    /**
     * @noinspection unused
     */
    public ValidationResult(boolean isSuccess, String message, Float vivacityConfidence, Bitmap faceBitmap, 
                            DocumentValidationResult documentResult, ValidationMode validationMode) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.faceBitmap = faceBitmap;
        this.vivacityConfidence = vivacityConfidence;
        this.documentResult = documentResult;
        this.validationMode = validationMode;
    }

    /**
     * @noinspection unused
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * @noinspection unused
     */
    public String getMessage() {
        return message;
    }

    /**
     * @noinspection unused
     */
    public Float getVivacityConfidence() {
        return vivacityConfidence;
    }

    /**
     * @noinspection unused
     */
    public Bitmap getFaceBitmap() {
        return faceBitmap;
    }

    /**
     * @noinspection unused
     */
    public DocumentValidationResult getDocumentResult() {
        return documentResult;
    }

    /**
     * @noinspection unused
     */
    public ValidationMode getValidationMode() {
        return validationMode;
    }

    /**
     * @noinspection unused
     */
    public boolean hasDocumentValidation() {
        // Both checks are needed: a LIVENESS_WITH_DOCUMENT result from the five-argument
        // constructor has no document result, and a document result under LIVENESS_ONLY is not
        // counted.
        return validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT && documentResult != null;
    }
}
