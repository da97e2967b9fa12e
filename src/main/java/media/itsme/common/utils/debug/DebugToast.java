/*
 * Shows a short toast through the application context only when the build flag is set, so callers
 * need no activity.
 */
package media.itsme.common.utils.debug;

import media.itsme.common.TurtleApplication;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.utils.ToastUtil;

/**
 * Toasts for developers: shown only in debug builds.
 */
public class DebugToast {

    public static void show(String message) {
        if (BuildConfig.isDebug) {
            ToastUtil.showShort(TurtleApplication.getInstance(), message);
        }
    }
}
