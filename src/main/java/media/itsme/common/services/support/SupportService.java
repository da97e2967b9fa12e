/*
 * Service that reports app-activity data to the server every four hours through a Handler loop.
 * onCreate builds the handler and posts the first report after the delay. Each handled message
 * sends the data and reschedules itself, and onDestroy removes the pending message. START_STICKY
 * asks the system to recreate the service after killing it, which restarts the cycle.
 */
package media.itsme.common.services.support;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;

public class SupportService extends Service {

    /**
     * 内部服务，报告app打开信息
     */

    private String TAG = "SupportService";
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours between reports.
     */
    private long delayTime = 4 * 60 * 60 * 1000L;

    private Handler mHandler = null;

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread running onCreate, which is the
        // main thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_REPORT_ACTIVITY:
                        Logger.log(TAG, "report APP_ACTIVE_DATA..");
                        sendActiveData();
                        // Rescheduling after each send keeps a single pending message, so reports
                        // stay one delay apart.
                        mHandler.sendEmptyMessageDelayed(MSG_WHAT_REPORT_ACTIVITY, delayTime);
                        break;
                }
            }
        };

    }

    private void sendActiveData() {

        try {
            // Exceptions are caught and reported here, so a failed send does not stop the
            // reschedule in handleMessage.
            ProtocolClient.sendPostRequest(ProtocolClient.APP_ACTIVE_DATA, ProtocolUtils.getAppActiveData(true), null);
        } catch (Exception e) {
            e.printStackTrace();
            ProtocolClient.exceptionReportRequest(e);
        }
    }

    private final int MSG_WHAT_REPORT_ACTIVITY = 1;

    public SupportService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");
        initHandler();
        //定时上报APP数据
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_REPORT_ACTIVITY, delayTime);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(TAG, "onBind");

        // This Binder offers no methods to call; binding only holds a connection to the service.
        Binder b = new Binder();

        return b;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        if (mHandler != null) {
            mHandler.removeMessages(MSG_WHAT_REPORT_ACTIVITY);
        }
        mHandler = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log(TAG, "onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand");
        return Service.START_STICKY;
    }
}
