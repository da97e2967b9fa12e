/*
 * Account operations at the request level: only bindEmail takes credentials, and unbinds need no
 * model.
 */
package media.itsme.common.controllers.accountConnecter;

public interface IAccountRequest {
	public void bindEmail(String account, String password);

	public void bindFacebook();

	public void bindTwitter();

	public void bindVk();

	public void unbindEmail();

	public void unbindFacebook();

	public void unbindTwitter();

	public void unbindVk();

}
