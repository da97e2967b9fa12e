/*
 * Runs the app's instant-messaging behaviour end to end under Robolectric, always starting from
 * sign-up or the launcher through AppHost. The backend starts once per class and the IM service is
 * bound before each test. Each test then polls with until(), because replies arrive on another
 * thread and only show up as the app is settled step by step. The static ApiToken session links
 * the app to the chat server's checks: its uid and token are what the server is asked about or
 * sent.
 */
package media.itsme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.login.LoginActivity;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.model.LiveItemModel;
import server.ChatServer;

/** The IM jobs (braletro-native against the chat stand-in), each from the launcher of the real app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class ImJobsTest {
    /**
     * JUnit makes a new test instance for each test, so each test drives its own AppHost, while
     * the server reached through static AppHost calls is shared.
     */
    private final AppHost host = new AppHost();

    /**
     * Starts the server once for the whole class; it has to be running before any test signs up or
     * launches.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    /**
     * Runs before every test, after the class-level server start, so the IM service is bound
     * before the app signs in.
     */
    @Before
    public void imService() throws Exception {
        AppHost.bindImService();
    }

    private Activity signUp() {
        return host.signUp("Ivy");
    }

    /** Runs the app until the condition holds (at most about 10 s; IM replies come on the BraleTro thread). */
    private boolean until(Callable<Boolean> condition) throws Exception {
        // Checks first, then advances the app one settle step at a time, for at most 300 steps.
        // The last call gives the result, so a condition that turns true on the final step still
        // passes; one that holds after 5 steps returns true after 5 settles.
        for (int i = 0; i < 300 && !condition.call(); i++) host.settle(1);
        return condition.call();
    }

    private boolean signedIn() throws Exception {
        // Asks the chat server's own record about the uid that ApiToken holds after sign-up, so
        // this passes only once the server sees that user signed in.
        return until(() -> AppHost.server().chat().signedIn(ApiToken.getUid()));
    }

    @Test
    public void afterLoginTheAppSignsInToIm() throws Exception {
        assertTrue(signUp() instanceof MainActivity);
        assertTrue(signedIn());
    }

    @Test
    public void aLoginElsewhereTicksTheAppOff() throws Exception {
        Activity main = signUp();
        assertTrue(signedIn());
        // A second client logs in to the chat server with the app's own token; the server's reply
        // to it must carry code 100 before the test watches the app react.
        ChatServer.Client other = AppHost.server().chat().connect();
        other.send("op", "login", "token", ApiToken.getToken());
        assertEquals(100, other.read().get("code").getAsInt());

        // 206: the app asks for the overlay permission; the system refuses it, so the dialog shows.
        assertTrue(until(() -> overlayAsked(main) != null));
        // Fetched again because the polled lambda keeps no result.
        ShadowActivity.PermissionsRequest asked = overlayAsked(main);
        // Denies the overlay permission by hand, since nothing answers the request otherwise; the
        // tick-off dialog appears only after this result.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tickOff = ShadowDialog.getLatestDialog();
        // texts gathers every string under the dialog's decor view into the list, so the check
        // passes if any view shows tick_off.
        assertTrue(AppHost.texts(tickOff.getWindow().getDecorView(), new java.util.ArrayList<String>()).contains(main.getString(R.string.tick_off)));
        tickOff.findViewById(R.id.btn_confirm).performClick();
        assertTrue(host.settle() instanceof LoginActivity);
        assertFalse(ApiToken.getInstance().isLoggedIn());
        other.close();
    }

    /**
     * Returns the last permission request only when its first permission is the overlay one, and
     * null otherwise, so until() keeps waiting past other requests.
     */
    private static ShadowActivity.PermissionsRequest overlayAsked(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        return r != null && r.requestedPermissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW) ? r : null;
    }

    @Test
    public void aFollowedUserGoingLiveIsNotifiedAndOpensTheRoom() throws Exception {
        signUp();
        assertTrue(signedIn());
        // The first entry of the returned array is the new user's id; the whole array is passed to
        // AppHost.as to call the backend as that user.
        String[] user = AppHost.user("Zoe");
        int zoe = Integer.parseInt(user[0]);
        // Follows with no callback; the settle lets the follow reach the backend before the live
        // starts.
        ApiClient.follow(zoe, null);
        host.settle(4);

        String liveId = AppHost.as(user, "live/prepare").get("liveid").getAsString();
        AppHost.as(user, "live/start", "liveid", liveId, "name", "Zoe live", "city", "Oslo");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the followed user's id, so the test waits for a
        // notification whose id equals zoe.
        assertTrue(until(() -> shadowOf(notifications).getNotification(zoe) != null));

        Notification n = shadowOf(notifications).getNotification(zoe);
        // Sending the content intent acts as the tap; RoomActivity's intent then carries the live
        // item as a JSON string extra, whose id must match the prepared liveid.
        n.contentIntent.send();
        assertTrue(until(() -> host.top() instanceof RoomActivity));
        assertEquals(liveId, LiveItemModel.fromJsonString(host.top().getIntent().getStringExtra("LiveItemModel")).id);
    }

    @Test
    public void aWrongTokenIsRefusedAndTheAppStays() throws Exception {
        // The nanoTime suffix makes the e-mail unique, so the registration succeeds on every run
        // against the shared server.
        int uid = AppHost.call("user/register", "email", "old" + System.nanoTime() + "@example.com", "pass", "pw", "nick", "Old").get("uid").getAsInt();
        ApiToken.getInstance().setSession(uid, "expired");  // stored by an earlier run; the servers have forgotten it
        // A stored session is enough for the launcher to reach MainActivity, even though the token
        // is wrong.
        assertTrue(host.launch() instanceof MainActivity);
        assertTrue(until(() -> AppHost.server().chat().refused("expired")));  // 205
        host.settle();
        assertFalse(AppHost.server().chat().signedIn(uid));
        assertTrue(host.top() instanceof MainActivity);
    }
}
