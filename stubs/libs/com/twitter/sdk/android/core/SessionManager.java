// Stand-in for the Twitter kit (com.twitter.sdk.android, not served by any registry here). It never signs in.
package com.twitter.sdk.android.core;

public interface SessionManager<T> {
    T getActiveSession();
}
