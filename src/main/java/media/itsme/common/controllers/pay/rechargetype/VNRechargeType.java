/*
 * Lets the user top up with a prepaid card: recharge opens VNRechargeDialog for an Integer card
 * type, the user enters a PIN and a serial, and the dialog sends both to ApiClient.rechargeVnCard.
 * RechargeListener handles the reply. On success it updates the stored gold balance, notifies the
 * listeners and closes the dialog. On failure it shows a toast, reports the card details through
 * onErrorRecharge and re-enables the confirm button. The inner classes read the outer _context,
 * _payTypeListener and resultListener, so set those listeners before calling recharge; each null
 * one is simply skipped.
 */
package media.itsme.common.controllers.pay.rechargetype;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiClient.ApiCallback;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.pay.RechargeResultListener;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.utils.AppsFlyerTracker;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.ToastUtil;

import org.json.JSONObject;

public class VNRechargeType implements RechargeType {
	PayTypeListener _payTypeListener;
	Context _context;
    RechargeResultListener resultListener;
    Handler handler;
	public VNRechargeType(Context context){
		_context = context;
		handler = new Handler();
	}
	@Override
	public int getRechargeType() {
		return 103;
	}
	@Override
	public void init() {
		// Only posts BaseEvent 902 on the default EventBus; any setup happens in whichever
		// subscriber handles that code.
		EventBus.getDefault().post(new BaseEvent(902));
	}

	@Override
	public void recharge(Object obj) {
		// obj must be an Integer matching one of the VNRechargeDialog TYPE_ constants; a null or
		// non-Integer value throws on the cast or unboxing, is caught and reported, and no dialog
		// is shown.
		try{
			int type = (Integer) obj;
			VNRechargeDialog dialog = new VNRechargeDialog(_context,type);
			dialog.show();
		}catch(Exception e) {
			e.printStackTrace();
			ProtocolClient.exceptionReportRequest("VNRechargeType", e);
		}
	}


	@Override
	public void release() {
		
	}
	@Override
	public void setPayTypeListener(PayTypeListener payTypeListener) {
		_payTypeListener = payTypeListener;
		
	}
	public void setResultListener(RechargeResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * tp_status is the provider status on a rejected card or the HTTP status after retries run
	 * out; if a put throws, the report still goes out with whatever fields were already added.
	 */
	private void onErrorRecharge(String provider,String pinCode,String serialCode,int tp_status,String error_message){
		JSONObject json = new JSONObject();
		try {
			json.put("provider", provider);
			json.put("pinCode", pinCode);
			json.put("serialCode",""+serialCode);
			json.put("uid",""+ApiToken.getUid());
		} catch (Exception e) {
			e.printStackTrace();
		}
		ProtocolClient.exceptionReportRequest("VNRechargeType",tp_status,json.toString(),error_message);
	}
	/**
	 * Non-static inner class so its handlers can reach the outer context, listeners and
	 * onErrorRecharge.
	 */
	public class VNRechargeDialog {
		public static final int TYPE_VINAPHONE = 1;
		public static final int TYPE_MOBIFONE = 2;
		public static final int TYPE_FPT_GATE = 3;
		public static final int TYPE_VIETTEL = 4;
		public static final int TYPE_MEGACARD = 5;
		public static final int TYPE_ZING = 6;
		public static final int TYPE_ONCASH = 7;
		private int type;
		private AlertDialog dialog;

		/**
		 * Kept as a field so recharge and RechargeListener can disable and later re-enable the
		 * confirm button.
		 */
		View layout = null;

		public VNRechargeDialog(Context context,int type) {
			this.type = type;
			layout = LayoutInflater.from(context).inflate(
					AppResources.LayoutRes.dialog_vn_recharge, null);
			ImageView icon = (ImageView)layout.findViewById(AppResources.IdRes.image_recharge);
			final EditText pin_edit = (EditText)layout.findViewById(AppResources.IdRes.edit_card_no);
			final EditText serial_edit = (EditText)layout.findViewById(AppResources.IdRes.edit_serial_card_no);
			// An unmatched type leaves the layout's default icon, and getProvider then returns an
			// empty string.
			if(type == TYPE_VINAPHONE){
				icon.setImageResource(AppResources.DrawableRes.icon_vinaphone);
			}else if(type == TYPE_MOBIFONE){
				icon.setImageResource(AppResources.DrawableRes.icomn_mobifonee);
			}else if(type == TYPE_FPT_GATE){
				icon.setImageResource(AppResources.DrawableRes.icon_fpt_gate);
			}else if(type == TYPE_VIETTEL){
				icon.setImageResource(AppResources.DrawableRes.icon_viettel);
			}else if(type == TYPE_MEGACARD){
				icon.setImageResource(AppResources.DrawableRes.icon_megacard);
			}else if(type == TYPE_ZING){
				icon.setImageResource(AppResources.DrawableRes.icon_zing);
			}else if(type == TYPE_ONCASH){
				icon.setImageResource(AppResources.DrawableRes.icon_oncash);
			}
			layout.findViewById(AppResources.IdRes.edit_serial_card_no).setVisibility(View.VISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			dialog = builder.setView(layout).setCancelable(true).create();
			// The fields are read at click time, not when the dialog is built; cancelling only
			// dismisses, so a request already in flight still completes and its callback still
			// runs.
			layout.findViewById(AppResources.IdRes.yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recharge(pin_edit,serial_edit);
				}
			});
			layout.findViewById(AppResources.IdRes.no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		public void show() {
			if (dialog != null) {
				dialog.show();
			}
		}
		/**
		 * Checks a blank PIN before a blank serial, and each shows its own toast and returns
		 * without sending; once sent, the confirm button is made unclickable so the same card
		 * cannot be submitted twice, until a failure path turns it back on.
		 */
		public void recharge(EditText pin_edit,EditText serial_edit) {
			String pin_code = pin_edit.getText().toString();
			String serial_code = serial_edit.getText().toString();
			if(StringUtils.isBlank(pin_code)){
				ToastUtil.showLong(_context,_context.getResources().getString(AppResources.StringRes.str_payment_card_number));
				return;
			}
			if(StringUtils.isBlank(serial_code)){
				ToastUtil.showLong(_context,_context.getResources().getString(AppResources.StringRes.str_payment_serial));
				return;
			}
			if(_payTypeListener!=null) {
				_payTypeListener.showDialog(_context.getResources().getString(AppResources.StringRes.recharge_loading));
			}
			// 3 is the number of resends allowed after the first attempt fails.
			RechargeListener rechargeListener = new RechargeListener(pin_code,serial_code,3);
			ApiClient.rechargeVnCard(getProvider(), pin_code, serial_code, rechargeListener);
			layout.findViewById(AppResources.IdRes.yes).setClickable(false);
			layout.findViewById(AppResources.IdRes.yes).setBackgroundResource(AppResources.ColorRes.text_color3);
		}

		/**
		 * Maps the card type to the provider code the server expects; any other type gives "".
		 */
		private String  getProvider(){
			return (type == TYPE_VINAPHONE?"VNP":
					(type == TYPE_MOBIFONE?"VMS":
					(type == TYPE_FPT_GATE?"FPT":
					(type == TYPE_VIETTEL?"VTT":
					(type ==TYPE_MEGACARD?"MGC":
	    			(type ==TYPE_ZING?"ZING":
	    			(type == TYPE_ONCASH?"ONC":""
	    			)))))));
		}
		/**
		 * Carries the PIN and serial so a retry can resend them and a failure report can include
		 * them; retryCount is how many resends remain.
		 */
		private class RechargeListener implements ApiCallback {
			String pinCode;
			String serialCode;
			int retryCount = 0;
			public RechargeListener(String pinCode,String serialCode,int retryCount) {
				this.pinCode = pinCode;
				this.serialCode = serialCode;
				this.retryCount = retryCount;
			}
			@Override
			public void onResponse(JSONObject response) {
				if(_payTypeListener!=null) {
					_payTypeListener.dismissDialog();
				}
				// A null response ends here, after only the loading dialog has been dismissed.
				if (response != null) {
					int code = response.optInt("dm_error");
					// optInt returns 0 for a missing key, so a reply with no dm_error is treated
					// as success.
					if (code == 0) {
						int coin = response.optInt("gold");
						// Only a positive balance is stored; with the key absent it defaults to 0,
						// so the balance is left unchanged and event 107 is not posted.
						int currect_gold=response.optInt("currect_gold",0);
						if(currect_gold>0){
							 ApiToken.getInstance().setGold(currect_gold);
							 EventBus.getDefault().post(new BaseEvent(107));
						}
						// Tracked under "serial-pin", e.g. serial 123 and PIN 456 give "123-456",
						// with the coin count from "gold".
						AppsFlyerTracker.getInstance().trackPurchase(serialCode+"-"+pinCode, coin);
						if(_payTypeListener!=null){
							if(_payTypeListener!=null){
								_payTypeListener.dismissDialog();
								_payTypeListener.showToast(_context.getResources().getString(AppResources.StringRes.recharge_success)+" "+coin);
							}
						}
						if (resultListener != null) {
							resultListener.onRechargeSuccess(getProvider(), ""+coin);
						}
						if (dialog != null) {
							dialog.dismiss();
						}
					} else {
						int vn_code = response.optInt("tp_status");
						if(_payTypeListener!=null){
							// A non-positive resource id from the lookup falls back to the generic
							// failure text, and the toast appends both codes, e.g. ".
							// vn_code:5,code:1".
							int errorResId = RechargeCodeUtil.getVnErrorMessageResId(vn_code);
							if(errorResId <= 0){
								errorResId = AppResources.StringRes.str_payment_uable_charged;
							}
							_payTypeListener.showToast(_context.getResources().getString(errorResId)+". vn_code:"+vn_code+",code:"+code);
						}
						onErrorRecharge(getProvider(),pinCode,serialCode,vn_code,"dm_error:"+code);
						if (layout != null) {
							layout.findViewById(AppResources.IdRes.yes).setClickable(true);
							layout.findViewById(AppResources.IdRes.yes).setBackgroundResource(AppResources.DrawableRes.bg_circle_blue);
						}
					}
				}

			}
			@Override
			public void onErrorResponse(int statusCode,String exceptionMessage) {
				// Each network error resends with a fresh listener holding the decremented count:
				// 3 → 2 → 1 → 0. A request that keeps failing therefore runs four times before
				// this branch reports it.
				if(retryCount >0) {
					retryCount--;
					ApiClient.rechargeVnCard(getProvider(), pinCode, serialCode, new RechargeListener(pinCode,serialCode,retryCount));
				}else {
					if (_payTypeListener != null) {
						_payTypeListener.dismissDialog();
						_payTypeListener.showToast("exceptionMessage:"+exceptionMessage);
					}
					onErrorRecharge(getProvider(),pinCode,serialCode,statusCode,exceptionMessage);
					if (layout != null) {
						layout.findViewById(AppResources.IdRes.yes).setClickable(true);
						layout.findViewById(AppResources.IdRes.yes).setBackgroundResource(AppResources.DrawableRes.bg_circle_blue);
					}
				}
			}
		}
	}
}
