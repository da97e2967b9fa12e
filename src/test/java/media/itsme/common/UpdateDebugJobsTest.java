/*
 * Signs up through AppHost and drives, under Robolectric, the home screen's update prompt, the
 * download and its notification, the rating dialog after a live, and the debug activity. It checks
 * the intents, notifications, dialogs and server replies that each one produces. The backend and
 * the RTMP endpoint start once for the whole class. Each test gets its own AppHost and signs up
 * fresh, and @After resets the offered version and the static debug flag so the next test does not
 * inherit them. The helpers find the showing update dialog, run the main looper before reading
 * started activities, find fragment views in the debug activity and read text.
 */
package media.itsme.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.debug.DebugActivity;
import media.itsme.common.activity.debug.DebugInfoFragment;
import media.itsme.common.activity.debug.PingFragment;
import media.itsme.common.activity.debug.StreamQueryFragment;

import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.setting.FeedBackActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.dialog.DialogScore;
import media.itsme.common.dialog.DialogTips;

/** Update check and download, the rating dialog and the debug tools, from the launcher against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class UpdateDebugJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test drives its own AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * Static and run once, so every test in the class shares one backend and one RTMP endpoint.
     */
    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServer();
        AppHost.startRtmp();
    }

    /**
     * Both values outlive a test: BuildConfig.isDebug is static, and the offered version is held
     * by the shared server. The reset offers the same version name that the debug info reports for
     * the app, so a later test that offers nothing sees no update.
     */
    @After
    public void offerTheAppsOwnVersion() {
        BuildConfig.isDebug = false;
        AppHost.server().offerVersion(170012, "1.7.9", "APK_URL");
    }

    private Activity signUp() {
        return host.signUp("Tess");
    }

    /** The update dialog MainActivity shows, or null. */
    private static DialogTips updateDialog() {
        // Dismissed dialogs stay in the shadow's list, so the isShowing check keeps a closed
        // dialog from an earlier step from being returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DialogTips && d.isShowing()) return (DialogTips) d;
        }
        return null;
    }

    private static Intent nextStarted() {
        // Runs posted work first, because startActivity calls made from handlers only land once
        // the looper has run them.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent off the shadow's queue, so a second call returns the next started
        // activity or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNewerPackageIsDownloadedAndTheNotificationHandsItToTheInstaller() throws Exception {
        // The "APK_URL" delivery makes confirming start a download, unlike the "WEB_URL" case
        // below.
        AppHost.server().offerVersion(170100, "1.8.0", "APK_URL");
        Activity main = signUp();
        DialogTips update = updateDialog();
        // The dialog's title shows the offered version name, not the version code.
        assertEquals("1.8.0", ((TextView) update.findViewById(R.id.title)).getText().toString());
        update.findViewById(R.id.btn_confirm).performClick();
        File apk = new File(StoragePaths.apkPath);
        Intent done = null; // the finished download is handed to the installer at once
        // Polls up to 500 times, 10 ms apart, so about five seconds, while the download runs off
        // the main thread. If nothing starts, done stays null and the next line fails the test.
        for (int i = 0; i < 500 && done == null; i++, Thread.sleep(10)) done = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), done.getData());
        // Fetches the same file straight from the server and compares bytes, so a truncated or
        // altered save fails.
        try (InputStream served = new URL("http://" + AppHost.server().hostAndPort() + "/files/itsme-1.8.0.apk").openStream()) {
            assertArrayEquals(readAll(served), Files.readAllBytes(apk.toPath()));
        }
        shadowOf(Looper.getMainLooper()).idle(); // the progress updates post the notification again
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification's title is the file name of the downloaded package.
        Notification progress = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("itsme-1.8.0.apk", progress.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent stands for a tap on the notification. The intent it starts
        // must point at the saved file with the package-archive MIME type.
        progress.contentIntent.send();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aNewerVersionOnTheWebOpensTheBrowser() {
        AppHost.server().offerVersion(170100, "1.8.0", "WEB_URL");
        signUp();
        updateDialog().findViewById(R.id.btn_confirm).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the server's web download path, with the offered version name as the
        // ver query value.
        assertEquals("http://" + AppHost.server().hostAndPort() + "/web/download?ver=1.8.0", browser.getDataString());
    }

    @Test
    public void noNewerVersionShowsNothing() {
        // No version is offered here beyond the one @After sets, so sign-up lands on MainActivity
        // without a dialog.
        assertTrue(signUp() instanceof MainActivity);
        assertNull(updateDialog());
    }

    @Test
    public void inADebugBuildALiveWithOverAHundredViewersEndsWithTheRatingDialog() throws Exception {
        AppHost.cameras();
        // Granted ahead of time so that starting the live does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        BuildConfig.isDebug = true;
        signUp();
        host.click(R.id.room_tab);
        host.type(R.id.edit_roomname, "Big night");
        Activity room = host.click(R.id.btn_start_live);
        host.settle(20);
        String live = null;
        // Lists the hot lives as another seeded account and picks the one whose creator uid is
        // this signed-up user's.
        for (JsonElement l : AppHost.as(AppHost.seeded("anna@example.com"), "live/hot").getAsJsonArray("lives")) {
            if (l.getAsJsonObject().getAsJsonObject("creator").get("uid").getAsInt() == ApiToken.getUid()) live = l.getAsJsonObject().get("id").getAsString();
        }
        // The loop runs with i from 0 to 100 inclusive, so 101 distinct users join and the count
        // passes one hundred.
        for (int i = 0; i <= 100; i++) AppHost.as(AppHost.user("Fan" + i), "live/join", "liveid", live); // 101 viewers
        host.click(R.id.img_shutdown);
        // The latest dialog here is the confirmation raised by the shutdown button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        host.settle(8);
        // The finish dialog shows the joined-viewer count: 101.
        assertEquals("101", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_users_num));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        host.settle(2);
        assertTrue(room.isFinishing());
        // The system destroys the finished room.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(room);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(room);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(room);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog score = ShadowDialog.getLatestDialog();
        assertTrue(score instanceof DialogScore && score.isShowing());
        score.findViewById(R.id.rel_sure).performClick();
        // Accepting the rating opens a WebViewActivity, and the check below reads the URL its
        // WebView last loaded.
        Activity store = host.settle(2);
        assertTrue(store instanceof WebViewActivity);
        String url = shadowOf((android.webkit.WebView) store.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("RATE " + url);
        assertTrue(url.startsWith("https://play.google.com/store/apps/details?id=media.itsme"));
        // Closes the store page so the score dialog's window is on top again before its help
        // button is clicked.
        store.finish();
        host.settle();
        score.findViewById(R.id.rel_help).performClick();
        assertTrue(host.settle(2) instanceof FeedBackActivity);
        assertTrue(!score.isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp") // a phone tall enough for the ping list below the header
    public void aLongPressOnLogOutOpensTheDebugToolsWithPingQueryAndInfo() throws Exception {
        // Holds the RTMP endpoint as host:port. The replaceFirst below drops everything from the
        // first colon on, leaving only the host that the ping row shows.
        String rtmp = System.getProperty("itsme.rtmp");
        signUp();
        // If the tab click left another activity on top, the back button returns to MainActivity.
        if (!(host.click(R.id.me_tab) instanceof MainActivity)) host.click(R.id.btn_back);
        host.click(R.id.btn_no_disturb).findViewById(R.id.log_out).performLongClick();
        Activity debug = host.settle();
        assertTrue(debug instanceof DebugActivity);
        View ping = fragment(debug, PingFragment.class);
        System.out.println("PING " + AppHost.texts(ping, new java.util.ArrayList<String>()));
        assertEquals(rtmp.replaceFirst(":.*", ""), ((TextView) ping.findViewById(R.id.left_info)).getText().toString());
        // The ping time is one to three digits followed by "ms".
        assertTrue(((TextView) ping.findViewById(R.id.right_info)).getText().toString().matches("\\d{1,3}ms"));

        tab(debug, 1);
        View query = fragment(debug, StreamQueryFragment.class);
        ((TextView) query.findViewById(R.id.region_edit)).setText("1");
        query.findViewById(R.id.create_btn).performClick();
        host.settle(8);
        // group(1) is the stream name after "/live/", and group() is the whole created URL that
        // the play query must answer with.
        Matcher created = Pattern.compile("rtmp://" + rtmp + "/live/(\\w+)").matcher(text(query, R.id.debug_info));
        assertTrue(created.find());
        ((TextView) query.findViewById(R.id.stream_name)).setText(created.group(1));
        query.findViewById(R.id.play_btn).performClick();
        host.settle(8);
        String out = text(query, R.id.debug_info);
        // The query output holds the play_query request line and ends with the JSON reply and
        // three CRLFs.
        assertTrue(out.contains("play_query\r\n127.0.0.1-0"));
        assertTrue(out.endsWith("{\"result\":0,\"url\":\"" + created.group() + "\"}\r\n\r\n\r\n"));

        tab(debug, 2);
        String info = text(fragment(debug, DebugInfoFragment.class), R.id.debug_info);
        System.out.println("QUERY " + out + "\nINFO " + info);
        // The build type comes from media.itsme.BuildConfig.BUILD_DEBUG, not from the common
        // BuildConfig.isDebug that the tests toggle.
        assertTrue(info.contains("buildType: " + (media.itsme.BuildConfig.BUILD_DEBUG ? "DEBUG" : "RELEASE") + "\r\n"));
        assertTrue(info.contains("buildVersion:1.7.9\r\n"));
    }

    private void tab(Activity debug, int i) {
        ((ViewGroup) ((ViewGroup) debug.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(i).performClick();
        host.settle(8);
    }

    private static View fragment(Activity a, Class<?> type) {
        // Returns the root view of the first fragment of the given type, or null if none is
        // attached.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads in 4096-byte chunks until read returns end of stream, then returns everything
        // read.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
