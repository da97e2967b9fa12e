package media.itsme.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.LaunchActivity;
import server.BackendServer;

/**
 * The host's part of a run under Robolectric: the stand-in backend (named to the app by the
 * itsme.host setting), a signed package as on a device, the launcher, and the activities the app
 * starts, each created from the intent that started it.
 */
public class AppHost {
    private static BackendServer server;
    private final List<Activity> activities = new ArrayList<Activity>();

    /** Before the Application is created, so that its ApiClient.init reads the setting. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("itsme.host", server.hostAndPort());
            System.setProperty("stats.url", "http://" + server.hostAndPort() + "/android/");
        }
    }

    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        activities.add(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        return settle();
    }

    /** Runs the main looper on (letting network replies in), starts what the app starts, returns the top screen. */
    public Activity settle() {
        return settle(40);
    }

    public Activity settle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("(an intent for another app: " + next + ")");
                    continue;
                }
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activities.add(Robolectric.buildActivity(type, next).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return top();
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    public Activity click(int id) {
        top().findViewById(id).performClick();
        return settle();
    }

    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    public static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
