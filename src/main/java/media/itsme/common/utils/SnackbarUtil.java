/*
 * Shows Snackbar messages for an Activity at the top of the screen for 3000 ms. One method uses
 * the default snackbar background, and the other uses the error-hint background inside a given
 * ViewGroup. Both public methods resolve the color from app resources, then pass everything to a
 * private builder that hands the Snackbar to SnackbarManager.
 */
package media.itsme.common.utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import media.itsme.common.AppResources;

public class SnackbarUtil {
    public static void showSnackbar(Activity activity, String txt) {
        // Position, duration and color are fixed here; callers supply only the text.
        displaySnackbar(activity, txt, Snackbar.SnackbarPosition.TOP, 3000, activity.getResources().getColor(AppResources.Color2.snackbar_bg_color));
    }

    public static void showSnackbarInView(ViewGroup viewGroup, Activity activity, String txt) {
        // Same layout as showSnackbar, but with the error background color and shown inside
        // viewGroup.
        displaySnackbarInView(viewGroup, activity, txt, Snackbar.SnackbarPosition.TOP, 3000, activity.getResources().getColor(AppResources.Color2.error_hint_background_color));
    }

    private static void displaySnackbar(Activity activity, String txt,
                                        Snackbar.SnackbarPosition snackbarPosition,
                                        long duration, int backgroundColor) {
        // SnackbarManager.show displays the built Snackbar in the activity.
        SnackbarManager.show(Snackbar.with(activity)
                .position(snackbarPosition)
                .text(txt)
                .color(backgroundColor)
                .duration(duration));
    }

    private static void displaySnackbarInView(ViewGroup viewGroup, Activity activity, String txt,
                                              Snackbar.SnackbarPosition snackbarPosition,
                                              long duration, int backgroundColor) {
        // Passing viewGroup makes SnackbarManager attach the Snackbar to that group.
        SnackbarManager.show(Snackbar.with(activity)
                .position(snackbarPosition)
                .text(txt)
                .color(backgroundColor)
                .duration(duration), viewGroup);
    }
}
