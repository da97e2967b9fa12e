/*
 * Drives the viewing flows from sign-up: opening a live from the hot list, switching lives by
 * fling, the finish screen when a host stops, sharing with its gold grants, and replay playback
 * with chat, seeking and pausing. Other users are created and steered straight through the backend
 * API with AppHost.user and as(), and replay chat is sent by a raw ChatServer client. The app
 * under test is driven by clicks, synthetic touch events and host.settle. Every check compares
 * what a screen shows with a backend query made as the app's own user through me(). Titles carry
 * System.nanoTime, so each test finds its own live among the shared hot list.
 */
package media.itsme.common;

import static media.itsme.common.AppHost.as;
import static media.itsme.common.AppHost.me;
import static media.itsme.common.AppHost.views;
import static media.itsme.common.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.share.ShareHelper;
import server.ChatServer;

/** The watching jobs, each from the launcher of the real app against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class WatchJobsTest {
    /**
     * A fresh AppHost for each test, because JUnit makes a new instance per test method.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    private Activity signUp() throws Exception {
        // Bound before every sign-up, so each path that enters a room starts with it in place.
        AppHost.bindImService();
        return host.signUp("Wes");
    }

    /** Signs up and taps the first live of the hot list. */
    private Activity openFirstLive() throws Exception {
        // The first img_cover in the window belongs to the first cell of the hot list.
        views(signUp().getWindow().getDecorView(), R.id.img_cover, new ArrayList<View>()).get(0).performClick();
        return host.settle();
    }

    private static List<Integer> viewers(String live) throws Exception {
        List<Integer> out = new ArrayList<Integer>();
        // Asks the backend, as this app's user, for the uids currently in the live.
        for (JsonElement u : as(me(), "live/users", "liveid", live).getAsJsonArray("users")) out.add(u.getAsJsonObject().get("uid").getAsInt());
        return out;
    }

    /** Another user going live from his own device: uid, session, live id. */
    private static String[] goLive(String nick, String title) throws Exception {
        // user[0] is the uid and user[1] the session, and both are passed on unchanged in the
        // returned array.
        String[] user = AppHost.user(nick);
        // The live id comes from prepare and must be passed to start along with the title.
        String live = as(user, "live/prepare").get("liveid").getAsString();
        as(user, "live/start", "liveid", live, "name", title, "city", "Busan", "release", "1");
        return new String[]{user[0], user[1], live};
    }

    /**
     * Builds a 40 ms gesture: down at y 500, a move halfway, and up at 500 + dy. A negative dy
     * moves the finger upward, which the test below expects to show the next live.
     */
    private void fling(Activity room, int dy) {
        View v = room.findViewById(R.id.fram_room_root);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 500 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 500 + dy, 0));
        host.settle();
    }

    @Test
    public void aLiveCellOpensTheRoomWhichPlaysCountsTheViewerAndLetsHimGo() throws Exception {
        Activity room = openFirstLive();
        assertTrue(room instanceof RoomActivity);
        // The static item model holds the live the room is showing, so it changes with each
        // switch.
        String live = MainActivityController.itemModel.id;
        assertEquals(View.VISIBLE, room.findViewById(R.id.video_frame).getVisibility());
        assertTrue(viewers(live).contains(ApiToken.getUserId()));
        // Waits up to 40 settles for the room's count to match the backend. The assert below still
        // runs, so a timeout fails with both values shown.
        for (int i = 0; i < 40 && !text(room, R.id.txt_usernum).equals("" + viewers(live).size()); i++) host.settle(1); // the count comes with the room's next user list
        assertEquals("" + viewers(live).size(), text(room, R.id.txt_usernum));
        // The gold shown in the room must equal the gold the backend reports for this user.
        assertEquals(as(me(), "user/wealth").get("gold").getAsString(), text(room, R.id.rich_count));
        assertTrue(AppHost.texts(room.findViewById(R.id.gift_viewpager), new ArrayList<String>()).contains("Castle"));

        host.click(R.id.img_shutdown);
        assertTrue(room.isFinishing());
        // The room connection closes on the IM thread's next tick (up to a second); then the backend hears of it.
        for (int i = 0; i < 40 && viewers(live).contains(ApiToken.getUserId()); i++) Thread.sleep(50);
        assertFalse(viewers(live).contains(ApiToken.getUserId()));
    }

    @Test
    public void flingsUpAndDownSwitchToTheNextAndPreviousLive() throws Exception {
        Activity room = openFirstLive();
        String first = text(room, R.id.nickname);
        // After the fling the backend must list this user in the new live, not only show another
        // host's nickname.
        fling(room, -400);
        assertNotEquals(first, text(room, R.id.nickname));
        assertTrue(viewers(MainActivityController.itemModel.id).contains(ApiToken.getUserId()));
        // The opposite fling returns to the first live, so the nickname must match the one saved
        // before.
        fling(room, 400);
        assertEquals(first, text(room, R.id.nickname));
    }

    /** Signs up and opens the live titled title from the hot list. */
    private Activity openLive(String title) throws Exception {
        // The matched text view sits inside the cell, so the loop climbs parents until it reaches
        // a view that holds the cover.
        View cell = row(signUp(), R.id.live_name, title);
        while (cell.findViewById(R.id.img_cover) == null) cell = (View) cell.getParent();
        cell.findViewById(R.id.img_cover).performClick();
        return host.settle();
    }

    /** A row of the hot list's RecyclerView showing text in view id, scrolled to as a user would. */
    private View row(Activity main, int id, String text) {
        // The list is the grandparent of the first cover. Each position is scrolled to and settled
        // so its row is bound before it is searched. If no row matches, an AssertionError is
        // thrown.
        RecyclerView list = (RecyclerView) views(main.getWindow().getDecorView(), R.id.img_cover, new ArrayList<View>()).get(0).getParent().getParent();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.settle(1);
            for (View v : views(list, id, new ArrayList<View>())) if (((TextView) v).getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void theHostEndingHisLiveShowsTheFinishFiguresWhereTheViewerFollowsHim() throws Exception {
        // System.nanoTime makes the title unique, so openLive finds this test's live and not one
        // left by another test.
        String title = "Ending " + System.nanoTime();
        String[] dora = goLive("Dora", title);
        Activity room = openLive(title);
        assertTrue(viewers(dora[2]).contains(ApiToken.getUserId()));

        // Stopping is done through the backend as the broadcaster, so the app learns of it only
        // through its own connection.
        as(dora, "live/stop", "liveid", dora[2]);
        host.settle();
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(finish.isShowing());
        // The watcher count on the finish dialog must equal the backend's "viewd_num" stat for the
        // stopped live.
        assertEquals(as(me(), "live/stats", "liveid", dora[2]).get("viewd_num").getAsString(), ((TextView) finish.findViewById(R.id.txt_users_num_watch)).getText().toString());
        assertEquals("Dora", ((TextView) finish.findViewById(R.id.txt_username)).getText().toString());
        finish.findViewById(R.id.btn_follow).performClick();
        host.settle();
        // After a successful follow, the button's text switches to the already-followed string.
        assertEquals(room.getString(R.string.userhome_already_followed), ((TextView) finish.findViewById(R.id.btn_follow)).getText().toString());
        finish.findViewById(R.id.btn_finish).performClick();
        host.settle();
        assertTrue(room.isFinishing());
    }

    /** Taps the share icon, then a target of the share menu; returns what the app started for it, if anything. */
    private Intent share(Activity room, int target) {
        // Notes how many entries host.outside holds, so a new entry can be told apart from earlier
        // ones.
        int before = host.outside.size();
        room.findViewById(R.id.img_shareroom).performClick();
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
        // Settles up to 40 times until either something is added to host.outside or another
        // activity is on top.
        for (int i = 0; i < 40 && host.outside.size() == before && host.top() == room; i++) host.settle(1);
        // An outside intent wins, then the intent of a new top activity. Null means neither
        // appeared, as when a toast shows instead.
        return host.outside.size() > before ? host.outside.get(before) : host.top() != room ? host.top().getIntent() : null;
    }

    /** The share-gold tip: the gold it shows, then closed with its button. */
    private int goldTip() {
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // Reads the granted amount as an int, so text in that field other than digits would throw.
        int gold = Integer.parseInt(((TextView) tip.findViewById(R.id.txt_gold_count)).getText().toString());
        tip.findViewById(R.id.btn_confirm).performClick();
        return gold;
    }

    @Test
    public void sharingTheRoomRunsEachTargetAndTheGoldTheBackendGrantsShows() throws Exception {
        String title = "Shared " + System.nanoTime();
        String[] fay = goLive("Fay", title);
        // setDoOutput makes this a POST that uploads a three-byte portrait for that user. A 200
        // reply is required before going on.
        java.net.HttpURLConnection photo = (java.net.HttpURLConnection) new java.net.URL("http://" + AppHost.server().hostAndPort()
                + "/index.php/user/portrait?uid=" + fay[0] + "&sid=" + fay[1]).openConnection();
        photo.setDoOutput(true);
        photo.getOutputStream().write(new byte[]{1, 2, 3});
        assertEquals(200, photo.getResponseCode());
        Activity room = openLive(title);
        // Baseline gold. Every later check expects it to rise by exactly the sum of the tips
        // shown.
        int gold = as(me(), "user/wealth").get("gold").getAsInt();

        // Facebook's own screen (its SDK's FacebookActivity) posts the link and answers as it does.
        Intent fb = share(room, R.id.linear_share_fb);
        assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
        Bundle posted = new Bundle();
        posted.putString("postId", "1_2");
        // Builds the result that the SDK screen returns after posting, with a postId. Finishing
        // that screen hands the result to the room, which then shows the gold tip.
        host.top().setResult(Activity.RESULT_OK, com.facebook.internal.NativeProtocol.createProtocolResultIntent(fb, posted, null));
        host.top().finish();
        host.settle();
        assertEquals(room, host.top());
        int granted = goldTip();
        assertTrue(granted > 0);
        assertEquals(gold + granted, as(me(), "user/wealth").get("gold").getAsInt());

        // The tweet composer (the stand-in's share intent, with the downloaded portrait) sends the tweet.
        Intent tweet = share(room, R.id.linear_share_tw);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.hasExtra(Intent.EXTRA_STREAM));
        // Delivers an OK result for the send intent, as if the composer returned, which earns a
        // second tip.
        shadowOf(room).receiveResult(tweet, Activity.RESULT_OK, null);
        host.settle();
        granted += goldTip();
        assertEquals(gold + granted, as(me(), "user/wealth").get("gold").getAsInt());

        // VK's share dialog opens in the room; closed unsent, it grants nothing.
        share(room, R.id.linear_share_vk);
        // The dialog is found by its fragment tag, and cancelling it closes it without sending.
        android.app.DialogFragment vk = (android.app.DialogFragment) room.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        vk.getDialog().cancel();
        host.settle();

        // LINE: only when it is installed, signed with its own certificate; then its message screen.
        assertEquals(null, share(room, R.id.linear_share_line));
        assertEquals(room.getString(R.string.str_line_noinstall), ShadowToast.getTextOfLatestToast());
        PackageInfo line = new PackageInfo();
        line.packageName = ShareHelper.linePackageName;
        // The package carries the certificate that ShareHelper checks, so the install counts as
        // genuine.
        line.signatures = new Signature[]{new Signature(ShareHelper.lineCertificate)};
        shadowOf(room.getPackageManager()).installPackage(line);
        assertTrue(share(room, R.id.linear_share_line).getDataString().startsWith("line://msg/text/"));

        // KakaoTalk, installed, gets the link.
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Share");
        // Registers an activity with a SEND text/plain filter so the share intent can resolve to
        // it.
        shadowOf(room.getPackageManager()).addActivityIfNotPresent(talk);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(room.getPackageManager()).addIntentFilterForActivity(talk, send);
        assertEquals("com.kakao.talk", share(room, R.id.linear_share_kakao).getPackage());
        // Only the two completed shares added gold. The cancelled dialog and the two intents after
        // it granted none.
        assertEquals(gold + granted, as(me(), "user/wealth").get("gold").getAsInt());
    }

    @Test
    public void aReplayCellPlaysTheReplayShowsItsChatInOrderSeeksAndPauses() throws Exception {
        String title = "Replay " + System.nanoTime();
        String[] cleo = goLive("Cleo", title);
        ChatServer.Client device = AppHost.server().chat().connect();
        // Joins the room with the broadcaster's own session, and read() takes the join reply off
        // the connection before sending.
        device.send("op", "join", "room", cleo[2], "token", cleo[1]);
        device.read();
        for (String m : new String[]{"one", "two", "three", "four"}) {
            device.send("op", "send", "type", 10, "msg", "{\"type\":10,\"message\":\"" + m + "\",\"fromUser\":{\"id\":" + cleo[0] + ",\"nick\":\"Cleo\"}}");
            // Sleeps just over a second between messages, so each gets its own moment in the
            // replay.
            Thread.sleep(1100);
        }
        as(cleo, "live/stop", "liveid", cleo[2]);
        device.close();

        ((View) row(signUp(), R.id.record_user_signature, title).getParent()).findViewById(R.id.record_item_view).performClick();
        Activity room = host.settle();
        assertTrue(room instanceof RoomActivity);
        assertEquals(View.VISIBLE, room.findViewById(R.id.video_frame).getVisibility());
        // A message shows once the replay reaches its time, the last one too.
        assertEquals("[one, two, three, four]", said(room, 4).toString());
        // Text comparison works here because the time is zero-padded mm:ss. The last message came
        // more than three seconds in, so all four shown means the replay is past "00:03".
        assertTrue(text(room, R.id.current_play_time).compareTo("00:03") > 0);

        dragToStart(room.findViewById(R.id.seekbar));
        assertTrue(text(room, R.id.current_play_time), text(room, R.id.current_play_time).compareTo("00:03") < 0);
        // Rewinding plays the messages again, and the chat keeps the first round, so eight entries
        // are expected.
        assertEquals("[one, two, three, four, one, two, three, four]", said(room, 8).toString());

        host.click(R.id.img_pause);
        String at = text(room, R.id.current_play_time);
        host.settle();
        // While paused, the shown play time must not move across a settle.
        assertEquals(at, text(room, R.id.current_play_time));
        host.click(R.id.img_pause);
        host.settle();
        assertNotEquals(at, text(room, R.id.current_play_time));
    }

    /** The rows of the room's chat, each drawn as the list draws it. */
    private static List<String> chat(Activity room) {
        // Each item is bound into a new holder, not read from on-screen children, so rows scrolled
        // out of view still count.
        RecyclerView list = room.findViewById(R.id.listview_public_chat);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            AppHost.texts(row.itemView, out);
        }
        return out;
    }

    /** The replay's messages in the chat, once n have come (the chat shows them in batches) or after a bounded wait. */
    private List<String> said(Activity room, int n) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < 80 && out.size() < n; i++) {
            host.settle(1);
            out.clear();
            // Every pass clears and rebuilds the list, matching rows by suffix, so rows other than
            // the four words are skipped.
            for (String t : chat(room)) for (String w : new String[]{"one", "two", "three", "four"}) if (t.endsWith(w)) out.add(w);
        }
        return out;
    }

    /** A finger on the bar's left end: back to the start. */
    private void dragToStart(View bar) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up all land at x 0 at mid height, so the bar jumps to its start.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) bar.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 0, bar.getHeight() / 2f, 0));
        host.settle(4);
    }
}
