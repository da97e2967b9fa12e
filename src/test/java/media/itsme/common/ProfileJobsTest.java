/*
 * Drives the profile and social screens of the running app under Robolectric. Each test signs up a
 * fresh user through AppHost and shapes data directly on the backend with AppHost.as calls. It
 * then taps through the activities and checks both what the screen shows and what the backend
 * reports afterwards. The private helpers search the top activity's window depth-first, skipping
 * any invisible subtree. in() climbs from a matched text to the nearest ancestor that holds a
 * wanted id, and click and tap fire a view and then let the host settle so the next activity is on
 * top.
 */
package media.itsme.common;

import static media.itsme.common.AppHost.as;
import static media.itsme.common.AppHost.me;
import static media.itsme.common.AppHost.seeded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.SaveUserProtraitActivity;
import media.itsme.common.activity.me.BlackListActivity;
import media.itsme.common.activity.me.FansListActivity;
import media.itsme.common.activity.me.FollowersListActivity;
import media.itsme.common.activity.me.GenderEditActivity;
import media.itsme.common.activity.me.GiftContributorListActivity;
import media.itsme.common.activity.me.NickNameEditActivity;
import media.itsme.common.activity.me.ProtraitEditActivity;
import media.itsme.common.activity.me.ProtraitLeadActivity;
import media.itsme.common.activity.me.ReplayActivity;
import media.itsme.common.activity.me.SignEditActivity;
import media.itsme.common.activity.me.UserInfoActivity;
import media.itsme.common.activity.me.UserInfoEditActivity;
import media.itsme.common.activity.room.CreateLiveRoomActivity;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.activity.setting.UserSettingActivity;
import media.itsme.common.dialog.user.DialogFollow;
import media.itsme.common.model.UserInfoModel;

/** The profile and social jobs, each from the launcher of the real app against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class, qualifiers = "h1600dp") // a tall screen: the plain layouts leave the lists room
public class ProfileJobsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own host and no
     * activity stack is shared between tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs once for the class before any test, because every test talks to the same server.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppHost.startServer();
    }

    /** The Me tab; the first time after an email sign-up the app leads to the portrait screen first. */
    private Activity meTab() {
        // The first tap on the Me tab can land on the portrait lead screen instead; backing out of
        // it leaves the Me tab on top, so later lookups by id find its views.
        if (host.click(R.id.me_tab) instanceof ProtraitLeadActivity) host.click(R.id.btn_back);
        return host.top();
    }

    /** A broadcast the user made, now a replay. */
    private static String replay(String[] who, String name) throws Exception {
        // Prepare, start and stop are called in that order with the same live id; the returned id
        // is what callers use later to match the replay.
        String live = as(who, "live/prepare").get("liveid").getAsString();
        as(who, "live/start", "liveid", live, "name", name);
        as(who, "live/stop", "liveid", live);
        return live;
    }

    /** The text of the view with this id that is on screen. */
    private String text(int id) {
        // Only visible views are searched, so a hidden view with the same id is passed over; if
        // none is shown, shownView gives null and getText then throws.
        return ((TextView) shownView(host.top().getWindow().getDecorView(), id)).getText().toString();
    }

    /**
     * Depth-first and pre-order, returning the first match; a subtree is pruned as soon as its
     * root is not VISIBLE, since nothing under a hidden parent is on screen.
     */
    private static View shownView(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        // The instanceof test sits in the loop condition, so a leaf view just runs zero
        // iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownView(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Every text in the top activity's window, gathered into a new list; used for contains checks
     * and as the failure message.
     */
    private List<String> shown() {
        return AppHost.texts(host.top().getWindow().getDecorView(), new ArrayList<String>());
    }

    /**
     * Works like shownView but matches on exact text; contentEquals compares the CharSequence
     * directly, so styled text with the same characters still matches.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The view with this id in the row (or part of the screen) that shows this text. */
    private View in(String text, int id) {
        // Climbs from the matched text view through its parents until one contains the id, so the
        // result sits in the same row as the text rather than being the first such view on screen.
        // For example, in a list of several users, this finds the follow button beside a given
        // name. If the text is not shown, find gives null and the method fails, listing what is
        // shown.
        for (View v = find(host.top().getWindow().getDecorView(), text); v != null; v = (View) v.getParent()) {
            if (v.findViewById(id) != null) return v.findViewById(id);
        }
        throw new AssertionError(text + " not shown: " + shown());
    }

    /** Clicks the view with this id that is on screen. */
    private Activity click(int id) {
        // Fires the first visible view with the id and returns whatever activity is on top after
        // settling.
        return tap(shownView(host.top().getWindow().getDecorView(), id));
    }

    private Activity tap(View v) {
        v.performClick();
        return host.settle();
    }

    /**
     * Presses confirm on the most recently shown dialog, then settles so the request it starts and
     * the screen update both finish.
     */
    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        host.settle();
    }

    /** The screen the app has just asked for, taken before the host starts it. */
    private static Intent started() {
        // getNextStartedActivity removes the intent it returns from the queue, so each call
        // consumes one started screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void meTabShowsMyCountsAndListsMyFansAndFollowings() throws Exception {
        // The backend is arranged first: one seeded user follows the new user, the new user
        // follows another, and a gift arrives during the new user's own broadcast before it is
        // stopped.
        host.signUp("Tess");
        String[] anna = seeded("anna@example.com"), ben = seeded("ben@example.com");
        as(anna, "relation/follow", "touid", me()[0]);
        as(me(), "relation/follow", "touid", ben[0]);
        String live = as(me(), "live/prepare").get("liveid").getAsString();
        as(me(), "live/start", "liveid", live, "name", "Morning");
        as(anna, "user/init");
        as(anna, "gift/send", "live_id", live, "gift_id", "2", "count", "1");
        as(me(), "live/stop", "liveid", live);

        host.launch(); // the app started again: the Me tab shows what the backend now counts
        meTab();
        assertEquals("Tess", text(R.id.txt_username));
        assertEquals("ID:" + me()[0], text(R.id.txt_userid));
        // Each count comes from the setup: one fan, one following and one broadcast; the received
        // figure must read 10 after the single gift.
        assertEquals("1", text(R.id.num_level));
        assertEquals("1", text(R.id.txt_fans));
        assertEquals("1", text(R.id.txt_followings));
        assertEquals("1", text(R.id.txt_lives));
        assertEquals("10", text(R.id.txt_account_receive));
        assertTrue(click(R.id.img1) instanceof GiftContributorListActivity);
        assertTrue(shown().contains("Anna"));
        // Finishing the pushed screen returns to the Me tab before its views are used again.
        host.top().finish();
        assertTrue(click(R.id.img_user_avatar) instanceof SaveUserProtraitActivity);
        host.top().finish();

        assertTrue(host.click(R.id.line_fans) instanceof FansListActivity);
        assertTrue(shown().contains("Anna"));
        host.top().finish();
        assertTrue(host.click(R.id.line_followings) instanceof FollowersListActivity);
        assertTrue(shown().contains("Ben") && !shown().contains("Anna"));
        // in() picks the follow button of that row, and tapping it there unfollows; the backend
        // then reports the relation as the string "null".
        tap(in("Ben", R.id.img_follow)); // unfollow from the row
        assertEquals("null", as(me(), "relation/get", "touid", ben[0]).get("relation").getAsString());
        host.top().finish();
        // Settling after finish lets the Me tab resume and reload, so the followings count drops
        // from 1 to 0.
        host.settle();
        assertEquals("0", text(R.id.txt_followings));
    }

    @Test
    public void anotherUsersProfileFollowBlockAndTheBlacklist() throws Exception {
        host.signUp("Uma");
        String[] anna = seeded("anna@example.com"), ben = seeded("ben@example.com");
        as(anna, "account/bind", "platform", "facebook", "openid", "anna.page", "token", "fb-token");
        as(anna, "relation/follow", "touid", ben[0]);
        // Her follower count is read before the follow, so the screen can be checked against this
        // value and then against this value plus one.
        int fans = as(anna, "user/stats", "touid", anna[0]).get("num_followers").getAsInt();

        assertTrue(tap(in("Anna", R.id.img_user_avatar)) instanceof UserInfoActivity); // her avatar in the hot list
        assertEquals("Anna", text(R.id.txt_username));
        assertEquals(String.valueOf(fans), text(R.id.txt_fans));
        host.click(R.id.line_followings);
        assertTrue(shown().contains("Ben"));

        host.click(R.id.layout_follow);
        assertEquals("following", as(me(), "relation/get", "touid", anna[0]).get("relation").getAsString());
        assertEquals(String.valueOf(fans + 1), text(R.id.txt_fans));
        host.click(R.id.line_fans);
        assertTrue(shown().contains("Uma"));

        host.top().findViewById(R.id.is_live_layout).performClick(); // she is live: the badge enters her room
        Intent room = started();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The room intent carries the live item as a string; containing her current live id shows
        // the badge enters her ongoing broadcast.
        assertTrue(room.getStringExtra("LiveItemModel").contains(as(anna, "live/by_user", "touid", anna[0]).getAsJsonObject("live").get("id").getAsString()));
        host.top().findViewById(R.id.image_facebook).performClick();
        // getLatestDialog is the last dialog shown, so this is the one opened by that tap.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogFollow);
        ShadowDialog.getLatestDialog().dismiss();

        // Blocking asks for confirmation; after it the label changes and the follow made above is
        // gone.
        host.click(R.id.layout_lahei);
        confirm();
        assertEquals(host.top().getString(R.string.otheruserhome_blacklist), text(R.id.txt_lahei));
        assertEquals("null", as(me(), "relation/get", "touid", anna[0]).get("relation").getAsString());
        host.top().finish();
        host.settle();

        meTab();
        assertTrue(host.click(R.id.btn_no_disturb) instanceof UserSettingActivity);
        assertTrue(host.click(R.id.black_list) instanceof BlackListActivity);
        // A long press on her blacklist row offers removal; once confirmed, the backend state
        // reads "normal".
        in("Anna", R.id.user_info_container).performLongClick();
        confirm();
        assertFalse(shown().contains("Anna"));
        assertFalse(shown().contains(host.top().getString(R.string.label_watch))); // the empty list has no button
        assertEquals("normal", as(me(), "blacklist/state", "uids", anna[0]).getAsJsonArray("users").get(0).getAsJsonObject().get("stat").getAsString());
        host.top().finish();
        // Two finishes close the blacklist and the settings screens, returning to the Me tab.
        host.top().finish();
        host.settle();
        click(R.id.home_tab);
        tap(in("Anna", R.id.img_user_avatar));
        // On her profile, reached again from the home list, the label is back to the unblocked
        // text.
        assertEquals(host.top().getString(R.string.sixin_lahei), text(R.id.txt_lahei));
    }

    @Test
    public void myReplaysInPagesDeletePlayAndTheEmptyState() throws Exception {
        host.signUp("Vic");
        meTab();
        // A new user has no replays, so the empty container and its start-live button are shown.
        ReplayActivity replays = (ReplayActivity) click(R.id.linea_lives);
        assertTrue(replays.findViewById(R.id.loading_empty_container).isShown());
        // Camera and microphone are granted before the button is used; the flow then asks for the
        // live-creation screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        assertTrue(replays.findViewById(R.id.btn_start_live).isShown());
        replays.findViewById(R.id.btn_start_live).performClick(); // none yet: the button starts the go-live flow
        assertEquals(CreateLiveRoomActivity.class.getName(), started().getComponent().getClassName());

        // Twenty-one replays are made, Day 1 to Day 21; the first page holds 20 and includes the
        // newest, Day 21, and loading more brings the count to 21.
        String first = replay(me(), "Day 1");
        for (int i = 2; i <= 21; i++) replay(me(), "Day " + i);
        replays.onRefresh(); // pulled down
        host.settle();
        RecyclerView list = (RecyclerView) replays.findViewById(R.id.recyclerView);
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(shown().contains("Day 21"));
        replays.onLoadMore(); // pushed up at the end
        host.settle();
        assertEquals(21, list.getAdapter().getItemCount());

        // Deleting Day 21 drops the backend list to 20 and the adapter count from 21 to 20.
        tap(in("Day 21", R.id.tv_delete)); // the row slid open
        assertEquals(20, as(me(), "record/list", "touid", me()[0]).getAsJsonArray("records").size());
        assertFalse(shown().contains("Day 21"));
        assertEquals(20, list.getAdapter().getItemCount());

        in("Day 20", R.id.record_item_view).performClick();
        Intent room = started();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(2, room.getIntExtra("LIVE_MODE_KEY", -1));
        // Replay ids are taken as consecutive from the first: Day 20 is the 20th made, so with a
        // first id of 500 its id is 519.
        assertTrue(room.getStringExtra("LiveItemModel").contains(String.valueOf(Integer.parseInt(first) + 19)));
    }

    private static JsonObject user(String[] who) throws Exception {
        // The user's profile as the backend stores it, under the "user" key.
        return as(who, "user/info", "touid", who[0]).getAsJsonObject("user");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked picture decodes as on a device
    public void editPortraitNicknameSignatureAndGender() throws Exception {
        host.signUp("Xan");
        assertTrue(host.click(R.id.me_tab) instanceof ProtraitLeadActivity); // once after an email sign-up
        host.top().findViewById(R.id.btn_photoalbum).performClick();
        // answerImagePicks supplies a picture for the pending pick; afterwards the uploaded
        // portrait is non-empty and the lead screen has closed.
        host.answerImagePicks();
        String lead = user(me()).get("portrait").getAsString();
        assertFalse(lead.isEmpty());
        assertFalse(host.top() instanceof ProtraitLeadActivity);

        assertTrue(click(R.id.edittext_userinfo) instanceof UserInfoEditActivity);
        assertTrue(host.click(R.id.portrait_edit) instanceof ProtraitEditActivity);
        host.top().findViewById(R.id.btn_photoalbum).performClick();
        assertTrue(host.answerImagePicks() instanceof UserInfoEditActivity);
        String portrait = user(me()).get("portrait").getAsString();
        // The second upload must change the stored portrait, not keep the one from the lead
        // screen.
        assertFalse(portrait.equals(lead) || portrait.isEmpty());

        host.click(R.id.nickname_edit);
        host.type(R.id.nickname, " ");
        assertTrue(host.click(R.id.rbtn) instanceof NickNameEditActivity); // a blank one is not sent
        host.type(R.id.nickname, "Xena");
        assertTrue(host.click(R.id.rbtn) instanceof UserInfoEditActivity); // shown on the Me tab below

        assertTrue(host.click(R.id.description_edit) instanceof SignEditActivity);
        host.type(R.id.et_sign, "Painting at night");
        host.click(R.id.rbtn);
        assertEquals("Painting at night", text(R.id.txt_description));

        assertTrue(host.click(R.id.gender_edit) instanceof GenderEditActivity);
        host.click(R.id.gender_layout_male);
        host.click(R.id.rbtn);
        // The gender icon is checked by the drawable resource it was created from, through its
        // Robolectric shadow.
        assertEquals(R.drawable.global_male, shadowOf(((ImageView) host.top().findViewById(R.id.img_right_gender)).getDrawable()).getCreatedFromResId());

        JsonObject saved = user(me());
        assertEquals("Xena", saved.get("nick").getAsString());
        assertEquals("Painting at night", saved.get("description").getAsString());
        // Picking male is stored as gender 1.
        assertEquals(1, saved.get("gender").getAsInt());
        // Back returns to the Me tab, which must now show the saved nickname, signature and
        // gender.
        host.click(R.id.back);
        assertEquals("Xena", text(R.id.txt_username));
        assertEquals("Painting at night", text(R.id.txt_sign));
        assertEquals(R.drawable.global_male, shadowOf(((ImageView) shownView(host.top().getWindow().getDecorView(), R.id.img_gender)).getDrawable()).getCreatedFromResId());
        click(R.id.img_user_avatar);
        // The avatar tap opens the portrait screen with the user model as a parcelable extra, and
        // its portrait must be the second upload.
        assertEquals(portrait, ((UserInfoModel) host.top().getIntent().getParcelableExtra("UserInfoModel")).portrait);
    }
}
