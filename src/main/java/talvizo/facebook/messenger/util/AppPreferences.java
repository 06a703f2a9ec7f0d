/*
 * Writes to the default shared preferences through the application context, so these calls work
 * only after FacebookLightApplication.onCreate has stored that context. apply() writes to disk in
 * the background.
 */
package talvizo.facebook.messenger.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import talvizo.facebook.messenger.FacebookLightApplication;

public class AppPreferences {
    public static final String FIREBASE_TOKEN = "firebase_token";

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(FacebookLightApplication.getContext());
    }

    public static void setBackgroundUrl(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void setFirebaseToken(String token) {
        preferences().edit().putString(FIREBASE_TOKEN, token).apply();
    }
}
