/*
 * Turns a tap on an account row into a bind or unbind action, chosen by the row's platform string
 * and connection state, and hands it to an AccountActionWrap built with the same activity. gc
 * drops the activity and releases the wrap.
 */
package media.itsme.common.controllers.accountConnecter;

import android.app.Activity;

import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.model.AccountConnectModel;

public class AccountActionController extends ControllerBase {
	private Activity _activity;
	private IAccountAction _click;

	public AccountActionController(ActivityBase activity) {
		super(activity);
		_activity = activity;
		_click = new AccountActionWrap(_activity);
	}

	/**
	 * The instanceof check is needed because the field has the interface type, and release exists
	 * only on AccountActionWrap.
	 */
	@Override
	protected void gc() {
		_activity = null;
		if (_click instanceof AccountActionWrap) {
			AccountActionWrap actionWrap = (AccountActionWrap) _click;
			actionWrap.release();
		}
	}

	/**
	 * A connected row leads to an unbind that is passed the model, and an unconnected one leads to
	 * a bind. A platform string other than the four checked does nothing. data must not be null.
	 */
	public void onClick(AccountConnectModel data) {
		String type = data.platform;
		if ("facebook".equals(type)) {
			// Facebook
			if (data.isConnected()) {
				_click.unbindFacebook(data);
			} else {
				_click.bindFacebook();
			}
		} else if ("fb_mail".equals(type)) {
			// Email
			if (data.isConnected()) {
				_click.unbindEmail(data);
			} else {
				_click.bindEmail();
			}
		} else if ("twitter".equals(type)) {
			// Twitter
			if (data.isConnected()) {
				_click.unbindTwitter(data);
			} else {
				_click.bindTwitter();
			}
		} else if ("vk".equals(type)) {
			// vk
			if (data.isConnected()) {
				_click.unbindVk(data);
			} else {
				_click.bindVk();
			}
		}
	}
}
