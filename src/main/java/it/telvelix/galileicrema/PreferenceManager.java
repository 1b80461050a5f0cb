/*
 * Wraps one private SharedPreferences file under fixed key names. Each read passes a default, and
 * the one-argument getString uses NOT_SET. Each put or remove opens its own editor and commits it
 * before returning. A value is therefore stored by the next line, and two puts are two separate
 * writes.
 */
package it.telvelix.galileicrema;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: one SharedPreferences file, the same that ACRA is given in
 * GalileiCremaApplication, so the crash-report switch reaches ACRA.
 */
public class PreferenceManager {

    /**
     * Changing this name would leave all stored credentials and settings behind in the old file.
     */
    public static final String PREFERENCES_NAME = "it.example.galileicrema";

    /**
     * Returned by getString(key) when the key is absent; callers compare with ==.
     */
    public static final String NOT_SET = "NOT_SET";

    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String SESSIONID_KEY = "sessionid";
    public static final String LEGALNAME_KEY = "legalname";
    public static final String VOTIDATE_KEY = "votidate";
    public static final String DEFAULT_USER_KEY = "defaultuser";
    public static final String CODICI_KEY = "codici";
    public static final String NOMI_KEY = "nomi";
    public static final String NOTIFICA_VOTI_KEY = "notificavoti";
    public static final String NOTIFICA_CIRCOLARI_KEY = "notificacircolari";
    /**
     * Red, green and blue parts of the notification LED colour, each stored as an int. The
     * settings test saves orange as R 255 and G 128.
     */
    public static final String NOTIFICA_R = "notificar";
    public static final String NOTIFICA_G = "notificag";
    public static final String NOTIFICA_B = "notificab";
    public static final String VOTIROSSI_KEY = "votirossi";
    public static final String GIRL_KEY = "girl";
    public static final String CIRCOLARI_N_KEY = "circolarin";
    public static final String USED_TIMES_KEY = "usedtimes";
    public static final String FIVE_STAR_DONE_KEY = "fivestardone";
    public static final String LICENSE_AGREED_KEY = "licenseagreed";
    /**
     * ACRA's own enable key.
     */
    public static final String ACRA_KEY = "acra.enable";

    private final SharedPreferences preferences;

    public PreferenceManager(Context context) {
        // Android returns the same SharedPreferences object for a given name, so separate
        // PreferenceManager instances see each other's writes at once.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // An absent key returns the NOT_SET constant object itself, which is what makes the ==
        // comparison hold.
        return preferences.getString(key, NOT_SET);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
