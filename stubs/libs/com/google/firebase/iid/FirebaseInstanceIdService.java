// Stand-in for Firebase Cloud Messaging (the old FirebaseInstanceIdService API is not served by any
// registry here). There is no Firebase server.
// A token refresh arrives as a start of the service (action com.google.firebase.INSTANCE_ID_EVENT).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
