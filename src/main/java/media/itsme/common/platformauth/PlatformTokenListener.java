/*
 * Callbacks fired as a platform sign-in succeeds with a token, is cancelled or fails, split by
 * platform.
 */
package media.itsme.common.platformauth;

/**
 * 通过第三方平台（如facebook,vk,twitter）获取用户token的事件响应
 */
public interface PlatformTokenListener {

    void onTwitterToken(String oauth_token,String oauth_token_secret,String uid);

    void onFacebookToken(String access_token,String uid);
    void onFacebookCancel();
    void onFacebookError(String errorStr);

    void onVKToken(String vkToken,String uid);
    void onCancel();

    void onVKError(String errorStr);
}
