/*
 * Shows barrage messages in a container and holds the gift info used for barrages. init starts a
 * BarrageManager on the container and takes the gift info from GiftCache. When the cache is empty
 * it requests the info from the API instead, and the response fills both _barrageModel and the
 * cache. addBarrage inflates one view per message with nickname, text and avatar and hands it to
 * the manager. gc stops the manager and clears the handler and listener, which stops further
 * retries from being scheduled.
 */
package media.itsme.common.controllers.liveroom.chat;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import media.itsme.common.R;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.model.GiftInfoModel;
import media.itsme.common.model.chat.BarrageModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.widget.barrage.BarrageManager;
import media.itsme.common.widget.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomBarrageController extends ControllerBase {
    private static final String TAG = "RoomBarrageController";
    /**
     * Null until the cache or an API response supplies it.
     */
    private GiftInfoModel _barrageModel;
    BarrageManager barrageManager;
    Handler handler;
    /**
     * Counts failed requests; it only grows, so at most four retries happen per controller.
     */
    int retryCount = 0;
    BarrageInfoListener listener;
    Activity liveRoomRootView;
    ViewGroup container;

    public GiftInfoModel getBarrageModel() {
        return _barrageModel;
    }

    public RoomBarrageController(ControllerBase parent) {
        super(parent);
    }

    /**
     * Must run before addBarrage, which uses the activity and the manager set here.
     */
    public void init(final Activity liveRoomRootView, ViewGroup container) {
        this.liveRoomRootView = liveRoomRootView;
        this.container = container;
        barrageManager = new BarrageManager(container);
        barrageManager.start();
        listener = new BarrageInfoListener();
        handler = new Handler();
        if(GiftCache.giftInfo !=null) {
            _barrageModel = GiftCache.giftInfo;
        }else
            ApiClient.requestBarrageGifts(listener);
    }

    /**
     * model.fromUser must be non-null. An empty nickname is replaced with "anonymous", and the
     * shown name is trimmed and followed by ": ".
     */
    public void addBarrage(BarrageModel model) {
        if (TextUtils.isEmpty(model.fromUser.nick))
            model.fromUser.nick = "anonymous";

        View barrageView = LayoutInflater.from(liveRoomRootView).inflate(R.layout.barrage_view_layout, null);
        TextView barrageMsg = (TextView) barrageView.findViewById(R.id.barrage_msg);
        barrageMsg.setText(model.message);
        TextView userName = (TextView) barrageView.findViewById(R.id.userName);
        userName.setText(model.fromUser.nick.trim() + ": ");
        GlideLoadUtil.loadImageToImageView(liveRoomRootView,
                (CircleImageView) barrageView.findViewById(R.id.img_user_avatar), ImageUrls.getPortraitUrl(model.fromUser.portrait),
                R.drawable.default_head);
        barrageManager.addBarrageView(barrageView);
    }

    private class  BarrageInfoListener implements ApiClient.ApiCallback {
        @Override
        public void onResponse(JSONObject response) {
            Log.i(TAG, String.valueOf(response));
            if (response != null) {
                JSONArray array = response.optJSONArray("gifts");
                // Only the first entry of "gifts" is kept; a missing or empty array leaves the
                // model and the cache unchanged.
                if (array != null && array.length() > 0) {
                    _barrageModel = GiftInfoModel.fromJson(array.optJSONObject(0));
                    GiftCache.giftInfo = _barrageModel;
                }
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            // The delay passed to postDelayed is retryCount itself in milliseconds, so the retries
            // wait 1, 2, 3 and then 4 ms.
            if (handler != null && retryCount < 4) {
                retryCount++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.requestBarrageGifts(listener);
                    }
                }, retryCount);
            }
        }
    }
    @Override
    protected void gc() {
        handler = null;
        listener = null;
        barrageManager.stop();
    }
}
