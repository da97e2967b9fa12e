/*
 * Account actions as the UI triggers them: binds take no argument, and unbinds take the row model
 * for the dialog.
 */
package media.itsme.common.controllers.accountConnecter;

import media.itsme.common.model.AccountConnectModel;

public interface IAccountAction {
	public void bindEmail();

	public void bindFacebook();

	public void bindTwitter();

	public void bindVk();

	public void unbindEmail(AccountConnectModel data);

	public void unbindFacebook(AccountConnectModel data);

	public void unbindTwitter(AccountConnectModel data);

	public void unbindVk(AccountConnectModel data);

}
