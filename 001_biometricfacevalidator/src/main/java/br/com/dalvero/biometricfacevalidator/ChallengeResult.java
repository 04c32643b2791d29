/*
 * Records the outcome of one challenge, either a success with a confidence or a failure with a
 * reason, each with its duration, and renders it as a readable sentence.
 */
package br.com.dalvero.biometricfacevalidator;

/**
 * Class to encapsulate challenge result information
 */
public class ChallengeResult {
    private int challengeType;
    private boolean success;
    private float confidence;
    private long durationMs;
    private String failureReason;
    
    /**
     * Success form: failureReason stays null.
     */
    public ChallengeResult(int challengeType, float confidence, long durationMs) {
        this.challengeType = challengeType;
        this.success = true;
        this.confidence = confidence;
        this.durationMs = durationMs;
    }
    
    /**
     * Failure form: confidence is set to 0.
     */
    public ChallengeResult(int challengeType, String failureReason, long durationMs) {
        this.challengeType = challengeType;
        this.success = false;
        this.confidence = 0.0f;
        this.durationMs = durationMs;
        this.failureReason = failureReason;
    }
    
    public int getChallengeType() {
        return challengeType;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public float getConfidence() {
        return confidence;
    }
    
    public long getDurationMs() {
        return durationMs;
    }
    
    public String getFailureReason() {
        return failureReason;
    }
    
    /**
     * No direction is stored, so both head turns map to "Turn Head", and code 7 reads as "Frown".
     */
    public String getTypeName() {
        switch (challengeType) {
            case Challenge.TYPE_BLINK: return "Blink";
            case Challenge.TYPE_TURN_HEAD: return "Turn Head";
            case Challenge.TYPE_MOVE_CLOSER: return "Move Closer";
            case Challenge.TYPE_MOVE_BACK: return "Move Back";
            case Challenge.TYPE_TILT_UP: return "Tilt Up";
            case Challenge.TYPE_TILT_DOWN: return "Tilt Down";
            case Challenge.TYPE_FROWN: return "Frown";
            case Challenge.TYPE_OPEN_MOUTH: return "Open Mouth";
            default: return "Unknown";
        }
    }
    
    @Override
    public String toString() {
        if (success) {
            return "Challenge " + getTypeName() + " completed successfully with " +
                    String.format("%.2f", confidence * 100) + "% confidence in " + durationMs + "ms";
        } else {
            return "Challenge " + getTypeName() + " failed: " + failureReason + 
                    " (duration: " + durationMs + "ms)";
        }
    }
}
