/*
 * Drives the app's account flows under Robolectric, each test starting from the launcher through
 * AppHost, which builds the screens the app starts and runs the main looper. One backend serves
 * every test, started once per class before the app reads its settings. The tests therefore sign
 * up with addresses made unique by System.nanoTime() so that accounts never collide. Each test
 * checks the screen the app ends on, or the shown texts and the stats the backend received.
 */
package media.itsme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import media.itsme.common.activity.LaunchActivity;
import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.login.LoginActivity;
import media.itsme.common.proto.message.StaticsProtobuf;
import server.StatsEndpoint;

/** The account jobs, each from the launcher of the real app against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class AccountJobsTest {
    /**
     * A fresh AppHost per test, since JUnit builds a new instance for each method, so its list of
     * started screens begins empty.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    private Activity signUp(String email, String password) {
        return host.signUp("Tess", email, password);
    }

    @Test
    public void firstStartShowsTheLoginScreen() {
        assertTrue(host.launch() instanceof LoginActivity);
    }

    @Test
    public void signUpByEmailLogsInAndShowsTheHotList() {
        host.launch();
        // System.nanoTime() in the address keeps each sign-up new on the shared backend.
        Activity main = signUp("tess" + System.nanoTime() + "@example.com", "secret1");
        assertTrue(main instanceof MainActivity);
        // texts() gathers the non-empty texts of visible views, so this finds Anna's entry among
        // the rendered hot list.
        assertTrue(AppHost.texts(main.getWindow().getDecorView(), new java.util.ArrayList<String>()).contains("Anna"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxxhdpi") // a phone 1644 pixels wide
    public void emailLoginRejectsAWrongPasswordThenAcceptsTheRightOne() throws InterruptedException {
        String email = "lee" + System.nanoTime() + "@example.com";
        host.launch();
        signUp(email, "secret1");
        // Ending the session makes the next launch show the login screen again.
        media.itsme.common.api.ApiToken.getInstance().logout();

        host.launch();
        Activity byEmail = host.click(R.id.btn_email);
        host.type(R.id.email_edit, email);
        host.type(R.id.password_edit, "wrong12");
        android.view.View button = byEmail.findViewById(R.id.ripple_layout_btn);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames come as the clock moves on, as on a device
        button.performClick();
        TextView hint = byEmail.findViewById(R.id.ripple_hint_text);
        // Polls up to 500 times, each 10 ms of looper time plus 10 ms real sleep for the network
        // reply, and stops as soon as the hint shows the wrong-password text.
        for (int i = 0; i < 500 && !hint.getText().toString().equals(byEmail.getString(R.string.pass_input_incorrect)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(button.hasOnClickListeners()); // a tenth of a second on, the error's ripple still grows, and takes no tap
        // Eight steps of 250 ms advance 2 s of looper time, still inside the error's 3 s, so the
        // hint must still show it.
        host.settle(8); // the error shows for 3 s
        assertEquals(byEmail.getString(R.string.pass_input_incorrect),
                ((TextView) byEmail.findViewById(R.id.ripple_hint_text)).getText().toString());

        // The default 40 steps advance 10 s, past the error, so the button takes taps again.
        host.settle();
        host.type(R.id.password_edit, "secret1");
        assertTrue(host.click(R.id.ripple_layout_btn) instanceof MainActivity);
    }

    @Test
    public void aRestartWithTheStoredSessionSkipsLogin() {
        host.launch();
        signUp("kim" + System.nanoTime() + "@example.com", "secret1");
        // Re-initialising the client as a new process would makes it read the stored session; a
        // new AppHost starts with no screens.
        media.itsme.common.api.ApiClient.init(org.robolectric.RuntimeEnvironment.getApplication());
        AppHost restarted = new AppHost();
        assertTrue(restarted.launch() instanceof MainActivity);
    }

    @Test
    public void leavingTheLaunchScreenAtOnceOpensNoOtherScreen() {
        host.launch();
        Application app = RuntimeEnvironment.getApplication();
        // A separate launch screen, destroyed at once; clearing the queue afterwards drops the
        // earlier launch's starts so only a late start from it would show.
        Robolectric.buildActivity(LaunchActivity.class).setup().pause().stop().destroy(); // back, before its 2 s
        shadowOf(app).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anInstallFromACampaignLinkKeepsItsReferralInRequestsAndStats() {
        Application app = RuntimeEnvironment.getApplication();
        // Only stats arriving after this count are looked at.
        int before = StatsEndpoint.received().size();
        // What Play hands over for a link with a spaced source, a campaign with a %, no medium and an empty term.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnews%20letter%26utm_campaign%3D50%25%20off%26utm_term%3D"));
        host.launch();
        assertTrue(signUp("rae" + System.nanoTime() + "@example.com", "secret1") instanceof MainActivity);
        StaticsProtobuf.Product product = null;
        for (com.google.protobuf.Message m : StatsEndpoint.received().subList(before, StatsEndpoint.received().size())) {
            // The last EventsData received wins.
            if (m instanceof StaticsProtobuf.EventsData) product = ((StaticsProtobuf.EventsData) m).getProduct();
        }
        assertTrue("no stats arrived", product != null);
        // The missing medium is expected as "default"; the empty term is not checked.
        assertEquals("news letter|default|50% off",
                product.getUtmSource() + "|" + product.getUtmMedia() + "|" + product.getUtmCampaign());
    }
}
