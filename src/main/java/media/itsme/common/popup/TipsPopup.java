/*
 * Base for tip popups built on the tips_toast_layout layout. initView inflates it, finds the
 * message text and root layout, then calls initContent and bindEvents so subclasses can fill in
 * text and wire handlers.
 */
package media.itsme.common.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import media.itsme.common.AppResources;

public abstract class TipsPopup extends BasePopup {
    protected LinearLayout rootLayout;
    protected TextView messageText;

    public TipsPopup(Context contex) {
        super(contex);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(AppResources.LayoutRes.tips_toast_layout, null, false));
        messageText = (TextView) contentView.findViewById(AppResources.IdRes.txt_message);
        rootLayout =  (LinearLayout) contentView.findViewById(AppResources.IdRes.root_layout);
        // Both hooks run during construction, before subclass fields are initialized but after
        // messageText is found, so setMessage works inside them.
        initContent();
        bindEvents();
    }

    protected void setMessage(int resId){
        messageText.setText(resId);
    }

    protected abstract void initContent();
    protected abstract void bindEvents();
}
