// Stands in for the app's backend (http://service.example/index.php/..., reached through
// media.itsme.common.api.ApiClient), which can't be had here: users and sessions, profiles,
// relations, lives, rooms, gifts and coins, recharge, replays and notifications, kept in memory.
// Start: java -cp <test-classes>:<classes>:<libs> server.BackendServer [port]   (default 8080),
// then run the app with -Ditsme.host=<this host>:<port>.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's requests from state held in memory, on the loopback address. Handler strips an
 * optional index.php prefix from the path. It answers files/ downloads and web/ or share/ HTML
 * pages directly, and otherwise merges query, form or JSON-body parameters into one map that it
 * passes to api. api answers a few paths without a session; every other path needs the sid
 * parameter to map to the same uid as the uid parameter, and each answer built here reports
 * dm_error, 0 on success. Users, sessions, relations, lives, balances and one-time keys sit in
 * this instance's maps and counters, and api is synchronized on the instance. start has two users
 * register, log in and go live through api before the HTTP server starts.
 */
public class BackendServer {
    static class User {
        int uid, gender, ulevel = 1, diamonds, points, sent, pushSwitch = 1, loginGold;
        String nick = "", portrait = "", description = "", location = "", email, pass, devi, pushToken;
        boolean welcomed;
        long liveBanUntil;      // banned from going live until then (Long.MAX_VALUE: for good)
    }

    static class Live {
        String id, name = "", city = "", image = "";
        int uid, group, roomId, status, goldNum, clicks, release;
        long started, ended, keepalive;
        boolean streamOk = true, deleted;
        List<String> tags = new ArrayList<String>();
        Map<Integer, Long> viewers = new LinkedHashMap<Integer, Long>();
        Set<Integer> unique = new HashSet<Integer>(), replayViewers = new LinkedHashSet<Integer>(), talkBans = new HashSet<Integer>();
        List<String> msgs = new ArrayList<String>();
    }

    static class Gift {
        final int id, gold, type;
        final String name;

        Gift(int id, String name, int gold, int type) {
            this.id = id;
            this.name = name;
            this.gold = gold;
            this.type = type;
        }
    }

    // Catalogues (the server's configuration). Gift types follow EnumTypeModel.GiftPlayType.
    static final Gift[] GIFTS = {new Gift(1, "Rose", 1, 1), new Gift(2, "Heart", 10, 1), new Gift(3, "Car", 100, 2),
            new Gift(4, "Castle", 500, 3)};
    static final Gift BARRAGE = new Gift(100, "Barrage", 1, 0);
    static final int WELCOME_GOLD = 100, SHARE_GOLD = 10, ACTIVITY_GIFT = 1, ACTIVITY_NUM = 5, MIN_LIVE_LEVEL = 1, MAX_MANAGERS = 5, GROUPS = 4;
    static final Object[][] PRODUCTS = {{"diamonds_100", 100, 0.99, 0}, {"diamonds_500", 500, 4.99, 25}, {"diamonds_1200", 1200, 9.99, 100}};
    static final String[] SPEECH = {"Hello!", "Nice stream", "Where are you from?"};
    static final String[] PAGES = {"ABOUT_RULES", "ABOUT_CONTACT", "ABOUT_TERMS", "ABOUT_POLICY", "USER_LEVEL"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, Integer> logins = new HashMap<String, Integer>();      // platform:token / email:addr / guest:devi
    private final Map<Integer, Map<String, Map<String, Object>>> bindings = new HashMap<Integer, Map<String, Map<String, Object>>>();
    private final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Set<Integer>> blocks = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Set<Integer>> managers = new HashMap<Integer, Set<Integer>>();
    private final Map<String, Integer> notifyPrefs = new HashMap<String, Integer>();
    private final Map<String, Live> lives = new LinkedHashMap<String, Live>();
    private final Map<String, Integer> contributions = new HashMap<String, Integer>();
    private final Map<String, Integer> inventory = new HashMap<String, Integer>();
    private final Set<String> once = new HashSet<String>();        // deposits, claimed packages, share rewards, used cards
    private final Map<String, Integer> cards = new HashMap<String, Integer>();   // pin:serial -> value, as the card carrier knows them
    private java.security.PublicKey playKey; // the key Play signs this app's purchases with; none until a test gives it
    /** Whether the backend names a recharge web page (USER_RECHARGE); set by a test. */
    public volatile boolean webRecharge;
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final AppRelease newest = new AppRelease();
    private final StreamRouter router = new StreamRouter();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    private final List<String[]> pushes = new ArrayList<String[]>();     // {device token, message data}, as sent to Firebase
    private String busy;
    private int nextUid = 10001, nextLive = 1, nextTransaction = 1, streamReports;
    private HttpServer http;
    private ChatServer chat;

    /** Starts on 127.0.0.1 (port 0 picks a free one) with two seeded users broadcasting. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s.new Handler());
        StatsEndpoint.register(s.http);
        s.chat = new ChatServer(s);
        s.seed("anna@example.com", "Anna", "Evening chat #music");
        s.seed("ben@example.com", "Ben", "Cooking live #food");
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String hostAndPort() {
        return http.getAddress().getHostString() + ":" + port();
    }

    /** The newest version of the app the server offers, had by type APK_URL (its package is served) or WEB_URL. */
    public synchronized void offerVersion(int code, String name, String type) {
        newest.code = code;
        newest.name = name;
        newest.type = type;
        files.put(newest.file(), newest.apk());
    }

    /** For tests only: the card carrier issues a card worth value diamonds (pay/vn_card refuses any other). */
    public synchronized void validCard(String pin, String serial, int value) {
        cards.put(pin + ":" + serial, value);
    }

    /** For tests only: the public key Play signs this app's purchases with (pay/google_deposit refuses every purchase without it). */
    public synchronized void playKey(java.security.PublicKey key) {
        playKey = key;
    }

    /** The code user/verify_code would have mailed to this address: the host reads it as the user reads the mail. */
    public synchronized String mailedCode(String email) {
        return codes.get(email);
    }

    /** The feedback the app sent, as the support staff would read it. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    /** The reports users filed, as the moderators would read them. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    /** The push messages sent to Firebase for this device token since the last call, as Firebase would deliver them. */
    public synchronized List<String> pushes(String token) {
        List<String> out = new ArrayList<String>();
        for (java.util.Iterator<String[]> i = pushes.iterator(); i.hasNext(); ) {
            String[] m = i.next();
            if (m[0].equals(token)) {
                out.add(m[1]);
                i.remove();
            }
        }
        return out;
    }

    /** For tests only: the staff ban a user from going live for a day, or for good. */
    public synchronized void banFromLive(int uid, boolean forGood) {
        users.get(uid).liveBanUntil = forGood ? Long.MAX_VALUE : System.currentTimeMillis() + 86400000L;
    }

    /** For tests only: the next request for this path finds the server too busy to answer (HTTP 503). */
    public synchronized void busyOnce(String path) {
        busy = path;
    }

    private synchronized boolean busy(String path) {
        boolean now = path.equals(busy);
        if (now) busy = null;
        return now;
    }

    /** For tests only: whether the broadcaster of a live said it is still live (live/keepalive) since it started. */
    public synchronized boolean keptAlive(String liveId) {
        Live l = lives.get(liveId);
        return l != null && l.keepalive > l.started;
    }

    public ChatServer chat() {
        return chat;
    }

    public void stop() {
        http.stop(0);
        try {
            chat.stop();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend on http://" + s.hostAndPort() + "/index.php/  (run the app with -Ditsme.host=" + s.hostAndPort() + ")");
    }

    /** A user signing up and going live through the same requests the app makes. */
    private void seed(String email, String nick, String title) {
        Map<String, Object> r = api("user/register", params("email", email, "pass", "seed", "nick", nick), null, "");
        r = api("user/login", params("platform", "fb_mail", "openid", email, "access_token", "seed"), null, "");
        String uid = String.valueOf(r.get("uid")), sid = (String) r.get("session");
        r = api("live/prepare", params("uid", uid, "sid", sid), null, "");
        api("live/start", params("uid", uid, "sid", sid, "liveid", (String) r.get("liveid"), "name", title, "city", "Seoul", "release", "1"), null, "");
    }

    class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath().replaceFirst("^/(index\\.php/?)?", "");
                byte[] body = read(ex.getRequestBody());
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                if (path.startsWith("files/")) {
                    byte[] data = file(path.substring(6), base);
                    reply(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
                    return;
                }
                if (path.startsWith("web/") || path.startsWith("share/live") || path.startsWith("share/user")) {
                    reply(ex, 200, "text/html; charset=utf-8", page(path, query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (busy(path)) {
                    reply(ex, 503, "text/plain", new byte[0]);
                    return;
                }
                Map<String, String> p = query(ex.getRequestURI().getRawQuery());
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    p.putAll(query(new String(body, StandardCharsets.UTF_8)));
                } else if (type.startsWith("application/json") && body.length > 0) {
                    for (Map.Entry<String, JsonElement> e : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
                reply(ex, 200, "application/json; charset=utf-8", gson.toJson(api(path, p, body, base)).getBytes(StandardCharsets.UTF_8));
            } catch (Refused e) {
                reply(ex, 403, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    synchronized Map<String, Object> api(String path, Map<String, String> p, byte[] body, String base) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("dm_error", 0);
        // Endpoints open without a session.
        switch (path) {
            case "config/urls": {
                String host = base.replaceFirst("^http://", "").replaceFirst(":\\d+$", "");
                int port = chat.port();
                r.put("api", base + "/index.php/");
                r.put("img", base + "/files/");
                r.put("im", addr(host, port));
                // The RTMP server lives streams are published to and played from (the setting itsme.rtmp=HOST:PORT).
                String rtmp = System.getProperty("itsme.rtmp");
                if (rtmp != null) r.put("rtmp", addr(rtmp.replaceFirst(":\\d+$", ""), Integer.parseInt(rtmp.replaceFirst("^.*:", ""))));
                Map<String, Object> groups = new LinkedHashMap<String, Object>();
                for (int g = 1; g <= GROUPS; g++) {
                    groups.put(String.valueOf(g), addr(host, port));
                }
                r.put("groups", groups);
                Map<String, Object> urls = new LinkedHashMap<String, Object>();
                for (String key : PAGES) {
                    urls.put(key, base + "/web/" + key);
                }
                urls.put("USER_RECHARGE", webRecharge ? base + "/web/USER_RECHARGE" : "");
                r.put("urls", urls);
                r.put("share", map("live", base + "/share/live?uid=%d&liveid=%s&from=%d", "creator", base + "/share/user?uid=%d"));
                return r;
            }
            case "stream/index.php": // the play query (PlayerConnector)
            case "": // the stream router's index.php (debug tools)
                return router.answer(p, lives.values(), base);
            case "app/version":
                r.put("version_code", newest.code);
                r.put("min_ver_code", newest.minCode);
                r.put("app_type", newest.type);
                r.put("app_info", gson.toJson(map("url", newest.url(base), "title", newest.name, "desc", "Version " + newest.name + " is out.")));
                return r;
            case "user/register": {
                String email = p.get("email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(r, 6);
                if (logins.containsKey("email:" + email)) return err(r, 502);
                User u = newUser(p.get("nick"));
                u.email = email;
                u.pass = p.get("pass");
                logins.put("email:" + email, u.uid);
                bind(u.uid, "fb_mail", email, u.pass, "", "");
                r.put("uid", u.uid);
                return r;
            }
            case "user/login": {
                String platform = p.get("platform"), token = p.get("access_token");
                User u;
                boolean first = false;
                if ("fb_mail".equals(platform)) {
                    Integer uid = logins.get("email:" + p.get("openid"));
                    if (uid == null) return err(r, 404);
                    u = users.get(uid);
                    if (u.pass == null || !u.pass.equals(token)) return err(r, 403);
                } else {
                    if (platform == null || token == null || token.isEmpty()) return err(r, 6);
                    Integer uid = logins.get(platform + ":" + token);
                    first = uid == null;
                    u = first ? newUser(platform + " user") : users.get(uid);
                    if (first) {
                        logins.put(platform + ":" + token, u.uid);
                        bind(u.uid, platform, p.containsKey("openid") ? p.get("openid") : token, token, p.get("appid"), p.get("secret"));
                    }
                }
                r.put("uid", u.uid);
                r.put("session", newSession(u.uid));
                r.put("gold", u.diamonds);
                r.put("login_gold", u.loginGold);
                r.put("isfirstlogin", once.add("login:" + u.uid) ? 1 : 0);  // a user's first login, by email too
                return r;
            }
            case "user/guest_login": {
                String devi = String.valueOf(p.get("devi"));
                Integer uid = logins.get("guest:" + devi);
                User u = uid == null ? newUser("Guest") : users.get(uid);
                logins.put("guest:" + devi, u.uid);
                r.put("uid", u.uid);
                r.put("session", newSession(u.uid));
                return r;
            }
            case "user/verify_code": {
                String email = String.valueOf(p.get("email"));
                if (!email.contains("@")) return err(r, 6);
                if (!logins.containsKey("email:" + email)) return err(r, 5);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                System.out.println("verification code for " + email + ": " + code);
                return r;
            }
            case "user/reset_password": {
                String email = String.valueOf(p.get("email"));
                if (!logins.containsKey("email:" + email)) return err(r, 6);
                if (p.get("code") == null || !p.get("code").equals(codes.get(email))) return err(r, 5);
                codes.remove(email);
                users.get(logins.get("email:" + email)).pass = p.get("pass");
                return r;
            }
            case "stream/report":
                streamReports++;
                return r;
        }
        Integer uid = p.get("sid") == null ? null : sessions.get(p.get("sid"));
        if (uid == null || !String.valueOf(uid).equals(p.get("uid"))) return err(r, 5);
        User me = users.get(uid);
        switch (path) {
            // ---- account ----
            case "user/init":
                r.put("login_gold", me.loginGold);
                return r;
            case "user/push_token":
                me.pushToken = p.get("token");
                return r;
            case "user/check_email": {
                String email = String.valueOf(p.get("email"));
                if (!email.contains("@")) return err(r, 6);
                return logins.containsKey("email:" + email) ? err(r, 502) : r;
            }
            case "account/bind": {
                String platform = p.get("platform"), openid = p.get("openid");
                String key = "fb_mail".equals(platform) ? "email:" + openid : platform + ":" + p.get("token");
                Integer owner = logins.get(key);
                if (owner != null && owner != me.uid) return err(r, 502);
                logins.put(key, me.uid);
                if ("fb_mail".equals(platform)) {
                    me.email = openid;
                    me.pass = p.get("token");
                }
                bind(me.uid, platform, openid, p.get("token"), p.get("appid"), p.get("secret"));
                return r;
            }
            case "account/unbind": {
                Map<String, Object> b = bindings(me.uid).remove(p.get("platform"));
                if (b == null) return err(r, 8);
                if ("fb_mail".equals(p.get("platform"))) logins.remove("email:" + me.email);
                else logins.remove(p.get("platform") + ":" + b.get("token"));
                return r;
            }
            case "account/bindlist":
                r.put("bindlist", new ArrayList<Object>(bindings(me.uid).values()));
                return r;
            case "account/bind_details": {
                List<Object> list = new ArrayList<Object>();
                for (Map<String, Object> b : bindings(me.uid).values()) list.add(map("platform", b.get("platform"), "nick", b.get("openid")));
                r.put("bindlist", list);
                return r;
            }
            case "account/user_bindlist": {
                List<Object> list = new ArrayList<Object>();
                for (Map<String, Object> b : bindings(num(p, "touid")).values()) {
                    if ("facebook".equals(b.get("platform")) || "twitter".equals(b.get("platform"))) list.add(map("platform", b.get("platform"), "openid", b.get("openid")));
                }
                r.put("bindlist", list);
                return r;
            }
            // ---- profile ----
            case "user/info": {
                User u = users.get(num(p, "touid"));
                if (u == null) return err(r, 5);
                r.put("user", u(u));
                return r;
            }
            case "user/update":
                if (p.containsKey("nick") && (p.get("nick").trim().isEmpty() || p.get("nick").length() > 20)) return err(r, 6);
                if (p.containsKey("nick")) me.nick = p.get("nick").trim();
                if (p.containsKey("description")) me.description = p.get("description");
                if (p.containsKey("gender")) me.gender = num(p, "gender");
                r.put("user", u(me));
                return r;
            case "user/portrait": {
                if (body == null || body.length == 0) return err(r, 6);
                String name = "portrait_" + me.uid + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
                files.put(name, body);
                me.portrait = name;
                r.put("info", map("file_name", name));
                return r;
            }
            case "user/location":
                if (p.get("location") != null) me.location = p.get("location");
                return r;
            case "user/stats": {
                int id = num(p, "touid");
                r.put("num_followings", set(follows, id).size());
                r.put("num_followers", fans(id).size());
                r.put("records", records(id).size());
                return r;
            }
            case "user/numrelations": {
                int id = num(p, "touid");
                r.put("num_followers", fans(id).size());
                r.put("num_followings", set(follows, id).size());
                return r;
            }
            case "user/inout": {
                User u = users.get(num(p, "touid"));
                if (u == null) return err(r, 5);
                r.put("inout", map("gold", u.sent, "point", u.points));
                return r;
            }
            case "user/wealth":
                r.put("gold", me.diamonds);
                r.put("point", me.points);
                return r;
            case "user/search": {
                String q = String.valueOf(p.get("q")).toLowerCase();
                List<Object> found = new ArrayList<Object>();
                for (User u : users.values()) {
                    if (String.valueOf(u.uid).equals(q) || (!q.isEmpty() && u.nick.toLowerCase().contains(q))) {
                        found.add(map("user", u(u), "relation", relation(me.uid, u.uid), "live", current(u.uid) != null ? 1 : 0));
                    }
                }
                return page(r, found, p);
            }
            case "user/recommend": {
                List<User> list = new ArrayList<User>(users.values());
                Collections.sort(list, new Comparator<User>() {
                    public int compare(User a, User b) {
                        return fans(b.uid).size() - fans(a.uid).size();
                    }
                });
                List<Object> data = new ArrayList<Object>();
                for (User u : list) {
                    if (u.uid != me.uid && !set(follows, me.uid).contains(u.uid)) {
                        data.add(map("uid", u.uid, "nick", u.nick, "portrait", u.portrait, "gold", u.points, "follower", fans(u.uid).size()));
                    }
                }
                r.put("data", data);
                return r;
            }
            // ---- relations and blacklist ----
            case "relation/follow": {
                int to = num(p, "touid");
                if (to == me.uid) return err(r, 9);
                if (!users.containsKey(to)) return err(r, 5);
                if (set(blocks, to).contains(me.uid)) return err(r, 10);
                set(follows, me.uid).add(to);
                return r;
            }
            case "relation/follow_batch": {
                int done = 0;
                for (String s : String.valueOf(p.get("uids")).split(",")) {
                    int to = s.trim().matches("\\d+") ? Integer.parseInt(s.trim()) : 0;
                    if (to != me.uid && users.containsKey(to) && !set(blocks, to).contains(me.uid) && set(follows, me.uid).add(to)) done++;
                }
                r.put("done", done);
                return r;
            }
            case "relation/unfollow":
                set(follows, me.uid).remove(num(p, "touid"));
                return r;
            case "relation/get":
                r.put("relation", relation(me.uid, num(p, "touid")));
                return r;
            case "relation/followings":
                return userList(r, me, set(follows, num(p, "touid")), p);
            case "relation/fans":
                return userList(r, me, fans(num(p, "touid")), p);
            case "blacklist/add": {
                int to = num(p, "touid");
                if (to == me.uid) return err(r, 9);
                set(blocks, me.uid).add(to);
                set(follows, me.uid).remove(to);
                set(follows, to).remove(me.uid);
                return r;
            }
            case "blacklist/remove":
                set(blocks, me.uid).remove(num(p, "touid"));
                return r;
            case "blacklist/state": {
                List<Object> list = new ArrayList<Object>();
                for (String s : String.valueOf(p.get("uids")).split(",")) {
                    if (s.matches("\\d+")) list.add(map("uid", Integer.parseInt(s), "stat", set(blocks, me.uid).contains(Integer.parseInt(s)) ? "blacklist" : "normal"));
                }
                r.put("users", list);
                return r;
            }
            case "blacklist/list":
                if (num(p, "touid") != me.uid) return err(r, 11);
                return userList(r, me, set(blocks, me.uid), p);
            // ---- live lists ----
            case "live/hot":
            case "live/hot_top":
            case "live/new":
            case "live/focus": {
                List<Live> list = new ArrayList<Live>();
                for (Live l : lives.values()) {
                    if (l.status == 1 && !set(blocks, l.uid).contains(me.uid) && (!path.equals("live/focus") || set(follows, me.uid).contains(l.uid))) list.add(l);
                }
                final String order = path;
                Collections.sort(list, new Comparator<Live>() {
                    public int compare(Live a, Live b) {
                        if (order.equals("live/hot")) {
                            int c = online(b) - online(a);
                            return c != 0 ? c : b.goldNum - a.goldNum;
                        }
                        return order.equals("live/hot_top") ? b.goldNum - a.goldNum : Long.compare(b.started, a.started);
                    }
                });
                List<Object> out = new ArrayList<Object>();
                for (Live l : list.subList(0, Math.min(list.size(), p.containsKey("count") ? num(p, "count") : list.size()))) out.add(l(l, me));
                r.put("lives", out);
                return r;
            }
            case "record/focus": {
                List<Object> out = new ArrayList<Object>();
                for (Live l : records(0)) if (set(follows, me.uid).contains(l.uid)) out.add(rec(l, me, base));
                return slice(r, "records", out, p);
            }
            case "record/list": {
                List<Object> out = new ArrayList<Object>();
                for (Live l : records(num(p, "touid"))) out.add(rec(l, me, base));
                return slice(r, "records", out, p);
            }
            case "record/modules": {
                List<Live> byClicks = records(0);
                Collections.sort(byClicks, new Comparator<Live>() {
                    public int compare(Live a, Live b) {
                        return b.clicks - a.clicks;
                    }
                });
                List<Object> latest = new ArrayList<Object>(), watched = new ArrayList<Object>();
                for (Live l : records(0)) if (latest.size() < 10) latest.add(rec(l, me, base));
                for (Live l : byClicks) if (watched.size() < 10) watched.add(rec(l, me, base));
                long now = System.currentTimeMillis() / 1000;
                r.put("record_module", list(map("mid", 1, "m_name", "Latest replays", "msort", 4, "mcreate_time", now, "records", latest),
                        map("mid", 2, "m_name", "Most watched", "msort", 10, "mcreate_time", now, "records", watched)));
                return r;
            }
            case "live/by_user": {
                Live l = current(num(p, "touid"));
                for (Live x : lives.values()) if (l == null && x.uid == num(p, "touid") && x.status == 2 && !x.deleted) l = x;
                if (l != null) r.put("live", l(l, me));
                return r;
            }
            case "tag/list":
            case "tag/hot": {
                Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
                for (Live l : lives.values()) {
                    if ((l.status == 1 || (path.equals("tag/list") && l.status == 2 && !l.deleted))) {
                        for (String t : l.tags) counts.put(t, counts.containsKey(t) ? counts.get(t) + 1 : 1);
                    }
                }
                List<Object> tags = new ArrayList<Object>();
                int i = 0;
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    i++;
                    tags.add(map("id", "" + i, "name", e.getKey(), "num", "" + e.getValue(), "type", "0", "sort", "" + i, "country", ""));
                }
                r.put("tags", tags);
                return r;
            }
            case "live/tag_search":
            case "record/tag_search": {
                String tag = String.valueOf(p.get("tag")).replaceFirst("^#", "");
                boolean live = path.startsWith("live");
                List<Object> out = new ArrayList<Object>();
                for (Live l : lives.values()) {
                    if (l.tags.contains(tag) && (live ? l.status == 1 : l.status == 2 && !l.deleted)) out.add(live ? l(l, me) : rec(l, me, base));
                }
                r.put(live ? "lives" : "records", out);
                return r;
            }
            case "misc/speech": {
                List<Object> speech = new ArrayList<Object>();
                for (String s : SPEECH) speech.add(map("name", s));
                r.put("speech", speech);
                return r;
            }
            case "misc/ads": {
                // The banner shows the pages of what runs now: the ranking and, until claimed, the promotion.
                List<Object> ads = list(map("act_name", WebPages.title("rank"), "act_pic", "gift_4.png", "act_url", base + "/web/rank", "act_type", 4));
                if (!once.contains("claimed:" + me.uid)) ads.add(map("act_name", activity(base).get("title"), "act_pic", "gift_1.png", "act_url", base + "/web/hot_gift", "act_type", 4));
                r.put("data", ads);
                return r;
            }
            case "app/toplist_status":
                return r;
            case "pay/check_deposit":
                r.put("access", 1);
                return r;
            // ---- live room ----
            case "live/prepare": {
                if (me.ulevel < MIN_LIVE_LEVEL || me.liveBanUntil > System.currentTimeMillis()) {
                    r.put("code", me.ulevel < MIN_LIVE_LEVEL ? 412 : me.liveBanUntil == Long.MAX_VALUE ? 414 : 413);
                    return err(r, 50);
                }
                Live l = null;
                for (Live x : lives.values()) if (x.uid == me.uid && x.status == 0) l = x;
                if (l == null) {
                    l = new Live();
                    l.id = String.valueOf(nextLive);
                    l.uid = me.uid;
                    l.roomId = 1000 + nextLive;
                    l.group = 1 + nextLive++ % GROUPS;
                    lives.put(l.id, l);
                }
                r.put("liveid", l.id);
                r.put("group", l.group);
                r.put("roomid", l.roomId);
                return r;
            }
            case "live/start": {
                Live l = lives.get(p.get("liveid"));
                if (l == null || l.uid != me.uid || l.status == 2) return err(r, 14);
                l.status = 1;
                l.name = p.containsKey("name") ? p.get("name") : "";
                l.city = p.containsKey("city") ? p.get("city") : "";
                l.release = num(p, "release");
                l.started = l.keepalive = System.currentTimeMillis();
                Set<String> known = new HashSet<String>();
                for (Live x : lives.values()) known.addAll(x.tags);
                Matcher m = Pattern.compile("#?(\\w+)").matcher(l.name); // #word, or a word that is a known tag
                while (m.find()) if ((m.group().startsWith("#") || known.contains(m.group(1))) && !l.tags.contains(m.group(1))) l.tags.add(m.group(1));
                for (int fan : fans(me.uid)) {
                    Integer on = notifyPrefs.get(fan + ":" + me.uid);
                    if (users.get(fan).pushSwitch == 1 && (on == null || on == 1)) chat.push(fan, 2, gson.toJson(l(l, users.get(fan))));
                    if (users.get(fan).pushSwitch == 1 && (on == null || on == 1) && users.get(fan).pushToken != null)
                        pushes.add(new String[]{users.get(fan).pushToken, gson.toJson(map("type", 2, "msg", gson.toJson(l(l, users.get(fan)))))});
                }
                return r;
            }
            case "live/keepalive":
            case "live/stop":
            case "live/stream_status": {
                Live l = lives.get(p.get("liveid"));
                if (l == null || l.uid != me.uid) return err(r, 14);
                if (path.equals("live/keepalive")) l.keepalive = System.currentTimeMillis();
                if (path.equals("live/stream_status")) l.streamOk = num(p, "status") == 1;
                if (path.equals("live/stop") && l.status != 2) {
                    l.status = 2;
                    l.ended = System.currentTimeMillis();
                    chat.toRoom(l.id, me.uid, 14, gson.toJson(map("type", 14, "reason", "")));
                }
                return r;
            }
            case "live/status": {
                Live l = lives.get(p.get("liveid"));
                if (l == null) return err(r, 14);
                r.put("status", l.status);
                return r;
            }
            case "live/join": {
                Live l = lives.get(p.get("liveid"));
                if (l == null) return err(r, 14);
                if (num(p, "replay") == 1) {
                    l.clicks++;
                    l.replayViewers.add(me.uid);
                } else if (l.status == 1 && me.uid != l.uid) {
                    l.viewers.put(me.uid, System.currentTimeMillis());
                    l.unique.add(me.uid);
                }
                return r;
            }
            case "live/users":
            case "record/users": {
                Live l = lives.get(p.get("liveid"));
                if (l == null) return err(r, 14);
                List<Integer> ids = new ArrayList<Integer>();
                if (path.equals("live/users")) {
                    if (l.viewers.containsKey(me.uid)) l.viewers.put(me.uid, System.currentTimeMillis());
                    online(l);
                    ids.addAll(l.viewers.keySet());
                } else {
                    ids.addAll(l.replayViewers);
                }
                Collections.reverse(ids);
                List<Object> out = new ArrayList<Object>();
                for (int id : ids) out.add(u(users.get(id)));
                r.put("total", out.size());
                return slice(r, "users", out, p);
            }
            case "live/stats": {
                Live l = lives.get(p.get("liveid"));
                if (l == null) return err(r, 14);
                r.put("viewd_num", l.unique.size());
                r.put("gold_num", l.goldNum);
                return r;
            }
            case "room/manager_info": {
                int host = num(p, "touid"), q = num(p, "q_id");
                Live l = lives.get(p.get("liveid"));
                r.put("ismanger", set(managers, host).contains(q));
                r.put("isbantalk", l != null && l.talkBans.contains(q));
                r.put("isbanuser", set(blocks, host).contains(q));
                return r;
            }
            case "room/admin_set": {
                int id = num(p, "touid");
                if (!users.containsKey(id) || id == me.uid) return err(r, 9);
                for (Live l : lives.values()) if (l.uid == me.uid && l.status == 1 && l.talkBans.contains(id)) return err(r, 11);
                if (set(managers, me.uid).size() >= MAX_MANAGERS) return err(r, 12);
                set(managers, me.uid).add(id);
                return r;
            }
            case "room/admin_cancel":
                set(managers, me.uid).remove(num(p, "touid"));
                return r;
            case "room/admin_list":
                return userList(r, me, set(managers, num(p, "touid")), p);
            case "room/ban_talk": {
                Live l = lives.get(p.get("liveid"));
                if (l == null) return err(r, 14);
                if (l.uid != me.uid && !set(managers, l.uid).contains(me.uid)) return err(r, 16);
                if (num(p, "touid") == l.uid) return err(r, 9);
                l.talkBans.add(num(p, "touid"));
                return r;
            }
            case "live/share": {
                Matcher m = Pattern.compile("liveid=([^&]*)").matcher(String.valueOf(p.get("url")));
                String live = m.find() ? m.group(1) : String.valueOf(p.get("url"));
                r.put("gold", reward(me, "share:" + me.uid + ":" + live + ":" + day(), SHARE_GOLD));
                return r;
            }
            case "share/reward":
                r.put("gold", reward(me, "reward:" + me.uid + ":" + p.get("type") + ":" + day(), SHARE_GOLD / 2));
                return r;
            case "report/add":
                reports.add(p);
                return r;
            // ---- gifts and coins ----
            case "gift/list": {
                List<Object> gifts = new ArrayList<Object>();
                for (Gift g : GIFTS) gifts.add(gift(g));
                r.put("gifts", gifts);
                return r;
            }
            case "gift/barrage":
                r.put("gifts", list(gift(BARRAGE)));
                return r;
            case "gift/send": {
                Live l = lives.get(p.get("live_id"));
                Gift g = BARRAGE.id == num(p, "gift_id") ? BARRAGE : null;
                for (Gift x : GIFTS) if (x.id == num(p, "gift_id")) g = x;
                if (l == null || g == null) return err(r, 14);
                int to = num(p, "touid") == 0 ? l.uid : num(p, "touid");
                int count = g == BARRAGE ? 1 : Math.max(1, num(p, "count"));
                int cost = g.gold * count;
                String inv = me.uid + ":" + g.id;
                if (inventory.containsKey(inv) && inventory.get(inv) >= count) {
                    inventory.put(inv, inventory.get(inv) - count);
                } else if (me.diamonds < cost) {
                    r.put("gold", me.diamonds);
                    return err(r, 13);
                } else {
                    me.diamonds -= cost;
                }
                User receiver = users.get(to);
                if (receiver == null) return err(r, 5);
                me.sent += cost;
                receiver.points += cost;
                String key = to + ":" + me.uid;
                contributions.put(key, (contributions.containsKey(key) ? contributions.get(key) : 0) + cost);
                l.goldNum += cost;
                long tid = nextTransaction++;
                Map<String, Object> msg = map("fromUser", map("id", me.uid, "nick", me.nick, "portrait", me.portrait, "ulevel", me.ulevel),
                        "toUser", map("id", receiver.uid, "nick", receiver.nick, "portrait", receiver.portrait, "ulevel", receiver.ulevel),
                        "gift", gift(g), "count", count, "transaction_id", tid, "type", 11);
                l.msgs.add(gson.toJson(map("time", System.currentTimeMillis() - l.started, "user", me.uid, "type", 11, "msg", gson.toJson(msg))));
                r.put("transaction_id", tid);
                r.put("gold", me.diamonds);
                return r;
            }
            case "gift/contributors": {
                final int to = num(p, "touid");
                List<Integer> from = new ArrayList<Integer>();
                for (String k : contributions.keySet()) if (k.startsWith(to + ":")) from.add(Integer.parseInt(k.substring(k.indexOf(':') + 1)));
                Collections.sort(from, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        return contributions.get(to + ":" + b) - contributions.get(to + ":" + a);
                    }
                });
                List<Object> out = new ArrayList<Object>();
                for (int f : from) out.add(map("contribution", contributions.get(to + ":" + f), "user", u(users.get(f))));
                return slice(r, "contributions", out, p);
            }
            case "activity/hot_gift":
                if (once.contains("claimed:" + me.uid)) return err(r, 15);
                r.put("activity", activity(base));
                return r;
            case "activity/hot_gift_confirm": {
                if (!once.add("claimed:" + me.uid)) return err(r, 15);
                String inv = me.uid + ":" + ACTIVITY_GIFT;
                inventory.put(inv, (inventory.containsKey(inv) ? inventory.get(inv) : 0) + ACTIVITY_NUM);
                return r;
            }
            case "activity/room_gift": {
                Integer n = inventory.get(me.uid + ":" + ACTIVITY_GIFT);
                r.put("num", String.valueOf(n == null ? 0 : n));
                r.put("activity", activity(base));
                return r;
            }
            // ---- recharge ----
            case "pay/products": {
                List<Object> out = new ArrayList<Object>();
                for (Object[] pr : PRODUCTS) {
                    Map<String, Object> m = map("product", pr[0], "diamonds", pr[1], "usd", pr[2], "extra_diamonds", pr[3]);
                    if ("th_bluepay".equals(p.get("platform"))) m.put("price", (int) Math.round((Double) pr[2] * 35));
                    out.add(m);
                }
                r.put("products", out);
                return r;
            }
            case "pay/google_deposit": {
                Object[] product = null;
                for (Object[] pr : PRODUCTS) if (pr[0].equals(p.get("product_id"))) product = pr;
                if (product == null) return err(r, 300);
                if (!signedByPlay(String.valueOf(p.get("data")), p.get("signature"))) throw new Refused("purchase not signed by Play");
                String order;
                try {
                    JsonObject data = new JsonParser().parse(String.valueOf(p.get("data"))).getAsJsonObject();
                    order = data.has("orderId") ? data.get("orderId").getAsString() : data.get("purchaseToken").getAsString();
                } catch (RuntimeException e) {
                    return err(r, 301);
                }
                if (once.add("deposit:" + order)) me.diamonds += (Integer) product[1] + (Integer) product[3];
                r.put("gold", me.diamonds);
                return r;
            }
            case "pay/vn_card": {
                String pin = String.valueOf(p.get("pin")), serial = String.valueOf(p.get("serial"));
                Integer value = cards.get(pin + ":" + serial);
                if (value == null) {
                    r.put("tp_status", -10); // the carrier does not know the card (str_payment_verify_fail)
                    return err(r, 20);
                }
                if (!once.add("card:" + pin + ":" + serial)) {
                    r.put("tp_status", 3); // used already, under any provider (str_payment_uable_charged)
                    return err(r, 20);
                }
                me.diamonds += value;
                r.put("gold", value);
                r.put("currect_gold", me.diamonds);
                r.put("tp_status", 1);
                return r;
            }
            // ---- replays ----
            case "record/delete": {
                Live l = lives.get(p.get("id"));
                if (l == null || l.uid != me.uid || l.status != 2) return err(r, 14);
                l.deleted = true;
                return r;
            }
            // ---- notifications ----
            case "notify/status":
                r.put("stat", users.containsKey(num(p, "touid")) ? users.get(num(p, "touid")).pushSwitch : 0);
                return r;
            case "notify/switch":
                me.pushSwitch = num(p, "status") == 1 ? 1 : 0;
                return r;
            case "notify/enable":
            case "notify/disable":
                notifyPrefs.put(me.uid + ":" + num(p, "touid"), path.equals("notify/enable") ? 1 : 0);
                return r;
            case "notify/recent": {
                List<Integer> ids = new ArrayList<Integer>(set(follows, me.uid));
                Collections.sort(ids, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        return Long.compare(lastLive(b), lastLive(a));
                    }
                });
                List<Object> out = new ArrayList<Object>();
                for (int id : ids) {
                    Integer stat = notifyPrefs.get(me.uid + ":" + id);
                    out.add(map("user", u(users.get(id)), "relation", relation(me.uid, id), "stat", stat == null ? 1 : stat));
                }
                return slice(r, "users", out, p);
            }
            case "feedback":
                feedback.add(p);
                return r;
        }
        return err(r, 404);
    }

    // ---- helpers ----

    private User newUser(String nick) {
        User u = new User();
        u.uid = nextUid++;
        u.nick = nick == null ? "" : nick;
        users.put(u.uid, u);
        return u;
    }

    /** The user of a session (for the chat server): null when there is none, 0 when its account is gone. */
    synchronized Integer sessionUser(String sid) {
        Integer uid = sid == null ? null : sessions.get(sid);
        return uid == null ? null : users.containsKey(uid) ? uid : 0;
    }

    /** A message the chat server passed on in a live's room: a line of its replay chat file. */
    synchronized void roomMessage(String liveId, int uid, int type, String msg) {
        RoomMedia.record(lives.get(liveId), uid, type, msg, gson);
    }

    /** Whether the host or an admin banned the user from talking in the live. */
    synchronized boolean talkBanned(String liveId, int uid) {
        return lives.containsKey(liveId) && lives.get(liveId).talkBans.contains(uid);
    }

    /** A viewer's room connection ended: he no longer counts as watching. */
    synchronized void leftRoom(String liveId, int uid) {
        if (lives.containsKey(liveId)) lives.get(liveId).viewers.remove(uid);
    }

    private String newSession(int uid) {
        User u = users.get(uid);
        u.loginGold = u.welcomed ? 0 : WELCOME_GOLD;   // granted at this login: the welcome bonus at the first
        u.diamonds += u.loginGold;
        u.welcomed = true;
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, uid);
        return sid;
    }

    private void bind(int uid, String platform, String openid, String token, String appid, String secret) {
        bindings(uid).put(platform, map("create_time", System.currentTimeMillis() / 1000, "uid", uid, "openid", openid,
                "platform", platform, "register_ip", "", "token", token, "infos", "",
                "info", map("appid", appid, "secret", secret, "token", token, "accessToken", token)));
    }

    private Map<String, Map<String, Object>> bindings(int uid) {
        if (!bindings.containsKey(uid)) bindings.put(uid, new LinkedHashMap<String, Map<String, Object>>());
        return bindings.get(uid);
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> m, int key) {
        if (!m.containsKey(key)) m.put(key, new LinkedHashSet<Integer>());
        return m.get(key);
    }

    private Set<Integer> fans(int uid) {
        Set<Integer> out = new LinkedHashSet<Integer>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) if (e.getValue().contains(uid)) out.add(e.getKey());
        return out;
    }

    private String relation(int me, int other) {
        boolean out = set(follows, me).contains(other), in = set(follows, other).contains(me);
        return out && in ? "friend" : out ? "following" : in ? "follower" : "null";
    }

    private Live current(int uid) {
        for (Live l : lives.values()) if (l.uid == uid && l.status == 1) return l;
        return null;
    }

    private long lastLive(int uid) {
        long t = 0;
        for (Live l : lives.values()) if (l.uid == uid && l.status > 0) t = Math.max(t, l.status == 1 ? Long.MAX_VALUE : l.ended);
        return t;
    }

    /** Viewers seen in the last 30 s; older ones are dropped. */
    private int online(Live l) {
        long now = System.currentTimeMillis();
        l.viewers.values().removeIf(seen -> now - seen > 30000);
        return l.viewers.size();
    }

    /** Non-deleted records of a user (0: everybody's), newest first. */
    private List<Live> records(int uid) {
        List<Live> out = new ArrayList<Live>();
        for (Live l : lives.values()) if (l.status == 2 && !l.deleted && (uid == 0 || l.uid == uid)) out.add(0, l);
        return out;
    }

    private int reward(User me, String key, int gold) {
        if (!once.add(key)) return 0;
        me.diamonds += gold;
        return gold;
    }

    private static String day() {
        return String.valueOf(System.currentTimeMillis() / 86400000L);
    }

    private Map<String, Object> u(User u) {
        return map("uid", u.uid, "nick", u.nick, "gender", u.gender, "portrait", u.portrait, "description", u.description,
                "location", u.location, "ulevel", u.ulevel, "verified", 0, "verified_reason", "", "veri_info", "",
                "rank_veri", 0, "third_platform", "");
    }

    private Map<String, Object> l(Live l, User viewer) {
        return map("id", l.id, "name", l.name, "city", l.city, "image", l.image, "tag", l.tags.isEmpty() ? "" : l.tags.get(0),
                "online_users", l.status == 1 ? online(l) : 0, "group", l.group, "room_id", l.roomId, "status", l.status,
                "creator", u(users.get(l.uid)));
    }

    private Map<String, Object> rec(Live l, User viewer, String base) {
        Map<String, Object> m = l(l, viewer);
        m.put("create_time", l.started);
        m.put("click_users", l.clicks);
        m.put("msg_addr", base + "/files/replay/" + l.id + ".txt");
        m.put("stream_addr", list(RoomMedia.replayAddress(l, base)));
        m.put("starting_point", 0);
        return m;
    }

    private Map<String, Object> gift(Gift g) {
        return map("id", g.id, "gold", g.gold, "icon", "gift_" + g.id + ".png", "image", "gift_" + g.id + ".png", "name", g.name,
                "type", g.type, "exp", g.gold, "img_bag", "gift_" + g.id + ".zip");
    }

    private Map<String, Object> activity(String base) {
        long now = System.currentTimeMillis() / 1000;
        return map("aid", 1, "name", "Welcome roses", "title", "Free roses", "img_bag", "gift_1.zip", "img_bag_live", "gift_1.zip",
                "create_time", now, "start_time", now, "end_time", now + 86400, "gid", ACTIVITY_GIFT, "gold", GIFTS[0].gold, "url", base + "/web/hot_gift");
    }

    private Map<String, Object> userList(Map<String, Object> r, User me, Set<Integer> ids, Map<String, String> p) {
        List<Object> out = new ArrayList<Object>();
        for (int id : ids) if (users.containsKey(id)) out.add(map("user", u(users.get(id)), "relation", relation(me.uid, id)));
        return page(r, out, p);
    }

    private Map<String, Object> page(Map<String, Object> r, List<Object> all, Map<String, String> p) {
        r.put("start", num(p, "start"));
        r.put("total", all.size());
        return slice(r, "users", all, p);
    }

    private Map<String, Object> slice(Map<String, Object> r, String key, List<Object> all, Map<String, String> p) {
        int start = Math.min(all.size(), Math.max(0, num(p, "start")));
        int count = p.containsKey("count") ? num(p, "count") : all.size();
        r.put(key, new ArrayList<Object>(all.subList(start, Math.min(all.size(), start + count))));
        return r;
    }

    private byte[] file(String name, String base) {
        if (name.startsWith("replay/")) {
            Live l = lives.get(name.substring(7).replaceFirst("\\.txt$", ""));
            if (l == null) return null;
            StringBuilder sb = new StringBuilder();
            for (String line : l.msgs) sb.append(line).append('\n');
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (name.endsWith(".zip")) return RoomMedia.giftZip(name, GIFTS, activity(base));
        synchronized (this) {
            return files.get(name);
        }
    }

    private synchronized String page(String path, Map<String, String> p) {
        if (path.startsWith("share/")) {
            User u = users.get(num(p, "touid"));
            Live l = p.containsKey("liveid") ? lives.get(p.get("liveid")) : null;
            return "<html><body><h1>" + (u == null ? "" : esc(u.nick)) + "</h1><p>" + (l == null ? "" : esc(l.name)) + "</p></body></html>";
        }
        List<String[]> links = new ArrayList<String[]>();
        if (path.equals("web/rank")) {
            List<User> list = new ArrayList<User>(users.values());
            Collections.sort(list, new Comparator<User>() {
                public int compare(User a, User b) {
                    return b.points - a.points;
                }
            });
            for (User u : list) {
                Live l = current(u.uid);
                String who = "uid=" + u.uid + "&nick=" + enc(u.nick) + "&portrait=" + enc(u.portrait);
                if (l != null) links.add(new String[]{"liveapp://live_room?liveid=" + l.id + "&group=" + l.group + "&roomid=" + l.roomId + "&" + who, u.nick + " is live"});
                links.add(new String[]{"liveapp://personal?" + who, u.nick + ": " + u.points});
            }
        }
        return WebPages.page(path.substring(4), links);
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Play signs the purchase data (SHA1withRSA), the signature in base64. */
    private boolean signedByPlay(String data, String signature) {
        if (playKey == null || signature == null) return false;
        try {
            java.security.Signature rsa = java.security.Signature.getInstance("SHA1withRSA");
            rsa.initVerify(playKey);
            rsa.update(data.getBytes(StandardCharsets.UTF_8));
            return rsa.verify(java.util.Base64.getDecoder().decode(signature));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** A request the backend refuses with HTTP 403. */
    static class Refused extends RuntimeException {
        Refused(String why) {
            super(why);
        }
    }

    private static Map<String, Object> err(Map<String, Object> r, int code) {
        r.put("dm_error", code);
        return r;
    }

    private static Map<String, Object> addr(String host, int port) {
        return map("host", host, "port", port);
    }

    private static int num(Map<String, String> p, String key) {
        String v = p.get(key);
        return v != null && v.matches("-?\\d+") ? Integer.parseInt(v) : 0;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<Object>();
        Collections.addAll(l, items);
        return l;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<String, String>();
        if (q == null) return m;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            try {
                m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                m.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
