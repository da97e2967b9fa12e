package com.jalnovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.braletro.tookkit.MainHandler;
import com.jalnovik.player.PlayerEventListener;
import com.jalnovik.player.ijkplayer.IjkVideoView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StreamPlayerTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamThatFailsIsQueriedAgainThreeTimesThenReportsError() throws Exception {
        final AtomicInteger queries = new AtomicInteger();
        final String playUrl = "http://127.0.0.1:1/live/7.flv";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                queries.incrementAndGet();
                byte[] body = ("{\"result\":0,\"url\":\"" + playUrl + "\"}").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();

        // The stream errors 100 ms into playing, before any frame shows.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(playUrl)), info);

        MainHandler.init();
        final List<Integer> states = new ArrayList<>();
        StreamPlayer player = new StreamPlayer();
        player.setPlayerListener(new PlayerEventListener() {
            @Override
            public void onPlayerEvent(int state) {
                states.add(state);
            }
        });
        player.setVideoView(new IjkVideoView(RuntimeEnvironment.getApplication()));
        player.setStreamSources("http://127.0.0.1:" + server.getAddress().getPort()
                + "/stream/index.php?name=PlayStream&sessionid=live-7&streamname=7");
        player.connect();

        long end = System.currentTimeMillis() + 10000;
        while (!states.contains(2) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // 1 loading, 5 reconnecting: three new queries, then the error.
        assertEquals(Arrays.asList(1, 5, 1, 5, 1, 5, 1, 2), states);
        assertEquals(4, queries.get());
        player.disconnect();
    }
}
