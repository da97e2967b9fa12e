/*
 * Carries out account actions for the UI. Email bind and every unbind open a dialog, while
 * Facebook, Twitter and VK binds go straight to the shared AccountRequest, which posts events.
 * Both dialogs are built with that one AccountRequest instance.
 */
package media.itsme.common.controllers.accountConnecter;

import android.app.Activity;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.dialog.account.DialogConnectAccount;
import media.itsme.common.dialog.account.DialogUnConnectAccount;
import media.itsme.common.model.AccountConnectModel;

public class AccountActionWrap implements IAccountAction {
	private static final String TAG = "AccountClickWrap";
	private DialogConnectAccount _dialogBind;
	private DialogUnConnectAccount _dialogUnBind;
	private AccountRequest _request;

	public AccountActionWrap(Activity activity) {
		_request = new AccountRequest();
		_dialogBind = new DialogConnectAccount(activity, _request);
		_dialogUnBind = new DialogUnConnectAccount(activity, _request);

	}

	@Override
	public void bindEmail() {
		Logger.log(TAG, "bindEmail");
		// Instead of calling _request directly, it opens the bind dialog with BINE_EMAIL, and the
		// dialog holds the same _request.
		_dialogBind.showDialog(AccountClickType.BINE_EMAIL);
	}

	@Override
	public void bindFacebook() {
		Logger.log(TAG, "bindFacebook");
		_request.bindFacebook();
	}

	@Override
	public void bindTwitter() {
		Logger.log(TAG, "bindTwitter");
		_request.bindTwitter();
	}

	@Override
	public void bindVk() {
		Logger.log(TAG, "bindVk");
		_request.bindVk();
	}

	@Override
	public void unbindEmail(AccountConnectModel data) {
		Logger.log(TAG, "unbindEmail");
		// Each unbind passes its own UNBINE_ code and the row model to the one unbind dialog.
		_dialogUnBind.showDialog(AccountClickType.UNBINE_EMAIL, data);
	}

	@Override
	public void unbindFacebook(AccountConnectModel data) {
		Logger.log(TAG, "unbindFacebook");
		_dialogUnBind.showDialog(AccountClickType.UNBINE_FACE_BOOK, data);
	}

	@Override
	public void unbindTwitter(AccountConnectModel data) {
		Logger.log(TAG, "unbindTwitter");
		_dialogUnBind.showDialog(AccountClickType.UNBINE_TWITTER, data);
	}

	@Override
	public void unbindVk(AccountConnectModel data) {
		Logger.log(TAG, "unbindVk");
		_dialogUnBind.showDialog(AccountClickType.UNBINE_VK, data);
	}

	/**
	 * Called from AccountActionController.gc when the screen's controller is torn down.
	 */
	public void release() {
		_dialogUnBind.release();
	}

}
