/*
 * Describes one gift, from id and price to icons and experience, parsed from server JSON; fromJson
 * fills a new object, while updateFromJson patches an existing one.
 */
package media.itsme.common.model;

import org.json.JSONObject;

public class GiftInfoModel {
    public static final String TAG = "GiftInfoModel";

    public int id;     // 礼物id
    public int gold;   // 礼物价格
    public String icon; // 礼物聊天室icon
    public String image;// 礼物展示image
    public String name; // 礼物名称
    public int type;    // 礼物类型 普通 和 炸弹
    public int exp;     // 礼物经验
    public String img_bag; // 礼物背包icon

    public static GiftInfoModel fromJson(JSONObject data) {
        GiftInfoModel model = new GiftInfoModel();
        model.updateFromJson(data);
        return model;
    }

    /**
     * Each key that is absent keeps the field's current value, so repeated calls merge partial
     * updates; for a new object, missing numbers stay 0 and missing strings stay null.
     */
    public void updateFromJson(JSONObject data) {
        if (data == null) return;
        this.id = data.optInt("id", this.id);
        this.gold = data.optInt("gold", this.gold);
        this.icon = data.optString("icon", this.icon);
        this.image = data.optString("image", this.image);
        this.name = data.optString("name", this.name);
        this.type = data.optInt("type", this.type);
        this.exp = data.optInt("exp", this.exp);
        this.img_bag = data.optString("img_bag", this.img_bag);
    }

    public static final int BOOM = 1;

    public Boolean isBoom() {
    	return true;
    }
}
