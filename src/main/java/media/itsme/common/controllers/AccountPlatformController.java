/*
 * Fetches the accounts bound to the current user through ApiClient.requestBindList. Each entry of
 * the response's "bindlist" array becomes an AccountConnectModel, and the resulting list is stored
 * on the ApiToken singleton. The untouched response then goes to the optional listener, and errors
 * pass through with their status code and message.
 */
package media.itsme.common.controllers;

import com.braletro.tookkit.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.model.AccountConnectModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountPlatformController {

    public static void getAccountList(final ApiClient.ApiCallback listener) {
        ApiClient.requestBindList(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int dm_err = response.optInt("dm_error");
                    // The list is parsed only when dm_error is 0. A missing field also reads as 0
                    // through optInt.
                    if (dm_err == 0) {
                        JSONArray jsonArray = response.optJSONArray("bindlist");
                        // If there is no "bindlist" array, nothing is stored and the earlier list
                        // stays.
                        if (jsonArray != null) {
                            int length = jsonArray.length();
                            List<AccountConnectModel> accounts = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                // A null entry or a failed parse throws here, and the catch then
                                // skips storing the whole list. The listener below still receives
                                // the response.
                                AccountConnectModel account = JsonHelper.fromJson(obj.toString(), AccountConnectModel.class);
                                accounts.add(account);
                            }
                            ApiToken.getInstance().setAccountList(accounts);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null)
                    listener.onResponse(response);
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                if (listener != null)
                    listener.onErrorResponse(statusCode, exceptionMessage);
            }
        });
    }
}
