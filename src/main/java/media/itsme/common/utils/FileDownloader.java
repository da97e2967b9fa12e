/*
 * Downloads a URL into a folder on a new background thread, one thread per call. The file is named
 * after the last path segment of the URL. Any existing file with that name is deleted before the
 * download, and the partial file is deleted if the download fails. The optional listener is told
 * the outcome after the streams are closed.
 */
package media.itsme.common.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件异步下载
 */
public class FileDownloader {

    /**
     * 下载回调接口
     */
    public interface DownloadListener{
        /**
         * 下载结束
         * @param isSuccess 是否下载成功
         */
        public void onFinished(boolean isSuccess);
    }

    private static String TAG = "AsyncFileDownload";

    /**
     * 异步下载文件
     * @param folderPath 文件保存路径
     * @param downUrl 文件url
     * @param downloadListener 下载结果回调
     */
    public static void downloadFile(final String folderPath,
                                    final String downUrl,
                                    final DownloadListener downloadListener) {

        // When either argument is empty, the method returns at once and the listener is never
        // called.
        if (TextUtils.isEmpty(downUrl) || TextUtils.isEmpty(folderPath)) {
            return;
        }
        //开始
        new Thread(new Runnable() {
            // Held as a field of the Runnable so the catch block and the final callback see the
            // same flag.
            boolean isSuccess = false;

            @Override
            public void run() {
                //根据url获取文件名
                String filename = downUrl;
                if (downUrl.contains("/")) filename = downUrl.substring(downUrl.lastIndexOf("/") + 1);

                // folderPath is joined directly to the filename, so it must already end with a
                // path separator.
                File file = new File(folderPath + filename);
                //先删除
                if (file.exists()) {
                    file.delete();
                }

                Log.v(TAG, "开始下载：" + downUrl);

                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    URL url = new URL(downUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 10 seconds; a timeout lands in the
                    // catch block and counts as failure.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    is = conn.getInputStream();
                    byte[] buff = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buff)) != -1) {
                        // Only the len bytes read this time are written, so the last, shorter
                        // chunk adds no stale bytes from buff.
                        byte[] temp = new byte[len];
                        System.arraycopy(buff, 0, temp, 0, len);
                        fos.write(temp);
                    }
                    isSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed download leaves no partial file behind.
                    file.delete();
                } finally {
                    //关闭流
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            file.delete();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            file.delete();
                        }
                    }
                }

                Log.v(TAG, "结束下载：" + downUrl);

                if (downloadListener != null) {
                    // The callback runs on the download thread, not on the UI thread.
                    downloadListener.onFinished(isSuccess);
                }
            }
        }).start();
    }
}
