/*
 * Starts a loopback HttpServer for each test with StatsEndpoint's handlers and points the app's
 * stats uploads at it through the stats.url property. Each upload is checked as a decoded
 * StaticsProtobuf.EventsData. One test shows that an AnalyticsTracker hit is posted as its own
 * batch, with action, label and value as string parameters. The other shows that Analytics holds
 * tracked events until flush and then sends them together. StatsEndpoint.received() keeps growing
 * across tests, so each test notes its size first and reads the first message after that mark.
 */
package media.itsme.common.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.TurtleApplication;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.Analytics;
import media.itsme.common.utils.AnalyticsTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StatsEndpoint;

// The real app: ProtocolUtils reads product and device data through TurtleApplication, and its
// onCreate starts ProtocolClient and the trackers.
@RunWith(RobolectricTestRunner.class)
@Config(application = TurtleApplication.class)
public class StatsUploadTest {
    private HttpServer server;

    @Before
    public void startStatsServer() throws Exception {
        // Binds to loopback on a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StatsEndpoint.register(server);
        server.start();
        // This runs after Robolectric has created the application, so the test relies on the
        // upload reading stats.url when it posts, not at startup.
        System.setProperty("stats.url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/android/");
    }

    @After
    public void stopStatsServer() {
        // Cleared so that a later test doesn't post to this stopped server.
        System.clearProperty("stats.url");
        server.stop(0);
    }

    @Test
    public void trackerHitArrivesAsParsedEvent() throws Exception {
        int before = StatsEndpoint.received().size();
        // What MainActivity records when the home page opens.
        AnalyticsTracker.getInstance().sendEvent("\u9996\u9875\u754c\u9762", "\u9996\u9875\u9875\u9762", "PV/UUID", 1);

        StaticsProtobuf.EventsData data = (StaticsProtobuf.EventsData) awaitPost(before);
        // A count of exactly one shows that the tracker's hit was not batched with other events.
        assertEquals(1, data.getEventsCount());
        assertEquals("\u9996\u9875\u754c\u9762", data.getEvents(0).getId());
        Map<String, String> params = params(data.getEvents(0));
        assertEquals("\u9996\u9875\u9875\u9762", params.get("action"));
        assertEquals("PV/UUID", params.get("label"));
        // The numeric value 1 arrives as the string "1".
        assertEquals("1", params.get("value"));
        assertEquals(170012, data.getProduct().getAppVersionCode());
    }

    @Test
    public void analyticsPostsNothingUntilFlushThenOneBatch() throws Exception {
        int before = StatsEndpoint.received().size();
        Analytics.getInstance().track("Launch app");
        Analytics.getInstance().trackError("VK OAuth Error", "denied");
        // Gives the main looper a pass and 300 ms; an unchanged count means nothing was posted
        // before flush.
        idleFor(300);
        assertEquals(before, StatsEndpoint.received().size());

        Analytics.getInstance().flush();

        // Events that other code tracked earlier in this process ride in the same batch, before ours.
        List<StaticsProtobuf.Event> events = ((StaticsProtobuf.EventsData) awaitPost(before)).getEventsList();
        // Earlier events come first in the batch, so the last two are the ones tracked here, in
        // the order tracked.
        assertEquals("Launch app", events.get(events.size() - 2).getId());
        assertEquals("VK OAuth Error", events.get(events.size() - 1).getId());
        assertEquals("denied", params(events.get(events.size() - 1)).get("error"));
    }

    /**
     * Waits up to 200 rounds of 50 ms, about 10 s, and returns received.get(before), the first
     * message to arrive after the mark; callers cast it.
     */
    private static Message awaitPost(int before) throws InterruptedException {
        for (int i = 0; i < 200 && StatsEndpoint.received().size() <= before; i++) {
            idleFor(50);
        }
        List<Message> received = StatsEndpoint.received();
        assertTrue("nothing reached the stats server", received.size() > before);
        return received.get(before);
    }

    /**
     * Runs the tasks pending on the main looper, then sleeps so the upload and server threads can
     * progress.
     */
    private static void idleFor(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    /**
     * If an event repeats a key, the last value wins.
     */
    private static Map<String, String> params(StaticsProtobuf.Event event) {
        Map<String, String> map = new HashMap<String, String>();
        for (StaticsProtobuf.EventParameter p : event.getEventParametersList()) {
            map.put(p.getKey(), p.getValue());
        }
        return map;
    }
}
