/*
 * Bound service that hands clients a BraleTroBinder wrapping the object from BraleTro.inst().
 * Creation, start and destruction are only logged.
 */
package media.itsme.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.braletro.tookkit.log.Logger;
import com.torvanix.BraleTro;

public class TurtleService extends Service {

    public final static String TAG = "TurtleService";
    protected BraleTroBinder _apiWrap;

    public TurtleService() {
    }

    @Override
    public void onCreate() {
        Logger.log(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(TAG, "onBind");
        // Created on the first bind and then reused, so every bind during this service instance's
        // life receives the same binder.
        if (_apiWrap == null) {
            _apiWrap = new BraleTroBinder(BraleTro.inst());
        }
        return _apiWrap;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fixed at -1 and used only in the log line.
        int longState = -1;
        Logger.log(TAG, "onStartCommand,flags:%d,startId:%d,longState:%d", flags, startId, longState);
        return super.onStartCommand(intent, flags, startId);
    }
}
