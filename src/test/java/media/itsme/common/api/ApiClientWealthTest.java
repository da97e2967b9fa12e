/*
 * Runs ApiClient against a local BackendServer, started once for the class, and checks how wealth
 * calls update ApiToken and post BaseEvent type 107 on EventBus. The first test registers a fresh
 * account, logs in, stores the uid and session in ApiToken and runs init. It then checks that the
 * balance fetch and a gift both leave the server's figures in ApiToken and post 107. The second
 * test shows that a stale session is answered through onResponse with dm_error 5 and posts no 107.
 * Replies land in Reply objects, and events land in the per-test events list; await and awaitEvent
 * idle the main looper so that work posted to it runs.
 */
package media.itsme.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braletro.tookkit.security.HashUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import media.itsme.common.TurtleApplication;
import media.itsme.common.event.BaseEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;

// The real app: its onCreate runs ApiClient.init, which points the client at the stand-in server
// named by -Ditsme.host.
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class ApiClientWealthTest {
    private static BackendServer server;
    private final List<Integer> events = new ArrayList<Integer>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The property is set here, before any test,
        // because Robolectric creates TurtleApplication for each test after this method, and its
        // onCreate reads the property.
        server = BackendServer.start(0);
        System.setProperty("itsme.host", server.hostAndPort());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that later test classes in the same JVM don't reach this stopped server.
        System.clearProperty("itsme.host");
        server.stop();
    }

    @Before
    public void listen() {
        // JUnit makes a new instance for each test, so events starts empty and only collects what
        // is posted while this instance is registered.
        EventBus.getDefault().register(this);
    }

    @After
    public void unlisten() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers every BaseEvent here by the onEvent method name; only the type is kept.
     */
    public void onEvent(BaseEvent event) {
        events.add(event.getType());
    }

    @Test
    public void wealthCallsKeepTheServersBalanceAndPost107() throws Exception {
        // The nanoTime suffix keeps the address distinct from any account already on the server.
        String email = "tess" + System.nanoTime() + "@example.com";
        Reply reg = new Reply();
        ApiClient.register("secret", email, "Tess", reg);
        assertEquals(0, await(reg).json.getInt("dm_error"));
        Map<String, String> login = new HashMap<String, String>();
        login.put("platform", "fb_mail");
        login.put("openid", email);
        // The token is derived from the password passed to register ("secret"): it is hashed, the
        // suffix is appended and the result is hashed again.
        login.put("access_token", HashUtil.hash(HashUtil.hash("secret") + "examplecorp"));
        Reply session = new Reply();
        ApiClient.login(login, session);
        JSONObject s = await(session).json;
        // ApiToken holds the session for the calls that follow; the second test shows that a wrong
        // session is answered with dm_error 5.
        ApiToken.getInstance().setSession(s.getInt("uid"), s.getString("session"));
        await(initReply());                                  // the server grants the welcome diamonds

        // With a null callback, the result is seen only through the 107 event and ApiToken's
        // balance.
        ApiClient.requestAccountInfo(null);
        awaitEvent(107);
        assertEquals(100, ApiToken.getInstance().getBalance());

        Reply hot = new Reply();
        ApiClient.getHotList(10, hot);
        String liveId = await(hot).json.getJSONArray("lives").getJSONObject(0).getString("id");
        // Clearing here means the final contains(107) check can pass only on an event posted after
        // the gift, not on the one from requestAccountInfo.
        events.clear();
        Reply gift = new Reply();
        ApiClient.sendGift(0, 2, liveId, 3, gift);          // three hearts at 10 diamonds
        assertEquals(0, await(gift).json.getInt("dm_error"));
        // 100 - 3 × 10 = 70, and ApiToken.user already holds it when the gift reply arrives.
        assertEquals(70, ApiToken.user.getWealth());
        assertTrue(events.contains(107));
    }

    @Test
    public void badSessionReachesOnResponseWithError5() throws Exception {
        // A session the server never issued, for uid 1.
        ApiToken.getInstance().setSession(1, "stale");
        Reply wealth = new Reply();
        ApiClient.requestWealth(wealth);
        Reply r = await(wealth);
        assertNotNull(r.json);
        assertEquals(5, r.json.getInt("dm_error"));
        assertTrue(!events.contains(107));
    }

    private Reply initReply() {
        Reply r = new Reply();
        ApiClient.init(r);
        return r;
    }

    /**
     * Tries up to 500 rounds, each one idle plus 10 ms, which is about 5 s. It stops on a JSON
     * reply or a nonzero error status, and fails unless JSON arrived, putting the status in the
     * message.
     */
    private static Reply await(Reply r) throws InterruptedException {
        for (int i = 0; i < 500 && r.json == null && r.status == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no reply (status " + r.status + ")", r.json);
        return r;
    }

    /**
     * Has the same budget as await: up to 500 rounds of idling plus 10 ms.
     */
    private void awaitEvent(int type) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(type); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("event " + type + " not posted", events.contains(type));
    }

    /**
     * Records the outcome of one call: json for an answer, status for a failure; status 0 means
     * nothing has arrived yet.
     */
    static class Reply implements ApiClient.ApiCallback {
        JSONObject json;
        int status;

        @Override
        public void onResponse(JSONObject response) {
            json = response;
        }

        @Override
        public void onErrorResponse(int statusCode, String message) {
            // A failure reported with code 0 becomes -2, so that the await loop, which waits while
            // status is 0, still stops.
            status = statusCode == 0 ? -2 : statusCode;
        }
    }
}
