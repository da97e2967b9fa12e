/*
 * On a battery-change broadcast, stores the reported battery level in ScreenUtils.batteryLevel.
 * Any other broadcast makes it start and bind SupportService through SupportServiceUtil.
 */
package media.itsme.common.services.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.utils.ScreenUtils;

public class SupportReceiver extends BroadcastReceiver {
    public final static String TAG = "SupportReceiver";

    public SupportReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG, "onReceive:%s", action);
        // The raw level is stored without dividing by scale. With level 45 and scale 200, the
        // stored value is 45, not 22.
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int current = intent.getExtras().getInt("level");// 获得当前电量
            int total = intent.getExtras().getInt("scale");// 获得总电量
            Logger.logMessage(TAG,"current:"+current+"; total:"+total);
            ScreenUtils.batteryLevel = current;
        } else {
            // A receiver's own context may not bind to services, so the application context is
            // passed instead.
            SupportServiceUtil.bindToService(context.getApplicationContext());
        }
    }
}
