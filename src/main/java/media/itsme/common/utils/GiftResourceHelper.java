/*
 * Manages gift animation resources under one root directory. It checks whether a gift's zip or
 * extracted images are present, downloads and extracts zips, reads a gift's JSON config, and turns
 * its image frames into a looping AnimationDrawable. Every path built from a gift or file name
 * passes isInsideGiftRoot first, and any path that resolves outside the root is treated as absent,
 * empty or failed. A gift's zip 'name.ext' lives directly in the root and extracts into the folder
 * 'name' beside it, which is where listGiftImages and loadGiftJson look.
 */
package media.itsme.common.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import media.itsme.common.config.BuildConfig;
import media.itsme.common.model.chat.GiftMsgInfoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftResourceHelper {

    /**
     * The path ends with a separator, so gift and file names are appended directly.
     */
    public static String giftRootPath = FileUtils.getRootPath() + "/itsme/.gift/";

    private static void logDebug(String msg) {
        if (BuildConfig.isDebug) {
            com.braletro.tookkit.log.Logger.debug("GiftResourcesHelper", "" + msg);
        }
    }

    private static boolean isInsideGiftRoot(File file) {
        try {
            String root = new File(giftRootPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve '..' and links, so a name such as '../../y' cannot pass. The
            // separator is appended so that a sibling such as '.gift2' does not match as a prefix.
            // The root itself counts as inside, and an IOException counts as outside.
            return target.equals(root) || target.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 判断礼物文件夹中是否已有图片，如果存在，就不再下载
     */
    public static boolean isGiftFolderExist(String giftName) {
        logDebug("isExistGift folderPath+giftName=" + giftRootPath + giftName);
        boolean result = false;
        File wxfileDir = new File(giftRootPath + giftName);
        if (isInsideGiftRoot(wxfileDir) && wxfileDir.exists()) {
            // list() gives null when the path is not a directory, which leaves the result false.
            // Only a .jpg or .png file, in any letter case, makes the folder count as present.
            String[] filenames = wxfileDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return isJpg(filename) || isPng(filename);
                }

                public boolean isJpg(String name) {
                    return name.toLowerCase().endsWith(".jpg");
                }

                public boolean isPng(String name) {
                    return name.toLowerCase().endsWith(".png");
                }
            });
            if (filenames != null && filenames.length > 0) {
                result = true;
            }
        }
        return result;
    }


    /**
     * 判断压缩包是否已经下载
     */
    public static boolean isGiftZipExist(String giftFileZipName) {
        File file = new File(giftRootPath + giftFileZipName);
        logDebug("isExistGiftZip  =" + giftRootPath + giftFileZipName);
        // The containment check runs first, so a name that escapes the root reports false even if
        // such a file exists.
        return isInsideGiftRoot(file) && file.exists();
    }

    public static JSONObject loadGiftJson(String giftFolderName, String jsonName) {
        JSONObject pd = null;
        try {
            // Returns null when the path escapes the root or the text is not valid JSON.
            String filePath = giftRootPath + giftFolderName + "/" + jsonName + ".json";
            if (!isInsideGiftRoot(new File(filePath))) {
                return null;
            }
            String data = FileUtils.readFile(filePath);
            logDebug("getGiftJsonStringConfig filePath=" + filePath + "; data=" + data);
            pd = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pd;
    }

    public interface ZipExtractListener{
        void onUpZipFileListener(GiftMsgInfoModel giftmessage, boolean result);
    }

    public static void unzipGiftAsync(final GiftMsgInfoModel giftmessage,
                                      final String giftFileZipName,
                                      final ZipExtractListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call runs on a new thread, and the listener is called on that thread, not
                // on the caller's.
                File giftFileZip = new File(giftRootPath + giftFileZipName);
                String giftFloder = giftRootPath + giftFileZip.getName();
                // The folder is the zip file name without its last extension. If the name has no
                // dot, the last dot found is the one in '.gift', the folder resolves to the root's
                // parent, and the check below reports false.
                giftFloder = giftFloder.substring(0, giftFloder.lastIndexOf("."));
                if (!isInsideGiftRoot(giftFileZip) || !isInsideGiftRoot(new File(giftFloder))) {
                    if (listener != null) {
                        listener.onUpZipFileListener(giftmessage, false);
                    }
                    return;
                }
                long time = System.currentTimeMillis();
                logDebug("upGiftZipFile giftFloder=" + giftFloder + "; giftFileZipName=" + giftFileZipName);
                boolean result = FileUtils.unzipFile(giftFileZip, giftFloder);
                // The zip is deleted after extraction whether or not extraction succeeded.
                FileUtils.deleteFile(giftFileZip);
                if (listener != null) {
                    listener.onUpZipFileListener(giftmessage, result);
                }
                logDebug("upGiftZipFile finish giftFloder=" + giftFloder + "; giftFileZipName=" + giftFileZipName + "; time:" + +(System.currentTimeMillis() - time));
            }
        }).start();
    }

    /**
     * Returns an empty list for paths outside the root. Frames are ordered by path length, then
     * by path text, so numbered frame files keep their numeric order.
     */
    public static List<String> listGiftImages(String giftName) {
        long time = System.currentTimeMillis();
        File wxfileDir = new File(giftRootPath + giftName);
        List<String> listPath = new ArrayList<>();
        if (!isInsideGiftRoot(wxfileDir)) {
            return listPath;
        }
        File[] files = wxfileDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".png")) {
                String filePath = file.getPath();
                logDebug("getGiftFilename getPath=" + file.getPath());
                listPath.add(filePath);
            }
        }
        // Plain string order would put 'f10.png' before 'f9.png'. Comparing length first puts the
        // shorter 'f9.png' ahead, which matches numeric order when names share a prefix and have
        // unpadded numbers.
        Collections.sort(listPath, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFramePaths((String) lhs, (String) rhs);
            }

            public int compareFramePaths(String lhs, String rhs) {
                return lhs.length() != rhs.length() ? lhs.length() - rhs.length() : lhs.compareTo(rhs);
            }
        });
        logDebug("getGiftFilename time=" + (System.currentTimeMillis() - time));
        return listPath;
    }

    public static AnimationDrawable buildFrameAnimation(List<String> listPath, int totalTime) {
        long time = System.currentTimeMillis();
        // Stays null, and is returned as null, when the list is null or empty.
        AnimationDrawable frameAnim = null;
        if (listPath != null && listPath.size() > 0) {
            frameAnim = new AnimationDrawable();
            // Frames last 80 ms each unless totalTime is positive. In that case totalTime is split
            // evenly by integer division, so 1000 ms over 12 frames gives 83 ms each. The split
            // uses the full list size, so frames that fail to decode shorten the total.
            int time2 = 80;
            if (totalTime > 0) {
                time2 = totalTime / listPath.size();
            }
            for (String path : listPath) {
                // All frames are decoded into memory here, before the animation starts.
                Bitmap bmp = BitmapLoader.decodeFile(path);
                if (bmp != null) {
                    Drawable drawable = new BitmapDrawable(bmp);
                    if (drawable != null) {
                        frameAnim.addFrame(drawable, time2);
                    }
                }
            }
        }
        if (frameAnim != null) {
            // setOneShot(false) makes the animation loop until it is stopped.
            frameAnim.setOneShot(false);
        }
        logDebug("AnimationDrawable frameAnim=" + frameAnim + " time: " + (System.currentTimeMillis() - time));
        return frameAnim;
    }

    public static void downloadGiftZip(final GiftMsgInfoModel giftmessage, final String zipUrl, final ZipExtractListener upZipFileListener) {
        File giftRootDir = new File(giftRootPath);
        if (!giftRootDir.exists()) {
            // The root is created first so the downloader has a directory to write into.
            giftRootDir.mkdirs();
        }
        final long time = System.currentTimeMillis();
        logDebug("downloadFile zipUrl->" + zipUrl);
        FileDownloader.downloadFile(giftRootPath, zipUrl, new FileDownloader.DownloadListener() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    // The local zip name is taken as the URL's last path segment, e.g.
                    // '.../gifts/rose.zip' gives 'rose.zip' and the folder 'rose'.
                    String giftFileZipName = zipUrl;
                    if (zipUrl.contains("/")) {
                        giftFileZipName = zipUrl.substring(zipUrl.lastIndexOf("/") + 1);
                    }
                    // Extraction happens only when a listener is given; without one the zip is
                    // just downloaded. Unlike unzipGiftAsync, the zip is kept afterwards, so
                    // isGiftZipExist stays true for it.
                    if (upZipFileListener != null) {
                        File giftFileZip = new File(giftRootPath + giftFileZipName);
                        String giftFloder = giftRootPath + giftFileZip.getName();
                        giftFloder = giftFloder.substring(0, giftFloder.lastIndexOf("."));
                        logDebug("upGiftZipFile giftFloder=" + giftFloder + "; giftFileZipName=" + giftFileZipName +
                                "； download time：" + (System.currentTimeMillis() - time));
                        long time2 = System.currentTimeMillis();
                        boolean result = false;
                        // Extraction runs inside the download callback itself, not on a new
                        // thread.
                        if (isInsideGiftRoot(giftFileZip) && isInsideGiftRoot(new File(giftFloder))) {
                            result = FileUtils.unzipFile(giftFileZip, giftFloder);
                        }
                        logDebug("upGiftZipFile giftFloder=" + giftFloder + "; giftFileZipName=" + giftFileZipName +
                                "； onUpZipFile time：" + (System.currentTimeMillis() - time2));
                        upZipFileListener.onUpZipFileListener(giftmessage, result);
                    }
                } else {
                    if (upZipFileListener != null) {
                        upZipFileListener.onUpZipFileListener(giftmessage, false);
                    }
                }
            }
        });
    }

}
