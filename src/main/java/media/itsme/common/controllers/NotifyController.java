/*
 * Tracks the user's notification switch. getNotifyStatus reads the server value into status and
 * reports it to an optional listener, while both modifyNotifySwitch overloads record the wanted
 * value and send it. Both responses copy the result into ApiToken so other code sees the same
 * value. Errors from either request are ignored and leave status unchanged.
 */
package media.itsme.common.controllers;

import android.util.Log;

import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;

import org.json.JSONObject;

public class NotifyController {

	private final String TAG = NotifyController.class.getSimpleName();
	/**
	 * Last known switch value. 0 means off and any other value is treated as on. It stays 0 until
	 * a response arrives.
	 */
	private int status = 0;
	/**
	 * The value sent in the latest switch request. A successful response copies it into status.
	 */
	private int _requestedStatus = 0;
	private NotifyStatListener _notifyStatListener = new NotifyStatListener();
	private NotifySwitchListener _notifySwitchListener = new NotifySwitchListener();
	private NotifyControllerListener _notifyControllerListener;
	
	
	public void getNotifyStatus() {
		ApiClient.getNotifyStatus(ApiToken.getUid(),
				_notifyStatListener);
	}
	
	public void modifyNotifySwitch() {
		// Toggles from the cached status: 0 sends 1, and any other value sends 0.
		_requestedStatus = status == 0 ? 1 : 0;
		if (status == 0) {
			ApiClient.setNotifySwitch(1,
					_notifySwitchListener);
		} else {
			ApiClient.setNotifySwitch(0, 
					_notifySwitchListener);
		}
	}
	/**
	 * 
	 * @param status 0:关闭 1：打开
	 */
	public void modifyNotifySwitch(int status) {
		_requestedStatus = status;
		ApiClient.setNotifySwitch(status, 
				_notifySwitchListener);
	}
	
	public int getStatus() {
		return status;
		
	}
	
	public void setNotifyControllerListener(
			NotifyControllerListener mNotifyControllerListener) {
		this._notifyControllerListener = mNotifyControllerListener;
	};
	
	/**
	 * 
	 *1：打开 0：关闭
	 *
	 */
	private class NotifyStatListener implements 
			ApiClient.ApiCallback {
		@Override
		public void onResponse(JSONObject response) {
			Log.i(TAG, "NotifyStatListener--"+response.toString());
			// A missing stat field reads as 0, which is reported as off.
			status = response.optInt("stat");
			if(_notifyControllerListener != null) {
				if(status == 0) {
					_notifyControllerListener.notifyStatus(false);
				} else {
					_notifyControllerListener.notifyStatus(true);
				}
			}
			ApiToken.getInstance().setNotifyStatus(status);
		}

		@Override
		public void onErrorResponse(int httpCode, String errorCode) {
			
		}
	};
	
	private class NotifySwitchListener implements 
			ApiClient.ApiCallback {
		@Override
		public void onResponse(JSONObject response) {
			Log.i(TAG, "NotifySwitchListener--"+response.toString());
			// Caches the requested value on each response without reading the body.
			status = _requestedStatus;
			ApiToken.getInstance().setNotifyStatus(status);
		}

		@Override
		public void onErrorResponse(int httpCode, String errorCode) {
			
		}
	};
	
	
	
	public interface NotifyControllerListener{
		void notifyStatus(boolean status);
	}
	
	
}
