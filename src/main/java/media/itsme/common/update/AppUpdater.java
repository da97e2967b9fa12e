/*
 * Checks a remote service for a newer app version, then downloads the update or opens it in a
 * browser. checkVersion asks ApiClient for version data and parses it into VersionInfo.
 * applyVersion then stores the reported url, so download and openInBrowser use it. download copies
 * that url to savePath on a new thread and reports progress, completion and errors through the
 * UpdateListener on that same thread. The url passed to the constructor is used until a version
 * check replaces it.
 */
package media.itsme.common.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import media.itsme.common.api.ApiClient;

import org.json.JSONObject;

/**
 * Class - 更新检查和应用程序升级下载助手
 *
 */
public class AppUpdater {
    private String url; //远程更新地址
    private String savePath; //本地存储路径

    /**
     * Percent step between onProgress calls.
     */
    private int progressStep = 2; //下载进度条步数
    private UpdateListener listener; //下载监听
    /**
     * Written on the download thread from the Content-Length header, and -1 when the server sends
     * none.
     */
    private int contentLength; //下载内容字节数

    public AppUpdater(String remote, String localSavePath) {
        url = remote;
        savePath = localSavePath;
    }

    /**
     * 下载文件
     */
    public void download() {
        // Does nothing, not even a listener call, when url is empty.
        if (!TextUtils.isEmpty(url)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    URL url;
                    try {
                        // The local variable hides the field of the same name, so the field is
                        // reached through AppUpdater.this.
                        url = new URL(AppUpdater.this.url);
                    } catch (MalformedURLException e) {
                        Logger.error("Download", "MalformedURLException:" + e);
                        return;
                    }
                    try {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setConnectTimeout(10 * 1000);
                        httpURLConnection.setReadTimeout(10 * 1000);
                        contentLength = httpURLConnection.getContentLength();
                        // Only 404 is treated as missing, and it is only logged with no listener
                        // call. Other error statuses reach getInputStream, which throws
                        // IOException, and that ends in onError.
                        if (httpURLConnection.getResponseCode() != 404) {
                            InputStream inputStream = httpURLConnection.getInputStream();
                            // Passing false overwrites any earlier file at savePath.
                            OutputStream outputStream = new FileOutputStream(savePath, false);
                            byte buffer[] = new byte[1024];
                            int readLength = 0;
                            long writtenLength = 0;
                            int progress = 0;
                            while ((readLength = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, readLength);
                                writtenLength += readLength;
                                // Reports once on the first chunk. After that it reports each time
                                // the written percentage reaches the last reported value plus one
                                // step, adding at most one step per chunk. Take a 100000-byte file
                                // read in 1024-byte chunks. The first read reports 2. At 4096
                                // bytes written, 4096*100/100000 is 4, and 4-2 >= 2, so 4 is
                                // reported.
                                if (progress == 0 || (writtenLength * 100l / contentLength) - progressStep >= progress) {
                                    progress += progressStep;
                                    if (listener != null) {
                                        listener.onProgress(progress);
                                    }
                                }
                            }
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                            inputStream.close();
                            outputStream.close();
                            // Called after both streams are closed, so the file is complete before
                            // the listener acts on it.
                            if (listener != null) {
                                listener.onDownloadComplete();
                            }
                        } else {
                            Logger.warn("Download", "httpURLConnection.getResponseCode() == 404");
                        }
                    } catch (IOException e) {
                        Logger.error("Download", "IOException:" + e);
                        if (listener != null) {
                            listener.onError(e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 跳转到浏览器下载apk
     * @param context
     */
    public void openInBrowser(Context context) {
        if (!TextUtils.isEmpty(url)) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            // Opens whatever url holds: the constructor value, or the one set by the last version
            // check.
            Uri content_url = Uri.parse(url);
            i.setData(content_url);
            context.startActivity(i);
        }
    }

    private void applyVersion(VersionInfo version) {
        if (version != null) {
            // Later download and openInBrowser calls use this url.
            url = version.appInfo.url;
            if (listener != null) {
                listener.onVersionChecked(version);
            }
        }
    }

    /**
     * 检测版本
     */
    public void checkVersion() {
        ApiClient.checkAppVersion(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response produces no listener call at all, while an error response passes
                // null.
                if (response != null) {
                    Logger.debug("Download", "checkVersion onResponse = %s", response.toString());
                    VersionInfo checkVersionModel = new VersionInfo();
                    checkVersionModel.fromJson(response);
                    applyVersion(checkVersionModel);
                }

            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                if (listener != null) {
                    // A null value tells the listener that the check failed.
                    listener.onVersionChecked(null);
                }
            }
        });
    }

    public void setListener(UpdateListener listern) {
        listener = listern;
    }

    /**
     * 接口 - 下载监听
     */
    public interface UpdateListener {
        /**
         * 下载文件进度
         * @param progress 文件进度
         */
        void onProgress(int progress);

        /**
         * 版本检测结果
         * @param update 更新内容
         */
        void onVersionChecked(VersionInfo update);

        /**
         * 下载错误
         * @param message 错误信息
         */
        void onError(String message);

        /**
         * 下载成功
         */
        void onDownloadComplete();
    }

    /**
     * 版本更新
     */
    public class VersionInfo {
        /**
         * Because VersionInfo is an inner class, it needs an AppUpdater instance, which
         * checkVersion's callback provides. These -1 defaults only last until fromJson runs,
         * because optInt gives 0 for missing keys.
         */
        public int versionCode = -1;     //文件版本号
        public int minVersionCode = -1;  //最小版本数
        public String appType = "";      //app类型
        public String appInfoJson = "";  //更新信息
        public AppInfo appInfo = new AppInfo();

        public class AppInfo {
            public String url = "";
            public String title = "";
            public String desc = "";
        }

        /**
         * app_info arrives as a JSON string and is parsed separately. When parsing gives null,
         * appInfo keeps its empty strings.
         */
        public final void fromJson(JSONObject object) {
            if (object != null) {
                versionCode = object.optInt("version_code");
                minVersionCode = object.optInt("min_ver_code");
                appType = object.optString("app_type");
                appInfoJson = object.optString("app_info");
                JSONObject info = JsonHelper.jsonFromString(appInfoJson);
                if (info != null) {
                    appInfo.url = info.optString("url");
                    appInfo.title = info.optString("title");
                    appInfo.desc = info.optString("desc");
                }
            }
        }
    }

}
