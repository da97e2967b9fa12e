// Stands in for the stream router that the debug tools ask, which can't be had here: the node list
// of StreamServerRouter (http://nodes.example:9999/index.php?name=Test) and the queries of
// StreamQueryFragment (q.stream.example:9999), pointed at the backend by the settings itsme.nodes
// and itsme.query. name=Test lists the stream servers: the RTMP server the backend names (setting
// itsme.rtmp), else its own host. name=CreateStream registers the stream and gives its address;
// name=PlayStream gives the address of a registered stream or of a live that is on (its stream is
// its creator's uid), result 1 otherwise.
package server;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class StreamRouter {
    private final Set<String> created = new HashSet<String>();

    Map<String, Object> answer(Map<String, String> p, Collection<BackendServer.Live> lives, String base) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        String server = System.getProperty("itsme.rtmp", URI.create(base).getHost()), stream = p.get("streamname");
        if ("Test".equals(p.get("name"))) {
            Map<String, Object> node = new LinkedHashMap<String, Object>();
            node.put("url", "rtmp://" + server);
            node.put("region", 1);
            r.put("all", Collections.singletonList(node));
            return r;
        }
        if ("CreateStream".equals(p.get("name")) && stream != null) created.add(stream);
        boolean known = created.contains(stream);
        for (BackendServer.Live l : lives) known |= l.status == 1 && String.valueOf(l.uid).equals(stream);
        r.put("result", known ? 0 : 1);
        if (known) r.put("url", "rtmp://" + server + "/live/" + stream);
        return r;
    }
}
