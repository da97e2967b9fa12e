/*
 * Writes a string, a long and a boolean through PrefsUtils, drops the process-wide
 * SharedPreferences cache and reads them back. This shows that the values reach disk and return
 * with their types, while a key never written yields its default.
 */
package media.itsme.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsUtilsTest {

    @Test
    public void valuesAreReadBackFromDiskAfterARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtils.put(context, "KEY_LOGIN_BY_EMAIL", "a@b.example");
        PrefsUtils.put(context, "KEY_TOP_LIST_LAST_TIME", 1700000000000L);
        PrefsUtils.putBoolean(context, "KEY_ROOM_FIRST_ENTER", false);

        // A new process starts with no SharedPreferences in memory, so they are read from disk.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);

        assertEquals("a@b.example", PrefsUtils.get(context, "KEY_LOGIN_BY_EMAIL", ""));
        // The Long default selects a long read; the result is cast to Long and unboxed for the
        // comparison.
        assertEquals(1700000000000L, (long) (Long) PrefsUtils.get(context, "KEY_TOP_LIST_LAST_TIME", 0L));
        assertEquals(false, PrefsUtils.get(context, "KEY_ROOM_FIRST_ENTER", true));
        // A key never written returns the given default.
        assertEquals(true, PrefsUtils.get(context, "KEY_NEVER_SET", true));
    }
}
