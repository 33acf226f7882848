/*
 * Stores four values in the private preferences file pos_demo: two device paths, the fingerprint
 * enroll counter and the enroll type. init must run before any getter or setter, because the
 * static preferences field is null until then; BaseActivity.onCreate calls it on every page. Each
 * setter writes with apply, which returns before the disk write finishes.
 */
package pos.com.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings the pages keep between runs. */
public class SharePrefenceUtil {
    private static final String KEY_CAPDETECT_PATH = "capdetect_path";
    private static final String KEY_FINGERPRINT_PATH = "fingerprint_path";
    private static final String KEY_ENROLL_COUNTER = "fingerprint_enroll_counter";
    private static final String KEY_ENROLL_TYPE = "fingerprint_enroll_type";
    private static SharedPreferences preferences = null;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("pos_demo", Context.MODE_PRIVATE);
    }

    public static String getCapDetectPath() {
        return preferences.getString(KEY_CAPDETECT_PATH, "");
    }

    public static void setCapDetectPath(String path) {
        preferences.edit().putString(KEY_CAPDETECT_PATH, path).apply();
    }

    public static String getFingerprintPath() {
        return preferences.getString(KEY_FINGERPRINT_PATH, "");
    }

    public static void setFingerprintPath(String path) {
        preferences.edit().putString(KEY_FINGERPRINT_PATH, path).apply();
    }

    public static int getFingerprintEnrollCounter() {
        // Unsaved values read back as 0 for the counter, and as -1 for the type below.
        return preferences.getInt(KEY_ENROLL_COUNTER, 0);
    }

    public static void setFingerprintEnrollCounter(int counter) {
        preferences.edit().putInt(KEY_ENROLL_COUNTER, counter).apply();
    }

    public static int getFingerprintEnrollType() {
        return preferences.getInt(KEY_ENROLL_TYPE, -1);
    }

    public static void setFingerprintEnrollType(int type) {
        preferences.edit().putInt(KEY_ENROLL_TYPE, type).apply();
    }
}
