/*
 * Reads a gold and point balance pair from the nested "inout" object of a JSON reply.
 */
package media.itsme.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InoutModel {

    public long _uid;
    public Inout _inout;

    /**
     * Returns null when json is null or "inout" is missing; if "point" alone is missing, the
     * object is already made, so gold is set and point stays 0.
     */
    public static Inout fromJson(JSONObject json) {
        if (json == null) return null;
        Inout _inout = null;
        try {
            JSONObject inout = json.getJSONObject("inout");
            _inout = new Inout();
            _inout.gold = inout.getInt("gold");
            _inout.point = inout.getInt("point");
        } catch (JSONException e) {
        }
        return _inout;
    }

    public static class Inout {
        public int point;
        public int gold;
    }

    public interface InoutResult {
        void onPoint(final String point);
    }
}
