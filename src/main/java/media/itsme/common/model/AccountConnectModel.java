/*
 * Holds one third-party account link: platform, openid, token and register data, plus an app
 * credential record in Info. Name gives display labels and TypePlatform gives platform keys;
 * isConnected reads only openid.
 */
package media.itsme.common.model;

public class AccountConnectModel {
	
	public static final class Name {
		public static final String FACE_BOOK = "Facebook";
		public static final String FB_EMAIL = "Email";
		public static final String LINE = "Line";
		public static final String VK = "VK";
		public static final String TWITTER = "Twitter";
	}
	
	public static final class TypePlatform {
		public static final String FACE_BOOK = "facebook";
		public static final String FB_EMAIL = "fb_mail";
		public static final String VK = "vk";
		public static final String TWITTER = "twitter";
	}
	
	public long create_time = 0;
	public int uid;
	public String openid = "";
	public String platform = "";
	public String register_ip = "";
	public String token = "";
	public String infos = "";
	public Info info;
	
	/**
	 * The no-argument form creates an empty Info, while the platform form below leaves info null,
	 * so callers must check it.
	 */
	public AccountConnectModel() {
		info = new Info();
	}
	
	public AccountConnectModel(String _platform) {
		platform = _platform;
	}
	
	/**
	 * A link counts as made once openid holds any non-empty text; openid must not be null or
	 * equals throws.
	 */
	public final boolean isConnected() {
		return !openid.equals("");
	}
	
	/**
	 * Info is an inner (non-static) class, so a new instance needs an enclosing
	 * AccountConnectModel.
	 */
	public class Info {
		public String appid = "";
		public String secret = "";
		public String token = "";
		public String accessToken = "";
	}
	
}
