/*
 * Starts and binds SupportService, tracking the binding in a static flag. bindToService starts the
 * service so it survives unbinding, then binds it through the static ServiceBinder. The flag comes
 * from bindService's return value and is later updated by the connection callbacks: true on
 * connect, false on disconnect.
 */
package media.itsme.common.services.support;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.braletro.tookkit.log.Logger;

import java.util.List;

public class SupportServiceUtil {

    private static String TAG = "SupportServiceUtil";
    private static ServiceBinder sConn = null;
    private static boolean isBinedService = false;

    public static boolean isIsBinedService() {
        return isBinedService;
    }

    /**
     * 启动并绑定SupportService，已绑定时直接返回
     *
     * @param context
     */
    public static boolean bindToService(Context context) {
        Logger.log(TAG, "common service bindToService-->" + isBinedService);

        isServiceRunning(context, SupportService.class.getName());

        // While the flag is true, calls return at once. After a disconnect clears it, the next
        // call starts and binds again with a new connection object.
        if (!isBinedService) {
            context.startService(new Intent(context, SupportService.class));
            sConn = new ServiceBinder();
            Intent ii = new Intent(context, SupportService.class);
            // bindService reports only whether the bind request was accepted, so the flag can be
            // true before onServiceConnected arrives.
            isBinedService = context.bindService(ii, sConn, Context.BIND_AUTO_CREATE);
        }

        return isBinedService;
    }

    /**
     * check whether the service is running
     *
     * @param context
     * @param serviceName
     * @return
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service the manager will list. Matching is by
        // full class name, as produced by SupportService.class.getName().
        List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceInfos) {
            if (runningServiceInfo.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    private static class ServiceBinder implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Logger.log(TAG, "common service onServiceConnected-->" + className.getClassName());

            try {
                isBinedService = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.log(TAG, "common service onServiceDisconnected-->"
                    + className.getClassName());
            isBinedService = false;

        }
    }


}
