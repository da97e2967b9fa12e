/*
 * On each broadcast, stores the current network type in the shared ScreenUtils.networkType field
 * and asks DnsCache to refresh in the background. When the type is "wifi", it has a new
 * NotificationController send its wifi notification.
 */
package media.itsme.common.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import media.itsme.common.utils.DnsCache;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.widget.view.notification.NotificationController;

public class NetReceive extends BroadcastReceiver {

    private static final String TAG = NetReceive.class.getName();

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The value is stored before the wifi check, so other readers of ScreenUtils.networkType
        // see the new type.
        ScreenUtils.networkType = NetworkUtils.getNetworkType(context);
        DnsCache.getInstance().refreshInBackground();
        if (ScreenUtils.networkType.equals("wifi")) {
            NotificationController activeNotify = new NotificationController(context);
            activeNotify.sendNotifyInWifi();
        }

    }

}
