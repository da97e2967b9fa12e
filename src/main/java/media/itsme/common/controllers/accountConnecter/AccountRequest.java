/*
 * Implements IAccountRequest with ApiClient calls and EventBus posts. No method returns a result,
 * so callers learn the outcome only by subscribing to the events.
 */
package media.itsme.common.controllers.accountConnecter;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.api.ApiClient;
import media.itsme.common.event.BaseEvent;

import org.json.JSONObject;

/**
 * Email bind and every unbind post an event first (702 or 708), and their result arrives later as
 * 703 or 704. Facebook, Twitter and VK binds only post 705, 707 or 706 and make no API call here.
 */
public class AccountRequest implements IAccountRequest {
	private static final String TAG = "AccountRequest";

	@Override
	public void bindEmail(final String account, final String passwd) {
		EventBus.getDefault().post(
				new BaseEvent(702));
		// checkEmail takes the password before the account.
		ApiClient.checkEmail(passwd, account, new ApiClient.ApiCallback() {

			// Copies of the arguments kept on the anonymous callback for the later bindAccount
			// call.
			String email = account;
			String pass = passwd;

			@Override
			public void onResponse(final JSONObject response) {
				if (response != null) {
					int dm_error = response.optInt("dm_error", -1);
					// Only dm_error 0 goes on to bindAccount for "fb_mail", whose
					// AccountConnectListener then posts 703 or 704. A null response posts nothing
					// after the 702 sent above.
					if (dm_error == 0) {
						ApiClient.bindAccount("fb_mail", email, pass, "", "", "",
								new AccountConnectListener(
										AccountConnectListener.BINE_ACCOUNT),
								true);
					} else if (dm_error == 502) {
						EventBus.getDefault().post(
								new BaseEvent(704,
										TurtleApplication.getInstance().getString(AppResources.StringRes.email_exist)));
					} else {
						EventBus.getDefault().post(
								new BaseEvent(704,
										response.toString()));
					}
				}
			}

			@Override
			public void onErrorResponse(int statusCode, String exceptionMessage) {
				EventBus.getDefault().post(
						new BaseEvent(704, TurtleApplication
								.getInstance().getString(AppResources.StringRes.network_error)));
			}
		});
	}

	@Override
	public void bindFacebook() {
		EventBus.getDefault().post(
				new BaseEvent(705));
	}

	@Override
	public void bindTwitter() {
		EventBus.getDefault().post(
				new BaseEvent(707));
	}

	@Override
	public void bindVk() {
		EventBus.getDefault().post(
				new BaseEvent(706));
	}

	@Override
	public void unbindEmail() {
		EventBus.getDefault().post(
				new BaseEvent(708));
		// The four unbinds differ only in the platform string ("fb_mail", "facebook", "twitter",
		// "vk"), and those strings match the ones AccountActionController checks.
		ApiClient.unbindAccount(new AccountConnectListener(
				AccountConnectListener.UNBINE_ACCOUNT), "fb_mail");
	}

	@Override
	public void unbindFacebook() {
		EventBus.getDefault().post(
				new BaseEvent(708));
		ApiClient.unbindAccount(new AccountConnectListener(
				AccountConnectListener.UNBINE_ACCOUNT), "facebook");
	}

	@Override
	public void unbindTwitter() {
		EventBus.getDefault().post(
				new BaseEvent(708));
		ApiClient.unbindAccount(new AccountConnectListener(
				AccountConnectListener.UNBINE_ACCOUNT), "twitter");
	}

	@Override
	public void unbindVk() {
		EventBus.getDefault().post(
				new BaseEvent(708));
		ApiClient.unbindAccount(new AccountConnectListener(
				AccountConnectListener.UNBINE_ACCOUNT), "vk");
	}

}
