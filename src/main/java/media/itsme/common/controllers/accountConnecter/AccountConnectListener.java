/*
 * An ApiCallback used for account bind and unbind calls that turns the server reply into EventBus
 * events. dm_error 0 refreshes the account list and posts 703. Any other code posts 704 with the
 * raw JSON, and a transport failure posts 704 with the localized network error text.
 */
package media.itsme.common.controllers.accountConnecter;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.AccountPlatformController;
import media.itsme.common.event.BaseEvent;

import org.json.JSONObject;

public class AccountConnectListener implements ApiClient.ApiCallback {
	public static final int BINE_ACCOUNT = 0;
	public static final int UNBINE_ACCOUNT = 1;
	private static final String TAG = "AccountConnectListener";
	/**
	 * Holds BINE_ACCOUNT or UNBINE_ACCOUNT as given to the constructor; -1 is only the default
	 * before construction.
	 */
	private int _type = -1;

	public AccountConnectListener(final int type) {
		_type = type;
	}

	@Override
	public void onResponse(final JSONObject response) {
		// A null response posts no event at all.
		if (response != null) {
			// A reply without dm_error falls back to -1 and takes the failure branch.
			int dm_error = response.optInt("dm_error", -1);
			if (dm_error == 0) {
				AccountPlatformController.getAccountList(null);
				EventBus.getDefault().post(
						new BaseEvent(703));
			} else {
				EventBus.getDefault().post(
						new BaseEvent(704, response
								.toString()));
			}
		}
	}

	@Override
	public void onErrorResponse(int statusCode, String exceptionMessage) {
		EventBus.getDefault().post(
				new BaseEvent(704, TurtleApplication
						.getInstance().getString(AppResources.StringRes.network_error)));
	}
}
