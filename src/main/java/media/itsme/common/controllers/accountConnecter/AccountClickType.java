/*
 * Int codes passed to the account dialogs; binds are 0 to 3 and unbinds 4 to 7, in the same
 * platform order.
 */
package media.itsme.common.controllers.accountConnecter;

public class AccountClickType {
	public static final int BINE_EMAIL = 0;
	public static final int BINE_FACE_BOOK = 1;
	public static final int BINE_TWITTER = 2;
	public static final int BINE_VK = 3;
	public static final int UNBINE_EMAIL = 4;
	public static final int UNBINE_FACE_BOOK = 5;
	public static final int UNBINE_TWITTER = 6;
	public static final int UNBINE_VK = 7;

}
