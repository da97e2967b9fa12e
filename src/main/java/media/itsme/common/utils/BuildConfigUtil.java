/*
 * Looks up a BuildConfig constant by name through reflection, with no compile-time link to that
 * class.
 */
package media.itsme.common.utils;

import android.content.Context;

/**
 * Reads a field of the build's generated BuildConfig class (package name + ".BuildConfig") by
 * reflection, so the app compiles without it.
 */
public class BuildConfigUtil {

    /** The static field's value, or null when the class or the field does not exist. */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            // get(null) reads a static field only; an instance field throws and ends up as null.
            // Primitive values come back boxed, for example a boolean as Boolean.
            return clazz.getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
