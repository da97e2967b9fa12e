/*
 * Toggles the on-screen keyboard: it shows the keyboard when hidden and hides it when shown, but
 * HIDE_NOT_ALWAYS leaves a force-shown keyboard in place.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class SoftInputHelper {

    public static void toggleSoftKeyboard(Context context){
        InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
