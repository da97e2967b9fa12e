// Stands in for the app's chat servers, which can't be had here: the IM gateway that
// com.torvanix.BraleTro (src/main/jni/braletro-native) logs in to, and the room ("flock") servers of
// every group. One TCP port on 127.0.0.1 serves both; BackendServer starts it and hands it out in
// config/urls as "im" and as every group. It works from the backend's sessions.
//
// Wire protocol (the project's own): one JSON object per line, UTF-8.
//   client -> server  {"op":"login","token":SID}                gateway login with a backend session
//                     {"op":"logout"}
//                     {"op":"join","room":LIVEID,"public":-1|0,"token":SID}   join a room
//                     {"op":"send","type":MT,"msg":TEXT}         to the room's other members
//   server -> client  {"op":"status","code":C}    gateway: 100 signed in, 201 no account, 205 wrong
//                                                 token, 206 signed in elsewhere (then it hangs up)
//                     {"op":"push","msg":TEXT}    gateway push, TEXT an OutPushMsgModel {type,msg}
//                     {"op":"flock","code":C}     room: 100 joined, 205 wrong token
//                     {"op":"msg","uid":U,"type":MT,"msg":TEXT}   room message from user U (0: the server)
// A second client joins a room by connecting to port() and writing a join line with a session of
// its own; tests can do it with connect(): client.send("op", "join", "room", liveId, "token", sid),
// then client.read() returns the next line ({"op":"flock","code":100}, then room messages).
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ChatServer {
    private final BackendServer backend;
    private final ServerSocket socket;
    private final Map<Integer, Conn> gateways = new HashMap<Integer, Conn>();
    private final Map<String, Set<Conn>> rooms = new HashMap<String, Set<Conn>>();
    private final Set<String> refused = new HashSet<String>();

    ChatServer(BackendServer backend) throws IOException {
        this.backend = backend;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Conn c = new Conn(socket.accept());
                        Thread reader = new Thread(c, "chat " + c.s.getPort());
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException closed) {
                }
            }
        }, "chat server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    void stop() throws IOException {
        socket.close();
    }

    /** A gateway push (OutPushMsgModel) to the user, if signed in. */
    public synchronized void push(int uid, int type, String msg) {
        Conn c = gateways.get(uid);
        JsonObject model = new JsonObject();
        model.addProperty("type", type);
        model.addProperty("msg", msg);
        if (c != null) c.send(line("op", "push", "msg", model.toString()));
    }

    /** A message to everybody in the room, from uid. */
    public synchronized void toRoom(String room, int uid, int type, String msg) {
        relay(room, null, uid, type, msg);
    }

    /** Whether a gateway login with this token was refused. */
    public synchronized boolean refused(String token) {
        return refused.contains(token);
    }

    public synchronized boolean signedIn(int uid) {
        return gateways.containsKey(uid);
    }

    private void relay(String room, Conn from, int uid, int type, String msg) {
        Set<Conn> members = rooms.get(room);
        if (members == null) return;
        for (Conn c : members) {
            if (c != from) c.send(line("op", "msg", "uid", uid, "type", type, "msg", msg));
        }
    }

    private void onLine(Conn c, JsonObject in) {
        // The session is looked up before this server's lock: the backend calls in holding its own.
        Integer uid = in.has("token") ? backend.sessionUser(str(in, "token")) : null;
        // A chat line from a viewer banned from talking in the room is refused: nobody gets it.
        if ("send".equals(str(in, "op")) && c.room != null && in.get("type").getAsInt() == 10 && backend.talkBanned(c.room, c.roomUid)) return;
        synchronized (this) {
            onLine(c, in, uid);
        }
        if ("send".equals(str(in, "op")) && c.room != null) backend.roomMessage(c.room, c.roomUid, in.get("type").getAsInt(), str(in, "msg"));
    }

    private void onLine(Conn c, JsonObject in, Integer uid) {
        String op = str(in, "op");
        if ("login".equals(op)) {
            int code = uid == null ? 205 : uid == 0 ? 201 : 100;
            c.send(line("op", "status", "code", code));
            if (code != 100) {
                refused.add(str(in, "token"));
                return;
            }
            Conn old = gateways.put(uid, c);
            if (old != null && old != c) {
                old.send(line("op", "status", "code", 206));
                old.close();
            }
            c.uid = uid;
        } else if ("logout".equals(op)) {
            gone(c);
        } else if ("join".equals(op)) {
            leaveRoom(c);
            if (uid == null || uid == 0) {
                c.send(line("op", "flock", "code", 205));
                return;
            }
            c.room = str(in, "room");
            c.roomUid = uid;
            if (!rooms.containsKey(c.room)) rooms.put(c.room, new LinkedHashSet<Conn>());
            rooms.get(c.room).add(c);
            c.send(line("op", "flock", "code", 100));
        } else if ("send".equals(op) && c.room != null) {
            relay(c.room, c, c.roomUid, in.get("type").getAsInt(), str(in, "msg"));
        }
    }

    private synchronized void gone(Conn c) {
        if (c.uid != 0 && gateways.get(c.uid) == c) gateways.remove(c.uid);
        c.uid = 0;
        leaveRoom(c);
    }

    private void leaveRoom(Conn c) {
        if (c.room != null && rooms.containsKey(c.room)) rooms.get(c.room).remove(c);
        c.room = null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** One protocol line from key/value pairs, non-ASCII as \\u escapes. */
    static String line(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], kv[i + 1] == null ? null : String.valueOf(kv[i + 1]));
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : o.toString().toCharArray()) {
            if (ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('\n').toString();
    }

    private class Conn implements Runnable {
        final Socket s;
        int uid, roomUid;
        String room;

        Conn(Socket s) {
            this.s = s;
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String l; (l = in.readLine()) != null; ) {
                    try {
                        onLine(this, new JsonParser().parse(l).getAsJsonObject());
                    } catch (RuntimeException e) {
                        System.out.println("chat: bad line " + l + ": " + e);
                    }
                }
            } catch (IOException closed) {
            }
            if (room != null) backend.leftRoom(room, roomUid);
            gone(this);
            close();
        }

        synchronized void send(String line) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** A plain client, as a second device or viewer would be (for tests). */
    public Client connect() throws IOException {
        return new Client(new Socket(InetAddress.getLoopbackAddress(), port()));
    }

    public static class Client {
        private final Socket s;
        private final BufferedReader in;

        Client(Socket s) throws IOException {
            this.s = s;
            s.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        }

        public void send(Object... kv) throws IOException {
            s.getOutputStream().write(line(kv).getBytes(StandardCharsets.UTF_8));
        }

        /** The next line as JSON, or null when none came in 5 s or the server hung up. */
        public JsonObject read() throws IOException {
            try {
                String l = in.readLine();
                return l == null ? null : new JsonParser().parse(l).getAsJsonObject();
            } catch (SocketTimeoutException e) {
                return null;
            }
        }

        public void close() throws IOException {
            s.close();
        }
    }
}
