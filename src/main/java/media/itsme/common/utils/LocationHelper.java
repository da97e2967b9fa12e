/*
 * Keeps the user's location string for API requests. A location the user set, stored in
 * SharedPreferences, takes precedence over a city or country looked up from the device's public IP
 * through ip-api.com. init must run once before anything else, because it creates the Volley queue
 * and starts the IP lookup, which also records latitude, longitude and IP. The chosen location is
 * written into ApiToken.current(), and getLocation returns it only while the location switch
 * preference is on.
 */
package media.itsme.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.braletro.tookkit.log.Logger;

import media.itsme.common.TurtleApplication;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;

import org.json.JSONObject;

public class LocationHelper {

    private Context context;
    private boolean locating = false;
    private String languageCode = "";
    private String ipLocation = "";
    private String savedLocation = "";
    private double latitude = 0;
    private double longitude = 0;
    private static LocationHelper instance;
    private static RequestQueue requestQueue = null;
    /**
     * SharedPreferences file and key that hold the user-set location.
     */
    final String prefsName = "SP_LOCATION";
    final String prefsLocationKey = "fateLocationKey";
    /**
     * Starts true. It becomes false when an IP response arrives after ipLocation is already set,
     * or once the retries run out.
     */
    private boolean locationAvailable = true;
    private int retryCount = 0;

    private LocationHelper() {
    }

    public void init(Context context) {
        this.context = context;
        // Takes only the language part of the current locale, e.g. 'en' for en_US.
        languageCode = this.context.getResources().getConfiguration().locale.getLanguage();
        requestQueue = Volley.newRequestQueue(context);
        loadSavedLocation();
        reloadLocation();
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public boolean getLocationAvailable() {
        return locationAvailable;
    }

    boolean isLocationSwitchOn() {
        // Reads the 'KEY_LOCATION_SWITCH' preference as a Boolean, which defaults to on when it
        // was never set.
        boolean isLocationOn = (Boolean)PrefsUtils.get(TurtleApplication.getInstance().getApplicationContext(),"KEY_LOCATION_SWITCH",true);
        boolean isSwitchOn = isLocationOn;
        if (isSwitchOn){
            if (BuildConfig.isDebug){
                Logger.debug("LocationHelper","%s location is on","TAG_LOCATION_SWITCH");
            }
        }else {
            if (BuildConfig.isDebug){
                Logger.debug("LocationHelper","%s location is off","TAG_LOCATION_SWITCH");
            }
        }
        return isSwitchOn;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns '' while the switch is off. Otherwise it returns the user-set location, falling back
     * to the IP location, which is itself '' until a lookup succeeds.
     */
    public String getLocation() {
        if (!isLocationSwitchOn()){
            return "";
        }else {
            if (TextUtils.isEmpty(savedLocation)) {
                return ipLocation;
            } else {
                return savedLocation;
            }
        }
    }

    private void loadSavedLocation() {
        SharedPreferences sp = TurtleApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sp != null) {
            String fateLocation = sp.getString(prefsLocationKey, null);
            // An empty stored value leaves savedLocation untouched.
            if (!TextUtils.isEmpty(fateLocation)) {
                savedLocation = fateLocation;
            }
        } else {
            Logger.error("LocationHelper", "loadFateLocation,error");
        }
    }

    private void saveLocation(String location) {
        // Updates the token, the in-memory copy and the preference, then sends the location to the
        // server with no callback.
        ApiToken.current().location = location;
        savedLocation = location;
        SharedPreferences sp = TurtleApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString(prefsLocationKey, location).apply();
        } else {
            Logger.error("LocationHelper", "saveFateLocation,error");
        }
        ApiClient.updateLocation(null);
    }

    public void setLocation(String location) {
        saveLocation(location);
    }

    private void reloadLocation() {
        loadSavedLocation();
        requestIpLocation();

    }

    private void applyIpLocation(String ipLocation) {
        if (ipLocation != null) {
            this.ipLocation = ipLocation;
            // The user-set location still wins in the token; the IP result is only kept in
            // ipLocation.
            if (TextUtils.isEmpty(savedLocation)) {
                ApiToken.getInstance();
                ApiToken.current().location = this.ipLocation;
            } else {
                ApiToken.getInstance();
                ApiToken.current().location = savedLocation;
            }
        }
    }

    private void requestIpLocation() {
        Logger.info("LocationHelper", "iplocation");
        String iplocationUrl = "http://ip-api.com/json/";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, iplocationUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        handleIpResponse(response);
                    }

                    public void handleIpResponse(JSONObject response) {
                        // Field names follow the ip-api.com JSON response: 'query' is the public
                        // IP, and 'lat' and 'lon' default to 0 when missing.
                        String ip = response.optString("query");
                        String country = response.optString("country");
                        String city = response.optString("city");
                        latitude = response.optDouble("lat", 0);
                        longitude = response.optDouble("lon", 0);

                        // Responses are applied while ipLocation is still empty, preferring city
                        // over country. Once a place is set, later responses leave it alone and
                        // mark the location unavailable.
                        if (TextUtils.isEmpty(ipLocation)) {
                            String preferCity = TextUtils.isEmpty(city) ? country : city;
                            applyIpLocation(preferCity);
                            Logger.info("LocationHelper", "mylocation:" + preferCity);
                            locationAvailable = true;
                        } else {
                            locationAvailable = false;
                        }
                        // The IP is stored on every response, even when the location does not
                        // change.
                        ApiToken.getInstance().setIp(ip);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("LocationHelper", "iplocation,onErrorResponse");
                // retryCount is never reset, so over the helper's life errors 1 to 3 schedule new
                // requests after 1, 2 and 3 seconds, and the fourth error gives up.
                if (retryCount > 2){
                    locationAvailable = false;
                }else {
                    retryCount++;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            requestIpLocation();
                        }
                    }, retryCount * 1000);
                }
            }
        });
        // Within each request, Volley uses a 10 s timeout and one retry, and the timeout does not
        // grow because the backoff is 1.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1f);
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }
}
