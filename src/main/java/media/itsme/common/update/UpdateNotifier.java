/*
 * Runs the in-app update flow on top of AppUpdater and receives its callbacks. checkUpdate runs at
 * most once per calendar day: it reads the installed version code and starts a version check.
 * onVersionChecked decides whether an update is needed and shows a dialog. Confirming either
 * downloads the APK to StoragePaths.apkPath and then launches the installer, or opens the url in a
 * browser and ends the process. Progress and errors from the download thread are posted to the
 * main thread, but completion runs on the download thread.
 */
package media.itsme.common.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;

import media.itsme.common.R;
import media.itsme.common.StoragePaths;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.receive.UpdateAppReceive;
import media.itsme.common.utils.DateUtils;
import media.itsme.common.utils.PrefsUtils;

/**
 * Class - 版本更新提示、下载通知及安装
 *
 */
public class UpdateNotifier implements AppUpdater.UpdateListener {
    /**
     * Used only as the notification title, and replaced by the last path segment of the update
     * url.
     */
    private String apkName = "app.apk"; //apk名称
    private String description = "www.app.example"; //通知内容文本
    private Context context;
    private AppUpdater updater;
    private NotificationManager notificationManager; //通知管理器
    private Notification.Builder builder; //通知构造器
    /**
     * Stays -1 if the package lookup fails or the day check returns early.
     */
    private int localVersionCode = -1;

    public UpdateNotifier(Context context, String remote) {
        this.context = context;
        updater = new AppUpdater(remote, StoragePaths.apkPath);
        updater.setListener(this);
    }

    /**
     * 显示通知
     */
    public void showNotification() {
        // Tapping the notification sends a broadcast to UpdateAppReceive.
        Intent notificationIntent = new Intent(context, UpdateAppReceive.class);
        //获取通知服务
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(context.getResources().getString(R.string.update_app_ticker) + "0%")
                .setContentInfo("0%").setOngoing(true).setAutoCancel(true)
                .setContentTitle(apkName)
                .setContentIntent(createPendingIntent(16, notificationIntent))
                .setContentText(description);
        // Every notification here uses id 0, so progress updates replace this one and
        // onDownloadComplete cancels it.
        notificationManager.notify(0, builder.build());
    }

    private PendingIntent createPendingIntent(int flag, Intent intent) {
        // The request code is fixed at 1, and the caller supplies the flag.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 1,
                intent, flag);
        return contentIntent;
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        // Builds the notification only once, so builder and notificationManager exist before the
        // first progress callback arrives.
        if (builder == null) {
            showNotification();
        }
        updater.download();
    }

    /**
     * 版本更新检测
     */
    public void checkUpdate() {
        String day = DateUtils.formatCurrentTime("yyyy-MM-dd");
        try {
            String saveDay = (String) PrefsUtils.get(context.getApplicationContext(),"KEY_UPDATE_CHECK_DAY","");
            // A matching date string means today's check has already run.
            if(day.equals(saveDay)){
                return;
            }
            localVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug("UpdateApp","localVersionCode :"+localVersionCode);
        updater.checkVersion();
        // Stored right after the request is sent and before any response, so a failed check still
        // counts for today.
        PrefsUtils.put(context.getApplicationContext(), "KEY_UPDATE_CHECK_DAY", day);
    }

    @Override
    public void onProgress(int progress) {
        // Called on the download thread, so the notification update is posted to the main thread.
        MainHandler.post(new ProgressRunnable(progress));

    }

    @Override
    public void onError(String why) {
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, why, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onDownloadComplete() {
        // Runs directly on the download thread. NEW_TASK is needed because context may not be an
        // Activity.
        notificationManager.cancel(0);
        // 安装apk
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(StoragePaths.apkPath)),
                "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    @Override
    public void onVersionChecked(final AppUpdater.VersionInfo version) {
        boolean needUpdate;
        if(version != null && version.appInfo != null){

            int min_version_Code = version.minVersionCode;
            int serviceVersionCode = version.versionCode;

            // A version below the minimum forces an update; otherwise an update is needed when the
            // local version is behind the server. With local 5, min 3 and server 7, the second
            // branch holds. With local 7 and server 7, neither holds. With local -1 and min 0,
            // neither holds either, so a failed lookup shows no dialog.
            if (localVersionCode != -1 &&  localVersionCode < min_version_Code) {
                needUpdate = true;
            } else if(localVersionCode >= min_version_Code && localVersionCode < serviceVersionCode){
                needUpdate = true;
            }else{
                needUpdate = false;
            }
            // 需要更新
            if(needUpdate){
                // 弹出更新提示
                if(!version.appInfo.url.equals("") && !version.appInfo.title.equals("") && !version.appInfo.desc.equals("")){
                    // Takes the text after the last slash, so a/b/name.apk gives name.apk. Without
                    // a slash, it is the whole url.
                    apkName = version.appInfo.url.substring(version.appInfo.url.lastIndexOf("/") + 1);
                    final DialogTips alertDialog = new DialogTips(context);
                    alertDialog.setTitles(version.appInfo.title);
                    alertDialog.setContent(version.appInfo.desc);
                    alertDialog.setPosBtnText(context.getResources().getString(R.string.button_update));
                    alertDialog.setPosCancelBtnText(context.getResources().getString(R.string.button_later));

                    alertDialog.registerCallBack(new DialogTips.IDialogTipCallBack() {

                        @Override
                        public void clickYesButton() {
                            // Any appType other than these two makes the confirm button do
                            // nothing.
                            if("APK_URL".equals(version.appType)){
                                Logger.debug("TAG_DEBUG_APP_UPGRATE", "clickYesButton : start download app");
                                startDownload();
                            }else if("WEB_URL".equals(version.appType)){
                                Logger.debug("TAG_DEBUG_APP_UPGRATE", "clickYesButton : WEB_URL");
                                updater.openInBrowser(context);
                                // 结束应用进程
                                alertDialog.dismiss();
                                // Kills this app's own process right after handing the url to the
                                // browser.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }

                        @Override
                        public void clickCancelButton() {
                            Logger.debug("TAG_DEBUG_APP_UPGRATE", "clickCancelButton");
                        }
                    });
                    alertDialog.show();
                } else {
                    Logger.debug("TAG_DEBUG_APP_UPGRATE", "version.appInfoObj.url = %s", version.appInfo.url);
                    Logger.debug("TAG_DEBUG_APP_UPGRATE", "version.appInfoObj.title = %s", version.appInfo.title);
                    Logger.debug("TAG_DEBUG_APP_UPGRATE", "version.appInfoObj.desc = %s", version.appInfo.desc);
                }
            }
        }
    }

    private class ProgressRunnable implements Runnable {

        private int progress;

        public ProgressRunnable(int progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            // Replaces the id-0 notification with progress out of 100. builder is already set
            // because startDownload built it before downloading.
            builder.setProgress(100, progress, false);
            builder.setContentTitle(apkName);
            builder.setTicker(context.getResources().getString(R.string.update_app_ticker) + progress + "%");
            builder.setContentText(description);
            builder.setContentInfo(progress + "%");
            notificationManager.notify(0, builder.build());
        }

    }

}
