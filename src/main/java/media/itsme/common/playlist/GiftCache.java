/*
 * Process-wide static slots for one gift info model and three JSON objects; clearAll empties all
 * four at once.
 */
package media.itsme.common.playlist;

import media.itsme.common.model.GiftInfoModel;

import org.json.JSONObject;

public class GiftCache {
    public static GiftInfoModel giftInfo;
    public static JSONObject jsonOne;
    public static JSONObject jsonTwo;
    public static JSONObject jsonThree;
    
    public static void clearAll() {
        giftInfo = null;
        jsonOne = null;
        jsonTwo = null;
        jsonThree = null;
    }
}
