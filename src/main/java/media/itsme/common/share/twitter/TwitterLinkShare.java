/*
 * Shares text and a link through the Twitter tweet composer with an image attached.
 * loadImageAndShare stores the text and link, downloads the image on a new thread and writes it as
 * a PNG to a fixed file, then posts a message to a handler. The handler, bound to the looper of
 * the thread that built this object, runs showShareDialog. showShareDialog reads that file back by
 * path and starts the composer for a result. destroy clears the handler, so a download still
 * running afterwards posts nothing.
 */
package media.itsme.common.share.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.braletro.tookkit.log.Logger;
import com.twitter.sdk.android.tweetcomposer.TweetComposeIntent;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.utils.FileUtils;

public class TwitterLinkShare {
    Activity activity;
    /**
     * Message codes for the handler: showDialogMessage opens the composer and destroyMessage tears
     * the object down.
     */
    int showDialogMessage = 0;
    int destroyMessage = 1;

    Handler handler = null;
    Bitmap bitmap = null;
    /**
     * The file name is fixed, so each share overwrites the image saved by the previous one.
     */
    String imageFileName = "protrai.png";
    /**
     * The request code passed to startActivityForResult; nothing here changes it from 0.
     */
    private int requestCode = 0;
    String shareText = "";
    String shareLink = "";

    public TwitterLinkShare(Activity activity) {
        this.activity = activity;

        //set Handler
        setupHandler();
    }

    private void setupHandler() {
        // The no-argument Handler uses the current thread's Looper, so the constructor must run on
        // a thread that has one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == showDialogMessage) {
                    showShareDialog();
                } else if (msg.what == destroyMessage) {
                    destroy();
                }
            }
        };
    }

    private void showShareDialog() {
        if (activity != null) {
            // The image is read from the file written by downloadBitmap, not from the bitmap in
            // the message, so the save has to finish before this runs.
            String imageurl = "file:" + FileUtils.getStoragePath() + "/itsme/" + imageFileName;
            Uri imageUri = Uri.parse(imageurl);
            URL url = null;
            // A link that does not parse as a URL is logged and left null, which sends it down the
            // text-only branch below.
            try {
                url = new URL(shareLink);
            } catch (Exception e) {
                Logger.error("TwitterLinkShare", "MalformedURLException", e);
            }

            if (BuildConfig.isDebug) {
                Logger.debug("TwitterLinkShare", "showShareDialog url=" + imageurl + ";  shareUrl=" + url);
            }

            Intent intent;
            TweetComposeIntent.Builder builder = new TweetComposeIntent.Builder(activity.getApplicationContext());
            builder.image(imageUri);
            // A valid link is attached as the URL and the text ends with a newline. An invalid
            // link is appended to the text after a newline, so "Hi" and "abc" give "Hi\nabc".
            if (url != null) {
                builder.url(url);
                builder.text(shareText + "\n");
            } else {
                builder.text(shareText + "\n" + shareLink);
            }
            intent = builder.createIntent();
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void loadImageAndShare(final String text, final String url, final String image) {
        shareText = text;
        shareLink = url;

        // The download does network I/O, so it runs on a new thread and this method returns before
        // the composer opens.
        new Thread(
                new Runnable() {

                    @Override
                    public void run() {
                        Logger.debug("TwitterLinkShare", "loading image->" + image);
                        Bitmap bitmap = downloadBitmap(image);

                        // handler is null after destroy; in that case the image is still saved,
                        // but no composer opens.
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.obj = bitmap;
                            msg.what = showDialogMessage;
                            handler.sendMessage(msg);
                        }

                        Logger.debug("TwitterLinkShare", "loading image end");
                    }
                }
        ).start();
    }


    private Bitmap downloadBitmap(String str_url) {
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(str_url);
            // Uses GET with 10-second connect and read timeouts. Only a 200 response is decoded;
            // any other code, or an exception, skips decoding.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            Logger.debug("TwitterLinkShare", "getBitmap responseCode=" + responseCode);
            if (responseCode == 200) {
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // When the bitmap field is still null, a 1 by 1 ALPHA_8 bitmap is used instead, so a file
        // is still written and the composer still opens.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }

        String path = FileUtils.getStoragePath() + "/itsme/" + imageFileName;
        saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
        return bitmap;
    }

    /**
     * Recycles the held bitmap and drops the activity, so showShareDialog does nothing if the
     * handler still delivers a message.
     */
    public void destroy() {
        Logger.debug("TwitterLinkShare", "destory");
        handler = null;
        handler = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        activity = null;
    }

    /**
     * Returns false for a null bitmap, an empty path or any write error, and creates missing
     * parent folders first. PNG output is lossless, so the quality value of 80 has no effect on
     * it.
     */
    private boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        if (bitmap != null && !TextUtils.isEmpty(filePath)) {
            FileOutputStream fos = null;
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    String parent = file.getParent();
                    File dir = new File(parent);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    file.createNewFile();
                }

                // FileOutputStream truncates an existing file, so bytes from an earlier, larger
                // image do not remain.
                fos = new FileOutputStream(file);
                bitmap.compress(format, 80, fos);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException closeError) {
                        // a failed close counts as a failed save
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
