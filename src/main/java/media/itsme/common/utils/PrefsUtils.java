/*
 * Stores and reads app settings by key in one private preferences file. The typed getter or setter
 * is chosen from the runtime type of the value passed in, so put and get pair up only when both
 * sides use the same Java type. The Activity and typed wrappers just forward to these two methods.
 */
package media.itsme.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings in one SharedPreferences file. Writes are committed to disk before put returns,
 * so a value survives a restart of the process.
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "itsme_prefs";

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so every caller reaches the same file whatever context
        // it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value has the type of defaultValue (Boolean, String, Integer, Long or Float).
     * A missing key, or one stored with another type, gives defaultValue.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        try {
            if (defaultValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof String) {
                return sp.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Long) {
                return sp.getLong(key, (Long) defaultValue);
            } else if (defaultValue instanceof Float) {
                return sp.getFloat(key, (Float) defaultValue);
            }
            // A null default, or a type with no typed getter such as Double, falls through to the
            // raw map, and the stored object comes back as whatever type it was written with.
            Object value = sp.getAll().get(key);
            return value != null ? value : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    public static Object getPrefs(Activity activity, String key, boolean defaultValue) {
        return get(activity, key, defaultValue);
    }

    public static void savePrefs(Activity activity, String key, boolean value) {
        put(activity, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }
}
