/*
 * Exercises a live room of the running app. A signed-up user opens the first live of the hot list
 * or starts his own, while a second user joins the same room straight on the chat server through a
 * ChatServer.Client. Tests act on the room's views, then check three sides: the room's chat list
 * and panels, the messages the other member reads, and backend figures fetched with AppHost.as.
 * MainActivityController.itemModel, read once the room is open, supplies the live and host ids, so
 * join must follow opening the room. Each test ends by closing the app, and the server starts once
 * for the class.
 */
package media.itsme.common;

import static media.itsme.common.AppHost.as;
import static media.itsme.common.AppHost.me;
import static media.itsme.common.AppHost.views;
import static media.itsme.common.AppHost.text;
import static media.itsme.common.AppHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.controllers.MainActivityController;
import server.ChatServer;

/** The jobs inside a live room opened from the hot list, with a second member on the chat server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class RoomJobsTest {
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    @After
    public void closeApp() {
        // Runs after every test, pass or fail, so whatever a test left open is closed before the
        // next sign-up.
        AppHost.closeAll();
    }

    /** Signs up; the main screen. */
    private Activity signUp() throws Exception {
        // The chat service is bound first, then the user signs up, in that order.
        AppHost.bindImService();
        return host.signUp("Wes");
    }

    /** Signs up, taps the first live of the hot list; the room. */
    private Activity openRoom() throws Exception {
        return openRoom(signUp());
    }

    private Activity openRoom(Activity main) throws Exception {
        // Taps the first cover image in the main window's hot list; an empty list fails with an
        // index error.
        views(main.getWindow().getDecorView(), R.id.img_cover, new ArrayList<View>()).get(0).performClick();
        Activity room = host.settle();
        assertTrue(room instanceof RoomActivity);
        return room;
    }

    /** That user in the room of the live on screen, on the chat server. */
    private static ChatServer.Client join(String[] user) throws Exception {
        // Joins with the user's token, user[1], and the open room's live id; the first reply must
        // carry code 100 or the test stops here.
        ChatServer.Client c = AppHost.server().chat().connect();
        c.send("op", "join", "room", MainActivityController.itemModel.id, "token", user[1]);
        assertEquals(100, c.read().get("code").getAsInt());
        return c;
    }

    /** The next room message of this type the member receives. */
    private static JsonObject next(ChatServer.Client c, int type) throws Exception {
        // Reads messages in order and discards other types, so a skipped message cannot be read
        // again; a null read fails.
        for (JsonObject m; (m = c.read()) != null; ) if (m.get("type").getAsInt() == type) return m;
        throw new AssertionError("no message " + type);
    }

    private static List<String> chat(Activity room) {
        // Only texts in the public chat list count, not texts elsewhere in the room.
        return AppHost.texts(room.findViewById(R.id.listview_public_chat), new ArrayList<String>());
    }

    /**
     * Matches part of a row's text, not the whole of it.
     */
    private static boolean shows(List<String> texts, String part) {
        for (String t : texts) if (t.contains(part)) return true;
        return false;
    }

    /** A chat line the user's device sends to the room. */
    private static void say(ChatServer.Client c, String[] user, String nick, String text) throws Exception {
        // The text and nick are inserted into the JSON as they are, so callers pass plain words
        // without quotes; the outer type and the inner type are both 10, which is what next(other,
        // 10) filters on.
        c.send("op", "send", "type", 10, "msg", "{\"type\":10,\"message\":\"" + text + "\",\"fromUser\":{\"id\":" + user[0] + ",\"nick\":\"" + nick + "\"}}");
    }

    private static int gold() throws Exception {
        // The signed-up user's current gold balance on the backend.
        return as(me(), "user/wealth").get("gold").getAsInt();
    }

    /** Taps the gift cell named so in the gift panel and sends it. */
    private Activity sendGift(Activity room, String name) {
        // Finds the gift's name label and climbs to its GridView cell. It item-clicks that cell to
        // select the gift, settles with a count of 4, then presses send.
        for (View cell : views(room.findViewById(R.id.gift_viewpager), R.id.gift_name, new ArrayList<View>())) {
            if (!((android.widget.TextView) cell).getText().toString().equals(name)) continue;
            View item = cell;
            while (!(item.getParent() instanceof android.widget.GridView)) item = (View) item.getParent();
            android.widget.GridView grid = (android.widget.GridView) item.getParent();
            grid.performItemClick(item, grid.getPositionForView(item), 0);
            host.settle(4);
            return host.click(R.id.btn_send_gift);
        }
        throw new AssertionError("no gift " + name);
    }

    /** The dialog on top: its texts. */
    private static String dialog() {
        // All texts of the latest dialog's window joined into one string, used both for contains
        // checks and as the failure message.
        return AppHost.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).toString();
    }

    @Test
    public void chatAndQuickPhrasesReachTheOtherMemberWhoseMessagesShow() throws Exception {
        Activity room = openRoom();
        String[] bo = user("Bo");
        ChatServer.Client other = join(bo);
        // The typed line must show in the local chat and reach the other member as a type 10
        // message.
        host.click(R.id.img_chat);
        host.type(R.id.edittext_chat, "hello room");
        host.click(R.id.btn_send);
        assertTrue(chat(room).toString(), shows(chat(room), "hello room"));
        assertTrue(next(other, 10).get("msg").getAsString().contains("hello room"));

        // A line from the other member, sent on the chat server, must show in the room once
        // settled.
        say(other, bo, "Bo", "hi from Bo");
        host.settle();
        assertTrue(shows(chat(room), "hi from Bo"));

        // Only spaces are sent first; the next type 10 message the member gets is then checked for
        // an empty message.
        host.type(R.id.edittext_chat, "   ");
        host.click(R.id.btn_send);
        View anchor = room.findViewById(R.id.img_chat);
        for (int i = 0; i < 2; i++) {   // the popup's first opening loads its phrases: the second picks one
            anchor.performLongClick();
            long t = SystemClock.uptimeMillis();
            // A move and then an up, in the same gesture as the long press, end the drag above the
            // anchor's top edge.
            anchor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, -5, 0));
            anchor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, -5, 0));
            host.settle(4);
        }
        String phrase = next(other, 10).get("msg").getAsString();
        assertFalse(phrase, phrase.contains("\"message\":\"\""));
        // The picked phrase must be one of those the backend lists under misc/speech.
        assertTrue(phrase, as(bo, "misc/speech").toString().contains(new com.google.gson.JsonParser().parse(phrase).getAsJsonObject().get("message").getAsString()));
        other.close();
    }

    @Test
    public void aBarrageCostsWhatTheBackendChargesAndATapSendsHearts() throws Exception {
        Activity room = openRoom();
        ChatServer.Client other = join(user("Bo"));
        int before = gold();
        int price = as(me(), "gift/barrage").getAsJsonArray("gifts").get(0).getAsJsonObject().get("gold").getAsInt();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // animations take their time, as on screen
        host.click(R.id.img_chat);
        host.click(R.id.togglebtn_Barrage);
        host.type(R.id.edittext_chat, "fly by");
        // With the barrage toggle on, the line must cross the barrage layout and reach the member
        // as type 17.
        room.findViewById(R.id.btn_send).performClick();
        host.settle(4);   // a barrage crosses the screen in a few seconds
        assertTrue(AppHost.texts(room.findViewById(R.id.layout_barrage), new ArrayList<String>()).contains("fly by"));
        assertTrue(next(other, 17).get("msg").getAsString().contains("fly by"));
        host.settle();
        // The balance drops by exactly the first barrage gift's price, and the room shows the same
        // figure; for example, 500 before with a price of 1 leaves 499.
        assertEquals(before - price, gold());
        assertEquals("" + (before - price), text(room, R.id.rich_count));

        // Two taps on the room background send hearts: the member gets a type 13 message, and the
        // heart layout's private list is read by reflection to be non-empty.
        host.click(R.id.fram_room_root);
        host.click(R.id.fram_room_root);
        assertTrue(next(other, 13).get("msg").getAsString().contains("message"));
        java.lang.reflect.Field hearts = room.findViewById(R.id.layout_heart).getClass().getDeclaredField("hearts");
        hearts.setAccessible(true);
        assertFalse(((List<?>) hearts.get(room.findViewById(R.id.layout_heart))).isEmpty());
        other.close();
    }

    @Test
    public void aGiftLowersTheBalanceRaisesTheHostsGainAndADearOneOrAZeroBalanceBarrageAsksForARecharge() throws Exception {
        Activity room = openRoom();
        ChatServer.Client other = join(user("Bo"));
        String hostId = "" + MainActivityController.itemModel.liveCreator.id;
        // The host's received points before the gift, for the before-and-after check.
        int gain = as(me(), "user/inout", "touid", hostId).getAsJsonObject("inout").get("point").getAsInt();
        host.click(R.id.img_gift);
        List<String> panel = AppHost.texts(room.findViewById(R.id.gift_viewpager), new ArrayList<String>());
        // Every gift the backend lists must appear by name in the panel.
        for (com.google.gson.JsonElement g : as(me(), "gift/list").getAsJsonArray("gifts")) {
            assertTrue(panel.toString(), panel.contains(g.getAsJsonObject().get("name").getAsString()));
        }
        int before = gold();
        // The Car gift moves 100: the sender's gold falls by 100 and the host's points rise by
        // 100, so 1000 gold before leaves 900.
        sendGift(room, "Car");
        assertEquals(before - 100, gold());
        assertEquals("" + (before - 100), text(room, R.id.rich_count));
        assertTrue(next(other, 11).get("msg").getAsString().contains("Car"));
        assertTrue(AppHost.texts(room.findViewById(R.id.layou_room_gift_play), new ArrayList<String>()).toString().contains("Car"));
        assertEquals(gain + 100, as(me(), "user/inout", "touid", hostId).getAsJsonObject("inout").get("point").getAsInt());
        assertEquals("" + (gain + 100), text(room, R.id.txt_gold_count));

        host.click(R.id.img_gift);
        // Sending Heart next brings up the recharge dialog instead; after cancelling, the balance
        // reads 0.
        sendGift(room, "Heart");
        assertTrue(dialog(), dialog().contains(room.getString(R.string.dialog_recharge_hint)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(0, gold());

        // With a zero balance, a barrage also asks for a recharge, and confirming opens the coin
        // screen.
        host.click(R.id.img_chat);
        host.click(R.id.togglebtn_Barrage);
        host.type(R.id.edittext_chat, "free ride");
        host.click(R.id.btn_send);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(host.settle() instanceof media.itsme.common.activity.recharge.MyUCoinActivity);
        other.close();
    }

    @Test
    public void followingTheHostAsksAboutPushFollowsInTheBackendAndSaysSoInChat() throws Exception {
        Activity main = signUp();
        as(me(), "notify/switch", "status", "0");   // he had turned push off (on another device)
        Activity room = openRoom(main);
        ChatServer.Client other = join(user("Bo"));
        String hostId = "" + MainActivityController.itemModel.liveCreator.id;
        // Following with push off brings up the push guide; allowing it both turns push on and
        // follows the host. The chat and the member then get the followed text plus the host's
        // nick.
        room.findViewById(R.id.img_follow).performClick();
        host.settle(2);
        assertTrue(dialog(), dialog().contains(room.getString(R.string.pushswitch_guide)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();   // "allow"
        host.settle();
        assertEquals(1, as(me(), "notify/status", "touid", me()[0]).get("stat").getAsInt());
        assertEquals("following", as(me(), "relation/get", "touid", hostId).get("relation").getAsString());
        String line = room.getString(R.string.userhome_already_followed) + MainActivityController.itemModel.liveCreator.nick;
        assertTrue(shows(chat(room), line));
        assertTrue(next(other, 10).get("msg").getAsString().contains(line));
        other.close();
    }

    @Test
    public void theHostsCardShowsTheBackendsFiguresOpensHisHomeAndAViewersCardReportsHim() throws Exception {
        Activity room = openRoom();
        String[] bo = user("Bo");
        ChatServer.Client other = join(bo);
        say(other, bo, "Bo", "report me");
        host.settle();
        assertTrue(chat(room).toString(), shows(chat(room), "report me"));
        String hostId = "" + MainActivityController.itemModel.liveCreator.id;
        // The host's card must show the backend's sent gold, received points, followers and
        // followings.
        host.click(R.id.room_userinfo_linear);
        android.app.Dialog card = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        JsonObject inout = as(me(), "user/inout", "touid", hostId).getAsJsonObject("inout"), rel = as(me(), "user/numrelations", "touid", hostId);
        assertEquals(inout.get("gold").getAsString(), ((android.widget.TextView) card.findViewById(R.id.txt_send)).getText().toString());
        assertEquals(inout.get("point").getAsString(), ((android.widget.TextView) card.findViewById(R.id.txt_gain)).getText().toString());
        assertEquals(rel.get("num_followers").getAsString(), ((android.widget.TextView) card.findViewById(R.id.txt_fans)).getText().toString());
        assertEquals(rel.get("num_followings").getAsString(), ((android.widget.TextView) card.findViewById(R.id.txt_follows)).getText().toString());
        // Going home opens the host's profile; after it is finished, the card is dismissed by
        // hand.
        card.findViewById(R.id.btn_goto_home).performClick();
        Activity home = host.settle();
        assertTrue(home instanceof media.itsme.common.activity.me.UserInfoActivity);
        home.finish();
        host.settle(4);
        card.dismiss();

        // Tapping the chat row holding the viewer's line opens that viewer's card, a different
        // dialog from the host's.
        for (View row : views(room.findViewById(R.id.listview_public_chat), R.id.chat_text, new ArrayList<View>())) {
            if (((android.widget.TextView) row).getText().toString().contains("report me")) row.performClick();
        }
        host.settle();
        assertTrue(card != org.robolectric.shadows.ShadowDialog.getLatestDialog());   // the viewer's own card
        card = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Report then confirm files a report. The server must hold one with the viewer as touid,
        // this live as lid and the signed-up user as uid.
        card.findViewById(R.id.tv_report).performClick();
        host.settle(4);
        assertTrue(dialog(), dialog().contains(room.getString(R.string.str_report)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        host.settle();
        boolean filed = false;
        for (java.util.Map<String, String> r : AppHost.server().reports()) {
            // OR-accumulates over all stored reports, so any single matching entry passes.
            filed |= bo[0].equals(r.get("touid")) && MainActivityController.itemModel.id.equals(r.get("lid")) && me()[0].equals(r.get("uid"));
        }
        assertTrue(AppHost.server().reports().toString(), filed);
        other.close();
    }

    private static List<String> nicks(View list) {
        List<String> out = new ArrayList<String>();
        // The texts of every username view under the list, in view order.
        for (View v : views(list, R.id.txt_username, new ArrayList<View>())) out.add(((android.widget.TextView) v).getText().toString());
        return out;
    }

    @Test
    public void theContributorsPanelAndAProfilesStripListTheHostsGiversByAmount() throws Exception {
        Activity main = signUp();
        JsonObject first = as(me(), "live/hot").getAsJsonArray("lives").get(0).getAsJsonObject();
        // nanoTime modulo 100000 makes a fresh name, so this giver is not confused with one from
        // an earlier test on the same server.
        String zed = "Zed" + System.nanoTime() % 100000;
        String[] z = user(zed);   // he has sent the host of the first live a car from his own device
        // The gift is sent from his account to the first hot live before the room opens, so the
        // contributors already include him.
        as(z, "gift/send", "touid", "0", "gift_id", "3", "live_id", first.get("id").getAsString(), "count", "1");
        Activity room = openRoom(main);
        String hostId = "" + MainActivityController.itemModel.liveCreator.id;
        // Confirms the room opened is that same first live.
        assertEquals(first.get("id").getAsString(), MainActivityController.itemModel.id);
        List<String> givers = new ArrayList<String>();
        for (com.google.gson.JsonElement c : as(me(), "gift/contributors", "touid", hostId).getAsJsonArray("contributions")) {
            givers.add(c.getAsJsonObject().getAsJsonObject("user").get("nick").getAsString());
        }
        host.click(R.id.room_ticket_cantainer);
        List<String> shown = nicks(room.findViewById(R.id.contributor_listView));
        assertTrue(shown.toString(), shown.contains(zed));
        // The panel shows a prefix of the backend's list in the same order; if the backend lists
        // five givers and three are shown, they must be its first three.
        assertEquals(givers.subList(0, shown.size()), shown);
        for (View v : views(room.findViewById(R.id.contributor_listView), R.id.txt_username, new ArrayList<View>())) {
            if (!((android.widget.TextView) v).getText().toString().equals(zed)) continue;
            View row = v;
            while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
            android.widget.ListView list = (android.widget.ListView) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
        Activity profile = host.settle();
        assertTrue(profile instanceof media.itsme.common.activity.me.UserInfoActivity);
        assertEquals(Integer.parseInt(z[0]), ((media.itsme.common.model.UserInfoModel) profile.getIntent().getParcelableExtra("UserInfoModel")).id);
        profile.finish();
        host.settle(4);

        // The same contributors list is reached another way: host card, his home, then the
        // contributors tip.
        host.click(R.id.room_userinfo_linear);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_goto_home).performClick();
        host.settle();
        Activity list = host.click(R.id.txt_contributors_tip);
        assertTrue(list instanceof media.itsme.common.activity.me.GiftContributorListActivity);
        shown = nicks(list.findViewById(R.id.contributor_listView));
        assertTrue(shown.toString(), shown.contains(zed));
        assertEquals(givers.subList(0, shown.size()), shown);
    }

    @Test
    public void theFreeActivityGiftIsSentUntilNoneAreLeftThenTheTipPointsToTheGiftPanel() throws Exception {
        Activity main = signUp();
        main.findViewById(R.id.gift_box).performClick();   // he claims the hot gift box first
        host.settle(2);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        host.settle(4);
        // After the claim, free is the count of free gifts; gold is read too, to show they cost
        // nothing.
        int free = as(me(), "activity/room_gift").get("num").getAsInt(), before = gold();
        assertTrue(free > 0);
        Activity room = openRoom(main);
        String hostId = "" + MainActivityController.itemModel.liveCreator.id;
        int gain = as(me(), "user/inout", "touid", hostId).getAsJsonObject("inout").get("point").getAsInt();
        assertEquals("x" + free, text(room, R.id.act_gift_num));
        // One tap per free gift: the counter goes from x3 to x0 for three gifts, gold stays the
        // same and the host's points rise.
        for (int i = free; i > 0; i--) host.click(R.id.act_btn);
        assertEquals("x0", text(room, R.id.act_gift_num));
        assertEquals(0, as(me(), "activity/room_gift").get("num").getAsInt());
        assertEquals(before, gold());
        assertTrue(as(me(), "user/inout", "touid", hostId).getAsJsonObject("inout").get("point").getAsInt() > gain);
        // One more tap with none left shows the guide dialog, and confirming opens the gift panel.
        host.click(R.id.act_btn);
        assertTrue(dialog(), dialog().contains(room.getString(R.string.pumpkin_giftguide)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        host.settle(4);
        assertTrue(room.findViewById(R.id.gifts_container).isShown());
    }

    /** The viewer says a line; the host taps it, then the card's manage entry, then this item of the manager panel. */
    private void manage(Activity room, ChatServer.Client viewer, String[] user, int item) throws Exception {
        // A unique line, so the row tapped belongs to this call and not to an earlier one.
        String line = "line " + System.nanoTime();
        say(viewer, user, "Bo", line);
        host.settle();
        List<View> rows = views(room.findViewById(R.id.listview_public_chat), R.id.chat_text, new ArrayList<View>());
        for (View row : rows) if (((android.widget.TextView) row).getText().toString().contains(line)) row.performClick();
        host.settle(8);
        // On the host's side, the card's tv_report view is the manage entry that opens the panel
        // whose item is clicked next.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_report).performClick();
        host.settle(4);
        room.findViewById(item).performClick();
        host.settle(8);
    }

    @Test
    public void theHostMakesAViewerAdminUnmakesHimListsHisAdminsAndBansHimFromTalking() throws Exception {
        // The streaming endpoint, the cameras and the camera and microphone grants come before
        // going live, so the signed-up user starts his own broadcast from the room tab and is its
        // host.
        AppHost.startRtmp();
        AppHost.cameras();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        signUp();
        host.click(R.id.room_tab);
        host.type(R.id.edit_roomname, "Ask me #chat");
        Activity room = host.click(R.id.btn_start_live);
        assertTrue(room instanceof RoomActivity);
        String[] bo = user("Bo");
        ChatServer.Client other = join(bo);

        // The same item toggles: the first call makes the viewer admin and the second removes him.
        // Each change is confirmed in the backend's admin list and by a line in chat.
        manage(room, other, bo, R.id.tv_set_admini);
        assertTrue(as(me(), "room/admin_list", "touid", me()[0]).toString().contains("\"uid\":" + bo[0]));
        assertTrue(chat(room).toString(), shows(chat(room), room.getString(R.string.str_set_admin_ok, "Bo")));
        manage(room, other, bo, R.id.tv_set_admini);
        assertFalse(as(me(), "room/admin_list", "touid", me()[0]).toString().contains("\"uid\":" + bo[0]));
        assertTrue(shows(chat(room), room.getString(R.string.str_cancel_admin_ok, "Bo")));

        // He is made admin again, then the admin list opens as a FansListActivity with one row; a
        // long press and confirm remove him.
        manage(room, other, bo, R.id.tv_set_admini);
        manage(room, other, bo, R.id.tv_admini_list);
        Activity list = host.top();
        assertTrue(list instanceof media.itsme.common.activity.me.FansListActivity);
        List<View> names = views(list.getWindow().getDecorView(), R.id.user_info_container, new ArrayList<View>());
        assertEquals(1, names.size());
        names.get(0).performLongClick();
        host.settle(2);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        host.settle();
        assertFalse(as(me(), "room/admin_list", "touid", me()[0]).toString().contains("\"uid\":" + bo[0]));
        assertTrue(views(list.getWindow().getDecorView(), R.id.user_info_container, new ArrayList<View>()).isEmpty());
        list.finish();
        host.settle(4);

        // The ban shows as isbantalk in manager_info, and his later line never appears in the
        // room's chat.
        manage(room, other, bo, R.id.tv_banned);
        assertTrue(as(me(), "room/manager_info", "touid", me()[0], "liveid", MainActivityController.itemModel.id, "q_id", bo[0]).get("isbantalk").getAsBoolean());
        assertTrue(shows(chat(room), room.getString(R.string.str_ban_talk_ok, "Bo")));
        say(other, bo, "Bo", "still here");
        host.settle();
        assertFalse(shows(chat(room), "still here"));
        other.close();
    }
}
