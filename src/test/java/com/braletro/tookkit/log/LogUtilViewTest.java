package com.braletro.tookkit.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogUtilViewTest {

    @Test
    public void showsWarningsFromTheLoggerInTheInflatedLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogUtilView view = new LogUtilView(activity, null);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = (TextView) view.getChildAt(0);
        Logger.info("Net", "not shown");
        Logger.warn("Net", "lost %d packets", 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[5]-[     Net]:lost 3 packets\r\n", text.getText().toString());
        assertTrue(view.getChildCount() == 1);
    }
}
