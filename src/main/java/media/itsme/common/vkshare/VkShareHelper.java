/*
 * Shares a text, a link and an image to VK. shareLink stores the text and link, then downloads the
 * image on a new thread. That thread posts a message to a Handler, which builds and shows the VK
 * share dialog. Every outcome of the dialog forwards to the caller's listener and schedules
 * release one second later, which recycles the bitmap and drops the handler. The handler is only
 * created in the constructor, so once the dialog has closed, later shareLink calls on the same
 * instance show nothing.
 */
package media.itsme.common.vkshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.braletro.tookkit.log.Logger;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VkShareHelper {
    String logTag = "VkLinkShare";

    /**
     * Message codes: 0 shows the dialog, 1 releases resources.
     */
    int MSG_SHOW_DIALOG = 0;
    int MSG_DESTORY = 1;



    FragmentActivity activity;

    VKShareDialogBuilder shareDialogBuilder = null;
    String dialogTag= "VK_SHARE_DIALOG";

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructed this helper. Construct the helper on the main thread so the dialog is shown
     * there.
     */
    Handler handler = null;

    String shareText = "";
    String shareLink = "";
    String imageUrl = "";

    /**
     * Filled by fetchBitmap and read by showShareDialog; release recycles and clears it.
     */
    Bitmap bitmap = null;

    public VkShareHelper(FragmentActivity activity, VKShareDialog.VKShareDialogListener listener) {
        this.activity = activity;
        this.listener = listener;
        initHandler();
    }

    private void initHandler() {
        if (handler != null) {
            return;
        }
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SHOW_DIALOG) {
                    showShareDialog();
                } else if (msg.what == MSG_DESTORY) {
                    release();
                }
            }
        };
    }

    VKShareDialog.VKShareDialogListener listener;
    /**
     * The image is attached only while bitmap is present and not recycled. The share text also
     * serves as the link title.
     */
    private void showShareDialog() {
        shareDialogBuilder= new VKShareDialogBuilder();
        VKUploadImage[] imgs = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            imgs =  new VKUploadImage[]{new VKUploadImage(bitmap, VKImageParameters.pngImage())};
            shareDialogBuilder.setAttachmentImages(imgs);
        }

        shareDialogBuilder.setText(shareText);
        shareDialogBuilder.setAttachmentLink(shareText, shareLink);
        shareDialogBuilder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
            @Override
            public void onVkShareComplete(int i) {
                Logger.debug(logTag, "onVkShareComplete..");
                // Release is delayed by 1000 ms, and the same scheduling runs for completion,
                // cancel and error.
                if (handler != null) handler.sendEmptyMessageDelayed(MSG_DESTORY,1000);

                if (listener != null) {
                    listener.onVkShareComplete(i);
                }
            }

            @Override
            public void onVkShareCancel() {
                Logger.debug(logTag, "onVkShareCancel..");
                if (handler != null) handler.sendEmptyMessageDelayed(MSG_DESTORY,1000);
                if (listener != null) {
                    listener.onVkShareCancel();
                }
            }

            @Override
            public void onVkShareError(VKError vkError) {
                Logger.debug(logTag, "onVkShareError..");
                if (handler != null) handler.sendEmptyMessageDelayed(MSG_DESTORY,1000);
                if (listener != null) {
                    listener.onVkShareError(vkError);
                }
            }
        });
        shareDialogBuilder.show(activity.getFragmentManager(), dialogTag);
    }



    /**
     * The download runs off the calling thread. The dialog appears only if the handler still
     * exists when the download finishes.
     */
    public void shareLink(String txt, String link, String imageUrl) {
        shareText = txt;
        shareLink = link;
        this.imageUrl = imageUrl;
        Logger.debug(logTag, "text=" + shareText + "; link=" + link + "; imageUrl=" + imageUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "loading image");
                Bitmap bitmap = fetchBitmap(imageUrl);

                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;
                    msg.what = MSG_SHOW_DIALOG;
                    handler.sendMessage(msg);
                }
                Logger.debug(logTag, "loading image  end");
            }
        }).start();
    }

    /**
     * Can wait up to 10 s to connect and 10 s to read. Any non-200 response or exception falls
     * back to a 1x1 bitmap, so the result is never null. The result is stored in the bitmap field
     * as well as returned.
     */
    public Bitmap fetchBitmap(String imageUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            Logger.debug(logTag, "getBitmap responseCode=" + responseCode);
            if(responseCode == 200) {
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
        }
        return bitmap;
    }

    /**
     * Clears the handler, so later delayed messages and shareLink calls on this instance no longer
     * reach the dialog.
     */
    private void release() {
        Logger.debug(logTag, "destory");
        shareDialogBuilder = null;
        handler = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
