/*
 * Builds share links and texts for a live room and hands them to Facebook or Twitter dialogs, or
 * asks the server to post the share itself. The two manual share methods each follow the same
 * steps. They derive an image URL from the creator's portrait, build a link, fill a localized
 * string, open the platform dialog and record an analytics event. autoShareLive instead sends a
 * link and a platform string to ApiClient.shareLiveRoom. Its callback writes the static
 * isAutoShare and autoShareGoldNum fields, may clear stored token-valid flags, and logs a protocol
 * event. The link builders read the signed-in user from ApiToken.
 */
package media.itsme.common.share;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.TurtleApplication;
import media.itsme.common.AppResources;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.share.facebook.FacebookShare;
import media.itsme.common.share.twitter.TwitterLinkShare;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.PrefsUtils;

import com.braletro.tookkit.log.Logger;

import org.json.JSONObject;

public class ShareHelper {

    public static String linePackageName = "jp.naver.line.android";

    public static String lineCertificate = "308202ab30820214a00302010202044d6b012a300d06092a864886f70d0101050500308198310b3009060355040613024a50310e300c06035504081305546f6b796f311b3019060355040713124f6f73616b692053696e61676177612d6b7531133011060355040a130a4e617665724a6170616e31293027060355040b1320536561726368205365727669636520446576656c6f706d656e7420335465616d311c301a06035504031313747375746f6d7520686f726979617368696b693020170d3131303232383031353830325a180f32313131303230343031353830325a308198310b3009060355040613024a50310e300c06035504081305546f6b796f311b3019060355040713124f6f73616b692053696e61676177612d6b7531133011060355040a130a4e617665724a6170616e31293027060355040b1320536561726368205365727669636520446576656c6f706d656e7420335465616d311c301a06035504031313747375746f6d7520686f726979617368696b6930819f300d06092a864886f70d010101050003818d00308189028181008da86b1b1c76ce9e4e844f402fc50a28e4afc56cd8492d9ee42e67d002ea63942861fa0081e04e353e3f7288f6897779296afa4192b48b238d8062edc68feebc9f781f8c8d0ea01846bcd970c3158bd4a654ca92705217d1ec1c5a9b876d8d5926cc6a91334c5e8d8b97caca95016da130330792befab38f42c4f78449def0670203010001300d06092a864886f70d0101050500038181002d8774fef5f8157cb109b51c3b944860da0dfe753266f0f1fa5f6e27fe712f78423ed797fff383d6f2ab85565a5fb7ae408face72fab8c1574cb8de47821b9d81098788fcc5b7f06caedebceb7c13b2402194d0433dc86d65f86ae709e70325122e7eb3a73980135c8d8e650994b9c349d83857ac3b91b65f052000fda61f7da";

    /**
     * Set to true by the autoShareLive callback when any non-null server response arrives; nothing
     * in this class sets it back to false.
     */
    public static boolean isAutoShare = false;

    /**
     * Holds the gold count from the last auto-share response's "gold" field, or 0 when that field
     * is absent; a value above 0 also posts event 125.
     */
    public static int autoShareGoldNum = 0;

    //分享到脸书
    public static void shareToFacebook(Activity activity, LiveItemModel LiveItemModel) {
        String imageUrl = ImageUrls.getFullUrl(LiveItemModel.liveCreator.portrait);
        // Links to this specific room and carries the current user's id, so the link depends on
        // who shares and not only on the room.
        String liveUrl = createLiveShareUrl(LiveItemModel.liveCreator.id, LiveItemModel.id);
        // The creator's nick fills the title string and the room name fills the description
        // string.
        String shareTitle = activity.getResources().getString(AppResources.StringRes.str_share_title, LiveItemModel.liveCreator.nick);
        String shareDesc = activity.getResources().getString(AppResources.StringRes.str_share_desc, LiveItemModel.name);
        showFacebookDialog(activity, shareTitle, shareDesc, liveUrl, imageUrl);
        AnalyticsTracker.getInstance().trackEvent("房间界面", "分享到FACEBOOK",
                "" + ApiToken.getUid(), 1L);

    }

    public static void shareToTwitter(Activity activity, LiveItemModel liveItemModel) {
        String imageUrl = ImageUrls.getFullUrl(liveItemModel.liveCreator.portrait);
        // Twitter gets the creator's page link instead of the room link, so neither the room id
        // nor the sharer's id is in the tweet.
        String liveUrl = createLiveCreatorShareUrl(liveItemModel.liveCreator.id);
        String text = activity.getString(AppResources.StringRes.str_twitter_share_title, liveItemModel.liveCreator.nick);
        // The composer opens only after the portrait has been downloaded on a background thread
        // inside TwitterLinkShare; this method returns at once and tracks the event without
        // waiting.
        showTwitterDialog(activity, text, liveUrl, imageUrl);
        AnalyticsTracker.getInstance().trackEvent("房间界面", "分享到TWITTER",
                "" + ApiToken.getUid(), 1L);

    }

    //分享到FACEBOOK

    private static void showFacebookDialog(Activity activity, String shareLinkTitle, String shareDesc, String shareLinkUrl, String shareImageUrl) {
        // A new FacebookShare is built on every call with no callback registered, so the share
        // result is not reported back here; prepareContent has to run before showDialog, or only a
        // toast appears.
        FacebookShare facebookShare = new FacebookShare(activity);
        facebookShare.prepareContent(shareLinkTitle, shareDesc, Uri.parse(shareLinkUrl), Uri.parse(shareImageUrl));
        facebookShare.showDialog();
    }

    //分享到twitter
    private static void showTwitterDialog(Activity activity, String shareDesc, String shareLinkUrl, String shareImageUrl) {
        // Each call makes a new TwitterLinkShare, whose Handler binds to the looper of the calling
        // thread; that thread is where the compose screen is later started.
        TwitterLinkShare linkShare = new TwitterLinkShare(activity);
        linkShare.loadImageAndShare(shareDesc, shareLinkUrl, shareImageUrl);
    }

    public static void autoShareLive(final LiveItemModel liveItemModel, final boolean sharefb, final boolean sharetwitter) {
        try {

            // The live id is turned into a String by concatenation before it is formatted into the
            // link.
            final String shareUrl = createLiveShareUrl(liveItemModel.liveCreator.id, "" + liveItemModel.id);
            String platform = "";
            // The flags map to a platform string: both give "facebook@twitter" and one gives its
            // own name. Neither leaves the string empty, so no request is sent at all.
            if (sharefb && sharetwitter) {
                platform = "facebook@twitter";
            } else if (sharefb) {
                platform = "facebook";
            } else if (sharetwitter) {
                platform = "twitter";
            }
            if (BuildConfig.isDebug) {
                Logger.debug("ShareHelper", "shareUrl=" + shareUrl + ";platform=" + platform);
            }
            if (!TextUtils.isEmpty(platform)) {
                ApiClient.shareLiveRoom(shareUrl, platform, new ApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug("ShareHelper", "直播间自动分享返回结果shareLiveRoom=" + response);
                        // A null response is ignored, leaving isAutoShare and the gold count
                        // unchanged; onErrorResponse is empty, so a failed request posts no event
                        // and writes no protocol data.
                        if (response != null) {
                            int share_type;
                            // share_type encodes the flags as a number for the protocol event:
                            // both give 0, Facebook only gives 1, Twitter only gives 2.
                            if (sharefb && sharetwitter) {
                                share_type = 0;
                            } else if (sharefb) {
                                share_type = 1;
                            } else if (sharetwitter) {
                                share_type = 2;
                            } else {
                                share_type = 3;
                            }
                            // A missing dm_error reads as -1, which matches no branch below, so
                            // result stays 0, the same as for code 1.
                            int code = response.optInt("dm_error", -1);
                            autoShareGoldNum = response.optInt("gold", 0);
                            // Example: a response {dm_error:0, gold:5} sets autoShareGoldNum to 5
                            // and isAutoShare to true, posts event 125 and yields result 1.
                            isAutoShare = true;
                            Logger.debug("ShareHelper", "自动分享返回结果 autoShareGoldNum=" + autoShareGoldNum + ";isAutoShare=" + isAutoShare);
                            if (autoShareGoldNum > 0) {
                                EventBus.getDefault().post(new BaseEvent(125));
                            }
                            int result = 0;
                            // Server codes map to a result: 0 gives 1, while 1 and any unlisted
                            // code give 0. Codes 2 and 3 both give 2, and 4 and 502 pass through
                            // unchanged.
                            if (code == 0) {
                                result = 1;
                            } else if (code == 1) {
                                result = 0;
                            } else if (code == 2) {
                                // Codes 2 and 3 mark both stored social tokens invalid, whichever
                                // platform was requested, so afterwards the saved state says
                                // neither token is valid.
                                PrefsUtils.putBoolean(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_TOKEN_VALID", false);
                                PrefsUtils.putBoolean(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_TOKEN_VALID", false);
                                result = 2;
                            } else if (code == 3) {
                                PrefsUtils.putBoolean(TurtleApplication.getInstance().getApplicationContext(), "KEY_TWITTER_TOKEN_VALID", false);
                                PrefsUtils.putBoolean(TurtleApplication.getInstance().getApplicationContext(), "KEY_FACEBOOK_TOKEN_VALID", false);
                                result = 2;
                            } else if (code == 4) {
                                result = 4;
                            } else if (code == 502) {
                                result = 502;
                            }

                            // The protocol event records the current user as host, the room id,
                            // the share type, the mapped result and the index of the login type.
                            Map<String, String> map = new HashMap<>();
                            map.put("host_id", "" + ApiToken.getUid());
                            map.put("broadcast_id", "" + liveItemModel.id);
                            map.put("share_type", "" + share_type);
                            map.put("result", "" + result);
                            map.put("login_type", "" + ApiToken.LoginType.getIndex(ApiToken.getInstance().getLoginType()));
                            ProtocolUtils.saveCommonProtocolEventsData(0L, ProtocolUtils.AUTO_SHARE_SHOW, map);
                        }
                    }

                    @Override
                    public void onErrorResponse(int errorCode, String message) {

                    }
                });
            }

        } catch (Exception e) {
            // Any exception thrown in the try block, for example from a missing creator or user
            // info, is printed and the method returns without reporting it.
            e.printStackTrace();
        }
    }

    /**
     * 直播间分享url, 带上分享者的id
     */
    private static String createLiveShareUrl(int commentatorId, String liveId) {
        String liveUrl;
        // The sharer's id comes from the signed-in user's info; LIVE_SHARE_URL_FORMAT receives the
        // creator id, room id and current user id in that order.
        int clientId = ApiToken.getUserInfo().id;
        liveUrl = String.format(ApiUrlManager.LIVE_SHARE_URL_FORMAT, commentatorId, liveId, clientId);
        Logger.printf("ShareHelper", "createLiveShareUrl:%s", liveUrl);
        return liveUrl;
    }

    /**
     * 主播主页url
     */
    private static String createLiveCreatorShareUrl(int commentatorId) {
        String liveUrl;
        // Only the creator id goes into TWITTER_SHARE_URL_FORMAT, so every share of the same
        // creator yields the same link whatever the room or sharer.
        liveUrl = String.format(ApiUrlManager.TWITTER_SHARE_URL_FORMAT, commentatorId);
        Logger.printf("ShareHelper", "createLiveShareUrl:%s", liveUrl);
        return liveUrl;
    }

}
