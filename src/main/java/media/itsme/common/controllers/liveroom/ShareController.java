/*
 * Shares the current live room to Facebook, Twitter, VK, Line or Kakao from a room activity, and
 * reports each attempt as a share event. Each share method reads the shared
 * MainActivityController.itemModel, builds a link, text and portrait URL, records the platform in
 * _shareMap and shareType, then hands off to a platform helper. Outcomes come back through the
 * Facebook callback, the VK listener, or onActivityResult for Twitter; each writes a result code
 * into the same map and calls saveProtocolDatas. Successful Facebook, Twitter and VK shares also
 * ask the server for a gold reward, which may open a dialog. init must run before any share method
 * because it creates the map, and gc drops the activity and releases the helpers.
 */
package media.itsme.common.controllers.liveroom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.braletro.tookkit.log.Logger;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;

import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.proto.ProtocolClient;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.share.ShareHelper;
import media.itsme.common.share.facebook.FacebookShare;
import media.itsme.common.share.kakao.KakaoShare;
import media.itsme.common.share.line.LineShare;
import media.itsme.common.share.twitter.TwitterLinkShare;
import media.itsme.common.vkshare.VkShareHelper;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.ScreenUtils;
import media.itsme.common.utils.ToastUtil;

import org.json.JSONObject;

public class ShareController extends ControllerBase {

    /**
     * Created lazily on the first Facebook share and reused afterwards; onActivityResult forwards
     * results to it only while shareType is Facebook.
     */
    private CallbackManager _callbackManager = null;
    private FacebookCallback _facebookCallback = null;
    private FacebookShare _fbPageShare;
    private KakaoShare _kakaoLinkShare;
    private TwitterLinkShare _twitterLinkShare;
    private VkShareHelper _vkLinkShare;
    private DialogTips _shareGoldTips;
    private RoomActivity _roomActivity = null;
    private VKShareDialog.VKShareDialogListener _vKShareDialogListener;
    /**
     * Index of the platform whose share was started most recently; onActivityResult uses it to
     * decide between the Facebook CallbackManager and the Twitter result handling.
     */
    private int shareType = 0;

    private int _liveBroadcastMode = 0;
    private int _moduleId;
    private int _position;
    /**
     * Wall-clock time at construction; saveProtocolDatas subtracts it from
     * ProtocolUtils.getSessionId() to fill the "time" field.
     */
    private long _startTime = 0;
    private long _sessionId = 0;
    /**
     * One map reused for every share made through this controller, so keys set by an earlier share
     * stay in later events unless overwritten. It is null until init runs.
     */
    Map<String, String> _shareMap;

    public ShareController(RoomActivity activity, int liveBroadcastMode, long sessionId) {
        super(activity);
        _roomActivity = activity;
        _startTime = System.currentTimeMillis();
        _liveBroadcastMode = liveBroadcastMode;
        _sessionId = sessionId;
    }

    /**
     * Stores the module and position ids reported on every event and creates a fresh map; calling
     * it again discards all earlier keys.
     */
    public void init(int moduleId, int position) {
        _moduleId = moduleId;
        _position = position;

        initShareMap();
    }

    private void initShareMap() {
        _shareMap = new HashMap<>();
        _shareMap.put("type", "0");
        // login_type is computed once here, so a login change after init is not reflected in later
        // events.
        _shareMap.put("login_type", "" + ApiToken.LoginType.getIndex(ApiToken.getInstance().getLoginType()));
        _shareMap.put("result", "2");
    }

    @Override
    protected void gc() {
        // Nulling the activity first turns saveProtocolDatas and showShareGoldTips into no-ops for
        // callbacks that arrive after teardown.
        _roomActivity = null;
        _callbackManager = null;
        _facebookCallback = null;

        if (_fbPageShare != null) {
            _fbPageShare.release();
        }

        if (_twitterLinkShare != null) {
            _twitterLinkShare.destroy();
        }

        if (_kakaoLinkShare != null) {
            _kakaoLinkShare.destroy();
        }

        _twitterLinkShare = null;
        _fbPageShare = null;

        if (_shareGoldTips != null && _shareGoldTips.isShowing()) {
            _shareGoldTips.dismiss();
        }
        _shareGoldTips = null;
        // Clears the static auto-share flags so a pending auto-share reward is not shown later.
        resetAutoShareGoldTips();
        printLog("ShareController gc");
    }

    /**
     * Logs only in debug builds; the "" + msg concatenation prints "null" for a null message
     * instead of throwing.
     */
    private void printLog(String msg){
        if(BuildConfig.isDebug){
            Log.i("ShareController", "" + msg);
        }
    }

    /**
     * Facebook results go only to the CallbackManager, which then calls the callback built in
     * initFacebookCallback. Twitter treats RESULT_OK as success (result "2" plus a gold request)
     * and any other code as "1". Results for VK, Line and Kakao are ignored here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        printLog("facebook onActivityResult ->requestCode:" + requestCode + "; resultCode:" + resultCode + "; data:" + data);
        if (shareType == EnumTypeModel.ShareType.SHARE_FACEBOOK.getIndex()) {
            if (_callbackManager != null) {
                _callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (shareType == EnumTypeModel.ShareType.SHARE_TWITTER.getIndex()) {
            if (resultCode == Activity.RESULT_OK) {
                shareGainGold("twitter");
                _shareMap.put("result", "2");
            } else {
                _shareMap.put("result", "1");
            }
            saveProtocolDatas(_shareMap);
        }
    }

    public void shareLiveWithFacebook() {

        printLog("facebook shareLiveWithFacebook ->");
        if (_roomActivity == null || MainActivityController.itemModel == null) {
            return;
        }

        _shareMap.put("type", "1");
        // shareType is set before the dialog opens so the resulting onActivityResult is routed to
        // the CallbackManager.
        shareType = EnumTypeModel.ShareType.SHARE_FACEBOOK.getIndex();
        String imgUrl = ImageUrls.getPortraitUrl(MainActivityController.itemModel.liveCreator.portrait);
        String shareUrl = createLiveShareUrl(MainActivityController.itemModel.liveCreator.id, MainActivityController.itemModel.id);
        String title = _roomActivity.getResources().getString(AppResources.StringRes.str_share_title, MainActivityController.itemModel.liveCreator.nick);
        String message = _roomActivity.getResources().getString(AppResources.StringRes.str_share_desc, MainActivityController.itemModel.name);

        if (_callbackManager == null) {
            _callbackManager = CallbackManager.Factory.create();
        }

        initFacebookCallback();
        // The helper is built once with the first callback instance, which is why
        // initFacebookCallback only creates the callback when it is null.
        if (_fbPageShare == null) {
            _fbPageShare = new FacebookShare(_roomActivity, _callbackManager, _facebookCallback);
        }

        _fbPageShare.prepareContent(title, message, Uri.parse(shareUrl), Uri.parse(imgUrl));
        _fbPageShare.showDialog();

        //统计：直播间点击facebook分享
        AnalyticsTracker.getInstance().trackEvent("房间界面", "分享到FACEBOOK", "" + ApiToken.getUid(), 1l);

    }

    /**
     * Result codes written to the map are "2" for success, "1" for cancel and "0" for error, the
     * same codes the VK listener uses.
     */
    private void initFacebookCallback() {

        if (_facebookCallback == null) {
            _facebookCallback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    printLog("facebook onSuccess ->" + result);
                    // The gold request is asynchronous; the share event below is sent at once and
                    // does not wait for it.
                    shareGainGold("facebook");

                    _shareMap.put("result", "2");
                    saveProtocolDatas(_shareMap);
                }

                @Override
                public void onCancel() {
                    printLog("facebook onCancel ->");

                    _shareMap.put("result", "1");
                    saveProtocolDatas(_shareMap);
                }

                @Override
                public void onError(FacebookException error) {
                    printLog("facebook onError ->" + error.getMessage());

                    _shareMap.put("result", "0");
                    saveProtocolDatas(_shareMap);

                }
            };
        }
    }

    /**
     * Twitter reports no callback here; its outcome arrives in onActivityResult because shareType
     * is set to Twitter below.
     */
    public void shareLiveWithTwitter() {

        printLog("facebook shareLiveWithFacebook ->");
        if (_roomActivity == null || MainActivityController.itemModel == null) {
            return;
        }

        _shareMap.put("type", "2");
        shareType = EnumTypeModel.ShareType.SHARE_TWITTER.getIndex();
        String imgUrl = ImageUrls.getPortraitUrl(MainActivityController.itemModel.liveCreator.portrait);
        // The Twitter link carries only the creator id, unlike createLiveShareUrl, which also
        // includes the live id and the sharing user's id.
        String shareUrl = createLiveShareUrlForTwitter(MainActivityController.itemModel.liveCreator.id);

        String title = _roomActivity.getString(AppResources.StringRes.str_twitter_share_title, MainActivityController.itemModel.liveCreator.nick);

        if (_twitterLinkShare == null){
            _twitterLinkShare = new TwitterLinkShare(_roomActivity);
        }

        _twitterLinkShare.loadImageAndShare(title, shareUrl, imgUrl);

        //统计：直播间点击twitter分享
        AnalyticsTracker.getInstance().trackEvent("房间界面", "分享到TWITTER", "" + ApiToken.getUid(), 1l);

    }

    public void shareLiveWithVk() {
        if (_roomActivity == null || MainActivityController.itemModel == null) {
            return;
        }

        _shareMap.put("type", "3");
        shareType = EnumTypeModel.ShareType.SHARE_VK.getIndex();
        String imgUrl = ImageUrls.getPortraitUrl(MainActivityController.itemModel.liveCreator.portrait);
        String shareUrl = createLiveShareUrl(MainActivityController.itemModel.liveCreator.id, MainActivityController.itemModel.id);
        String text = _roomActivity.getString(AppResources.StringRes.str_share_text, MainActivityController.itemModel.liveCreator.nick);

        // The listener must exist before the helper is built, because the helper receives it only
        // once, on creation.
        initVKShareDialogListener();
        if (_vkLinkShare == null) {
            _vkLinkShare = new VkShareHelper(_roomActivity, _vKShareDialogListener);
        }

        _vkLinkShare.shareLink(text, shareUrl, imgUrl);

        //统计：直播间点击VK分享
        AnalyticsTracker.getInstance().trackEvent("房间界面", "分享到VK", "" + ApiToken.getUid(), 1l);
    }

    public void shareLiveWithLine() {
        if (_roomActivity == null || MainActivityController.itemModel == null) {
            return;
        }

        // If Line is not installed, a toast is shown and no share event is sent.
        if (!ScreenUtils.isAppInstalled(_roomActivity, ShareHelper.linePackageName, ShareHelper.lineCertificate)) {
            //提示用户没安装
            ToastUtil.showShort(_roomActivity, AppResources.StringRes.str_line_noinstall);
            return;
        }

        _shareMap.put("type", "4");
        shareType = EnumTypeModel.ShareType.SHARE_LINE.getIndex();
        // Line and Kakao use a portrait resized to ScreenUtils.imageSize, whereas Facebook,
        // Twitter and VK use the plain portrait URL.
        String imgUrl = ImageUrls.getResizedPortraitUrl(MainActivityController.itemModel.liveCreator.portrait, ScreenUtils.imageSize);
        String shareUrl = createLiveShareUrl(MainActivityController.itemModel.liveCreator.id, MainActivityController.itemModel.id);
        String text = _roomActivity.getString(AppResources.StringRes.str_share_text, MainActivityController.itemModel.liveCreator.nick);

        LineShare.shareToLine(_roomActivity, text, shareUrl, imgUrl);

        //统计：直播间点击line分享
        AnalyticsTracker.getInstance().trackEvent("房间界面", "分享到Line", "" + ApiToken.getUid(), 1l);
        // Line gives no completion result, so the event is sent right after launch with result
        // "-1" and no gold is requested.
        _shareMap.put("result", "-1");
        saveProtocolDatas(_shareMap);
    }

    public void shareKakaoLink() {
        if (_roomActivity == null || MainActivityController.itemModel == null) {
            return;
        }

        _shareMap.put("type", "5");
        shareType = EnumTypeModel.ShareType.SHARE_KAKAO.getIndex();
        String imgUrl = ImageUrls.getResizedPortraitUrl(MainActivityController.itemModel.liveCreator.portrait, ScreenUtils.imageSize);
        String shareUrl = createLiveShareUrl(MainActivityController.itemModel.liveCreator.id, MainActivityController.itemModel.id);
        String text = _roomActivity.getString(AppResources.StringRes.str_share_text, MainActivityController.itemModel.liveCreator.nick);

        // A new helper is built on every call; gc destroys only the one held at that time.
        _kakaoLinkShare = new KakaoShare(_roomActivity);
        _kakaoLinkShare.sendLink(text, shareUrl, imgUrl);

        // As with Line, the event is sent right after sending with result "-1" and no gold
        // request.
        _shareMap.put("result", "-1");
        saveProtocolDatas(_shareMap);
    }

    private void initVKShareDialogListener() {

        if (_vKShareDialogListener == null) {
            _vKShareDialogListener = new VKShareDialog.VKShareDialogListener() {
                @Override
                public void onVkShareComplete(int postId) {

                    // The VK post id is not used; any completion counts as success.
                    shareGainGold("vk");

                    _shareMap.put("result", "2");
                    saveProtocolDatas(_shareMap);
                }

                @Override
                public void onVkShareCancel() {

                    _shareMap.put("result", "1");
                    saveProtocolDatas(_shareMap);
                }

                @Override
                public void onVkShareError(VKError error) {

                    _shareMap.put("result", "0");
                    saveProtocolDatas(_shareMap);
                }
            };
        }
    }

    /**
     * Fills the format with the creator id, the live id and the current user's id, in that order,
     * so its placeholders must match those types and that order.
     */
    private String createLiveShareUrl(int page_id, String live_id) {
        int userId = ApiToken.getUserInfo().id;
        String result = String.format(ApiUrlManager.LIVE_SHARE_URL_FORMAT, page_id, live_id, userId);
        printLog("createLiveShareUrl:" + result);
        return result;
    }

    private static String createLiveShareUrlForTwitter(int pageId) {
        String result = String.format(ApiUrlManager.TWITTER_SHARE_URL_FORMAT, pageId);
        return result;
    }

    /**
     * The parameter shadows the shareType field and is the platform name sent to the server. The
     * dialog opens only when dm_error is 0 and gold is above 0; optInt returns 0 for a missing
     * dm_error, so a response without that key is treated as success. Errors are only logged.
     */
    private void shareGainGold(final String shareType){

        ApiClient.gainGoldForShare(shareType, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                printLog("shareGainGold onResponse->" + jsonObject);
                if (jsonObject.optInt("dm_error") == 0) {
                    int gold = jsonObject.optInt("gold", 0);
                    if (gold > 0) {
                        showShareGoldTips(gold);
                    }
                }
            }

            @Override
            public void onErrorResponse(int statusCode, final String exceptionMessage) {
                printLog("shareGainGold onErrorResponse statusCode->" + statusCode);
            }
        });

    }

    /**
     * Requests the money status after a reward is shown; the response is only logged here.
     */
    private void updateMoneyStatust(){
        printLog("updateMoneyStatust");
        ApiClient.getMoneyStatus(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                printLog("updateMoneyStatust response->" + jsonObject);
            }

            @Override
            public void onErrorResponse(int statusCode, final String exceptionMessage) {

            }
        });
    }

    /**
     * Builds a new dialog on each call and overwrites the field, so gc can dismiss only the latest
     * one. It cannot be cancelled by back or an outside touch, so it closes only through its
     * positive button. Nothing is shown once gc has nulled the activity.
     */
    public void showShareGoldTips(int gold){
        if (_roomActivity != null) {

            _shareGoldTips = new DialogTips(_roomActivity);
            _shareGoldTips.setContent(_roomActivity.getResources().getString(AppResources.StringRes.reward_content, gold));
            _shareGoldTips.setTitles(_roomActivity.getResources().getString(AppResources.StringRes.reward_title));
            _shareGoldTips.setPosBtnText(_roomActivity.getResources().getString(AppResources.StringRes.withdrawals_sure));
            _shareGoldTips.hideCancelBtn();

            // The diamond view shows the same gold count as the text content. For example, gold 50
            // appears in both the reward_content string and txt_gold_count.
            View view = LayoutInflater.from(_roomActivity.getApplicationContext()).inflate(AppResources.LayoutRes.layout_diamonds, null);
            TextView diamondsCountTxt = (TextView) view.findViewById(AppResources.IdRes.txt_gold_count);
            diamondsCountTxt.setText(String.valueOf(gold));
            _shareGoldTips.addOtherViewBelowContent(view);

            _shareGoldTips.setCancelable(false);
            _shareGoldTips.setCanceledOnTouchOutside(false);
            _shareGoldTips.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    // Clearing the field on dismiss stops gc from dismissing a dialog that is
                    // already closed.
                    if (_shareGoldTips != null) {
                        _shareGoldTips = null;
                    }

                }
            });
            _shareGoldTips.show();

            updateMoneyStatust();
        }
    }

    /**
     * Reads the static flags held in ShareHelper and resets them whether or not the dialog was
     * shown, so each flagged reward is shown at most once.
     */
    public void showAutoShareGoldTips(){
        Logger.log("showAutoShareGoldTips", "showAutoShareGoldTips->isAutoShare:"+ ShareHelper.isAutoShare +";autoShareGoldNum:"+ ShareHelper.autoShareGoldNum);
        if (ShareHelper.isAutoShare && ShareHelper.autoShareGoldNum > 0) {
            showShareGoldTips(ShareHelper.autoShareGoldNum);
        }
        resetAutoShareGoldTips();
    }

    public void resetAutoShareGoldTips(){
        ShareHelper.isAutoShare = false;
        ShareHelper.autoShareGoldNum = 0;
    }

    /**
     * 直播间点击分享埋点数据
     * map 可为 null
     */
    public void saveProtocolDatas(Map<String, String> map){
        try {

            if (MainActivityController.itemModel != null && _roomActivity != null) {
                if (map == null) {
                    map = new HashMap<>();
                }
                map.put("host_id", "" + MainActivityController.itemModel.liveCreator.id);
                map.put("followed", "0");
                // A hidden follow button is read as the viewer already following the host, which
                // sets "followed" to "1".
                if (_roomActivity.findViewById(AppResources.IdRes.img_follow).getVisibility() == View.GONE) {
                    map.put("followed", "1");
                }
                map.put("broadcast_id", "" + MainActivityController.itemModel.id);
                // This default is always overwritten by the branch below.
                map.put("broadcast_type", "" + "1");
                // Modes 0 and 1 report broadcast_type "1", and any other mode reports "0". For
                // example, mode 2 gives "0".
                if (_liveBroadcastMode != 0 && _liveBroadcastMode != 1) {
                    map.put("broadcast_type", "0");
                } else {
                    map.put("broadcast_type", "1");
                }
                map.put("time", "" + (ProtocolUtils.getSessionId() - _startTime));
                map.put("net", "" + NetworkUtils.getNetworkType(TurtleApplication.getInstance().getApplicationContext()));
                map.put("module_id", "" + _moduleId);
                map.put("position_id", "" + _position);
                // The event is tagged with the session id given to the constructor and sent with a
                // null callback, so a failed send is not reported here.
                StaticsProtobuf.Event event = ProtocolUtils.getEvent(_sessionId, ProtocolUtils.SHARE, ProtocolUtils.getSessionId(), ProtocolUtils.parseEventParameter(map));
                ProtocolClient.sendPostRequest(ProtocolClient.EVENTS_DATA, ProtocolUtils.getEventsData(event), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
