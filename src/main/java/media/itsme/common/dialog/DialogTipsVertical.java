/*
 * Variant of the confirm/cancel dialog with a third, no-remind button and no title. All three
 * buttons report to the optional callback and then dismiss. Text setters ignore blank input, so
 * the layout defaults stay.
 */
package media.itsme.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import media.itsme.common.AppResources;
import media.itsme.common.utils.StringUtils;

public class DialogTipsVertical extends Dialog implements View.OnClickListener {

	private static final String TAG = "DialogTips";

	/**
	 * Relies on btn_confirm, which the constructor binds; blank text keeps the layout's label.
	 */
	public void setPosBtnText(String posBtnText) {
		if (!StringUtils.isBlank(posBtnText)) {
			btn_confirm.setText(posBtnText);
		}
	}

	public void setPosCancelBtnText(String cancelBtnText) {
		if (!StringUtils.isBlank(cancelBtnText)) {
			btn_cancel.setText(cancelBtnText);
		}
	}

	private IDialogTipCallBack _callBack;

	private TextView btn_cancel;
	private TextView btn_confirm;
	private TextView btn_noremind;
	private TextView text_Content;
	private View line_ver;
	private RelativeLayout layout_AddView;

	/**
	 * Clears the window background and binds all views; every button, including no-remind, routes
	 * clicks to onClick.
	 */
	public DialogTipsVertical(Context context) {
		super(context);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutRes.dialog_tip_vertical);

		btn_cancel = (TextView) findViewById(AppResources.IdRes.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_confirm = (TextView) findViewById(AppResources.IdRes.btn_confirm);
		btn_confirm.setOnClickListener(this);
		btn_noremind = (TextView) findViewById(AppResources.IdRes.btn_noremind);
		btn_noremind.setOnClickListener(this);
		text_Content = (TextView) findViewById(AppResources.IdRes.txt_content);
		line_ver = findViewById(AppResources.IdRes.line_ver);

		layout_AddView = (RelativeLayout) findViewById(AppResources.IdRes.layout_otherAddView);
	}

	public void registerCallBack(IDialogTipCallBack callBack) {
		_callBack = callBack;
	}

	/**
	 * Hides cancel and its separator line; the no-remind button stays.
	 */
	public void hideCancelBtn() {
		btn_cancel.setVisibility(View.GONE);
		line_ver.setVisibility(View.GONE);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each branch calls its callback method, if one is registered, before dismissing.
		if (v.getId() == AppResources.IdRes.btn_cancel) {
			if (_callBack != null) {
				_callBack.clickCancelButton();
			}
			dismiss();
		} else if (v.getId() == AppResources.IdRes.btn_confirm) {
			if (_callBack != null) {
				_callBack.clickYesButton();
			}
			dismiss();
		} else if (v.getId() == AppResources.IdRes.btn_noremind) {
			if (_callBack != null) {
				_callBack.clickNoRemindButton();
			}
			dismiss();
		}
	}

	public void setContent(CharSequence content) {
		text_Content.setText(content);
	}

	/**
	 * Each call appends another view to the container below the content.
	 */
	public void addOtherViewBelowContent(View view) {
		layout_AddView.addView(view);
	}

	/**
	 * Declares the three button events; implementers must provide all three.
	 */
	public interface IDialogTipCallBack {
		void clickCancelButton();

		void clickYesButton();

		void clickNoRemindButton();
	}
}
