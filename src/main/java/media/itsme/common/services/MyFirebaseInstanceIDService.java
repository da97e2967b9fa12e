/*
 * Uploads the Firebase instance-ID token to the app's server once an API token exists, and resends
 * it on failure. onTokenRefresh marks an upload as pending in a static flag and calls
 * sendRefreshToken, which checks the flag and both tokens before sendRegistrationToServer starts a
 * request whose listener carries four retries. The listener clears the flag only when the server
 * reports dm_error 0. Any other code, or a transport error, issues a fresh request with one fewer
 * retry, so one call makes at most five attempts.
 */
package media.itsme.common.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.utils.StringUtils;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Shared by every caller of the static methods. It starts true, so the first sendRefreshToken
     * after process start uploads even without a refresh event, and it stays true until a success
     * response.
     */
    private static boolean needUpdateToken = true;

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        needUpdateToken = true;
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRefreshToken();
    }

    /**
     * Sends the token to the app's server, retrying up to four times on failure.
     *
     * @param token The new token.
     */
    private static void sendRegistrationToServer(String token) {
        ApiClient.sendToken(token, new MyApiListener(token, 4));
    }

    /**
     * Does nothing unless an upload is still pending, ApiToken.getToken() is non-blank and Firebase
     * already has a token.
     */
    public static void sendRefreshToken() {
        if (needUpdateToken) {
            if (!StringUtils.isBlank(ApiToken.getToken())) {
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                if (!StringUtils.isBlank(refreshedToken)) {
                    sendRegistrationToServer(refreshedToken);
                }
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service create");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroy");
    }


    private static class MyApiListener implements ApiClient.ApiCallback {

        int retryCount;
        String token;

        public MyApiListener(String token, int retry) {
            retryCount = retry;
            this.token = token;
        }

        @Override
        public void onResponse(JSONObject response) {
            Log.i(TAG, response.toString());
            // optInt returns 0 when dm_error is absent, so a response without that key counts as
            // success.
            int code = response.optInt("dm_error");
            if (code == 0) {
                needUpdateToken = false;
            } else {
                if (retryCount > 0) {
                    retryCount--;
                    // Each retry gets a new listener holding the decremented count, 4 to 3 and on
                    // down to 0. After that, failures are only logged.
                    ApiClient.sendToken(token, new MyApiListener(token, retryCount));
                }
            }

        }

        @Override
        public void onErrorResponse(int errorCode, String exp) {
            Log.i(TAG, "onErrorResponse" + exp + ",statusCode:" + errorCode);
            if (retryCount > 0) {
                retryCount--;
                ApiClient.sendToken(token, new MyApiListener(token, retryCount));
            }
        }
    }
}
