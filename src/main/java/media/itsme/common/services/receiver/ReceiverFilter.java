/*
 * Broadcast receiver that logs the action of whatever broadcast it gets and starts TurtleService
 * in response. The intent it sends carries nothing but the target class.
 */
package media.itsme.common.services.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.services.TurtleService;

public class ReceiverFilter extends BroadcastReceiver {
    public final static String TAG = "ReceiverFilter";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG,"onReceive:%s",action);
        Intent i = new Intent(context, TurtleService.class);
        context.startService(i);
    }
}
