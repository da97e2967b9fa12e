/*
 * Keeps the login session and the current user as a single shared object, reached through static
 * getters and instance setters. load reads the stored uid, sid, platform, gold and user JSON once
 * a context is known. Every setter that persists calls save, which writes those same five values
 * back. Fields such as ip, loginGold, notifyStatus, the launch flags, accountList and the public
 * name fields live only in memory and start from their defaults on each run.
 */
package media.itsme.common.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.model.AccountConnectModel;
import media.itsme.common.model.UserInfoModel;

/**
 * The session (uid + sid sent with every request) and the current user with the diamond balance.
 * Kept in SharedPreferences, so a login survives a restart; loaded by ApiClient.init(Context).
 */
public class ApiToken {
    private static final String PREFS = "api_token";
    private static final ApiToken instance = new ApiToken();
    /** Read for the balance as ApiToken.user.getWealth() / ApiToken.userInfo.getWealth(). */
    public static final ApiToken user = instance;
    /**
     * Both aliases and getInstance return the same object, so a change made through one is seen
     * through all.
     */
    public static final ApiToken userInfo = instance;

    public enum LoginType {
        UNKNOW(0, "unknow"), MAIL(1, "email"), FACEBOOK(2, "facebook"), TWITTER(3, "twitter"), VK(4, "vk"), KAKAO(5, "kakao");

        private final int index;
        private final String name;

        LoginType(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        /**
         * Maps a stored platform name back to its number by exact match, so "email" gives 1, and
         * any unmatched, differently cased or null name gives 0, the UNKNOW index.
         */
        public static int getIndex(String platform) {
            for (LoginType type : values()) {
                if (type.name.equals(platform)) {
                    return type.index;
                }
            }
            return UNKNOW.index;
        }
    }

    private SharedPreferences prefs;
    private int uid;
    private String sid = "";
    private String platform = LoginType.UNKNOW.getName();
    private int gold;
    private int loginGold;
    private int notifyStatus = -1;
    private String ip = "";
    private boolean launched;
    private boolean mainActive;
    private UserInfoModel current = new UserInfoModel();
    private List<AccountConnectModel> accountList = new ArrayList<AccountConnectModel>();

    /** File name of the portrait last uploaded. */
    public String portrait;
    public String fbUserName;
    public String twitterUserName;
    public String vkUserName;
    /** The bound withdrawal account; null when none is bound. */
    public String bindAccount;

    public static ApiToken getInstance() {
        return instance;
    }

    /** Reads the stored session and user, as each start of the app does. */
    static synchronized void load(Context context) {
        // Using the application context keeps the preferences handle valid beyond any one
        // activity; storing it in prefs is what lets save write at all.
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        instance.prefs = p;
        instance.uid = p.getInt("uid", 0);
        instance.sid = p.getString("sid", "");
        instance.platform = p.getString("platform", LoginType.UNKNOW.getName());
        instance.gold = p.getInt("gold", 0);
        // The "{}" default yields an empty user; when the stored text parses to null, the default
        // user built at construction is kept.
        UserInfoModel stored = new Gson().fromJson(p.getString("user", "{}"), UserInfoModel.class);
        if (stored != null) {
            instance.current = stored;
        }
    }

    public static int getUid() {
        return instance.uid;
    }

    public static int getUserId() {
        return instance.uid;
    }

    public static String getToken() {
        return instance.sid;
    }

    public static String getIp() {
        return instance.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public static UserInfoModel getUser() {
        return instance.current;
    }

    public static UserInfoModel getUserInfo() {
        return getUser();
    }

    public static UserInfoModel getCurrentUser() {
        return getUser();
    }

    public static UserInfoModel getCurrentUserInfo() {
        return getUser();
    }

    public static UserInfoModel current() {
        return getUser();
    }

    public void setPlatform(String platform) {
        this.platform = platform;
        save();
    }

    public String getLoginType() {
        return platform;
    }

    public void setSession(int uid, String sid) {
        this.uid = uid;
        // A null sid is stored as "" so hasToken and save never meet null; the user's id is kept
        // equal to uid.
        this.sid = sid == null ? "" : sid;
        current.id = uid;
        save();
    }

    public boolean hasToken() {
        // Both parts are needed: a uid of 0 or an empty sid counts as logged out.
        return uid != 0 && sid.length() > 0;
    }

    public boolean isLoggedIn() {
        return hasToken();
    }

    /**
     * Resets session, balance, user and linked accounts but keeps platform, so the last login type
     * is still stored after logout.
     */
    public void logout() {
        uid = 0;
        sid = "";
        gold = 0;
        current = new UserInfoModel();
        accountList = new ArrayList<AccountConnectModel>();
        save();
    }

    public void clear() {
        logout();
    }

    public void save() {
        // Before load has set prefs nothing is written and the values live only in memory; apply
        // updates the preferences at once and writes the file in the background.
        if (prefs != null) {
            prefs.edit().putInt("uid", uid).putString("sid", sid).putString("platform", platform)
                    .putInt("gold", gold).putString("user", new Gson().toJson(current)).apply();
        }
    }

    public void saveUser() {
        save();
    }

    /**
     * The one balance value; getDiamonds, getBalance, getAccount and getWealth all return it.
     */
    public void setGold(int gold) {
        this.gold = gold;
        save();
    }

    public int getDiamonds() {
        return gold;
    }

    public int getBalance() {
        return gold;
    }

    public int getAccount() {
        return gold;
    }

    public int getWealth() {
        return gold;
    }

    public int getLoginGold() {
        return loginGold;
    }

    public void setLoginGold(int loginGold) {
        this.loginGold = loginGold;
    }

    /**
     * The list is kept as passed, not copied, so later changes by the caller show here; it is not
     * saved.
     */
    public void setAccountList(List<AccountConnectModel> list) {
        accountList = list;
    }

    public List<AccountConnectModel> getAccountConnectList() {
        return accountList;
    }

    public String getAccountId() {
        return String.valueOf(uid);
    }

    public void setNotifyStatus(int status) {
        notifyStatus = status;
    }

    public int getFollowStatus() {
        return notifyStatus;
    }

    public void setMainActive(boolean active) {
        mainActive = active;
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
    }

    public boolean isNormalLaunch() {
        return launched;
    }
}
