/*
 * Declares the progress callbacks for an account bind: show loading with a text resource, then
 * report success or failure.
 */
package media.itsme.common.dialog.account;

/**
* 账户绑定进度接口
 */
public interface IProgressConnect {
	public void loading(int loadId);
	public void success();
	public void fail();
}
