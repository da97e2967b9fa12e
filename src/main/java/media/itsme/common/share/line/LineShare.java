package media.itsme.common.share.line;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.fabric.sdk.android.services.network.UrlUtils;

public class LineShare {

    /**
     * Nothing happens unless both text and url are non-empty.
     */
    public static void shareToLine(Activity activity, String text, String url, String image) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(url)) {
            try {
                // The encoded text and url are joined with no separator between them.
                String lineUrl = String.format("line://msg/text/%s%s"
                        , UrlUtils.urlEncode(text), UrlUtils.urlEncode(url));
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
                activity.startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
