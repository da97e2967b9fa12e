/*
 * Fetches the gift list from the server, queues every gift, and downloads each gift's zip archive
 * one at a time. loadGiftData reuses a cached JSON response when one exists and otherwise requests
 * the list with delayed retries. handleGiftResponse turns the 'gifts' array into a queue, and
 * downloadNextGift walks it, with each finished download calling downloadNextGift again. The queue
 * and the in-room and in-app flags are static, so the walk stops while the user is in a live room
 * or out of the app, and a later call to downloadNextGift resumes with the same gift.
 */
package media.itsme.common.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import media.itsme.common.Consts;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.model.GiftInfoModel;
import media.itsme.common.model.chat.GiftMsgInfoModel;
import media.itsme.common.playlist.GiftCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftDownloader {
    private static GiftDownloader instance = null;
    /**
     * Downloads run only while inApp is true and inRoom is false. inApp starts false, so
     * setInApp(true) must come before loading or the walk stops at once.
     */
    private static boolean inRoom = false;
    private static boolean inApp = false;
    private static ConcurrentLinkedQueue<GiftInfoModel> pendingGifts = null;
    private GiftDataCallback dataCallback = new GiftDataCallback();
    private int retryCount;

    class GiftDataCallback implements ApiClient.ApiCallback {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                // A success resets the counter, so a later failure gets the full number of
                // retries.
                retryCount = 0;
                handleGiftResponse(response);
                Log.i("GiftDownload", "Json数据初始设置");
            }
        }

        @Override
        public void onErrorResponse(int code, String exceptionMessage) {
            retryCount++;
            Log.i("GiftDownload", "Json数据初始设置失败，exceptionMessage:" + exceptionMessage);
            // Each retry waits one second longer than the last (1 s, 2 s, ...) until
            // Consts.retryCount failures, after which nothing more is requested. new Handler()
            // needs a Looper on the calling thread.
            if (retryCount < Consts.retryCount) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ApiClient.getGiftList(dataCallback);
                    }
                }, 1000 * retryCount);
            }
        }
    }

    private GiftDownloader() {
    }

    public static GiftDownloader getInstance() {
        if (instance == null) {
            instance = new GiftDownloader();
            // The gift directory is deleted only when the singleton is created, which includes the
            // first call after release().
            clearGiftCache();
        }
        return instance;
    }

    public static void clearGiftCache() {
        // Every '.' in the path is removed, so the '.gift' segment becomes 'gift', and the deleted
        // directory is that dotless path.
        String path = GiftResourceHelper.giftRootPath.replace(".", "");
        File file = new File(path);
        if (file.exists()) {
            FileUtils.deleteFile(file);
        }
    }

    public void setInRoom(boolean inRoom) {
        GiftDownloader.inRoom = inRoom;
    }

    public void setInApp(boolean inApp) {
        GiftDownloader.inApp = inApp;
    }

    public void loadGiftData() {
        if (GiftCache.jsonOne != null) {
            handleGiftResponse(GiftCache.jsonOne);
            Log.i("GiftDownload", "Json数据初始不为空");
        } else {
            ApiClient.getGiftList(dataCallback);
        }
    }

    private void handleGiftResponse(JSONObject response) {
        JSONArray jsonArray = response.optJSONArray("gifts");
        if (jsonArray != null) {
            // The response is cached only when it carries a 'gifts' array.
            GiftCache.jsonOne = response;
            Log.i("GiftDownload", "礼物资源包数量：" + jsonArray.length());

            ArrayList<GiftInfoModel> giftList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                GiftInfoModel giftInfo = GiftInfoModel.fromJson(obj);
                giftList.add(giftInfo);
            }
            if (!giftList.isEmpty()) {
                // A new queue replaces any earlier one, so a second response restarts the walk
                // from its first gift.
                pendingGifts = new ConcurrentLinkedQueue<>();
                for (GiftInfoModel giftInfo : giftList) {
                    pendingGifts.add(giftInfo);
                }
                downloadNextGift();
            }
        }
    }


    public void downloadNextGift() {
        if (pendingGifts != null && !pendingGifts.isEmpty()) {
            // Both checks run before poll(), so a gift that is not started stays at the head of
            // the queue.
            if (inRoom) {
                Log.i("GiftDownload", "进入直播间，停止下载礼物压缩包");
                return;
            }
            if (!inApp) {
                Log.i("GiftDownload", "应用已经退出，停止下载礼物压缩包");
                return;
            }
            final GiftInfoModel info = pendingGifts.poll();
            Log.i("GiftDownload", "开始下载下一个礼物压缩包");
            if (info != null && !TextUtils.isEmpty(info.img_bag)) {
                String giftName = info.img_bag;
                // The folder is the zip name without its last extension: 'rose.zip' gives the
                // folder 'rose', and 'a.b.zip' gives 'a.b'.
                if (giftName.contains(".")) {
                    giftName = giftName.substring(0, giftName.lastIndexOf("."));
                }
                if (!GiftResourceHelper.isGiftFolderExist(giftName)) {
                    if (!GiftResourceHelper.isGiftZipExist(info.img_bag)) {
                        String zipUrl = ImageUrls.getGiftZipUrl(info.img_bag);
                        Log.i("GiftDownload", "RoomGiftViewController downloadGiftZip");
                        // The chain continues only from this listener, so gifts download strictly
                        // one after another, and a failed download is not tried again.
                        GiftResourceHelper.downloadGiftZip(null, zipUrl, new GiftResourceHelper.ZipExtractListener() {
                            @Override
                            public void onUpZipFileListener(GiftMsgInfoModel giftmessage, boolean result) {
                                if (BuildConfig.isDebug) {
                                    Log.i("GiftDownload", "downLoadGiftImage onUpZipFileListener result:" + result);
                                }
                                downloadNextGift();
                            }
                        });
                    } else {
                        if (BuildConfig.isDebug) {
                            Log.i("GiftDownload", "压缩包已经存在,继续判断下一个");
                        }
                        downloadNextGift();
                    }
                } else {
                    if (BuildConfig.isDebug) {
                        Log.i("GiftDownload", "图片已经存在,继续判断下一个");
                    }
                    downloadNextGift();
                }
            } else {
                // 没有压缩包的礼物直接跳过
                downloadNextGift();
            }
        }
    }

    public void release(){
        // After release, pending callbacks see a null queue and stop, and the next getInstance()
        // builds a fresh instance and clears the cache again.
        if (pendingGifts != null) {
            pendingGifts.clear();
            pendingGifts = null;
        }
        if (instance != null){
            instance = null;
        }
    }
}
