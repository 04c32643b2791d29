/*
 * Builds and steps through an ordered list of Challenge objects for one liveness session. A list
 * is made either from a requested count (constructors and reset) or from the difficulty level
 * (generateCustomSequence); both open with move-closer and move-back, add shuffled head movements
 * and end with a blink. A caller starts the run with startStandardSequence, then advances with
 * startNextChallenge while reading getCurrentChallenge; the current index and the list of
 * completed type codes are the state those calls share.
 */
package br.com.dalvero.biometricfacevalidator;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ChallengeManager {
    private static final String TAG = "ChallengeManager";
    /**
     * Used by the one-argument constructor and by the no-argument reset.
     */
    private static final int DEFAULT_CHALLENGE_COUNT = 5;
    
    // Challenge difficulty levels
    public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_MEDIUM = 1;
    public static final int DIFFICULTY_HARD = 2;

    private List<Challenge> challenges;
    /**
     * -1 means the run has not started: getCurrentChallenge returns null and progress reads 0
     * until startStandardSequence sets it to 0.
     */
    private int currentChallengeIndex = -1;
    /**
     * Unseeded, so the order of head movements differs between instances and runs.
     */
    private Random random = new Random();
    private Context context;
    private int difficultyLevel = DIFFICULTY_MEDIUM; // Default difficulty

    // For tracking which challenges have been completed
    private List<Integer> completedChallenges = new ArrayList<>();

    public ChallengeManager(Context context) {
        this(context, DEFAULT_CHALLENGE_COUNT);
    }

    public ChallengeManager(Context context, int challengeCount) {
        this.context = context;
        generateChallengeSequence(challengeCount);
    }

    public void updateContext(Context newContext) {
        this.context = newContext;
        // Regenerate any existing challenges with the new context
        if (challenges != null) {
            for (Challenge challenge : challenges) {
                challenge.updateContext(newContext);
            }
        }
    }

    public void setDifficultyLevel(int difficultyLevel) {
        // Out-of-range levels are logged and the previous level is kept.
        if (difficultyLevel >= DIFFICULTY_EASY && difficultyLevel <= DIFFICULTY_HARD) {
            this.difficultyLevel = difficultyLevel;
            Log.d(TAG, "Difficulty level set to: " + getDifficultyName(difficultyLevel));
        } else {
            Log.w(TAG, "Invalid difficulty level: " + difficultyLevel + ". Using default.");
        }
    }

    public int getDifficultyLevel() {
        return difficultyLevel;
    }

    private String getDifficultyName(int level) {
        switch (level) {
            case DIFFICULTY_EASY: return "Easy";
            case DIFFICULTY_MEDIUM: return "Medium";
            case DIFFICULTY_HARD: return "Hard";
            default: return "Unknown";
        }
    }

    private void generateChallengeSequence(int totalCount) {
        challenges = new ArrayList<>();

        // Always start with move closer and move back
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_CLOSER));
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_BACK));

        // Create a shuffled list of remaining challenge types
        List<Challenge> remainingChallenges = new ArrayList<>();
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_LEFT));
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_RIGHT));
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TILT_UP));
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TILT_DOWN));

        // Shuffle the remaining challenges
        Collections.shuffle(remainingChallenges, random);

        // Add at least one head movement, each followed by a frown challenge
        int countToAdd = Math.min(remainingChallenges.size(), Math.max(1, totalCount - 3));
        for (int i = 0; i < countToAdd; i++) {
            challenges.add(remainingChallenges.get(i));
            challenges.add(new Challenge(context, Challenge.TYPE_FROWN));
        }

        // Blink challenge always comes last
        challenges.add(new Challenge(context, Challenge.TYPE_BLINK));

        Log.d(TAG, "Generated challenge sequence with " + challenges.size() + " challenges");
    }

    // Generate challenges based on difficulty level
    public void generateCustomSequence() {
        // Replaces the list but leaves the index and completed list as they are; call
        // startStandardSequence afterwards to begin from the first entry.
        challenges = new ArrayList<>();

        // Number of challenges depends on difficulty
        int challengeCount;
        switch (difficultyLevel) {
            case DIFFICULTY_EASY:
                // Counts include the two opening steps but not the final blink: easy 3 gives 1
                // movement and 4 entries, medium 5 entries, hard 6 gives all 4 movements and 7
                // entries. Unlike the count-based list, no frown follows each movement.
                challengeCount = 3;
                break;
            case DIFFICULTY_HARD:
                challengeCount = 6;
                break;
            case DIFFICULTY_MEDIUM:
            default:
                challengeCount = 4;
                break;
        }

        // Always start with move closer and move back
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_CLOSER));
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_BACK));

        // For other challenges, add based on difficulty
        List<Challenge> remainingChallenges = new ArrayList<>();
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_LEFT));
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_RIGHT));
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TILT_UP));
        remainingChallenges.add(new Challenge(context, Challenge.TYPE_TILT_DOWN));

        // Shuffle the remaining challenges
        Collections.shuffle(remainingChallenges, random);

        // Add additional challenges based on remaining count
        int additionalChallenges = Math.min(remainingChallenges.size(), challengeCount - 2);
        for (int i = 0; i < additionalChallenges; i++) {
            challenges.add(remainingChallenges.get(i));
        }

        // Blink challenge always comes last
        challenges.add(new Challenge(context, Challenge.TYPE_BLINK));

        Log.d(TAG, "Generated custom sequence with " + challenges.size() + " challenges at " + 
              getDifficultyName(difficultyLevel) + " difficulty");
    }

    // Start using the entire challenge sequence
    public void startStandardSequence() {
        currentChallengeIndex = 0;
        completedChallenges.clear();
        Log.d(TAG, "Starting standard challenge sequence");
    }

    public void startNextChallenge() {
        // Record the current challenge as completed if the index is valid
        if (currentChallengeIndex >= 0 && currentChallengeIndex < challenges.size()) {
            // Unlike markCurrentChallengeComplete, this adds the type even when it is already
            // listed, so a type can appear more than once.
            completedChallenges.add(challenges.get(currentChallengeIndex).getType());
        }
        
        // Move to next challenge
        currentChallengeIndex++;
        Log.d(TAG, "Moving to challenge " + (currentChallengeIndex + 1) + " of " + challenges.size());
    }

    public Challenge getCurrentChallenge() {
        if (currentChallengeIndex >= 0 && currentChallengeIndex < challenges.size()) {
            return challenges.get(currentChallengeIndex);
        }
        return null;
    }

    public int getCurrentChallengeIndex() {
        return currentChallengeIndex;
    }

    public int getTotalChallenges() {
        return challenges != null ? challenges.size() : 0;
    }

    public int getProgressPercentage() {
        if (challenges == null || challenges.isEmpty()) {
            return 0;
        }
        // Counts the current step as reached: index 2 of 7 gives (3 / 7) * 100 = 42.8, truncated
        // to 42; before the start (-1) it gives 0.
        return (int) (((float)(currentChallengeIndex + 1) / challenges.size()) * 100);
    }

    public boolean isLastChallenge() {
        return currentChallengeIndex == challenges.size() - 1;
    }

    // Mark a challenge as complete
    public void markCurrentChallengeComplete() {
        if (currentChallengeIndex >= 0 && currentChallengeIndex < challenges.size()) {
            int challengeType = challenges.get(currentChallengeIndex).getType();
            if (!completedChallenges.contains(challengeType)) {
                completedChallenges.add(challengeType);
            }
            Log.d(TAG, "Challenge " + (currentChallengeIndex + 1) + " completed");
        }
    }

    // Check if all challenges are complete
    public boolean areAllChallengesComplete() {
        // True as soon as the index reaches the last entry, while the blink is still current, and
        // for any index past the end.
        return currentChallengeIndex >= challenges.size() - 1;
    }

    // Get list of completed challenges
    public List<Integer> getCompletedChallenges() {
        // A copy, so callers cannot change the manager's record through it.
        return new ArrayList<>(completedChallenges);
    }

    public void reset() {
        // Back to the not-started state with a new shuffled list, so startStandardSequence must
        // run before getCurrentChallenge returns a challenge.
        currentChallengeIndex = -1;
        completedChallenges.clear();
        generateChallengeSequence(DEFAULT_CHALLENGE_COUNT);
        Log.d(TAG, "Challenge sequence reset");
    }
    
    public void reset(int challengeCount) {
        currentChallengeIndex = -1;
        completedChallenges.clear();
        generateChallengeSequence(challengeCount);
        Log.d(TAG, "Challenge sequence reset with " + challengeCount + " challenges");
    }
}
