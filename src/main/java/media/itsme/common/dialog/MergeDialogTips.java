/*
 * Confirm/cancel dialog built on its own layout, without a title view. Text setters ignore blank
 * strings so the layout defaults stay. Either button notifies the optional callback and then
 * dismisses, while back press uses Dialog's default behaviour without a callback.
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

public class MergeDialogTips extends Dialog implements View.OnClickListener {

	private static final String TAG = "DialogTips";

	public interface IDialogTipCallBack {
		void clickYesButton();

		void clickCancelButton();
	}

	/**
	 * Null until registerCallBack; clicks still dismiss without it.
	 */
	private IDialogTipCallBack _callBack;

	private TextView btn_cancel;
	private TextView btn_confirm;
	private TextView text_Content;
	private View line_ver;
	private RelativeLayout layout_AddView;

	public MergeDialogTips(Context context) {
		super(context);
		// Transparent background lets the inflated layout define the dialog's visible shape.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutRes.dialog_merge_tip);

		btn_cancel = (TextView) findViewById(AppResources.IdRes.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_confirm = (TextView) findViewById(AppResources.IdRes.btn_confirm);
		btn_confirm.setOnClickListener(this);
		text_Content = (TextView) findViewById(AppResources.IdRes.txt_content);
		line_ver = findViewById(AppResources.IdRes.line_ver);

		layout_AddView = (RelativeLayout) findViewById(AppResources.IdRes.layout_otherAddView);
	}

	/**
	 * A later call replaces the earlier callback.
	 */
	public void registerCallBack(IDialogTipCallBack callBack) {
		_callBack = callBack;
	}

	public void setTitles(String title) {
		if (StringUtils.isBlank(title)) {
		} else {

		}
	}

	/**
	 * Blank text leaves the layout's label unchanged.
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

	/**
	 * Removes cancel and the separator line, leaving only confirm.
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
		// Callback first, then dismiss, for both buttons; other view ids are ignored.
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
		}
	}

	public void setContent(CharSequence content) {
		text_Content.setText(content);
	}

	/**
	 * Views accumulate in the container; none are removed by this class.
	 */
	public void addOtherViewBelowContent(View view) {
		layout_AddView.addView(view);
	}
}
