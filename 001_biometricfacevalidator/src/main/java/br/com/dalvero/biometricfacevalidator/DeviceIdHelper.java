package br.com.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Helper class to manage device identification.
 * Generates and retrieves a unique ID stored in shared preferences.
 */
public class DeviceIdHelper {

    // Shared preferences file name
    private static final String PREF_NAME = "your_library_prefs";
    private static final String KEY_DEVICE_ID = "unique_device_id";

    /**
     * Gets or creates a unique device identifier.
     * The ID is kept in shared preferences and reused on later calls.
     *
     * @param context Context used to access shared preferences
     * @return A unique device identifier
     */
    public static String getOrCreateDeviceId(Context context) {
        // Lives in this app's private preferences, so clearing app data or reinstalling gives a
        // new ID.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later calls in this process read the same ID.
        if (deviceId == null) {
            // Generate a new UUID if not already existing
            deviceId = UUID.randomUUID().toString();

            // Save for future use
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }

        return deviceId;
    }
}
