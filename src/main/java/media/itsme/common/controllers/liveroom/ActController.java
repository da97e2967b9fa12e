/*
 * Shows a time-limited activity gift button in a live room and lets the viewer send that gift to
 * the room's creator. initAct fetches the activity from the server, and onGiftPackage turns the
 * response into a gift model and a reusable message. It then makes sure the gift's image folder is
 * on disk, downloading or unzipping it first if needed, before getFilePath decodes the normal and
 * pressed images and posts the button setup to the handler. A click on the button sends the gift
 * while the remaining count is positive, and otherwise opens a tips dialog that leads to the gift
 * panel.
 */
package media.itsme.common.controllers.liveroom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.room.RoomActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.liveroom.gift.RoomGiftReceiveController;
import media.itsme.common.dialog.DialogTips;
import media.itsme.common.model.GiftInfoModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.MainHotGiftModel;
import media.itsme.common.model.chat.GiftMsgInfoModel;
import media.itsme.common.utils.GiftResourceHelper;

import org.json.JSONObject;

/**
 * 限时活动
 */
public class ActController extends ControllerBase{

    private final String TAG = "ActController";

    private RoomActivity _roomActivity = null;

    private ImageView _actBtn;

    private TextView _actGiftNumTv;
    private DialogTips _dialogTips;

    /**
     * Remaining activity gifts, shown as "x" followed by the count; it is lowered by one after
     * each successful send and never goes below zero.
     */
    private int _giftNum;

    private LinearLayout _actLayout;

    private LiveItemModel _liveItemModel = null;

    /**
     * Unpressed (nor) and pressed (hig) button images decoded from the gift folder; gc recycles
     * both.
     */
    private Bitmap                  _norBmp = null;
    private Bitmap                  _higBmp = null;

    private GiftInfoModel _gift;
    /**
     * A single message reused for every send, with the room creator as recipient and a count of
     * one.
     */
    private GiftMsgInfoModel _msgModel;

    private RoomGiftReceiveController _giftRecvController;

    /**
     * Created on the thread that runs the constructor; network and unzip callbacks post view
     * updates through it.
     */
    private Handler _handler;

    public ActController(RoomActivity act, LiveItemModel model) {
        super(act);
        _roomActivity = act;
        _liveItemModel = model;

        // Plays the local gift animation in the room's gift play layout after a send succeeds.
        _giftRecvController = new RoomGiftReceiveController(this);
        _giftRecvController.init(_roomActivity.findViewById(AppResources.IdRes.layou_room_gift_play), _roomActivity.getApplicationContext());

        initUI();
        initDialog();
        _handler = new Handler();
    }

    private void initUI(){
        _actLayout = (LinearLayout)_roomActivity.findViewById(AppResources.IdRes.act_gift);
        _actBtn = (ImageView)_roomActivity.findViewById(AppResources.IdRes.act_btn);
        _actGiftNumTv = (TextView)_roomActivity.findViewById(AppResources.IdRes.act_gift_num);
    }

    private void initDialog(){
        _dialogTips = new DialogTips(_roomActivity);
        _dialogTips.hideCancelBtn();
    }

    @Override
    protected void gc() {
        _roomActivity = null;
        _liveItemModel = null;

        _giftRecvController = null;

        if (_norBmp != null && !_norBmp.isRecycled()) {
            _norBmp.recycle();
        }
        _norBmp = null;
        if (_higBmp != null && !_higBmp.isRecycled()) {
            _higBmp.recycle();
        }
        _higBmp = null;
    }

    public void initAct(){
        //发起活动
        if( null != _liveItemModel ) {

            // The request is sent only when a room model exists; a response whose dm_error is
            // non-zero is dropped silently.
            ApiClient.fetchActivityGift(new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    int dm_error = response.optInt("dm_error");
                    if (dm_error == 0) {
                        onGiftPackage(response);
                    }
                }
                @Override
                public void onErrorResponse(int errorCode, String msg) {
                    // Failures are only logged, and only in debug builds, so the button stays
                    // hidden.
                    if(BuildConfig.isDebug) {
                        Log.i(TAG, "resposeError,statusCode is " + errorCode);
                    }
                }
            });
        }
    }

    private void onGiftPackage(JSONObject jobj) {

        // Nothing happens unless the response has an "activity" object and the room has a creator
        // to receive the gift.
        if (jobj != null) {
            if (!jobj.isNull("activity")) {
                if (_liveItemModel != null && _liveItemModel.liveCreator != null) {

                    try {
                        // A missing or non-numeric "num" is caught here and leaves _giftNum at its
                        // previous value, which is 0 on the first call.
                        _giftNum = Integer.parseInt(jobj.optString("num"));
                    }catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    JSONObject jobject = jobj.optJSONObject("activity");
                    MainHotGiftModel giftModel = MainHotGiftModel.fromJson(jobject);

                    _gift = new GiftInfoModel();
                    // "gid" and "gold" must hold integer strings; unlike "num", a parse failure on
                    // these is not caught.
                    _gift.id = Integer.parseInt(jobject.optString("gid"));
                    _gift.name = jobject.optString("name");
                    _gift.gold = Integer.parseInt(jobject.optString("gold"));
                    _gift.img_bag = jobject.optString("img_bag");

                    _msgModel = new GiftMsgInfoModel();
                    _msgModel.toUser = _liveItemModel.liveCreator;
                    _msgModel.gift = _gift;
                    // Both branches give 1, so each send carries exactly one gift.
                    _msgModel.count = _gift.isBoom() ? 1 : 1;

                    String filename = giftModel.mImg_bag_live;
                    Log.i(TAG, "file: " + filename);
                    final String file = filename;
                    // Strips the extension to get the folder name; for example "act.zip" becomes
                    // "act", while a name without a dot is used as is.
                    if (filename.contains(".")) {
                        filename = filename.substring(0, filename.lastIndexOf("."));
                    }
                    final String finalFileName = filename;
                    // Three cases: if the unpacked folder exists, the images are read at once; if
                    // only the zip exists, it is unzipped; if neither exists, the zip is
                    // downloaded. In the last two cases the images are read only when the listener
                    // reports success.
                    if (!GiftResourceHelper.isGiftFolderExist(filename)) {   //判断zip是否需要下载
                        if (!GiftResourceHelper.isGiftZipExist(file)) {
                            if (BuildConfig.isDebug)
                            Log.i(TAG, "没有礼物文件没有压缩包");
                            String zipUrl = ImageUrls.getZipUrl(file);
                            if (BuildConfig.isDebug)
                            Log.i(TAG, "zipUrl: " + zipUrl);
                            // The download passes no message model, while the unzip below passes
                            // _msgModel; either way the listener only checks the result flag.
                            GiftResourceHelper.downloadGiftZip(null, zipUrl, new GiftResourceHelper.ZipExtractListener() {
                                @Override
                                public void onUpZipFileListener(GiftMsgInfoModel m, boolean result) {
                                    if (BuildConfig.isDebug)
                                    Log.i(TAG, "downLoadGiftImage onUpZipFileListener result:" + result);
                                    if (result) {
                                        getFilePath(finalFileName);
                                    }
                                }
                            });
                        } else {
                            if (BuildConfig.isDebug)
                            Log.i(TAG, "没有礼物文件但是有压缩包");
                            GiftResourceHelper.unzipGiftAsync(_msgModel, file, new GiftResourceHelper.ZipExtractListener() {
                                @Override
                                public void onUpZipFileListener(GiftMsgInfoModel m, boolean result) {
                                    if (result) {
                                        getFilePath(finalFileName);
                                    }
                                }
                            });
                        }


                    } else {
                        if (BuildConfig.isDebug)
                        Log.i(TAG, "存在礼物文件");
                        getFilePath(filename);
                    }
                }
            }
        }
    }

    private void getFilePath(String filename) {
        // A path containing "nor" is decoded as the unpressed image and one containing "hig" as
        // the pressed one; if several paths match, the last one wins, and one path can fill both.
        List<String> paths = GiftResourceHelper.listGiftImages(filename);
        //禮物圖片
        for (String path : paths) {
            if( path.contains("nor") ){
                _norBmp = BitmapFactory.decodeFile(path);
            }
            if( path.contains("hig") ){
                _higBmp = BitmapFactory.decodeFile(path);
            }
        }

        // The button is shown only when both images decoded; otherwise the activity layout keeps
        // its prior visibility.
        if(_norBmp != null && _higBmp != null) {
            //显示活动
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _actGiftNumTv.setText("x"+ _giftNum);
                    _actLayout.setVisibility(View.VISIBLE);
                    // _roomActivity is null after gc, so a post that runs late leaves the button
                    // without images or a listener.
                    if( null != _roomActivity ) {
                        Drawable _norDrawable = new BitmapDrawable(_roomActivity.getResources(), _norBmp);
                        Drawable _higDrawabl = new BitmapDrawable(_roomActivity.getResources(), _higBmp);

                        // The pressed state shows the hig image and the unpressed state the nor
                        // image.
                        StateListDrawable drawable = new StateListDrawable();
                        drawable.addState(new int[]{android.R.attr.drawable}, _norDrawable);
                        drawable.addState(new int[]{-android.R.attr.state_pressed}, _norDrawable);
                        drawable.addState(new int[]{android.R.attr.state_pressed}, _higDrawabl);
                        _actBtn.setImageDrawable(drawable);

                        _actBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The count is checked on every click, so once sends use up the
                                // count, later clicks open the dialog.
                                if( _giftNum > 0 ){
                                    sendActGift();
                                }else{
                                    // The dialog is rebuilt with the cancel button hidden if it
                                    // was ever cleared.
                                    if( null == _dialogTips ){
                                        initDialog();
                                    }
                                    _dialogTips.setContent(_roomActivity.getString(AppResources.StringRes.pumpkin_giftguide));
                                    _dialogTips.registerCallBack(new DialogTips.IDialogTipCallBack() {
                                        @Override
                                        public void clickYesButton() {
                                            // Confirming the tip opens the room's regular gift
                                            // panel.
                                            _roomActivity.showGiftLayout();
                                        }
                                        @Override
                                        public void clickCancelButton() {
                                        }
                                    });

                                    _dialogTips.show();
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    private void sendActGift(){
        // No request is made before onGiftPackage has built _gift, or after gc has cleared the
        // receive controller.
        if( null != _gift && _giftRecvController != null ) {
            Map<String,Object> params = new HashMap<>();
            params.put("gift_id",_msgModel.gift.id);
            params.put("count",_msgModel.count);
            params.put("touid",_liveItemModel.liveCreator.id);
            params.put("live_id",_liveItemModel.id);

            ApiClient.sendGift(params,new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.info("ActController", "onResponse->" + response);
                    int dm_error = response.optInt("dm_error");
                    if (dm_error == 0) {
                        //如果可以发送,那么播放发送礼物本地效果
                        _msgModel.transaction_id = response.optLong("transaction_id");
                        if( null != _giftRecvController ) {
                            _giftRecvController.onReceiveGift(_msgModel);
                        }

                        if( _giftNum > 0 ){
                            // For example, a count of 3 becomes 2 and the label then reads "x2".
                            _giftNum--;
                        }

                        // The label update is posted to the handler because this callback may run
                        // off the thread that owns the views.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _actGiftNumTv.setText("x" + _giftNum);
                            }
                        });
                    }
                }
                @Override
                public void onErrorResponse(int errorCode, String msg) {
                    Logger.info("ActController", "onErrorResponse->" + errorCode + ":" + msg);
                }
            });
        }
    }

}
