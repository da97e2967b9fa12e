package media.itsme.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.activity.LaunchActivity;
import server.BackendServer;

/**
 * The host's part of a run under Robolectric: the stand-in backend (named to the app by the
 * itsme.host setting), a signed package as on a device, the launcher, and the activities the app
 * starts, each created from the intent that started it.
 */
public class AppHost {
    private static BackendServer server;
    private final List<Activity> activities = new ArrayList<Activity>();
    /** Intents the app handed to other apps (a share composer, LINE), in order. */
    public final List<Intent> outside = new ArrayList<Intent>();
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<Activity, Activity>();

    /** Before the Application is created, so that its ApiClient.init reads the setting. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("itsme.host", server.hostAndPort());
            System.setProperty("stats.url", "http://" + server.hostAndPort() + "/android/");
            System.setProperty("itsme.nodes", server.hostAndPort());
            System.setProperty("itsme.query", server.hostAndPort());
            startRtmp();    // before the app first asks for config/urls, which names it (the app keeps that answer)
        }
    }

    /** The mail the stand-in backend would have sent to this address: the code in it. */
    public static String mailedCode(String email) {
        return server.mailedCode(email);
    }

    /** The feedback the stand-in backend received. */
    public static java.util.List<java.util.Map<String, String>> feedback() {
        return server.feedback();
    }

    /** The stand-in backend itself, for a test's own calls on it. */
    public static BackendServer server() {
        return server;
    }

    /**
     * Before launch(), does the system's part of the app's bindService(TurtleService), which
     * Robolectric leaves undone (it connects with no binder): creates the service and hands its
     * binder to the app's connection. As in a fresh process, no IM client (BraleTro) is left
     * over from an earlier test: its thread is ended.
     */
    public static void bindImService() throws Exception {
        java.lang.reflect.Field inst = com.torvanix.BraleTro.class.getDeclaredField("g_inst");
        java.lang.reflect.Field thread = com.torvanix.BraleTro.class.getDeclaredField("_braleTroHandler");
        inst.setAccessible(true);
        thread.setAccessible(true);
        if (inst.get(null) != null) ((android.os.Handler) thread.get(inst.get(null))).getLooper().quit();
        inst.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, media.itsme.common.services.TurtleService.class);
        android.os.IBinder binder = Robolectric.buildService(media.itsme.common.services.TurtleService.class, bind).create().get().onBind(bind);
        for (android.content.ServiceConnection c : new ArrayList<android.content.ServiceConnection>(shadowOf(app).getBoundServiceConnections())) {
            c.onServiceConnected(bind.getComponent(), binder);
        }
    }

    /** A request to the backend from another client (another user's device); its JSON answer. */
    public static com.google.gson.JsonObject call(String path, String... params) throws java.io.IOException {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            q.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (java.io.Reader in = new java.io.InputStreamReader(new java.net.URL("http://" + server.hostAndPort() + "/index.php/" + path + q).openStream(), "UTF-8")) {
            return new com.google.gson.JsonParser().parse(in).getAsJsonObject();
        }
    }

    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> stream());
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET); // a normal permission: granted at install
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // its storage is there
        // A start is a fresh process: the app's session counters begin anew (the JVM keeps them between tests).
        media.itsme.common.utils.GlobalState.count = 0;
        media.itsme.common.utils.GlobalState.isActive = false;
        media.itsme.common.api.ApiToken.getInstance().setNotifyStatus(-1);   // the push switch is not known yet
        closeAll();
        org.robolectric.android.controller.ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class);
        running.add(launcher);
        activities.add(launcher.setup().get());
        return settle();
    }

    /** Screens any run started and not yet destroyed (they stay registered for the app's events until then). */
    private static final List<org.robolectric.android.controller.ActivityController<? extends Activity>> running =
            new ArrayList<org.robolectric.android.controller.ActivityController<? extends Activity>>();

    /** The app's process ends: each screen still there is destroyed, newest first (a live ends with its screen). */
    public static void closeAll() {
        for (int i = running.size() - 1; i >= 0; i--) {
            try {
                if (!running.get(i).get().isDestroyed()) running.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("(closing " + running.get(i).get() + ": " + e + ")");
            }
        }
        running.clear();
    }

    /** A stream as a device plays any address it is handed: ready at once, its first frame shown, 10 minutes long. */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo stream() {
        org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0);
        // At 1 ms: ShadowMediaPlayer fires only events after the position it starts from (0).
        info.scheduleInfoAtOffset(1, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return info;
    }

    /** Runs the main looper on (letting network replies in), starts what the app starts, returns the top screen. */
    public Activity settle() {
        return settle(40);
    }

    public Activity settle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Started for a result, as on a device: the new screen knows its caller, and its result goes back to it.
                Activity caller = top();
                ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) shadowOf(caller).getNextStartedActivityForResult();
                else caller = null;
                if (next.getComponent() == null) {
                    System.out.println("(an intent for another app: " + next + ")");
                    outside.add(next);
                    continue;
                }
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    org.robolectric.android.controller.ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next);
                    if (caller != null) {
                        shadowOf(started.get()).setCallingActivity(caller.getComponentName());
                        callers.put(started.get(), caller);
                    }
                    running.add(started);
                    activities.add(started.setup().get());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            for (Activity done : activities) {
                Activity caller = done.isFinishing() ? callers.remove(done) : null;
                if (caller != null) shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
        return top();
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    public Activity click(int id) {
        top().findViewById(id).performClick();
        return settle();
    }

    /** Signs up on the email sign-up screen, from the login screen; the screen the app then shows. */
    public Activity signUp(String nick, String email, String password) {
        click(R.id.btn_email);
        type(R.id.user_name_edit, nick);
        type(R.id.email_edit, email);
        type(R.id.password_edit, password);
        return click(R.id.ripple_layout_btn);
    }

    /** A new user from the app's start: the launch, then the email sign-up with a fresh address; the screen the app then shows. */
    public Activity signUp(String nick) {
        launch();
        return signUp(nick, nick.toLowerCase() + System.nanoTime() + "@example.com", "secret1");
    }

    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** The shown views of this id under v. */
    public static List<View> views(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Another user signed up and logged in on his own device: uid, session. */
    public static String[] user(String nick) throws java.io.IOException {
        String email = nick + System.nanoTime() + "@example.com";
        call("user/register", "email", email, "pass", "pw", "nick", nick);
        return login(email, "pw");
    }

    /** A seeded user (anna@example.com, ben@example.com) logged in on his own device: uid, session. */
    public static String[] seeded(String email) throws java.io.IOException {
        return login(email, "seed");
    }

    private static String[] login(String email, String password) throws java.io.IOException {
        com.google.gson.JsonObject in = call("user/login", "platform", "fb_mail", "openid", email, "access_token", password);
        return new String[]{in.get("uid").getAsString(), in.get("session").getAsString()};
    }

    /** The app's own session: uid, session. */
    public static String[] me() {
        return new String[]{"" + media.itsme.common.api.ApiToken.getUserId(), media.itsme.common.api.ApiToken.getToken()};
    }

    /** A request with that user's session (uid, session); its JSON answer. */
    public static com.google.gson.JsonObject as(String[] user, String path, String... params) throws java.io.IOException {
        String[] all = new String[params.length + 4];
        all[0] = "uid";
        all[1] = user[0];
        all[2] = "sid";
        all[3] = user[1];
        System.arraycopy(params, 0, all, 4, params.length);
        return call(path, all);
    }

    public static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * The device's gallery and crop screens, right after the app asked them for a result: a pick
     * (ACTION_PICK / GET_CONTENT) is answered with the file Uri of a small photo written to the
     * camera folder, a crop (com.android.camera.action.CROP) with the centre square of its image,
     * scaled to outputX and written to its EXTRA_OUTPUT. Then settles.
     */
    public Activity answerImagePicks() throws java.io.IOException {
        Activity app = top();
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            String action = String.valueOf(asked.intent.getAction());
            Intent result = new Intent();
            if (action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_GET_CONTENT)) {
                java.io.File photo = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "photo.png");
                photo.getParentFile().mkdirs();
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | 0x80);
                javax.imageio.ImageIO.write(img, "png", photo);
                result.setData(android.net.Uri.fromFile(photo));
            } else if (action.equals("com.android.camera.action.CROP")) {
                java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new java.io.File(asked.intent.getData().getPath()));
                int side = Math.min(src.getWidth(), src.getHeight()), size = asked.intent.getIntExtra("outputX", side);
                java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
                out.createGraphics().drawImage(src.getSubimage((src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side), 0, 0, size, size, null);
                javax.imageio.ImageIO.write(out, "png", new java.io.File(((android.net.Uri) asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
            } else {
                continue;
            }
            shadowOf(app).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, result);
        }
        return settle();
    }

    private static java.io.File rtmpDir;

    /**
     * The RTMP server (stubs/rtmp/nginx.conf: Debian's nginx with its rtmp module) on a free port of
     * 127.0.0.1, once per JVM, stopped at its exit; the backend names it (setting itsme.rtmp).
     * Returns the folder it records each stream to (record/<stream>.flv, then <stream>_<live id>.flv).
     */
    public static synchronized java.io.File startRtmp() throws Exception {
        if (rtmpDir == null) {
            java.io.File dir = java.nio.file.Files.createTempDirectory("rtmp").toFile();
            new java.io.File(dir, "record").mkdir();
            int port;
            try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            String conf = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/rtmp/nginx.conf")), "UTF-8");
            java.nio.file.Files.write(new java.io.File(dir, "nginx.conf").toPath(),
                    conf.replace("@DIR@", dir.getPath()).replace("@STUBS@", new java.io.File("stubs/rtmp").getAbsolutePath()).replace("@PORT@", String.valueOf(port)).getBytes("UTF-8"));
            final Process nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-e", dir + "/error.log", "-c", dir + "/nginx.conf")
                    .redirectErrorStream(true).redirectOutput(new java.io.File(dir, "out.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(nginx::destroy));
            for (int i = 0; i < 100; i++) {
                try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (java.io.IOException e) {
                    Thread.sleep(50);
                }
            }
            System.setProperty("itsme.rtmp", "127.0.0.1:" + port);
            rtmpDir = new java.io.File(dir, "record");
        }
        return rtmpDir;
    }

    /** The device's cameras: 0 at the back, 1 at the front, as Robolectric's ShadowCamera has them, each with a torch. */
    public static void cameras() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo(), front = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {    // each has a light that can stay on (torch)
            android.hardware.Camera c = android.hardware.Camera.open(id);
            cameraSettings[id] = c.getParameters();
            shadowOf(cameraSettings[id]).setSupportedFlashModes("off", "torch");
            c.release();
        }
    }

    /** The settings of each camera as the device holds them (every opening of it shares them). */
    public static final android.hardware.Camera.Parameters[] cameraSettings = new android.hardware.Camera.Parameters[2];

    /**
     * The device's microphone (robolectric.properties names it for every test): it hears a 440 Hz tone,
     * read as 16-bit stereo at the pace it is heard. It takes AudioRecord's part from ShadowAudioRecord,
     * whose minimum buffer for 44100 Hz stereo (22050 bytes) is no whole number of frames, which
     * AudioRecord then refuses.
     */
    @org.robolectric.annotation.Implements(android.media.AudioRecord.class)
    public static class Microphone {
        /** While set, the microphone takes no 44100 Hz stereo, as some devices' do not. */
        public static boolean refusing;
        /** The recording the app started last. */
        public static android.media.AudioRecord last;
        @org.robolectric.annotation.RealObject
        private android.media.AudioRecord real;
        private long start, frames;

        @org.robolectric.annotation.Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return refusing ? android.media.AudioRecord.ERROR_BAD_VALUE : sampleRate / 4 * channels * 2;
        }

        @org.robolectric.annotation.Implementation
        protected int native_start(int syncEvent, int sessionId) {
            last = real;
            start = System.nanoTime();
            frames = 0;
            return 0;
        }

        @org.robolectric.annotation.Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            int n = size / 4;
            long due = start + (frames + n) * 1000000000L / 44100 - System.nanoTime();
            if (due > 0) {
                try {
                    Thread.sleep(due / 1000000, (int) (due % 1000000));
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            for (int i = 0; i < n; i++, frames++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / 44100));
                for (int c = 0; c < 4; c += 2) {
                    data[offset + i * 4 + c] = (byte) v;
                    data[offset + i * 4 + c + 1] = (byte) (v >> 8);
                }
            }
            return n * 4;
        }
    }
}
