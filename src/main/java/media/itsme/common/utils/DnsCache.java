/*
 * Lazy singleton whose init and refreshInBackground both start a named thread that resolves
 * Consts.host through DnsResolver.resolveAll. The caller never waits and gets no result back. A
 * null or empty host skips the lookup, and every call starts its own thread, so refreshes can
 * overlap.
 */
package media.itsme.common.utils;

import com.braletro.tookkit.net.DnsResolver;

import media.itsme.common.Consts;

/**
 * Resolves the API host ahead of the first request, on a background thread, and again after
 * every network change (addresses can differ between networks).
 */
public class DnsCache {

    private static DnsCache instance;

    public static synchronized DnsCache getInstance() {
        if (instance == null) {
            instance = new DnsCache();
        }
        return instance;
    }

    public void init() {
        refreshInBackground();
    }

    public void refreshInBackground() {
        final String host = Consts.host;
        if (host == null || host.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DnsResolver.resolveAll(host);
            }
        }, "DnsCache").start();
    }
}
