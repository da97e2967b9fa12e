/*
 * Eager singleton that builds stream addresses from whatever ApiUrlManager holds at call time.
 * init, which asks ApiUrlManager to load, must run before either getter for the addresses to be
 * known. Nothing is cached here, so a later change to the API or RTMP address shows up on the next
 * call.
 */
package media.itsme.common.streamrouter;

import android.net.Uri;

import media.itsme.common.api.ApiUrlManager;

/**
 * Play and publish addresses of a live stream. Both come from the API server the backend names
 * (ApiUrlManager): a viewer queries stream/index.php?name=PlayStream there for the play URL
 * (PlayerConnector reads {"result":0,"url":...}); a publisher sends RTMP to the RTMP server the
 * backend names (else the same host), to rtmp://host/live/<streamName>?token=<sessionId>.
 */
public class StreamSourceManager {
    private static final StreamSourceManager instance = new StreamSourceManager();

    public static StreamSourceManager getInstance() {
        return instance;
    }

    /** Asks for the server's addresses, which both kinds of address are built from. */
    public void init() {
        ApiUrlManager.getInstance().load();
    }

    /**
     * The query URL for playing creatorId's live liveId (callers pass isPublish false), in the
     * protocol the stream router chose (StreamServerRouter.streamProtocol).
     */
    public String getPlaySources(boolean isPublish, String creatorId, String liveId) {
        // The path is joined to the API base by plain concatenation, so the base must end with
        // '/'. Uri.Builder percent-encodes each query value, and quality is always "0".
        return Uri.parse(ApiUrlManager.getInstance().getApiBase() + "stream/index.php").buildUpon()
                .appendQueryParameter("name", "PlayStream")
                .appendQueryParameter("protocol", StreamServerRouter.streamProtocol)
                .appendQueryParameter("sessionid", liveId)
                .appendQueryParameter("streamname", creatorId)
                .appendQueryParameter("quality", "0")
                .build().toString();
    }

    /**
     * The RTMP address to publish streamName of live sessionId to (callers pass isPublish true;
     * protocol "rtmp" or "akamai-rtmp" both publish over RTMP).
     */
    public String getStreamUrl(boolean isPublish, String streamName, String sessionId, String protocol) {
        ApiUrlManager.ApiAddress rtmp = ApiUrlManager.getInstance().getRtmpAddress();
        // With an RTMP address, host and port are joined as host:port. Without one, only the API
        // base's host name is used and no port is given, so RTMP's default port applies.
        String host = rtmp != null ? rtmp.host + ":" + rtmp.port : Uri.parse(ApiUrlManager.getInstance().getApiBase()).getHost();
        // encodedAuthority inserts host as it is, while appendPath and appendQueryParameter encode
        // streamName and sessionId. Example: streamName s1 and sessionId 9 give
        // .../live/s1?token=9.
        return new Uri.Builder().scheme("rtmp").encodedAuthority(host).appendPath("live").appendPath(streamName)
                .appendQueryParameter("token", sessionId).build().toString();
    }
}
