/*
 * Publishes the same small video frame every 100 ms on two StreamPublishers, one to the app's RTMP
 * server and one to a loopback socket that never reads. Each publisher's video QoS counters feed
 * its own BitrateAdapter, and both adapters start at 600000. Updates made during the adapter's 10
 * s hold are skipped. After the hold, 16 updates are taken: after the 15th, both rates are
 * unchanged; after the 16th, the fully sent stream has risen and the stuck one has fallen.
 */
package sdk.miraeye.net;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import media.itsme.common.AppHost;

/**
 * BitrateAdapter's rule on the QoS counters (JNIQos) of two real publishes: one to the RTMP server,
 * which takes all it is sent, and one to a server that never answers, which takes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BitrateAdapterTest {
    /**
     * Waits up to 2 s for getStats(2) to exist and polls that CompositeQos so the counters are
     * fresh. It then returns getStats(1), which this test reads as the video counters.
     */
    private static QosStats video(StreamPublisher p) throws InterruptedException {
        for (int i = 0; i < 200 && p.getStats(2) == null; i++) Thread.sleep(10);
        ((CompositeQos) p.getStats(2)).poll();
        return p.getStats(1);
    }

    @Test
    public void afterItsHoldTwoWindowsAllSentRaiseAndTwoNothingSentLower() throws Exception {
        // The fast publish address comes from the itsme.rtmp property, which is read after
        // startServer.
        AppHost.startServer();
        // The socket is never accepted from or read, so the stuck publish sends nothing; the try
        // closes it after both publishers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StreamPublisher fast = StreamPublisher.create(1, Uri.parse("rtmp://" + System.getProperty("itsme.rtmp") + "/live/qos?token=t"), null);
            StreamPublisher stuck = StreamPublisher.create(1, Uri.parse("rtmp://127.0.0.1:" + silent.getLocalPort() + "/live/qos?token=t"), null);
            BitrateAdapter up = new BitrateAdapter(600000, 200000, 800000), down = new BitrateAdapter(600000, 200000, 800000);
            // 10_050_000_000 ns is 10.05 s, 50 ms past the 10 s hold.
            long holdEnds = System.nanoTime() + 10_050_000_000L;    // it holds its first rate for 10 s
            int upRate = 0, downRate = 0;
            // ts advances 100 each round, matching the 100 ms sleep, while sample only counts
            // rounds after the hold.
            for (int sample = 0, ts = 0; sample < 16; ts += 100) {
                byte[] frame = new byte[2000];
                frame[0] = 0x27;
                fast.sendVideo(ts, frame, 3000);
                stuck.sendVideo(ts, frame, 3000);
                Thread.sleep(100);
                QosStats sent = video(fast);
                // Re-reads for up to 100 × 10 ms until outgoingBytes reaches totalBytes, so each
                // fast sample shows everything sent.
                for (int i = 0; i < 100 && sent.outgoingBytes() < sent.totalBytes(); i++, Thread.sleep(10)) sent = video(fast);
                if (System.nanoTime() < holdEnds) continue;
                upRate = up.updateBitrate(sent);
                downRate = down.updateBitrate(video(stuck));
                if (++sample == 15) {
                    assertEquals(600000, upRate);   // a full window of 15 samples is one event: no change yet
                    assertEquals(600000, downRate);
                }
            }
            // After the 16th update, the rates are 600000 + 50000 for the fast stream and 600000 −
            // 200000 for the stuck one.
            assertEquals(650000, upRate);
            assertEquals(400000, downRate);
            fast.close();
            stuck.close();
        }
    }
}
