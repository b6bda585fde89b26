/*
 * Decides once per init whether this session is the first ever, using a flag in private
 * preferences that init reads and then sets; getCurrent returns null until init has run.
 */
package io.jalvato;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
    private static Session current;
    private final boolean firstTime;

    private Session(boolean firstTime) {
        this.firstTime = firstTime;
    }

    // Only the first session after the app is installed is the first time.
    public static void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("jalvato_session", Context.MODE_PRIVATE);
        // The flag is read before it is written, so only an init that finds it unset marks the
        // session as the first; apply writes it in the background.
        current = new Session(!preferences.getBoolean("started", false));
        preferences.edit().putBoolean("started", true).apply();
    }

    public static Session getCurrent() {
        return current;
    }

    public boolean isFirstTime() {
        return firstTime;
    }
}
