package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push state kept across processes (a push or an alarm can start the process cold).
 */
final class SSPushPref {
    private static final String PREF_NAME = "sspush_pref";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Never null: a missing key reads as "". */
    static String getPref(Context context, String key) {
        String value = pref(context).getString(key, "");
        return value == null ? "" : value;
    }

    /** Returns true when the stored value changed. */
    static synchronized boolean setPref(Context context, String key, String value) {
        if (getPref(context, key).equals(value)) {
            return false;
        }
        pref(context).edit().putString(key, value).commit();
        return true;
    }

    static boolean getPrefBool(Context context, String key, boolean defValue) {
        return pref(context).getBoolean(key, defValue);
    }

    static void setPrefBool(Context context, String key, boolean value) {
        pref(context).edit().putBoolean(key, value).commit();
    }

    static int getPrefInt(Context context, String key, int defValue) {
        return pref(context).getInt(key, defValue);
    }

    static void setPrefInt(Context context, String key, int value) {
        pref(context).edit().putInt(key, value).commit();
    }
}
