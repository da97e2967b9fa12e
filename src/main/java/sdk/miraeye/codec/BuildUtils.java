/*
 * Finds the running Application through reflection on ActivityThread.currentApplication and reads
 * the DEBUG field from the BuildConfig class in its package; isReleaseBuild is the negation.
 */
package sdk.miraeye.codec;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BuildUtils {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static Application getApplication() {
        Application application = null;

        try {
            Class<?> activityThread =Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            // currentApplication is static, so the receiver is null; any reflection failure is
            // printed, and null is returned.
            application = (Application) method.invoke(null,(Object[]) null);

        } catch (NoSuchMethodException| IllegalAccessException |ClassNotFoundException |InvocationTargetException e) {
            e.printStackTrace();
        }
        return application;
    }
    // Get BuildConfig
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static boolean isDebugBuild() {
        boolean value = true;
        Application application = getApplication();
        // With no Application found, the build counts as debug.
        if(application == null)
            return value;
        Class<?> buildConfigClass ;
        String packName = application.getPackageName();
        try {
            // A missing BuildConfig class or DEBUG field counts as release; an
            // IllegalAccessException keeps the default of true.
            buildConfigClass = Class.forName(packName + ".BuildConfig");
            Field field = buildConfigClass.getField("DEBUG");
            value = (Boolean)field.get(null);
        } catch (NoSuchFieldException|ClassNotFoundException e){
            value = false;
        }catch (IllegalAccessException e){
        }
        return value;
    }

    static boolean isReleaseBuild() {
        return !isDebugBuild();
    }
}
