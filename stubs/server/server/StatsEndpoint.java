// Stands in for the statistics server that ProtocolClient posts to (https://stats.example/android/...),
// which can't be had here. Point the app at it with -Dstats.url=http://<host>:<port>/android/.
package server;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.proto.message.StaticsProtobuf;

/**
 * Accepts the binary protobuf POSTs on /android/event (EventsData), /android/appactive
 * (AppActiveData) and /android/useraction (UserActionData), parses them with the app's own
 * generated classes and keeps every parsed message, in arrival order.
 */
public class StatsEndpoint {

    private static final List<Message> received = new ArrayList<Message>();

    public static void register(HttpServer server) {
        add(server, "event", StaticsProtobuf.EventsData.parser());
        add(server, "appactive", StaticsProtobuf.AppActiveData.parser());
        add(server, "useraction", StaticsProtobuf.UserActionData.parser());
    }

    /** A copy of what has arrived so far. */
    public static List<Message> received() {
        synchronized (received) {
            return new ArrayList<Message>(received);
        }
    }

    private static void add(HttpServer server, String method, final Parser<? extends Message> parser) {
        server.createContext("/android/" + method, exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "POST only");
                    return;
                }
                Message message;
                try {
                    message = parser.parseFrom(readAll(exchange.getRequestBody()));
                } catch (IOException e) {
                    reply(exchange, 400, "not a protobuf message: " + e.getMessage());
                    return;
                }
                synchronized (received) {
                    received.add(message);
                }
                reply(exchange, 200, "ok");
            } finally {
                exchange.close();
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
