/*
 * Shadows Toast so that makeText builds the toast as ShadowToast does, then attaches the
 * platform's text-toast view. App code that reads or changes the toast's view then finds a real
 * view instead of null.
 */
package media.itsme.common;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast as a device gives it to an app of target SDK 23: makeText comes with the
 * platform's text view (Robolectric's own has none, so getView() would be null).
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
