// Stand-in for the Kakao SDK (com.kakao, not served by any registry here). Sign-in always fails; logout completes.
package com.kakao.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session currentSession = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();

    public static Session getCurrentSession() {
        return currentSession;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** Sign-in is not available: every callback hears onSessionOpenFailed on the main thread. */
    public void open(AuthType authType, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ISessionCallback> copy;
                synchronized (Session.this) {
                    copy = new ArrayList<>(callbacks);
                }
                for (ISessionCallback callback : copy) {
                    callback.onSessionOpenFailed(new KakaoException("Kakao sign-in is not available"));
                }
            }
        });
    }

    /** The session never opens, so there is no token. */
    public String getAccessToken() {
        return null;
    }
}
