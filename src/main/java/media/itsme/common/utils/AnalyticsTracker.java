/*
 * Singleton that sends each hit straight away, with no buffering, as an EventsData post holding a
 * single event. Every track, send and log variant leads to sendEvent, which packs action, label
 * and value as string parameters under the category. sendScreenView fixes the category to "screen"
 * and the action to "view".
 */
package media.itsme.common.utils;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.TurtleApplication;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;

/**
 * Process-wide event tracker. Every hit (category, action, label, value) goes to the statistics
 * server as one event whose id is the category. A null label or action is sent as "null".
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance = null;

    private String channelName = "";

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Reads the install channel that the debug screen shows.
     */
    public void start() {
        // Until start runs, getChannelName returns the initial "".
        channelName = TurtleApplication.getInstance().getChannelName();
    }

    public String getChannelName() {
        return channelName;
    }

    public void sendEvent(String category, String action, String label, long value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "" + action);
        map.put("label", "" + label);
        // The value is sent as decimal text; for example, 1500 becomes "1500".
        map.put("value", "" + value);
        // Every call makes its own post with no response listener, one event per request, unlike
        // Analytics, which batches.
        ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(ProtocolUtils.getEvent(
                ProtocolUtils.getSessionId(), category, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(map))), null);
    }

    public void sendScreenView(String screenName) {
        // Example: trackScreen("Home") sends category "screen", action "view", label "Home" and
        // value "1".
        sendEvent("screen", "view", screenName, 1);
    }

    public void trackScreen(String screenName) {
        sendScreenView(screenName);
    }

    /**
     * This and every variant below pass their arguments unchanged to sendEvent, so the server
     * receives the same event whichever name was called.
     */
    public void track(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void trackEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void trackBroadcast(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void trackCount(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void trackWatch(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void logEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void sendAverage(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void sendErrorEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void sendTiming(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }
}
