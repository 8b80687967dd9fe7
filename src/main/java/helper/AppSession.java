/*
 * Writes two entries in one edit to the private "app_session" preferences file: an active flag and
 * the wall-clock time it changed. update and pause differ only in the flag they write.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's session state in its SharedPreferences: whether the session is active and when
 * that last changed.
 */
public class AppSession {

    public static final String PREFS_NAME = "app_session";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_TIME = "time";

    private final SharedPreferences preferences;

    public AppSession(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Marks the session active, at the current time.
     */
    public void update() {
        record(true);
    }

    /**
     * Marks the session paused, at the current time.
     */
    public void pause() {
        record(false);
    }

    private void record(boolean active) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later read in the same process already sees both new values.
        preferences.edit()
                .putBoolean(KEY_ACTIVE, active)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .apply();
    }
}
