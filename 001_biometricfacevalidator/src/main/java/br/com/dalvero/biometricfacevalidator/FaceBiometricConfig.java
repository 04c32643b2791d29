/*
 * Holds the settings for a face biometric session, and only the nested Builder can create it. The
 * Builder writes each setter straight into one private instance and clamps some values as it goes.
 * build() runs the one cross-field check and returns that same instance. Fields keep their
 * declared defaults until a setter changes them.
 */
package br.com.dalvero.biometricfacevalidator;

import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;

public class FaceBiometricConfig {

    /**
     * Kept within 1 to 5 when set through the Builder. The default of 3 already lies in that
     * range.
     */
    private int challengeCount = 3;
    private boolean requireAllChallenges = true;
    /**
     * Raised to 5000 ms when the Builder is given less. There is no upper limit.
     */
    private long timeoutMillis = 30000;
    private String uuid = null;
    private String apiUrl = null;
    private ValidationMode validationMode = ValidationMode.LIVENESS_ONLY;
    /**
     * Must be non-null and report isValid() when validationMode is LIVENESS_WITH_DOCUMENT, or
     * build() throws.
     */
    private DocumentInfo documentInfo = null;
    private String localeString = null;
    private String themeMode = null; // "light", "dark", "system"
    private int maxIncorrectChallengeAttemps = 15;
    private int faceDetectionTimeOutMS = 30000; // 30 seconds

    /**
     * Private, so instances come only from Builder.
     */
    private FaceBiometricConfig() {
    }

    public int getFaceDetectionTimeOutMS() {
        return faceDetectionTimeOutMS;
    }

    public int getMaxIncorrectChallengeAttemps() {
        return maxIncorrectChallengeAttemps;
    }

    public int getChallengeCount() {
        return challengeCount;
    }

    public boolean isRequireAllChallenges() {
        return requireAllChallenges;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getUuid() {
        return uuid;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public ValidationMode getValidationMode() {
        return validationMode;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public String getLocaleString() {
        return localeString;
    }

    public String getThemeMode() {
        return themeMode;
    }

    public static class Builder {
        /**
         * Setters mutate this single object, and build() hands back this same reference rather
         * than a copy.
         */
        private FaceBiometricConfig config;

        public Builder() {
            config = new FaceBiometricConfig();
        }

        public Builder setChallengeCount(int count) {
            // Clamps to 1..5. For example, 0 becomes 1, 9 becomes 5 and 4 stays 4.
            if (count < 1) count = 1;
            if (count > 5) count = 5;
            config.challengeCount = count;
            return this;
        }

        public Builder setRequireAllChallenges(boolean required) {
            config.requireAllChallenges = required;
            return this;
        }

        public Builder setTimeout(long millis) {
            // Only a lower bound applies. For example, 1200 becomes 5000, while 60000 is kept as
            // given.
            if (millis < 5000) millis = 5000;
            config.timeoutMillis = millis;
            return this;
        }

        public Builder setUuid(String uuid) {
            config.uuid = uuid;
            return this;
        }

        public Builder setApiUrl(String apiUrl) {
            config.apiUrl = apiUrl;
            return this;
        }

        public Builder setValidationMode(ValidationMode mode) {
            config.validationMode = mode;
            return this;
        }

        /**
         * Stored as given, with no range check, unlike the challenge count and the timeout.
         */
        public Builder setFaceDetectionTimeOutMS(int faceDetectionTimeOutMS) {
            config.faceDetectionTimeOutMS = faceDetectionTimeOutMS;
            return this;
        }

        /**
         * Stored as given, with no bounds.
         */
        public Builder setMaxIncorrectChallengeAttemps(int maxIncorrectChallengeAttemps) {
            config.maxIncorrectChallengeAttemps = maxIncorrectChallengeAttemps;
            return this;
        }

        public Builder setDocumentInfo(DocumentInfo documentInfo) {
            config.documentInfo = documentInfo;
            return this;
        }

        public Builder setLocale(String localeString) {
            config.localeString = localeString;
            return this;
        }

        public Builder setThemeMode(String themeMode) {
            config.themeMode = themeMode;
            return this;
        }

        public FaceBiometricConfig build() {
            // Validate DocumentInfo is present when document mode is selected
            if (config.validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT &&
                    (config.documentInfo == null || !config.documentInfo.isValid())) {
                throw new IllegalStateException(
                        "DocumentInfo é obrigatório quando o modo de validação é LIVENESS_WITH_DOCUMENT"
                );
            }
            return config;
        }
    }

}
