/*
 * Singleton buffer of statistics events. add turns a name and optional string parameters into a
 * protobuf Event carrying the session id and appends it. flush wraps the whole list into one
 * EventsData post and starts a new list. All access to the list is synchronized on the instance,
 * so an event added while a flush runs waits and lands in the next batch.
 */
package media.itsme.common.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;

/**
 * Named product events ("Launch app", "Click email login", ...). They are kept in memory and
 * flush() posts them to the statistics server as one batch. Nothing is kept before init().
 */
public class Analytics {
    private static Analytics instance = null;

    private List<StaticsProtobuf.Event> events = null;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Calling init again keeps the existing list and the events already in it.
     */
    public synchronized void init(Context context) {
        if (events == null) {
            events = new ArrayList<StaticsProtobuf.Event>();
        }
    }

    public void track(String name) {
        add(name, null);
    }

    public void trackEvent(String name) {
        track(name);
    }

    /**
     * The detail is sent as its text: a null detail becomes "null".
     */
    public void trackError(String name, Object detail) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("error", "" + detail);
        add(name, map);
    }

    public void trackRegisterError(int code) {
        Map<String, String> map = new HashMap<String, String>();
        // The code is sent as decimal text under "code"; for example, -3 becomes "-3".
        map.put("code", "" + code);
        add("Register error", map);
    }

    private synchronized void add(String name, Map<String, String> map) {
        if (events == null) {
            return;
        }
        // The event is built when it is tracked, so it records the session id current at that
        // moment, not at flush time.
        events.add(ProtocolUtils.getEvent(ProtocolUtils.getSessionId(), name, ProtocolUtils.getSessionId(),
                ProtocolUtils.parseEventParameter(map)));
    }

    /**
     * Posts every event kept since the last flush in one EventsData and empties the list.
     */
    public synchronized void flush() {
        if (events == null || events.isEmpty()) {
            return;
        }
        // No response handler is passed. The list is replaced with a new one rather than cleared,
        // so the sent list is left untouched.
        ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(events), null);
        events = new ArrayList<StaticsProtobuf.Event>();
    }
}
