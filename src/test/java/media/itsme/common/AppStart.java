/*
 * Launches the real app under Robolectric against the local test backend and prints each screen it
 * reaches: the activity's class name, then every text in its view tree. When the email system
 * property is set, the run also signs up through the screen the app shows.
 */
package media.itsme.common;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The start command (README): the app from its launcher against the stand-in backend. With
 * -Demail=... -Dpassword=... it signs up on the sign-up screen the app shows, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class AppStart {

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void run() throws Exception {
        AppHost.bindImService();
        AppHost host = new AppHost();
        print(host.launch());
        String email = System.getProperty("email");
        if (email != null) {
            // The nickname is the part of the email before '@' (an email starting "ann@" signs up
            // as "ann"). The password falls back to a fixed default when none is given.
            print(host.signUp(email.split("@")[0], email, System.getProperty("password", "secret1")));
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName());
        for (String text : AppHost.texts(activity.getWindow().getDecorView(), new ArrayList<String>())) {
            System.out.println("   " + text);
        }
    }
}
