/*
 * Turns third-party sign-in results into account connections or progress failures. Each token
 * callback logs the event and passes the platform label, the user id and the token to
 * ApiClient.connect, with a fresh AccountConnectListener. The Facebook call also passes the SDK
 * application id, and the Twitter call also passes the token secret. The cancel and error
 * callbacks share one step: they tell the progress UI given to the constructor that connecting
 * failed, if there is one.
 */
package media.itsme.common.platformauth;

import com.facebook.FacebookSdk;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.accountConnecter.AccountConnectListener;
import media.itsme.common.dialog.account.IProgressConnect;

public class PlatformTokenHandler implements PlatformTokenListener {

    /**
     * May be null; every use checks for null first, so the handler also works without a UI.
     */
    private IProgressConnect progressUI = null;

    public PlatformTokenHandler(IProgressConnect uiHandler) {
        progressUI = uiHandler;
    }

    @Override
    public void onTwitterToken(final String oauth_token, final String oauth_token_secret,final String t_uid) {
        Logger.debug("PlatformToken", "onTwitterToken");
        ApiClient.connect("twitter", t_uid,
                oauth_token, "", "", oauth_token_secret, new AccountConnectListener(0), false);
    }

    @Override
    public void onFacebookToken(final String fb_token, final String t_uid) {
        Logger.debug("PlatformToken", "onFacebookToken");
        ApiClient.connect("facebook", t_uid,
                fb_token, "", FacebookSdk.getApplicationId(),
                "", new AccountConnectListener(0), false);
    }

    @Override
    public void onVKToken(final String vk_token, final String t_uid) {
        Logger.debug("PlatformToken", "onVKToken");
        ApiClient.connect("vk", t_uid,
                vk_token, "", "",
                "", new AccountConnectListener(0), false);
    }

    @Override
    public void onFacebookCancel() {
        Logger.debug("PlatformToken", "onFacebookCancel");
        if (this.progressUI != null) {
            this.progressUI.fail();
        }
    }

    @Override
    public void onFacebookError(final String errorStr) {
        // A null error string returns at once, so the UI is not failed and nothing is logged.
        if (null == errorStr) {
            return;
        }
        if (progressUI != null) {
            progressUI.fail();
        }
        Logger.debug("PlatformToken", "onFacebookError = %s", errorStr);
    }

    @Override
    public void onCancel() {
        if (progressUI != null) {
            progressUI.fail();
        }
    }

    /**
     * Follows the same rule as onFacebookError: null is ignored, otherwise the UI fails and the
     * error is logged.
     */
    @Override
    public void onVKError(final String errorStr) {
        if (null == errorStr) {
            return;
        }

        if (progressUI != null) {
            progressUI.fail();
        }
        Logger.debug("PlatformToken", "onVKError = %s", errorStr);


    }

}
