/*
 * String helpers: a blank check, a short display form for counts, and a loose email check.
 */
package media.itsme.common.utils;

import java.math.BigDecimal;
import java.util.Locale;

public class StringUtils {

    public static boolean isBlank(String str) {
        // Null, empty and whitespace-only strings are all blank.
        return null == str || str.trim().length() == 0 ? true : false;
    }

    /**
     * Counts below 10000 are returned as is; larger ones are divided by 1000, rounded half-up to
     * two decimals and given a "K", e.g. 12340 becomes 12.34f and "12.34K", and 10000 becomes
     * "10.0K".
     */
    public static String formatCount(int num) {
        String s = "";
        if (num >= 10000) {
            float num_float = ((float) num) / 1000.0f;
            int scale = 2;
            // 4 is BigDecimal's legacy constant for half-up rounding.
            int roundingMode = 4;
            BigDecimal bd = new BigDecimal((double) num_float);
            bd = bd.setScale(scale, roundingMode);
            num_float = bd.floatValue();
            s = String.valueOf(num_float) + "K";
        } else {
            s = String.valueOf(num);
        }
        return s;
    }

    /**
     * Accepts a trimmed, lower-cased string with no spaces, containing "@" and ".", that starts
     * with a letter or digit and has a letter or digit right after its last "@". A null email or
     * an "@" at the end throws inside the try, and false is returned.
     */
    public static Boolean isValidEmail(String email) {
        try {
            String t_email = email.trim().toLowerCase(Locale.getDefault());
            if (t_email.length() == 0 || t_email.contains(" ")) return false;
            if (!t_email.contains("@") || !t_email.contains(".")) return false;
            int pos = t_email.lastIndexOf("@");
            char c = t_email.charAt(pos + 1);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
            c = t_email.charAt(0);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
