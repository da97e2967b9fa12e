/*
 * Holds one hot gift activity from server JSON, with every value kept as a string, including
 * times, the gift id and the price.
 */
package media.itsme.common.model;

import org.json.JSONObject;

public class MainHotGiftModel {

    public String mAid;
    public String mName;
    public String mTitle;
    public String mImg_bag;
    public String mImg_bag_live;
    public String mCreate_time;
    public String mStart_time;
    public String mEnd_time;
    public String mGid;
    public String mGold;
    public String mActivityUrl;

    /**
     * json must not be null; each absent key becomes "", and the "url" key goes to mActivityUrl.
     */
    public static MainHotGiftModel fromJson(JSONObject json) {
        MainHotGiftModel model = new MainHotGiftModel();
        model.mAid = json.optString("aid");
        model.mName = json.optString("name");
        model.mTitle = json.optString("title");
        model.mImg_bag = json.optString("img_bag");
        model.mImg_bag_live = json.optString("img_bag_live");
        model.mCreate_time = json.optString("create_time");
        model.mStart_time = json.optString("start_time");
        model.mEnd_time = json.optString("end_time");
        model.mGid = json.optString("gid");
        model.mGold = json.optString("gold");
        model.mActivityUrl = json.optString("url");
        return model;
    }

}
