/*
 * Wraps the Facebook ShareDialog for a single link share: prepareContent builds the link content
 * and showDialog displays it. An optional callback manager and result callback can be registered
 * at construction. release drops every reference the object holds.
 */
package media.itsme.common.share.facebook;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FacebookShare {
    private Activity activity;
    private ShareDialog shareDialog;
    private ShareLinkContent linkContent;

    public FacebookShare(Activity activity) {
        this.activity = activity;
        this.shareDialog = new ShareDialog(activity);
    }

    public FacebookShare(Activity activity, CallbackManager manager, FacebookCallback<Sharer.Result> callback) {
        this.activity = activity;
        this.shareDialog = new ShareDialog(activity);
        // The callback is registered only when both the manager and the callback are given; if
        // either is null, share results are not reported.
        if(manager != null && callback != null) {
            this.shareDialog.registerCallback(manager, callback);
        }

    }

    public void release() {
        this.activity = null;
        this.linkContent = null;
        this.shareDialog = null;
    }

    public void prepareContent(String title, String desc, Uri contentUri, Uri imgUri) {
        this.linkContent = (new ShareLinkContent.Builder())
                .setContentTitle(title)
                .setContentDescription(desc)
                .setContentUrl(contentUri)
                .setImageUrl(imgUri)
                .build();
    }

    public void showDialog() {
        // Without prepared content, with a null dialog, or when the SDK cannot show link content,
        // a long toast appears instead of the dialog.
        if(this.linkContent == null) {
            Toast.makeText(this.activity, "please call method initShareLinkContent first!", 1).show();
        } else if(this.shareDialog != null && ShareDialog.canShow(ShareLinkContent.class)) {
            this.shareDialog.show(this.linkContent);
        } else {
            Toast.makeText(this.activity, "ShareDialog can not Show!", 1).show();
        }

    }
}
