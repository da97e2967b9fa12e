/*
 * Offers two login choices and a cancel entry, and turns a tap into a numeric login type for a
 * LoginListener. Tapping tv_login_vk gives 1, tv_login_kakao gives 2, and tv_cannel only dismisses
 * the popup.
 */
package media.itsme.common.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources;

/**
 * 更多登录方式
 */
public class LoginMorePopup extends BasePopup implements View.OnClickListener {
    private TextView vkLoginText;
    private TextView kakaoLoginText;
    private TextView cancelText;
    private LoginListener loginListener;

    public LoginMorePopup(Context contex) {
        super(contex);
    }


    @Override
    protected void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(AppResources.LayoutRes.layout_dialog_login_more, null));
        vkLoginText = (TextView) contentView.findViewById(AppResources.IdRes.tv_login_vk);
        kakaoLoginText = (TextView) contentView.findViewById(AppResources.IdRes.tv_login_kakao);
        cancelText = (TextView) contentView.findViewById(AppResources.IdRes.tv_cannel);
        vkLoginText.setOnClickListener(this);
        kakaoLoginText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == AppResources.IdRes.tv_cannel) {
            dismiss();
        } else {
            // 1 is also the fallback for an id that matches neither login row.
            int loginType = 1;
            if (vid == AppResources.IdRes.tv_login_vk) {
                loginType = 1;
            } else if (vid == AppResources.IdRes.tv_login_kakao) {
                loginType = 2;
            }
            // Without a listener, a login tap does nothing and the popup stays open. With one, the
            // popup closes after the callback returns.
            if (loginListener != null) {
                loginListener.onLogin(loginType);
                dismiss();
            }
        }
    }

    public void setLoginListener(LoginListener onLoginListenter) {
        loginListener = onLoginListenter;
    }

    public interface LoginListener {
        /**
         * Receives 1 or 2, as mapped in onClick.
         */
        void onLogin(int longinType);

    }
}
