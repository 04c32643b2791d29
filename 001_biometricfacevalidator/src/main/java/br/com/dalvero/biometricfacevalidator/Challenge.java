/*
 * Describes one liveness step: a type code, an optional head-turn direction, localized instruction
 * text, a completion threshold and a timeout clock. The text is built from string resources in the
 * constructors and again in updateContext, so it follows the current context's locale. The timing
 * methods only measure time once markStarted has run; until then the clock reads as not started.
 * The object can travel in a Parcel, which carries the finished text instead of the context.
 */
package br.com.dalvero.biometricfacevalidator;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class Challenge implements Parcelable {
    /**
     * Type codes are plain ints matched in switches here, in getTypeName and in
     * ChallengeResult.getTypeName, so a new type needs a case in each to get its own text and
     * name.
     */
    public static final int TYPE_BLINK = 0;
    public static final int TYPE_TURN_HEAD = 1;
    public static final int TYPE_MOVE_CLOSER = 2;
    public static final int TYPE_MOVE_BACK = 3;
    public static final int TYPE_TILT_UP = 4;
    public static final int TYPE_TILT_DOWN = 5;
    public static final int TYPE_FROWN = 7;

    public static final int TYPE_OPEN_MOUTH = 8;

    // Direction constants
    public static final int DIRECTION_LEFT = 9;
    public static final int DIRECTION_RIGHT = 6;

    /**
     * Because the value equals TYPE_FROWN, every switch in this class and in ChallengeResult
     * treats such a challenge as a frown.
     */
    public static final int TYPE_RETURN_TO_CENTER = 7; // Same as TYPE_FROWN

    // Standard confidence thresholds for different challenge difficulties
    public static final float THRESHOLD_EASY = 0.60f;
    public static final float THRESHOLD_MEDIUM = 0.75f;
    public static final float THRESHOLD_HARD = 0.90f;


    private int type;
    private int direction; // For TYPE_TURN_HEAD
    private String instructionText;
    private Context context;
    private float completionThreshold = THRESHOLD_MEDIUM; // Default threshold
    private long timeoutMs = 10000; // Default 10-second timeout
    /**
     * Zero means markStarted has not run yet; the timing methods test for it instead of using a
     * separate flag.
     */
    private long startTimeMs = 0;

    public Challenge(Context context, int type) {
        this.context = context;
        this.type = type;
        generateInstructionText();
    }

    public Challenge(Context context, int type, int direction) {
        this.context = context;
        this.type = type;
        this.direction = direction;
        generateInstructionText();
    }

    public void updateContext(Context newContext) {
        this.context = newContext;
        // Regenerate instruction text with new context
        generateInstructionText();
    }

    // Set completion threshold
    public void setCompletionThreshold(float threshold) {
        // Values outside 0..1 are dropped without notice and the previous threshold stays, e.g.
        // 1.5 leaves 0.75.
        if (threshold >= 0.0f && threshold <= 1.0f) {
            this.completionThreshold = threshold;
        }
    }

    public float getCompletionThreshold() {
        return completionThreshold;
    }

    // Set timeout in milliseconds
    public void setTimeout(long timeoutMs) {
        // getTimeoutProgress divides by this value; zero or negative input is ignored and the
        // previous timeout stays.
        if (timeoutMs > 0) {
            this.timeoutMs = timeoutMs;
        }
    }

    public long getTimeout() {
        return timeoutMs;
    }

    // Start timing for timeout
    public void markStarted() {
        this.startTimeMs = System.currentTimeMillis();
    }

    // Get start time
    public long getStartTimeMs() {
        return startTimeMs;
    }

    // Check if timed out
    public boolean hasTimedOut() {
        // Strictly greater: with a 10000 ms timeout, exactly 10000 ms elapsed is not yet a
        // timeout, 10001 ms is.
        return startTimeMs > 0 && (System.currentTimeMillis() - startTimeMs) > timeoutMs;
    }

    // Get remaining time in ms
    public long getRemainingTime() {
        if (startTimeMs == 0) return timeoutMs;
        long elapsed = System.currentTimeMillis() - startTimeMs;
        // Clamped at 0 so callers see no negative countdown once the deadline has passed.
        return Math.max(0, timeoutMs - elapsed);
    }

    // Get progress towards timeout (0-100%)
    public int getTimeoutProgress() {
        if (startTimeMs == 0) return 0;
        long elapsed = System.currentTimeMillis() - startTimeMs;
        // Example: 2500 ms elapsed of 10000 gives 250000 / 10000 = 25; past the deadline the value
        // stays at 100.
        return (int) Math.min(100, (elapsed * 100) / timeoutMs);
    }

    private void generateInstructionText() {
        switch (type) {
            case TYPE_BLINK:
                instructionText = context.getString(R.string.challenge_blink);
                break;
            case TYPE_TURN_HEAD:
                // Any direction other than DIRECTION_LEFT, including the 0 left by the
                // two-argument constructor, yields the right-turn text.
                instructionText = direction == DIRECTION_LEFT ?
                        context.getString(R.string.challenge_turn_left) :
                        context.getString(R.string.challenge_turn_right);
                break;
            case TYPE_MOVE_CLOSER:
                instructionText = context.getString(R.string.challenge_move_closer);
                break;
            case TYPE_MOVE_BACK:
                instructionText = context.getString(R.string.challenge_move_back);
                break;
            case TYPE_TILT_UP:
                instructionText = context.getString(R.string.challenge_tilt_up);
                break;
            case TYPE_TILT_DOWN:
                instructionText = context.getString(R.string.challenge_tilt_down);
                break;
            case TYPE_FROWN:
                instructionText = context.getString(R.string.challenge_frown);
                break;
            case TYPE_OPEN_MOUTH:
                // Hard-coded text, no string resource
                instructionText = "Open your mouth";
                break;
            default:
                // Unknown type codes get a generic instruction, so instructionText is set for
                // every type.
                instructionText = context.getString(R.string.challenge_follow_instructions);
                break;
        }
    }

    public String getTypeName() {
        switch (type) {
            case TYPE_BLINK: return "Blink";
            case TYPE_TURN_HEAD:
                return "Turn Head " + (direction == DIRECTION_LEFT ? "Left" : "Right");
            case TYPE_MOVE_CLOSER: return "Move Closer";
            case TYPE_MOVE_BACK: return "Move Back";
            case TYPE_TILT_UP: return "Tilt Up";
            case TYPE_TILT_DOWN: return "Tilt Down";
            case TYPE_FROWN: return "Frown";
            case TYPE_OPEN_MOUTH: return "Open Mouth";
            default: return "Unknown";
        }
    }

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public String getInstructionText() {
        return instructionText;
    }

    // Parcelable implementation
    protected Challenge(Parcel in) {
        type = in.readInt();
        direction = in.readInt();
        instructionText = in.readString();
        completionThreshold = in.readFloat();
        timeoutMs = in.readLong();
        startTimeMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(direction);
        dest.writeString(instructionText);
        dest.writeFloat(completionThreshold);
        dest.writeLong(timeoutMs);
        dest.writeLong(startTimeMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Challenge> CREATOR = new Creator<Challenge>() {
        @Override
        public Challenge createFromParcel(Parcel in) {
            return new Challenge(in);
        }

        @Override
        public Challenge[] newArray(int size) {
            return new Challenge[size];
        }
    };
}
