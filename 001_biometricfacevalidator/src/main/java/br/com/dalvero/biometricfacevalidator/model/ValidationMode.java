package br.com.dalvero.biometricfacevalidator.model;

/**
 * Enum representing the different modes of face validation
 */
public enum ValidationMode {
    /**
     * Only performs liveness detection
     */
    LIVENESS_ONLY,
    
    /**
     * Performs liveness detection followed by face similarity validation with document
     */
    LIVENESS_WITH_DOCUMENT
}
