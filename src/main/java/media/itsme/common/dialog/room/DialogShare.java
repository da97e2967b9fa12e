/*
 * Bottom-menu share dialog that turns a tap on one of five network entries into a SHARE_* code for
 * the registered callback. onCreate sets the layout and wires every entry to onClick. It makes the
 * VK entry visible only for VK logins and the LINE entry only when the configured language is
 * Thai. Tapping the outside view closes the menu. Taps have an effect only after setCallBack has
 * supplied a callback.
 */
package media.itsme.common.dialog.room;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiToken;

public class DialogShare extends Dialog implements View.OnClickListener {	
	private Context context;
	private LinearLayout linear_fb;
	private LinearLayout linear_tw;
	private LinearLayout linear_line;
	private LinearLayout linear_kakao;
	private LinearLayout linear_vk;

	private IDialogShareCallBack callback;

	/**
	 * Codes passed to IDialogShareCallBack.onShare: 1 to 5 in the order Facebook, Twitter, VK,
	 * LINE, Kakao.
	 */
	public static int SHARE_FACEBOOK= 0x01;
	public static int SHARE_TWITTER = 0x02;
	public static int SHARE_VK = 0x03;
	public static int SHARE_LINE= 0x04;
	public static int SHARE_KAKAO= 0x05;

	public DialogShare(Context context) {
		super(context, AppResources.StyleRes.dialog_bottom_menu);
		this.context = context;
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.layout_dialog_room_share);
		linear_fb = (LinearLayout) findViewById(AppResources.IdRes.linear_share_fb);
		linear_tw = (LinearLayout) findViewById(AppResources.IdRes.linear_share_tw);
		linear_line = (LinearLayout) findViewById(AppResources.IdRes.linear_share_line);
		linear_kakao = (LinearLayout) findViewById(AppResources.IdRes.linear_share_kakao);
		linear_vk = (LinearLayout) findViewById(AppResources.IdRes.linear_share_vk);
		linear_fb.setOnClickListener(this);
		linear_tw.setOnClickListener(this);
		linear_line.setOnClickListener(this);
		linear_kakao.setOnClickListener(this);
		linear_vk.setOnClickListener(this);

		// Read from the resources' configuration, so the check follows the locale the app's
		// resources use.
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();

		if ("vk".equals(ApiToken.getInstance().getLoginType())) {
			linear_vk.setVisibility(View.VISIBLE);
		}

		// Compared without regard to case against the ISO language code "th".
		if (language.equalsIgnoreCase("th")) {
			linear_line.setVisibility(View.VISIBLE);
		}

		 View outsideView = findViewById(AppResources.IdRes.outside);  
	        outsideView.setOnClickListener(new View.OnClickListener() {  
  
	            @Override  
	            public void onClick(View arg0) {  
	            	DialogShare.this.dismiss();    
	            }  
	        });  
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Without a callback, taps do nothing; an id that matches no entry falls back to
		// SHARE_FACEBOOK.
		if (callback != null) {
			int share = SHARE_FACEBOOK;
			if (id == AppResources.IdRes.linear_share_fb) {
				share = SHARE_FACEBOOK;
			} else if (id == AppResources.IdRes.linear_share_tw) {
				share = SHARE_TWITTER;
			} else if (id == AppResources.IdRes.linear_share_line) {
				share = SHARE_LINE;
			} else if (id == AppResources.IdRes.linear_share_kakao) {
				share = SHARE_KAKAO;
			} else if (id == AppResources.IdRes.linear_share_vk) {
				share = SHARE_VK;
			}


			callback.onShare(share);
		}

	}

	public interface IDialogShareCallBack {
		public void onShare(int share);
	}
	public void setCallBack(IDialogShareCallBack callback) {
		this.callback = callback;
	}
}
