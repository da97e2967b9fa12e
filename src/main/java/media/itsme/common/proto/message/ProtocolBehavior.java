/*
 * Keeps two process-wide tallies in static maps: one counts behaviour names and one counts
 * page-show names, alongside the string keys callers pass in. addBehavior and addPageShow each
 * create their map on first use and then add one to the count for the given key, so a map exists
 * only after the first add into it. getBehaviorMap and getPageShowMap return the live maps, not
 * copies, and return null before any add or after clear. clear empties both maps and then drops
 * them, so the next add starts a fresh map at count one.
 */
package media.itsme.common.proto.message;

import java.util.HashMap;
import java.util.Map;

/**
 * 行为协议
 */

public class ProtocolBehavior {

    /**
     * Maps a behaviour name to the number of times it was recorded; null until the first
     * addBehavior and again after clear.
     */
    private static Map<String, Integer> mBehaviorMap;

    /**
     * Maps a page name to its number of shows; it has the same lifecycle as mBehaviorMap but is
     * filled only by addPageShow.
     */
    private static Map<String, Integer> mPageShowMap;

    /**
     * Returns the live map, so a caller holding it sees later adds and must handle null when
     * nothing has been recorded yet.
     */
    public static Map<String, Integer> getBehaviorMap() {
        return mBehaviorMap;
    }

    public static Map<String, Integer> getPageShowMap() {
        return mPageShowMap;
    }

    /**
     * Counts one occurrence of behavior: a new key gets 1, and an existing key gets its stored
     * count plus one. For example, three calls with "main_click" leave main_click mapped to 3. A
     * null key is accepted, because HashMap allows it, and is counted like any other key.
     */
    public static void addBehavior(String behavior) {
        if (mBehaviorMap == null) {
            mBehaviorMap = new HashMap<String, Integer>();
        }
        int count = 1;
        if (mBehaviorMap.containsKey(behavior)) {
            // The containsKey check guards the unboxing here; for an absent key, get would return
            // null and the +1 would throw.
            count = mBehaviorMap.get(behavior) + 1;
        }
        mBehaviorMap.put(behavior, count);
    }

    /**
     * Counts the same way as addBehavior but into mPageShowMap; the two tallies share no keys or
     * state.
     */
    public static void addPageShow(String page) {
        if (mPageShowMap == null) {
            mPageShowMap = new HashMap<String, Integer>();
        }
        int count = 1;
        if (mPageShowMap.containsKey(page)) {
            count = mPageShowMap.get(page) + 1;
        }
        mPageShowMap.put(page, count);
    }

    public static String EVENT_BEHAVIOR = "behavior";
    public static String EVENT_PAGE_SHOW = "pageshow";

    //behaviour
    public static String BEHAVIOR_MAIN_CLICK = "main_click";//首页标签点击(随便一种类型点击)
    public static String BEHAVIOR_MAIN_HOT_CLICK = "main_hot_click";//直播标签下的热门sub标签点击
    public static String BEHAVIOR_MAIN_HOT_ITEM_CLICK = "main_hot_item_click";//热门页面item点击
    public static String BEHAVIOR_MAIN_FOLLOW_CLICK = "main_follow_click";//直播标签下的关注sub标签点击
    public static String BEHAVIOR_MAIN_NEW_CLICK = "main_new_click";//直播标签下的最新sub标签点击
    public static String BEHAVIOR_MAIN_HOME_CLICK = "main_home_click";//首页主播头像点击
    public static String BEHAVIOR_MAIN_SEARCH_CLICK = "main_search_click";//首页view层左上角搜索图标点击
    public static String BEHAVIOR_MAIN_LIVE_CLICK = "main_live_click";//首页view层右上角直播图标点击
    public static String BEHAVIOR_MAIN_FOLLOW_ITEM_CLICK = "main_follow_item_click";//关注页面item点击
    public static String BEHAVIOR_MAIN_NEW_ITEM_CLICK = "main_new_item_click";//最新页面item点击

    public static String BEHAVIOR_HOME_HEAD_CLICK = "home_head_click";//主播页面头像点击
    public static String BEHAVIOR_HOME_REPLAY_TAB_CLICK = "home_replay_tab_click";//主播主页录播tab点击
    public static String BEHAVIOR_HOME_FOLLOW_TAB_CLICK = "home_follow_tab_click";//主播主页关注tab点击
    public static String BEHAVIOR_HOME_FANS_TAB_CLICK = "home_fans_tab_click";//主播主页粉丝tab点击
    public static String BEHAVIOR_HOME_EDIT_CLICK = "home_edit_click";//主播主页编辑按钮点击
    public static String BEHAVIOR_HOME_RECHARGE_CLICK = "home_recharge_click";//主播主页充值按钮点击
    public static String BEHAVIOR_HOME_FEEDBACK_CLICK = "home_feedback_click";//主播主页意见反馈点击
    public static String BEHAVIOR_HOME_SETTING_CLICK = "home_setting_click";//主播主页设置点击
    public static String BEHAVIOR_HOME_CONTRIBUTOR_CLICK = "home_contributor_click";//主播主页贡献榜点击
    public static String BEHAVIOR_HOME_FOLLOW_CLICK = "home_follow_click";//主播主页关注按钮点击
    public static String BEHAVIOR_HOME_LIVE_CLICK = "home_live_click";//主播主页开启直播按钮点击

    public static String BEHAVIOR_CREATELIVE_CAMERA_CLICK = "createlive_camera_click";//创建直播页面切换摄像头点击
    public static String BEHAVIOR_CREATELIVE_CLOSE_CLICK = "createlive_close_click";//创建直播页面关闭按钮点击
    public static String BEHAVIOR_CREATELIVE_LOCATION_CLICK = "createlive_location_click";//创建直播页面定位按钮点击
    public static String BEHAVIOR_CREATELIVE_START_CLICK = "createlive_start_click";//创建直播页面开始直播点击
    public static String BEHAVIOR_CREATELIVE_SHARE_CLICK = "createlive_share_click";//创建直播页面分享按钮点击

    public static String BEHAVIOR_RECOMMEND_ITEM_CLICK = "recommend_item_click";//进入直播间前的推荐列表选择点击

    public static String BEHAVIOR_SEARCH_ITEM_CLICK = "search_item_click";//搜索结果页面item点击
    public static String BEHAVIOR_SEARCH_FOLLOW_CLICK = "search_follow_click";//搜索结果页面关注按钮点击

    public static String BEHAVIOR_PUSH_ON_CLICK = "push_on_click";//推送打开

    public static String BEHAVIOR_RECHARGE_ITEM_CLICK = "recharge_item_click";//充值页面获取金币item点击

    public static String BEHAVIOR_ROOM_HEAD_CLICK = "room_head_click";//房间页面主播头像点击
    public static String BEHAVIOR_ROOM_CARD_HEAD_CLICK = "room_card_head_click";//房间小卡片页面主播头像点击
    public static String BEHAVIOR_ROOM_CARD_FOLLOW_CLICK = "room_card_follow_click";//房间小卡片页面关注按钮点击
    public static String BEHAVIOR_ROOM_FOLLOW_CLICK = "room_follow_click";//房间页面关注按钮点击
    public static String BEHAVIOR_ROOM_USER_HEAD_CLICK = "room_user_head_click";//房间页面观众头像点击（包括点击座驾头像）
    public static String BEHAVIOR_ROOM_LIKE_CLICK = "room_like_click";//房间页面送赞点击事件
    public static String BEHAVIOR_ROOM_CONTRIBUTOR_CLICK = "room_contributor_click";//房间页面贡献榜打开点击事件
    public static String BEHAVIOR_ROOM_CONTRIBUTOR_USER_CLICK = "room_contributor_user_click";//房间页面贡献榜用户头像点击事件
    public static String BEHAVIOR_ROOM_COMMENT_CLICK = "room_comment_click";//房间页面发言点击事件
    public static String BEHAVIOR_ROOM_COMMENT_USER_CLICK = "room_comment_user_click";//房间页面发言用户头像点击事件
    public static String BEHAVIOR_ROOM_BARRAGE_CLICK = "room_barrage_click";//房间页面送弹幕
    public static String BEHAVIOR_ROOM_GIFT_CLICK = "room_gift_click";//房间页面送礼物打开点击
    public static String BEHAVIOR_ROOM_GIFT_SEND_CLICK = "room_gift_send_click";//房间页面送礼物送点击
    public static String BEHAVIOR_ROOM_GIFT_SEND_SUCCESS = "room_gift_send_success";//房间页面送礼物成功
    public static String BEHAVIOR_ROOM_GIFT_SEND_CONTINUE_CLICK = "room_gift_send_continue_click";//房间页面送礼物连送点击
    public static String BEHAVIOR_ROOM_SHARE_CLICK = "room_share_click";//房间页面分享透出
    public static String BEHAVIOR_ROOM_SHARE_ITEM_CLICK = "room_share_item_click";//房间页面分享按钮点击
    public static String BEHAVIOR_ROOM_CLEAR_CLICK = "room_clear_click";//房间页面清屏点击

    public static String BEHAVIOR_APP_LOCATION_ON = "app_location_on";//开启了定位功能

    /**
     * Nothing in the class ties these keys or the BEHAVIOR_ keys above to one map; any string may
     * be passed to either add method.
     */
    public static String PAGE_MAIN_SHOW = "main_show";//首页显示
    public static String PAGE_MAIN_HOT_SHOW = "main_hot_show";//热门页显示
    public static String PAGE_MAIN_FOLLOW_SHOW = "main_follow_show";//关注页显示
    public static String PAGE_MAIN_NEW_SHOW = "main_new_show";//最新页显示

    public static String PAGE_HOME_SHOW = "home_show";//主播首页显示

    public static String PAGE_RECOMMEND_SHOW = "recommend_show";//推荐列表显示
    public static String PAGE_SEARCH_SHOW = "search_show";//搜索结果页显示

    public static String PAGE_CREATELIVE_SHOW = "createlive_show";//创建直播页面显示

    public static String PAGE_CONNECT_ACCOUNT_SHOW = "connect_account_show";//连接账户页面显示

    public static String PAGE_RECHARGE_SHOW = "recharge_show";//充值页面显示

    /**
     * Empties both maps and then nulls them. A caller that fetched a map earlier through a getter
     * holds the same object, so it sees the map emptied too. After this call the getters return
     * null until the next add.
     */
    public static void clear() {
        if (mBehaviorMap != null) {
            mBehaviorMap.clear();
        }
        if (mPageShowMap != null) {
            mPageShowMap.clear();
        }
        mBehaviorMap = null;
        mPageShowMap = null;
    }

}
