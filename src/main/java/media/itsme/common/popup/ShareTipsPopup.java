/*
 * Tips popup whose message is the str_click_to_share string; bindEvents is empty, so it only shows
 * that text.
 */
package media.itsme.common.popup;

import android.content.Context;

import media.itsme.common.AppResources;

public class ShareTipsPopup extends TipsPopup {

    public ShareTipsPopup(Context context) {
        super(context);
    }

    @Override
    protected void initContent() {
        setMessage(AppResources.StringRes.str_click_to_share);
    }

    @Override
    protected void bindEvents() {

    }
}
