/*
 * Holds one user's profile and moves it between three forms: Android Parcel round trips through
 * CREATOR and writeToParcel, JSON updates through fromJson and updateFromJson, and query-string
 * updates through updateFromWebUrl and updateFromWebParams. The JSON and URL update paths
 * overwrite only the fields present in their input, so a model can be merged from several sources
 * in turn. Static helpers map a numeric level onto bands 1 to 6, which are used for a drawable
 * name and for a display colour. isMySelf compares the id with the logged-in uid held by ApiToken.
 */
package media.itsme.common.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import media.itsme.common.api.ApiToken;
import media.itsme.common.utils.AppInfoUtils;

import org.json.JSONObject;

public class UserInfoModel implements Parcelable {
    public static final String TAG = "UserInfoModel";
    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * in one place but not the other shifts every later value. Fields outside this list (ismanger,
     * the two ban flags, the three social user names and live) come back at their defaults after a
     * round trip.
     */
    public static final Creator<UserInfoModel> CREATOR = new Creator<UserInfoModel>() {
        @Override
        public UserInfoModel createFromParcel(Parcel source) {
            UserInfoModel userinfo = new UserInfoModel();
            userinfo.verified = source.readInt();
            userinfo.verified_reason = source.readString();
            userinfo.veri_info = source.readString();
            userinfo.id = source.readInt();
            userinfo.nick = source.readString();
            userinfo.gender = source.readInt();
            userinfo.location = source.readString();
            userinfo.portrait = source.readString();
            userinfo.description = source.readString();
            userinfo.ulevel = source.readInt();
            userinfo.rank_veri = source.readInt();
            userinfo.third_platform = source.readString();
            userinfo.relation = source.readString();
            return userinfo;
        }

        @Override
        public UserInfoModel[] newArray(int size) {
            return new UserInfoModel[size];
        }
    };
    public int verified = 0;
    public String verified_reason = "";
    public String veri_info = "";
    public int id = 0;
    public String nick = "";
    public int gender = 0;
    public String location = "";
    public String portrait = "";
    public String description = "";
    public int ulevel = 0;
    public int rank_veri = 0;
    public String third_platform = "";
    public boolean ismanger = false;
    public boolean isbantalk = false;
    public boolean isbanuser = false;
    public String fbUserName = "";
    public String twitterUserName = "";
    public String vkUserName = "";
    public int live = 0;

    /*人关系字段*/
    public String relation;

    public UserInfoModel() {}

    /**
     * The parameter named level fills ulevel. Fields that are not parameters keep their declared
     * defaults.
     */
    public UserInfoModel(int verified, String verified_reason, String veri_info, int id, String nick, int gender,
            String location, String portrait, String description,
            int level, int rank_veri, String third_platform,String relation) {
        this.verified = verified;
        this.verified_reason = verified_reason;
        this.veri_info = veri_info;
        this.id = id;
        this.nick = nick;
        this.gender = gender;
        this.location = location;
        this.portrait = portrait;
        this.description = description;
        this.ulevel = level;
        this.rank_veri = rank_veri;
        this.third_platform = third_platform;
        this.relation = relation;
    }



    /**
     * The write order here is the wire format that CREATOR reads back, so both must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(verified);
        parcel.writeString(verified_reason);
        parcel.writeString(veri_info);
        parcel.writeInt(id);
        parcel.writeString(nick);
        parcel.writeInt(gender);
        parcel.writeString(location);
        parcel.writeString(portrait);
        parcel.writeString(description);
        parcel.writeInt(ulevel);
        parcel.writeInt(rank_veri);
        parcel.writeString(third_platform);
        parcel.writeString(relation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Starts from the declared defaults, so any key missing from the JSON leaves an empty string
     * or zero.
     */
    public static UserInfoModel fromJson(JSONObject object) {
        UserInfoModel model = new UserInfoModel();
        model.updateFromJson(object);
        return model;
    }

    /**
     * Each optInt or optString call passes the current value as its fallback, so an absent key
     * keeps what the model already holds. A null object changes nothing. The id is read from the
     * key uid.
     */
    public void updateFromJson(JSONObject object) {
        if (null != object) {
            id = object.optInt("uid", id);
            gender = object.optInt("gender", gender);
            nick = object.optString("nick", nick);
            location = object.optString("location", location);
            portrait = object.optString("portrait", portrait);
            description = object.optString("description", description);
            ulevel = object.optInt("ulevel", ulevel);
            rank_veri = object.optInt("rank_veri", rank_veri);
            verified_reason = object.optString("verified_reason", verified_reason);
            veri_info = object.optString("veri_info", veri_info);
            verified = object.optInt("verified", verified);
            third_platform = object.optString("third_platform", third_platform);
        }
    }

    /**
     * Example: level 20 maps to band 3, which gives the drawable name rank_3, whose id
     * AppInfoUtils looks up. A negative level gives -1 without any lookup.
     */
    public static int levelToResId(Context cxt, int level) {
        int resId = -1;
        int rid = levelToStarndLevel(level);
        if (rid < 0) {
            resId = -1;
        } else {
            String resName = String.format(Locale.getDefault(), "rank_%d", rid);
            resId = AppInfoUtils.getResourceId(cxt, resName, "drawable");
        }
        return resId;
    }

    /**
     * The bands roughly double in width: 0–7 is 1, 8–16 is 2, 17–31 is 3, 32–63 is 4, 64–127 is 5,
     * and both 128–254 and anything above 255 are 6. Negative levels give -1.
     */
    public static int levelToStarndLevel(int level) {
        // levels not matched by any range are returned unchanged
        int rid = level;
        if (level < 0) {
            rid = -1;
        } else if (level > 255) {
            rid = 6;
        } else if (0 <= level && level <= 7) {
            rid = 1;
        } else if (8 <= level && level <= 16) {
            rid = 2;
        } else if (17 <= level && level <= 31) {
            rid = 3;
        } else if (32 <= level && level <= 63) {
            rid = 4;
        } else if (64 <= level && level <= 127) {
            rid = 5;
        } else if (128 <= level && level <= 254) {
            rid = 6;
        }
        return rid;
    }

    /**
     * Uses the same level ranges as levelToStarndLevel, with one fixed colour per band. Levels
     * below 0 or above 255 get white.
     */
    public static int levetToColor(int level) {
        int color = Color.WHITE;
        if (level < 0) {
            color = Color.WHITE;
        } else if (level > 255) {
            color = Color.WHITE;
        } else {
            color = 0;
            String colorString = null;
            boolean colorHFlag = false;
            if (0 <= level && level <= 7) {
                colorString = "#8BC34A";
                color = Color.parseColor(colorString);
            } else if (8 <= level && level <= 16) {
                colorString = "#03A9F4";
                color = Color.parseColor(colorString);
            } else if (17 <= level && level <= 31) {
                colorString = "#3F51B5";
                color = Color.parseColor(colorString);
            } else if (32 <= level && level <= 63) {
                colorString = "#9C27B0";
                color = Color.parseColor(colorString);
            } else if (64 <= level && level <= 127) {
                colorString = "#FF9800";
                color = Color.parseColor(colorString);
            } else if (128 <= level && level <= 254) {
                colorString = "#F44336";
                color = Color.parseColor(colorString);
            } else if (colorHFlag) {
                color = Color.parseColor(colorString);
            }
        }
        return color;
    }

    /**
     * Returns a boxed Boolean that is true only when id equals the uid currently held by ApiToken.
     */
    public Boolean isMySelf() {
        return id == ApiToken.getUid();
    }

    /**
     * Only the text after the first '?' (up to any further '?') is read, and a URL without '?'
     * changes nothing. Example: a?uid=7&nick=bo sets id to 7 and nick to bo.
     */
    public void updateFromWebUrl(String targetUrl) {
        if (targetUrl == null)
            return;
        String[] urlParts = targetUrl.split("\\?");
        if (urlParts.length < 2)
            return;
        String paramStr = urlParts[1];
        if (null == paramStr)
            return;
        String[] paramParts = paramStr.split("&");
        for (String part : paramParts) {
            String key, value;
            // A pair like a=b=c keeps only b as its value. Pairs with an empty key or no value are
            // skipped, so they never clear a field.
            String item[] = part.split("=");
            key = item[0];
            if (TextUtils.isEmpty(key))
                continue;
            value = item.length > 1 ? item[1] : null;
            if (TextUtils.isEmpty(value))
                continue;
            updateFromWebParams(key, value);
        }
    }

    /**
     * Unknown keys are ignored. For uid, gender and ulevel, Integer.valueOf throws
     * NumberFormatException on non-numeric text. That exception also propagates out of
     * updateFromWebUrl and stops the remaining pairs.
     */
    public void updateFromWebParams(String k, String v) {
        if (k == null || v == null)
            return;
        if (k.equals("uid")) {
            id = Integer.valueOf(v);
        } else if (k.equals("portrait")) {
            portrait = v;
        } else if (k.equals("nick")) {
            nick = v;
        } else if (k.equals("gender")) {
            gender = Integer.valueOf(v);
        } else if (k.equals("ulevel")) {
            ulevel = Integer.valueOf(v);
        } else if (k.equals("location")) {
            location = v;
        } else if (k.equals("description")) {
            description = v;
        }
    }
}
