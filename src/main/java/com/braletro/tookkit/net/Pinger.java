/*
 * Measures how long a TCP connect to host and port takes. The name is resolved with
 * DnsResolver.resolveInThread, and the socket is opened and closed on that worker thread. The
 * delay in milliseconds, or -1 on any failure, goes to the listener through MainHandler, so the
 * listener must not be null.
 */
package com.braletro.tookkit.net;

import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

public class Pinger {

    public interface PingListener {
        public void onPing(String host, int delay);
    }

    private static HashMap<String, Object> cache = new HashMap<>();

    public void ping(final String host, final int port, final PingListener listener) {
        DnsResolver.resolveInThread(host, new DnsResolver.ResolveListener() {

            @Override
            public void onResolved(String hostName, InetAddress ia) {
                try {
                    long t1 = System.currentTimeMillis();
                    Socket socket = new Socket(ia, port);
                    long t2 = System.currentTimeMillis();
                    // Example: t1 = 1000 and t2 = 1042 give dt = 42; only the connect is timed,
                    // since the name was already resolved.
                    final int dt = (int)(t2 - t1);
                    socket.close();

                    MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("Ping", "ping:%s,%dms", new Object[]{host, dt});
                            listener.onPing(host, dt);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("Ping", "ping error," + e.toString());
                    MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 marks failure so listeners can tell it from a measured delay.
                            listener.onPing(host, -1);
                        }
                    });
                }
            }
        });
    }

}
