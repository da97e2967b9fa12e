/*
 * Tip dialog with a title, text, image and two buttons that reports clicks to an optional
 * callback. The constructor inflates the layout and binds the views, so the setters work right
 * after construction. Confirm notifies and closes the dialog, while the introduction button only
 * notifies and leaves it open.
 */
package media.itsme.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import media.itsme.common.AppResources;

public class DialogGiftTips extends Dialog implements View.OnClickListener{

	public interface IDialogTipCallBack {
		void clickYesButton();
		void clickIntroductionButton();
	}
	private IDialogTipCallBack mCallBack;

	private TextView btn_confirm;
	private TextView btn_introduction;
	private TextView dialog_title;
	private TextView txt_content;
	private ImageView img_content;

	public DialogGiftTips(Context context) {
		super(context);
		// Transparent window background so only the layout's own shape shows.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutRes.dialog_gift_tip);

		btn_confirm = (TextView) findViewById(AppResources.IdRes.btn_confirm);
		btn_introduction = (TextView) findViewById(AppResources.IdRes.btn_introduction);
		dialog_title = (TextView) findViewById(AppResources.IdRes.dialog_title);
		txt_content = (TextView) findViewById(AppResources.IdRes.txt_content);
		img_content = (ImageView) findViewById(AppResources.IdRes.img_content);

		btn_confirm.setOnClickListener(this);
		btn_introduction.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == AppResources.IdRes.btn_confirm){
			if(mCallBack!=null){
				mCallBack.clickYesButton();
			}
			dismiss();
		}else if(v.getId() == AppResources.IdRes.btn_introduction){
			if(mCallBack!=null){
				mCallBack.clickIntroductionButton();
			}
		}

	}

	public void setDialog_title(String title){
		dialog_title.setText(title);
	}

	public void setTxt_content(String text_content){
			txt_content.setText(text_content);
	}

	public void setImg_content(Bitmap img_content){
		this.img_content.setImageBitmap(img_content);
	}

	/**
	 * Optional; with no callback, confirm still closes the dialog and introduction does nothing.
	 */
	public void registerCallBack(IDialogTipCallBack callBack) {
		this.mCallBack = callBack;
	}
	
}
