/*
 * Drives the app's broadcasting flows under Robolectric: going live, a live ban, the camera popup,
 * ending a live, a microphone without stereo, hashtag chips and sharing. The backend and the RTMP
 * server are started once per class; before each test the cameras and permissions are set, and
 * after it closeAll destroys every screen left. That way a room and its publishing never run into
 * the next test. What other users see is checked by HTTP calls made as the seeded user Anna. What
 * was actually published is checked by running ffprobe on the RTMP server's recordings, named by
 * the creator's uid.
 */
package media.itsme.common;

import static media.itsme.common.AppHost.as;
import static media.itsme.common.AppHost.seeded;
import static media.itsme.common.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.room.CreateLiveRoomActivity;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiToken;
import sdk.miraeye.video.VideoFilters;
import sdk.miraeye.video.VideoRenderer;

/** The broadcasting jobs, each from the launcher of the real app against the stand-in backend and RTMP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class BroadcastJobsTest {
    /**
     * The RTMP server's record folder; a live's stream is recorded there as <uid>.flv.
     */
    private static File recordings;
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServer();
        // startRtmp runs once per JVM behind its null check, so this only fetches the folder
        // startServer already created.
        recordings = AppHost.startRtmp();   // started with the backend; its recordings
    }

    @Before
    public void devices() {
        // Registers camera 0 at the back and 1 at the front, and fills AppHost.cameraSettings,
        // which the camera test reads.
        AppHost.cameras();
        // Granted before each test so the app's camera and microphone checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Signs up a new user; the main screen. */
    private Activity signUp() {
        return host.signUp("Cora");
    }

    /** The live of this creator in the hot list another user (Anna) sees. */
    private static JsonObject inAnnasHotList(int creator) throws Exception {
        // Logs Anna in afresh on every call, then scans her hot list; a null return means the
        // creator has no live listed.
        JsonObject hot = as(seeded("anna@example.com"), "live/hot");
        for (JsonElement l : hot.getAsJsonArray("lives")) {
            if (l.getAsJsonObject().getAsJsonObject("creator").get("uid").getAsInt() == creator) return l.getAsJsonObject();
        }
        return null;
    }

    private static String ffprobe(String flv) throws Exception {
        // compact output prints each stream on one line as key=value pairs joined by "|", the form
        // the tests' contains checks match; errors are merged into the same output.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,sample_rate,channels",
                "-of", "compact", flv).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) out.append(line).append('\n');
        }
        // The output is read to its end before waiting, so the process cannot block on a full
        // pipe.
        p.waitFor();
        return out.toString();
    }

    /** From the room tab, a live with this title: the room, publishing. */
    private Activity goLive(String title) {
        assertTrue(host.click(R.id.room_tab) instanceof CreateLiveRoomActivity);
        host.type(R.id.edit_roomname, title);
        Activity room = host.click(R.id.btn_start_live);
        assertTrue(room instanceof RoomActivity);
        return room;
    }

    /** The user ends the live (the close button, then yes in the exit tips); the finish dialog. */
    private Dialog endLive() {
        host.click(R.id.img_shutdown);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Eight steps of 250 ms give the app 2 s to close the room and show its finish dialog.
        host.settle(8);
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void closeApp() {
        // Destroys every screen still running, so a room and its publishing do not outlive the
        // test.
        AppHost.closeAll();
    }

    @Test
    public void goingLivePublishesToTheRtmpServerAndShowsInTheHotList() throws Exception {
        signUp();
        goLive("Morning run #sport");
        // Eighty steps, 20 s of looper time, let the app publish and the server record.
        host.settle(80);
        JsonObject live = inAnnasHotList(ApiToken.getUid());
        assertEquals("Morning run #sport", live.get("name").getAsString());
        assertTrue(AppHost.server().keptAlive(live.get("id").getAsString()));
        String probe = ffprobe(new File(recordings, ApiToken.getUid() + ".flv").getPath());
        System.out.print(probe);
        // 368x640 H.264 video and AAC at 44100 Hz stereo, the audio coming from
        // AppHost.Microphone's tone.
        assertTrue(probe.contains("codec_name=h264|width=368|height=640"));
        assertTrue(probe.contains("codec_name=aac|sample_rate=44100|channels=2"));
    }

    @Test
    public void aUserBannedFromGoingLiveForADayGetsTheBanDialogAndPublishesNothing() throws Exception {
        signUp();
        // Banned on the backend before the user opens the room tab.
        AppHost.server().banFromLive(ApiToken.getUid(), false);
        Activity create = host.click(R.id.room_tab);
        host.type(R.id.edit_roomname, "Try again #sport");
        // The same screen comes back, so no room was started.
        assertEquals(create, host.click(R.id.btn_start_live));
        String dialog = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).toString();
        assertTrue(dialog, dialog.contains(create.getString(R.string.one_day_limit_broadcast_hint1)));
        assertNull(inAnnasHotList(ApiToken.getUid()));
        assertFalse(new File(recordings, ApiToken.getUid() + ".flv").exists());
    }

    @Test
    public void theCameraPopupFlipsTheCameraTurnsOnItsLightAndBeautifies() throws Exception {
        signUp();
        Activity room = goLive("Camera test");
        host.settle(8);
        // The camera in use before the flip; with ids 0 and 1, 1 - camera is the other one.
        int camera = ShadowCamera.getLastOpenedCameraId();
        host.click(R.id.img_camera);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btn_overturn).performClick();
        host.settle(4);
        assertEquals(1 - camera, ShadowCamera.getLastOpenedCameraId());
        popup.findViewById(R.id.btn_shan_guang).performClick();
        host.settle(4);
        // cameraSettings holds the parameters every opening of that camera shares, so the torch
        // the app set shows here.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, AppHost.cameraSettings[1 - camera].getFlashMode());
        VideoFilters filters = ((VideoRenderer) room.findViewById(R.id.video_render)).getFilters();
        // Reads the filter's private levels by reflection; key 0 goes from 1 to 4 after the beauty
        // button.
        java.lang.reflect.Field levels = VideoFilters.class.getDeclaredField("levels");
        levels.setAccessible(true);
        assertEquals(1, ((android.util.SparseIntArray) levels.get(filters)).get(0));
        popup.findViewById(R.id.btn_beauty).performClick();
        host.settle(4);
        assertEquals(4, ((android.util.SparseIntArray) levels.get(filters)).get(0));
    }

    @Test
    public void endingTheLiveShowsTheTimeViewersAndGainTheBackendCounted() throws Exception {
        signUp();
        goLive("Short one");
        host.settle(30);
        JsonObject live = inAnnasHotList(ApiToken.getUid());
        String[] anna = seeded("anna@example.com");
        // Anna starts a session, joins the live and sends one gift with id 2; the finish dialog
        // then expects 1 viewer and a gain of 10.
        as(anna, "user/init");
        as(anna, "live/join", "liveid", live.get("id").getAsString());
        as(anna, "gift/send", "live_id", live.get("id").getAsString(), "gift_id", "2", "count", "1");
        Dialog finish = endLive();
        System.out.println("FINISH " + AppHost.texts(finish.getWindow().getDecorView(), new ArrayList<String>()));
        assertEquals("1", ((TextView) finish.findViewById(R.id.txt_users_num)).getText().toString());
        assertEquals("10", ((TextView) finish.findViewById(R.id.txt_my_gain)).getText().toString());
        // The live lasts only seconds, so the time reads 00:00 followed by two seconds digits.
        assertTrue(((TextView) finish.findViewById(R.id.text_broadcast_time)).getText().toString().matches("00:00:\\d\\d"));
        assertNull(inAnnasHotList(ApiToken.getUid()));
        // Microphone.last is the AudioRecord the app started last; UNINITIALIZED shows the app
        // released it.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, AppHost.Microphone.last.getState()); // the microphone is let go

        // The replay the backend names is the RTMP server's recording of the live.
        String replay = as(anna, "record/list", "touid", String.valueOf(ApiToken.getUid()))
                .getAsJsonArray("records").get(0).getAsJsonObject().getAsJsonArray("stream_addr").get(0).getAsString();
        String probe = "";
        // Polls up to 20 times, 250 ms apart, until the replay file probes as H.264.
        for (int i = 0; i < 20 && !probe.contains("codec_name=h264"); i++, Thread.sleep(250)) probe = ffprobe(replay);
        System.out.print(replay + "\n" + probe);
        assertTrue(probe.contains("codec_name=h264|width=368|height=640"));
        assertTrue(probe.contains("codec_name=aac|sample_rate=44100|channels=2"));
    }

    @Test
    public void aMicrophoneThatTakesNoStereoEndsTheLiveAndLeavesTheAppRunning() throws Exception {
        signUp();
        // While set, the minimum buffer size for every request comes back as ERROR_BAD_VALUE; the
        // finally resets the static flag for later tests.
        AppHost.Microphone.refusing = true;
        try {
            assertTrue(host.click(R.id.room_tab) instanceof CreateLiveRoomActivity);
            host.type(R.id.edit_roomname, "No sound");
            Activity after = host.click(R.id.btn_start_live); // the room opens, and closes on the publish error
            System.out.println("NO SOUND -> " + after);
            assertTrue(after instanceof MainActivity);
        } finally {
            AppHost.Microphone.refusing = false;
        }
    }

    @Test
    public void theHashtagChipsOfferEveryListedTagAndAChipTagsTheLive() throws Exception {
        signUp();
        Activity create = host.click(R.id.room_tab);
        ViewGroup chips = create.findViewById(R.id.viewgroup_tag);
        // The chips arrive from the backend, so the looper runs one step at a time, up to 40
        // times, until any appear.
        for (int i = 0; i < 40 && chips.getChildCount() == 0; i++) host.settle(1);
        String[] anna = seeded("anna@example.com");
        List<String> listed = new ArrayList<String>();
        for (JsonElement t : as(anna, "tag/list").getAsJsonArray("tags")) listed.add(t.getAsJsonObject().get("name").getAsString());
        // List equality checks both every tag and its order.
        assertEquals(listed, AppHost.texts(chips, new ArrayList<String>()));

        View last = chips.getChildAt(chips.getChildCount() - 1);
        last.performClick();
        String tag = ((TextView) last).getText().toString();
        // A chip puts its plain word and a trailing space into the title.
        assertEquals(tag + " ", text(create, R.id.edit_roomname)); // the plain word, no #
        assertTrue(host.click(R.id.btn_start_live) instanceof RoomActivity);
        List<Integer> creators = new ArrayList<Integer>();
        for (JsonElement l : as(anna, "live/tag_search", "tag", tag).getAsJsonArray("lives")) {
            creators.add(l.getAsJsonObject().getAsJsonObject("creator").get("uid").getAsInt());
        }
        assertTrue(creators.contains(ApiToken.getUid()));
    }

    /** Runs the main looper until the app starts another screen; that screen's intent. */
    private static Intent nextScreen() throws InterruptedException {
        // Polls up to 40 times, each 100 ms of looper time plus 25 ms of sleep; returns null if
        // the app started nothing.
        for (int i = 0; i < 40 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theShareIconsShareTheLiveBeforeItStarts() throws Exception {
        signUp();
        Activity create = host.click(R.id.room_tab);
        // Start stays disabled until preLive has given the live id the share link needs.
        for (int i = 0; i < 40 && !create.findViewById(R.id.btn_start_live).isEnabled(); i++) host.settle(1);   // preLive gave the live id
        create.findViewById(R.id.facebook_icon).performClick();
        Intent facebook = nextScreen();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        String link = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link");
        // The link names the live by the user's uid and a numeric live id, with the user as
        // sender.
        assertTrue(link, link.matches(".*/share/live\\?uid=" + ApiToken.getUid() + "&liveid=\\d+&from=" + ApiToken.getUid()));
        create.findViewById(R.id.twitter_icon).performClick();
        Intent twitter = nextScreen();
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        // The second icon shares the user's page as plain text instead.
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/user?uid=" + ApiToken.getUid()));
    }
}
