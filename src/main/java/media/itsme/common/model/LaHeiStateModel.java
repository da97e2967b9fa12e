/*
 * Parses the "users" array of a reply into a list of per-user stat and uid pairs.
 */
package media.itsme.common.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaHeiStateModel {
    public static class LaHeiState {
        public String stat;
        public int uid;
    }

    /**
     * A null input gives null, while a missing "users" array throws inside the try, so the result
     * is an empty list.
     */
    public static List<LaHeiState> fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        List<LaHeiState> list = new ArrayList();
        try {
            JSONArray array = jSONObject.getJSONArray("users");
            if (array == null) {
                return list;
            }
            int length = array.length();
            int i = 0;
            // Stops at the first entry that is not an object, so later entries are dropped; for
            // example, [obj, 5, obj] yields one item.
            while (i < length) {
                JSONObject optJSONObject = array.optJSONObject(i);
                if (optJSONObject == null) {
                    break;
                }
                LaHeiState laHeiState = new LaHeiState();
                // Absent keys give "" for stat and 0 for uid.
                laHeiState.stat = optJSONObject.optString("stat");
                laHeiState.uid = optJSONObject.optInt("uid");
                list.add(laHeiState);
                i++;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
    }
}
