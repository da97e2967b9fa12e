/*
 * End-to-end Robolectric tests of the home screen's discovery features, each driven from the app's
 * launcher through AppHost against a backend server started once for the whole class. Each test
 * seeds backend state with AppHost.as and user calls (users, lives, follows, gifts), signs a fresh
 * user up through the UI, then clicks views found by class or id and advances the main looper. It
 * then checks what the screens show and what the backend reports afterwards. Recursive helpers
 * locate views (list, find, shown), scroll RecyclerViews row by row to collect their texts (rows,
 * row), and switch hall tabs. The state shared between steps is the per-test host, the email of
 * the last sign-up and singleton caches that are reset before each test.
 */
package media.itsme.common;

import static media.itsme.common.AppHost.as;
import static media.itsme.common.AppHost.me;
import static media.itsme.common.AppHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.HashTagActivity;
import media.itsme.common.activity.LaunchActivity;
import media.itsme.common.activity.LiveHashTagActivity;
import media.itsme.common.activity.SearchUserActivity;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.home.MainActivity;
import media.itsme.common.activity.home.RecommendedActivity;
import media.itsme.common.activity.me.UserInfoActivity;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.activity.setting.UserSettingMsgAlertActivity;
import media.itsme.common.adapter.HeaderRecyclerListAdapter;
import media.itsme.common.adapter.LiveFocusListAdapter;
import media.itsme.common.adapter.LiveHashTagAdapter;
import media.itsme.common.adapter.LiveHotListAdapter;
import media.itsme.common.adapter.NotifyAdapter;
import media.itsme.common.adapter.SearchUserAdapter;
import media.itsme.common.api.ApiToken;
import media.itsme.common.dialog.DialogGiftTips;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.services.MyFirebaseMessagingService;
import media.itsme.common.viewpage.AdViewPage;

/** The discover jobs, each from the launcher of the real app against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class DiscoverJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppHost to
     * launch screens and wait on them.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test, so all tests share one server and its data. For that reason
        // each test makes its nicks unique with a nanoTime suffix rather than resetting the
        // server.
        AppHost.startServer();
    }

    /** That user goes live with a title; ended, the live is a replay. Returns the live id. */
    private static String live(String[] u, String title, boolean ended) throws Exception {
        // live/prepare hands out the live id that every later call names, and live/start then
        // publishes it under the given title. With ended set, live/stop follows at once, so the id
        // is already a replay by the time any list loads.
        String id = as(u, "live/prepare").get("liveid").getAsString();
        as(u, "live/start", "liveid", id, "name", title, "city", "Oslo", "release", "1");
        if (ended) as(u, "live/stop", "liveid", id);
        return id;
    }

    /**
     * Holds the address used by the last signUp, so a test can sign in again with it later (the
     * push test does so after logging out).
     */
    private String email;

    private Activity signUp(String nick) {
        host.launch();
        // The address is made unique from the lower-cased nick plus nanoTime, e.g. "Hal42" becomes
        // "hal42" followed by the current nanoTime and "@example.com". The assignment inside the
        // argument stores it before signUp runs, and the fixed password is reused at login.
        return host.signUp(nick, email = nick.toLowerCase() + System.nanoTime() + "@example.com", "secret1");
    }

    private static List<String> texts(Activity a) {
        // Collects the texts of the whole window's view tree into a new list. Only currently
        // inflated views count, so rows of a RecyclerView that are scrolled away are missing,
        // which is what rows covers.
        return AppHost.texts(a.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The user scrolls the list shown with that adapter from top to bottom: the texts of every row. */
    private static List<String> rows(Activity a, Class<?> adapter) {
        // A RecyclerView binds only the rows near the screen, so each position is scrolled to and
        // the looper idled 50 ms for a layout pass to bind it. A holder that is still null is
        // skipped. Texts are appended in order and duplicates are kept, which the New tab test
        // relies on when it counts labels.
        RecyclerView rv = list(a.getWindow().getDecorView(), adapter);
        List<String> out = new ArrayList<String>();
        // The item count is read on every pass, so rows appended by a load during scrolling are
        // visited too.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null) AppHost.texts(h.itemView, out);
        }
        return out;
    }

    private static RecyclerView list(View v, Class<?> adapter) {
        // Depth-first search for the first RecyclerView whose adapter is an instance of the given
        // class (subclasses match). Unlike find it ignores visibility, and it returns null when no
        // list matches.
        if (v instanceof RecyclerView && adapter.isInstance(((RecyclerView) v).getAdapter())) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView t = list(((ViewGroup) v).getChildAt(i), adapter);
            if (t != null) return t;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Returns the first view of that type in depth-first order that is shown, or null. Hidden
        // instances, such as one on a tab not in front, are passed over.
        if (type.isInstance(v) && v.isShown()) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * The playlist and gift cache are singletons that outlive a single test in the same JVM.
     * Without this reset, a list filled by one test would already show when the next test's
     * screens first load.
     */
    @Before
    public void freshProcess() {
        // What a new process starts without: the hot playlist and the cached hashtags.
        PlaylistManager.getInstance().setDataSetNoCopy(new ArrayList<RecyclerAdapterModel>());
        GiftCache.clearAll();
    }

    @Test
    public void hotTabShowsLivesBannerReplaysAndARefreshingTopList() throws Exception {
        // Suffix below 100000 taken from nanoTime, e.g. 123456789 % 100000 gives "56789", appended
        // to every nick so names don't clash with users left on the shared server.
        String n = "" + System.nanoTime() % 100000;
        // The replay exists before sign-up, so it is already on the backend when the hot tab first
        // loads.
        live(user("Rita" + n), "Old show", true);
        Activity main = signUp("Hal" + n);
        assertTrue(main instanceof MainActivity);
        AdViewPage banner = find(main.getWindow().getDecorView(), AdViewPage.class);
        // The hot tab's banner is expected to hold exactly two pages.
        assertEquals(2, banner.getAdapter().getCount());
        List<String> rows = rows(main, LiveHotListAdapter.class);
        System.out.println("HOT " + rows);
        // The first load must show the seeded lives, the "Latest replays" header and the replay's
        // host nick in one scrolled list.
        assertTrue(rows.contains("Anna") && rows.contains("Ben") && rows.contains("Latest replays") && rows.contains("Rita" + n));
        // A new live that a viewer's gift puts on the top list, which the shown tab polls.
        String lou = live(user("Lou" + n), "Late show", false);
        String[] vic = user("Vic" + n);
        as(vic, "user/init");
        // The gift is sent to the new live by an initialised viewer, which is what is expected to
        // put that live on the top list.
        as(vic, "gift/send", "live_id", lou, "gift_id", "3", "count", "1");
        // A long settle lets the shown tab's polling run at least once before the rows are read
        // again.
        host.settle(130);
        rows = rows(main, LiveHotListAdapter.class);
        System.out.println("HOT later " + rows);
        assertTrue(rows.contains("Lou" + n));
    }

    @Test
    public void onlyMyOwnReplayRowOffersItsDeleteAndItsLongPressOpensNoRoom() throws Exception {
        String n = "" + System.nanoTime() % 100000;
        live(user("Rita" + n), "Rita show " + n, true);
        signUp("Hal" + n);
        // me() is the user just signed up; the ended live makes a replay of my own next to another
        // user's replay.
        live(me(), "My show " + n, true);
        media.itsme.common.api.ApiClient.init(RuntimeEnvironment.getApplication());
        // Launching again makes the hot list load with my replay included.
        Activity main = host.launch(); // the app again, with my replay in the hot list
        // mine is the whole row view, and cell is the part inside it that receives the touches
        // below.
        View mine = row(main, LiveHotListAdapter.class, "My show " + n), cell = mine.findViewById(R.id.record_item_view);
        // Baseline count, so the asserts count only the dialogs opened by this test's gestures.
        int dialogs = ShadowDialog.getShownDialogs().size();
        long t = android.os.SystemClock.uptimeMillis();
        // A long press is simulated: ACTION_DOWN, idling a full second (longer than the platform's
        // long-press timeout) and ACTION_UP timed t + 1000. A plain tap would open the replay's
        // room instead.
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // the delete question
        assertTrue(host.settle(4) instanceof MainActivity); // and no room behind it
        ShadowDialog.getLatestDialog().dismiss();

        // A row that showed my replay, bound again to Rita's, as the list recycles it.
        RecyclerView rv = list(main.getWindow().getDecorView(), LiveHotListAdapter.class);
        // Positions come from the list itself, so the extra holder below is bound to exactly the
        // same two items.
        int minePosition = rv.getChildAdapterPosition(mine);
        int ritaPosition = rv.getChildAdapterPosition(row(main, LiveHotListAdapter.class, "Rita show " + n));
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // A separate holder is created and bound first to my replay, then to another user's, the
        // way the list reuses a row. The long press afterwards must follow the second binding. A
        // delete dialog would mean state from the first binding stayed on the view.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(minePosition));
        adapter.bindViewHolder(holder, minePosition);
        adapter.bindViewHolder(holder, ritaPosition);
        holder.itemView.findViewById(R.id.record_item_view).performLongClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // no question to delete mine
    }

    /** The user taps a tab of the hall (0 Following, 1 Hot, 2 New). */
    private Activity tab(Activity main, int index) {
        // Finds the shown TabLayout of the hall screen.
        TabLayout tabs = find(main.getWindow().getDecorView(), TabLayout.class);
        ((View) tabs.getTabAt(index).getCustomView().getParent()).performClick();
        // The click goes to the custom view's parent, the tab's own view. After settling, the
        // activity then in front is returned.
        return host.settle(8);
    }

    private static String liveOf(Activity room) {
        // A room receives its live as the string extra "LiveItemModel"; tests match it as JSON
        // text, e.g. by its {"id":"…" prefix.
        return room.getIntent().getStringExtra("LiveItemModel");
    }

    /** The first view with that id the user can see. */
    private static View shown(View v, int id) {
        // Same depth-first walk as find, matched by id instead of type; null if no shown view has
        // the id.
        if (v.getId() == id && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = shown(((ViewGroup) v).getChildAt(i), id);
            if (t != null) return t;
        }
        return null;
    }

    /** The user scrolls the list to the row showing that text. */
    private static View row(Activity a, Class<?> adapter, String text) {
        // Same scroll-and-bind walk as rows, but it stops at the first bound row whose texts
        // contain that exact string. The returned itemView belongs to the list and can be rebound
        // once scrolled away. Null if no row matched.
        RecyclerView rv = list(a.getWindow().getDecorView(), adapter);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && AppHost.texts(h.itemView, new ArrayList<String>()).contains(text)) return h.itemView;
        }
        return null;
    }

    @Test
    public void followingTabShowsFollowedLivesAndReplaysOrItsEmptyState() throws Exception {
        String n = "" + System.nanoTime() % 100000;
        String[] fay = user("Fay" + n), ron = user("Ron" + n);
        live(fay, "Fay live", false);
        live(ron, "Ron before", true);
        live(user("Otto" + n), "Otto live", false);
        // The new user follows nobody yet, so the Following tab (index 0) shows its empty state.
        Activity main = tab(signUp("Flo" + n), 0);
        List<String> t = texts(main);
        System.out.println("FOLLOWING empty " + t);
        assertTrue(t.contains(main.getString(R.string.no_following)));
        // The empty state's start-live button is expected to open the room of the first live the
        // backend lists as hot.
        shown(main.getWindow().getDecorView(), R.id.btn_start_live).performClick();
        Activity room = host.settle(8);
        System.out.println("FOLLOWING button -> " + room + " " + liveOf(room));
        String first = as(me(), "live/hot").getAsJsonArray("lives").get(0).getAsJsonObject().get("id").getAsString();
        // The extra must begin with the JSON id of that first hot live, so any other live fails
        // the check.
        assertTrue(room instanceof RoomActivity && liveOf(room).startsWith("{\"id\":\"" + first + "\""));
        room.finish();

        // Follow a live host and a replay host only; the third live stays unfollowed as a negative
        // case.
        as(me(), "relation/follow", "touid", fay[0]);
        as(me(), "relation/follow", "touid", ron[0]);
        // The app is launched again so the Following tab loads with the new follows.
        main = tab(host.launch(), 0);
        List<String> rows = rows(main, LiveFocusListAdapter.class);
        System.out.println("FOLLOWING " + rows);
        // The followed live shows by its host's nick and the followed replay by its title. The
        // unfollowed live and the seeded hot lives must not appear.
        assertTrue(rows.contains("Fay" + n) && rows.contains("Ron before") && !rows.contains("Otto" + n) && !rows.contains("Anna"));

        // The next page of replays fails (the server is busy): the rows shown stay.
        RecyclerView.Adapter<?> following = list(main.getWindow().getDecorView(), LiveFocusListAdapter.class).getAdapter();
        int shownRows = following.getItemCount();
        // The next record/focus request fails once. loadMore is called directly so the failing
        // page doesn't depend on scrolling to the end.
        AppHost.server().busyOnce("record/focus");
        ((LiveFocusListAdapter) following).loadMore();
        host.settle(4);
        // An equal count means the failed page neither cleared the rows shown nor added any.
        assertEquals(shownRows, following.getItemCount());
    }

    @Test
    public void newTabShowsTheGridAndHashtagsThatOpenTheirLivesAndReplays() throws Exception {
        String n = "" + System.nanoTime() % 100000;
        // Both titles carry #music, so one hashtag should gather a replay and a live.
        live(user("Rod" + n), "Old tunes #music", true);
        live(user("Mel" + n), "New tunes #music", false);
        // Index 2 is the New tab.
        Activity main = tab(signUp("Nia" + n), 2);
        RecyclerView grid = list(main.getWindow().getDecorView(), HeaderRecyclerListAdapter.class);
        // the hashtags come with the tab's next load (it polls every 30 s) when they answer after the lives
        for (int i = 0; i < 480 && grid.findViewById(R.id.txt_hashtag_1) == null; i++) host.settle(1);
        List<String> rows = rows(main, HeaderRecyclerListAdapter.class);
        System.out.println("NEW " + rows);
        // Each grid cell shows the label_profile text once. Its count in the scrolled rows must
        // therefore equal the number of lives live/new returns, e.g. 4 lives give 4 labels.
        int lives = as(me(), "live/new").getAsJsonArray("lives").size();
        assertEquals(lives, java.util.Collections.frequency(rows, main.getString(R.string.label_profile)));
        // The hashtag header sits at position 0 and was scrolled out by rows, so the grid goes
        // back to the top first.
        grid.scrollToPosition(0);
        host.settle(2);
        TextView tag = (TextView) grid.findViewById(R.id.txt_hashtag_1);
        assertEquals("music", tag.getText().toString());
        // The first hashtag opens its page, which must list the seeded and new #music lives and
        // replays but not untagged ones.
        tag.performClick();
        Activity tagged = host.settle();
        rows = rows(tagged, LiveHashTagAdapter.class);
        System.out.println("TAG " + tagged + " " + rows);
        assertTrue(tagged instanceof LiveHashTagActivity && rows.containsAll(java.util.Arrays.asList("Anna", "Mel" + n, "Rod" + n)) && !rows.contains("Ben"));
        tagged.finish();

        // The all-tags link opens the list of every hashtag, which must include at least music and
        // food.
        grid.findViewById(R.id.txt_all_tag).performClick();
        Activity all = host.settle();
        System.out.println("ALL TAGS " + all + " " + texts(all));
        assertTrue(all instanceof HashTagActivity && texts(all).contains("music") && texts(all).contains("food"));
        all.finish();

        // With both pages closed, position 1, the first cell below the header, is expected to open
        // the newest live's room.
        host.settle(2);
        ((View) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.user_info_container)).performClick();
        Activity room = host.settle(8);
        System.out.println("NEW first cell -> " + room + " " + liveOf(room));
        assertTrue(room instanceof RoomActivity && liveOf(room).contains("Mel" + n));
    }

    @Test
    public void searchFindsUsersWhoseRowsOpenTheProfileOrTheRoomAndFollow() throws Exception {
        String n = "" + System.nanoTime() % 100000;
        String[] zed = user("Zed" + n), zoe = user("Zoe" + n);
        live(zed, "Zed live", false);
        signUp("Sid" + n);
        // host.click returns the activity in front after the click; the search icon must open the
        // user search.
        Activity search = host.click(R.id.iv_search);
        assertTrue(search instanceof SearchUserActivity);
        // Searching with an empty keyword only shows the global_input_keyword toast.
        search.findViewById(R.id.btn_search).performClick();
        assertEquals(search.getString(R.string.global_input_keyword), ShadowToast.getTextOfLatestToast());
        ((TextView) search.findViewById(R.id.edit)).setText(n);
        // The numeric suffix alone matches both new nicks, since each contains it, and no seeded
        // user.
        search.findViewById(R.id.btn_search).performClick();
        host.settle();
        List<String> rows = rows(search, SearchUserAdapter.class);
        System.out.println("SEARCH " + n + " " + rows);
        assertTrue(rows.contains("Zed" + n) && rows.contains("Zoe" + n) && !rows.contains("Anna"));

        // The follow button in a row is checked on the backend, whose relation must read
        // "following".
        row(search, SearchUserAdapter.class, "Zoe" + n).findViewById(R.id.img_follow).performClick();
        host.settle(4);
        assertEquals("following", as(me(), "relation/get", "touid", zoe[0]).get("relation").getAsString());

        // A user who is not live opens the profile screen.
        row(search, SearchUserAdapter.class, "Zoe" + n).findViewById(R.id.user_info_container).performClick();
        Activity profile = host.settle(8);
        System.out.println("SEARCH Zoe -> " + profile + " " + texts(profile));
        assertTrue(profile instanceof UserInfoActivity && texts(profile).contains("Zoe" + n));
        profile.finish();
        host.settle(2);
        // A user who is live opens the room instead, carrying the uid as the int extra "UId".
        // user()'s first element is that uid as a string.
        row(search, SearchUserAdapter.class, "Zed" + n).findViewById(R.id.user_info_container).performClick();
        Activity room = host.settle(8);
        System.out.println("SEARCH Zed -> " + room);
        assertTrue(room instanceof RoomActivity && room.getIntent().getIntExtra("UId", 0) == Integer.parseInt(zed[0]));
        room.finish();
        host.settle(2);

        ((TextView) search.findViewById(R.id.edit)).setText("Nobody" + n); // matches nobody: only "No results" stays
        // A keyword that matches nobody must leave only the info_search_no_data text, with both
        // result lists hidden.
        search.findViewById(R.id.btn_search).performClick();
        host.settle();
        System.out.println("SEARCH Nobody -> " + texts(search));
        assertTrue(texts(search).contains(search.getString(R.string.info_search_no_data)));
        assertFalse(search.findViewById(R.id.listview).isShown() || search.findViewById(R.id.list_hashtag).isShown());
    }

    @Test
    public void theRankingAndBannerPagesOpenRoomsAndProfilesFromTheirLinks() throws Exception {
        Activity main = signUp("Ria" + System.nanoTime() % 100000);
        // The ranking icon must open WebViewActivity on a URL containing /rank/index.php, under
        // the ranking title.
        View rank = shown(main.getWindow().getDecorView(), R.id.iv_toprank_list);
        rank.performClick();
        Activity web = host.settle(4);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("RANK " + web + " " + url + " " + texts(web));
        assertTrue(web instanceof WebViewActivity && url.contains("/rank/index.php") && texts(web).contains(main.getString(R.string.ranking)));
        assertFalse(texts(web).contains(main.getString(R.string.charge_withdraw_history))); // only the earnings pages have it
        web.finish();
        host.settle(2);

        // The banner's first page, the backend's ranking, as the user sees it; its links as the user taps them.
        AdViewPage banner = find(main.getWindow().getDecorView(), AdViewPage.class);
        // The first shown ImageView inside the banner is its first page; clicking it opens the
        // page in a web screen.
        find(banner, android.widget.ImageView.class).performClick();
        web = host.settle(4);
        WebView page = (WebView) web.findViewById(R.id.webview);
        // The shadow WebView does not render pages, so the test reads the loaded URL itself. The
        // \A delimiter makes the scanner return the whole stream as one token.
        String html = new java.util.Scanner(new java.net.URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        System.out.println("BANNER " + shadowOf(page).getLastLoadedUrl() + " " + html);
        // Each pattern finds the first link of its scheme that names the given nick; group 1 is
        // the href value.
        java.util.regex.Matcher room = java.util.regex.Pattern.compile("href=\"(liveapp://live_room[^\"]*nick=Anna[^\"]*)\"").matcher(html);
        java.util.regex.Matcher person = java.util.regex.Pattern.compile("href=\"(liveapp://personal[^\"]*nick=Ben[^\"]*)\"").matcher(html);
        assertTrue(room.find() && person.find());
        // The HTML escapes & as &amp;, which is undone before the link goes to the page's
        // WebViewClient, the same path a tap on the link takes.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, room.group(1).replace("&amp;", "&"));
        Activity opened = host.settle(8);
        System.out.println("LINK live_room -> " + opened + " " + liveOf(opened));
        // A live_room link must open a room for that live.
        assertTrue(opened instanceof RoomActivity && liveOf(opened).contains("Anna"));
        opened.finish();
        host.settle(2);
        // A personal link must open that user's profile.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, person.group(1).replace("&amp;", "&"));
        opened = host.settle(8);
        System.out.println("LINK personal -> " + opened + " " + texts(opened));
        assertTrue(opened instanceof UserInfoActivity && texts(opened).contains("Ben"));

        // A page the app has no address for ends with a note, not with the app.
        opened.startActivity(new android.content.Intent(opened, WebViewActivity.class).putExtra(WebViewActivity.KEY_TITLE, "Ranking"));
        assertTrue(host.settle(2) instanceof UserInfoActivity);
        assertEquals("urlFull is null !!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHotGiftBoxIsClaimedThroughItsDialog() throws Exception {
        Activity main = signUp("Gia" + System.nanoTime() % 100000);
        // The gift box is the shown view with id gift_box on the home screen.
        View box = shown(main.getWindow().getDecorView(), R.id.gift_box);
        box.performClick();
        host.settle(2);
        android.app.Dialog tips = ShadowDialog.getLatestDialog();
        System.out.println("GIFT dialog " + tips + " " + AppHost.texts(tips.getWindow().getDecorView(), new ArrayList<String>()));
        // Tapping it must open a DialogGiftTips that is showing.
        assertTrue(tips instanceof DialogGiftTips && tips.isShowing());
        // The introduction opens a web page on /web/hot_gift. The dialog stays open behind it, so
        // confirm can still be tapped after that page finishes.
        tips.findViewById(R.id.btn_introduction).performClick();
        Activity web = host.settle(4);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("GIFT introduction " + web + " " + url);
        assertTrue(web instanceof WebViewActivity && url.contains("/web/hot_gift"));
        web.finish();
        host.settle(2);
        // Confirming must close the dialog, hide the box and leave the backend with a positive
        // gift count.
        tips.findViewById(R.id.btn_confirm).performClick();
        host.settle(4);
        JsonObject granted = as(me(), "activity/room_gift");
        System.out.println("GIFT granted " + granted);
        assertTrue(!tips.isShowing() && box.getVisibility() == View.GONE && granted.get("num").getAsInt() > 0);
    }

    @Test
    public void aNewUserWhoWatchedTwoLivesFollowsTheRecommendedUsers() throws Exception {
        Activity main = signUp("Neo" + System.nanoTime() % 100000);
        for (String who : new String[]{"Anna", "Ben"}) {
            // Tapping each seeded live's cover opens its room; the printed GlobalState.count is
            // only logged.
            row(main, LiveHotListAdapter.class, who).findViewById(R.id.img_cover).performClick();
            Activity room = host.settle(12);
            System.out.println("WATCH " + who + " " + room + " count " + media.itsme.common.utils.GlobalState.count);
            room.finish();
            // The home screen is resumed by hand after each room closes, so the checks that run on
            // resume happen after each of the two watched lives.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);   // back on the home screen
            host.settle(4);
        }
        // After the second return home the recommended-users screen must be in front.
        Activity rec = host.top();
        System.out.println("RECOMMENDED " + rec + " " + texts(rec));
        assertTrue(rec instanceof RecommendedActivity);
        // The user keeps the first user offered and unticks the second.
        android.widget.ListView lv = find(rec.getWindow().getDecorView(), android.widget.ListView.class);
        List<String> nicks = new ArrayList<String>();
        // Each non-empty child's last text is taken as its nick; only two are gathered. The second
        // row is clicked to untick it, and its adapter position is the first visible position plus
        // the child index.
        for (int i = 0; i < lv.getChildCount() && nicks.size() < 2; i++) {
            List<String> t = AppHost.texts(lv.getChildAt(i), new ArrayList<String>());
            if (t.isEmpty()) continue;
            nicks.add(t.get(t.size() - 1));
            if (nicks.size() == 2) lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
        }
        host.click(R.id.btn_done);
        // Followings are read back for the signed-in uid as a JSON string.
        String followed = as(me(), "relation/followings", "touid", "" + ApiToken.getUid()).toString();
        System.out.println("RECOMMENDED kept " + nicks + " -> " + followed);
        // Nicks are matched inside quotes, so one nick that is a prefix of another cannot match by
        // accident.
        assertTrue(followed.contains("\"" + nicks.get(0) + "\"") && !followed.contains("\"" + nicks.get(1) + "\""));
    }

    /** Firebase hands the device the messages the backend sent to its token; the device is on wifi. */
    private void deliverPushes(String token) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device is set on a connected wifi network before delivery.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each message the backend queued for the token is wrapped in a MESSAGING_EVENT intent
        // under "data". It is handed to a newly created service, one start per message, with start
        // id 1.
        for (String data : AppHost.server().pushes(token)) {
            Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data", data);
            Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        }
        host.settle(2);
    }

    @Test
    public void aPushShowsTheNotificationWhoseTapOpensTheRoomOrFirstTheLauncher() throws Exception {
        // The token is unique per run, so only this test's pushes are fetched for it.
        String n = "" + System.nanoTime() % 100000, token = "device" + n;
        String[] kim = user("Kim" + n), lee = user("Lee" + n);
        // The token is set before sign-up, so it is already present when the app starts.
        FirebaseInstanceId.getInstance().setToken(token);
        signUp("Ida" + n);
        as(me(), "relation/follow", "touid", kim[0]);
        as(me(), "relation/follow", "touid", lee[0]);
        // Only the first followed user is live before the first delivery, so exactly one
        // notification is expected.
        live(kim, "Kim live", false);
        deliverPushes(token);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
        System.out.println("PUSH " + shown.size() + " " + (shown.isEmpty() ? "" : shadowOf(shown.get(0)).getContentTitle()));
        assertTrue(shown.size() == 1 && shadowOf(shown.get(0)).getContentTitle().toString().contains("Kim" + n));
        // Sending the content intent stands for the user's tap on the notification.
        shown.get(0).contentIntent.send();
        Activity room = host.settle(8);
        System.out.println("PUSH tap -> " + room + " " + liveOf(room));
        assertTrue(room instanceof RoomActivity && liveOf(room).contains("Kim" + n));
        room.finish();

        ApiToken.getInstance().logout();   // the user has logged out and left the app
        AppHost.closeAll();
        live(lee, "Lee live", false);
        deliverPushes(token);
        android.app.Notification leeNote = null;
        // Among all notifications, the one titled with the second user's nick is kept; the first
        // one is still there.
        for (android.app.Notification x : shadowOf(nm).getAllNotifications()) if (shadowOf(x).getContentTitle().toString().contains("Lee" + n)) leeNote = x;
        leeNote.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // While logged out, the tap must first start LaunchActivity, read from the application's
        // queue of started activities.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        System.out.println("PUSH tap logged out -> " + started);
        assertEquals(LaunchActivity.class.getName(), started.getComponent().getClassName());
        host.settle();
        // Signing in by email with the address kept from signUp must then lead straight to the
        // second live's room.
        host.click(R.id.btn_email);
        host.type(R.id.email_edit, email);
        host.type(R.id.password_edit, "secret1");
        room = host.click(R.id.ripple_layout_btn);
        System.out.println("PUSH after login -> " + room + " " + liveOf(room));
        assertTrue(room instanceof RoomActivity && liveOf(room).contains("Lee" + n));
    }

    /** The screen's own switch (each row of its list has one of the same id). */
    private static ToggleButton master(Activity alerts) {
        // The screen's switch is found by position, as the view just after the title in the same
        // parent, because the row switches share ids.
        ViewGroup screen = (ViewGroup) alerts.findViewById(R.id.title).getParent();
        return (ToggleButton) screen.getChildAt(screen.indexOfChild(alerts.findViewById(R.id.title)) + 1);
    }

    @Test
    public void pushSettingsAreKeptByTheBackendAndReadBack() throws Exception {
        String n = "" + System.nanoTime() % 100000;
        String[] max = user("Max" + n);
        live(max, "Max before", true);
        Activity main = signUp("Uma" + n);
        as(me(), "relation/follow", "touid", max[0]);
        // The me tab may open another screen; if so, back returns to the screen that holds the
        // no-disturb button.
        if (!(host.click(R.id.me_tab) instanceof MainActivity)) host.click(R.id.btn_back);
        host.click(R.id.btn_no_disturb);
        Activity alerts = host.click(R.id.manage_push);
        // Scrolling through all rows binds them before the switches are read; both the screen
        // switch and the followed user's switch start on.
        List<String> rows = rows(alerts, NotifyAdapter.class);
        System.out.println("ALERTS " + alerts + " " + rows);
        ToggleButton master = master(alerts);
        assertTrue(alerts instanceof UserSettingMsgAlertActivity && master.isChecked() && rows.contains("Max" + n));
        ToggleButton maxSwitch = (ToggleButton) row(alerts, NotifyAdapter.class, "Max" + n).findViewById(R.id.togglebtn_msg);
        assertTrue(maxSwitch.isChecked());
        // The row switch is turned off first, then the screen switch. Settling lets the changes
        // reach the backend before the screen closes.
        maxSwitch.performClick();
        master.performClick();
        host.settle(4);
        alerts.finish();

        // Reopening reads the settings back. rows scrolls the whole list first so the followed
        // user's row is bound, and both switches must now be off.
        alerts = host.click(R.id.manage_push);
        master = master(alerts);
        rows(alerts, NotifyAdapter.class);
        maxSwitch = (ToggleButton) row(alerts, NotifyAdapter.class, "Max" + n).findViewById(R.id.togglebtn_msg);
        System.out.println("ALERTS reopened master " + master.isChecked() + " Max " + maxSwitch.isChecked());
        assertTrue(!master.isChecked() && !maxSwitch.isChecked());
    }
}
