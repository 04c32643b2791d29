package br.com.dalvero.biometricfacevalidator;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Thin wrapper over the AppCompat night-mode constants.
 */
public class ThemeHelper {

  private static final String TAG = "ThemeHelper";

  // Theme mode constants
  public static final int THEME_FOLLOW_SYSTEM = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
  public static final int THEME_LIGHT = AppCompatDelegate.MODE_NIGHT_NO;
  public static final int THEME_DARK = AppCompatDelegate.MODE_NIGHT_YES;

  /**
   * Apply the specified theme mode
   *
   * @param themeMode One of: THEME_FOLLOW_SYSTEM (-1), THEME_LIGHT (1), THEME_DARK (2)
   */
  public static void applyTheme(int themeMode) {
    Log.d(TAG, "Applying theme mode: " + getThemeModeName(themeMode));
    // This default applies process-wide to AppCompat activities, which may be recreated to pick it
    // up.
    AppCompatDelegate.setDefaultNightMode(themeMode);
  }

  /**
   * Get current theme mode based on actual UI mode
   *
   * @return THEME_LIGHT or THEME_DARK based on current system state
   */
  public static int getCurrentThemeMode(Context context) {
    // Reads the effective mode of the given context. The result is never THEME_FOLLOW_SYSTEM, even
    // when that mode was applied.
    int currentNightMode = context.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;

    return (currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        ? THEME_DARK : THEME_LIGHT;
  }

  /**
   * Check if dark mode is currently active
   */
  public static boolean isDarkMode(Context context) {
    return getCurrentThemeMode(context) == THEME_DARK;
  }

  /**
   * Get human readable name for theme mode
   */
  public static String getThemeModeName(int themeMode) {
    switch (themeMode) {
      case THEME_FOLLOW_SYSTEM:
        return "Follow System";
      case THEME_LIGHT:
        return "Light";
      case THEME_DARK:
        return "Dark";
      default:
        return "Unknown";
    }
  }

  /**
   * Parse theme mode from string value
   *
   * @param themeModeString String representation ("light", "dark", "system")
   * @return Corresponding theme mode constant
   */
  public static int parseThemeMode(String themeModeString) {
    if (themeModeString == null) {
      return THEME_FOLLOW_SYSTEM;
    }

    // Matching ignores case. An empty or unrecognised string, like null, gives
    // THEME_FOLLOW_SYSTEM.
    switch (themeModeString.toLowerCase()) {
      case "light":
        return THEME_LIGHT;
      case "dark":
        return THEME_DARK;
      case "system":
      default:
        return THEME_FOLLOW_SYSTEM;
    }
  }
}
