/*
 * Turns host names into address strings in three ways. resolveAll blocks and returns every
 * address, or the name itself on failure. resolveAsync and resolveInThread each start a new thread
 * and write successful results into a static cache from runnables posted to MainHandler, so
 * MainHandler.init must have run. resolveAsync reports both outcomes through MainHandler, while
 * resolveInThread calls the listener on its worker thread and posts only the cache write.
 */
package com.braletro.tookkit.net;

import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;

import java.net.InetAddress;
import java.util.HashMap;

public class DnsResolver {

    /**
     * Keys are lower-cased host names and values the last resolved address string; entries are
     * written only on the MainHandler thread.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();

    public static String[] resolveAll(String hostName) {
        String tmp[];
        try {
            InetAddress[] ips = InetAddress.getAllByName(hostName);
            tmp = new String[ips.length];
            for (int i = 0; i < ips.length; i++) {
                tmp[i] = ips[i].getHostAddress();
                Logger.info("DNS", "resolve:[%s]->%s", new Object[]{hostName, tmp[i]});
            }
        } catch (Exception e) {
            Logger.infoException("DNS", "resolve exeception", e);
            // Example: a failed lookup of "somehost" returns a one-element array holding
            // "somehost", so callers get the name back to try directly.
            tmp = new String[]{hostName};
        }
        return tmp;

    }

    public static void resolveAsync(final String hostname, final ResolveListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InetAddress ia = InetAddress.getByName(hostname);
                    if (ia != null) {
                        ia.getHostAddress();
                        // With no listener nothing is posted, so the address is neither logged nor
                        // cached.
                        if (listener != null) {
                            MainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // getByName(null) yields the loopback address, so a null name
                                    // can get here; it is then neither cached nor reported to the
                                    // listener.
                                    if (hostname != null) {

                                        String host = hostname.toLowerCase();
                                        String ip = ia.getHostAddress();
                                        Logger.info("DNS", "resolve:[%s]->%s", new Object[]{host, ip});

                                        cache.put(hostname.toLowerCase(), ia.getHostAddress());
                                        listener.onResolved(hostname, ia);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Logger.error("DNS", "resolve exception:" + hostname + ',' + e);
                    if (listener != null) {
                        MainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResolved(hostname, null);
                            }
                        });
                    }
                }
            }
        }

        ).start();
    }

    public static void resolveInThread(final String hostname, final ResolveListener listener) {

        // Rejected early because the posted cache write lower-cases the name.
        if (hostname == null) {
            Logger.warn("DNS", "resolveInThread,hostname null!");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress ia = InetAddress.getByName(hostname);
                    final String ip = ia.getHostAddress();
                    // Only the cache write goes through MainHandler; the listener below runs on
                    // this worker thread, possibly before the cache is updated.
                    MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cache.put(hostname.toLowerCase(), ip);
                        }
                    });

                    if (listener != null) {
                        listener.onResolved(hostname, ia);
                    }
                } catch (Exception e) {
                    // A failed lookup still reaches the listener, with a null address.
                    Logger.errorException("DNS", "resolve", e);
                    if (listener != null) {
                        listener.onResolved(hostname, null);
                    }
                }
            }
        }).start();
    }

    /**
     * ia is null when the lookup failed.
     */
    public interface ResolveListener {
        void onResolved(String hostName, InetAddress ia);
    }
}
