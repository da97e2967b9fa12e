/*
 * Bottom-sheet dialog offering three rows, follow, view page and cancel, for a Facebook (TYPE_FB)
 * or Twitter (TYPE_TW) page. The constructor stores the options and onCreate applies them once the
 * layout is inflated. Taps on the follow or view page rows go to the IDialogFollowCallBack set
 * through setCallBack, and then the dialog closes.
 */
package media.itsme.common.dialog.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiToken;

public class DialogFollow extends Dialog implements View.OnClickListener {
    
    public static final int TYPE_FB = 0;
    public static final int TYPE_TW = 1;
    
    private int type = TYPE_FB;
    
    private Context context;
    
    private TextView tv_follow;
    
    private TextView tv_view_page;
    
    private TextView tv_cancel;
    
    private boolean _isShowFollow = true;
    
    private boolean _isFollowed = false;
    
    private IDialogFollowCallBack callback;
    
    /**
     * isShowFollow false hides the follow row whatever the type; isFollowed only chooses its
     * label. A touch outside the window cancels the dialog.
     */
    public DialogFollow(Context context, int type, boolean isShowFollow, boolean isFollowed) {
        super(context, AppResources.StyleRes.dialog_bottom_menu);
        this.context = context;
        this.type = type;
        _isShowFollow = isShowFollow;
        _isFollowed = isFollowed;
        setCanceledOnTouchOutside(true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.layout_dialog_user_follow);
        tv_follow = (TextView)findViewById(AppResources.IdRes.tv_follow);
        tv_view_page = (TextView)findViewById(AppResources.IdRes.tv_view_page);
        tv_cancel = (TextView)findViewById(AppResources.IdRes.tv_cannel);
        tv_follow.setOnClickListener(this);
        tv_view_page.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // Follow is never offered for TYPE_FB. For a type other than the two constants, the page
        // row keeps the layout's own text and only _isShowFollow decides the follow row.
        if (type == TYPE_FB) {
            tv_view_page.setText(context.getText(AppResources.StringRes.view_fbpage));
            tv_follow.setVisibility(View.GONE);
        }
        else if (type == TYPE_TW) {
            tv_view_page.setText(context.getText(AppResources.StringRes.view_twpage));
            // For TYPE_TW the follow row stays only when ApiToken.getInstance().getLoginType() is "twitter" in any
            // case. A null value also hides it, since equalsIgnoreCase(null) is false.
            if (!"twitter".equalsIgnoreCase(ApiToken.getInstance().getLoginType()))
            {
                tv_follow.setVisibility(View.GONE);
                
            }
        }
        if (!_isShowFollow)
        {
            tv_follow.setVisibility(View.GONE);
        }
        if (_isFollowed) {
            tv_follow.setText(context.getString(AppResources.StringRes.userhome_already_followed));
        }
        else
        {
            tv_follow.setText(context.getString(AppResources.StringRes.userhome_followers_prefix));
        }
        
        // A tap on the layout's outside view also closes the dialog, in addition to the
        // window-level outside touch.
        View outsideView = findViewById(AppResources.IdRes.outside);
        outsideView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                DialogFollow.this.dismiss();
            }
        });
    }
    
    /**
     * Cancel always dismisses. With no callback set, taps on follow or view page do nothing and
     * the dialog stays open. With a callback set, the matching method runs and then the dialog
     * dismisses.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.tv_cannel) {
            dismiss();
        }
        else if (callback != null) {
            if(id == AppResources.IdRes.tv_follow) callback.clickFollowButton();
            else if(id == AppResources.IdRes.tv_view_page) callback.clickViewpageButton();
            dismiss();
        }
    }
    
    public void setCallBack(IDialogFollowCallBack callBack) {
        this.callback = callBack;
    }
    
    /**
     * Implemented by the dialog's owner to act on the two rows; each method runs just before the
     * dialog dismisses.
     */
    public static interface IDialogFollowCallBack {
        public void clickViewpageButton();
        
        public void clickFollowButton();
    }
}
