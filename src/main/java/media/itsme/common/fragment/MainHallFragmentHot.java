/*
 * Shows the hot live list in a pull-to-refresh RecyclerView with load-more turned off, driven by
 * LiveHotListAdapter and updated by EventBus events for reloads, timed refreshes, new broadcasts,
 * random room entry, watcher counts and loading from memory. Each adapter load reports back
 * through OnLoadDataComplete, which picks the reload, empty or data view and records loadDuration
 * for reportImpression(). Alongside the list, a hot gift package is requested at start-up. A
 * success reply makes the gift box visible and resolves its image folder by reusing, unzipping or
 * downloading it. The frames then play as a looping animation, and localized tips go into a dialog
 * opened by tapping the box.
 */
package media.itsme.common.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.adapter.LiveHotListAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.dialog.DialogGiftTips;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.fragment.base.FragmentRecyclerViewSlide;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.MainHotGiftModel;
import media.itsme.common.model.PlayGiftModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.WatcherModel;
import media.itsme.common.model.chat.GiftMsgInfoModel;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.utils.BitmapLoader;
import media.itsme.common.utils.GiftResourceHelper;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;
import media.itsme.common.widget.view.recyclerview.FlyRecyclerView;
import media.itsme.common.widget.view.recyclerview.ObservableScrollViewCallbacks;
import media.itsme.common.widget.view.recyclerview.ScrollState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainHallFragmentHot extends FragmentRecyclerViewSlide implements SimpleRecyclerListAdapter.LoadDataCompleteListener, SuperSwipeRefreshLayout.OnPullRefreshListener {

    /**
     * Optional listener told about down-touches on the list; null leaves them unreported.
     */
    private DownMotionListener callback;
    protected SuperSwipeRefreshLayout swipeRefreshLayout;
    private LiveHotListAdapter hotAdapter = new LiveHotListAdapter();
    /**
     * Baseline for loadDuration and the session id sent with the impression event.
     */
    private long sessionId = ProtocolUtils.getSessionId();
    private long loadDuration = 0L;
    private ImageView toTopImage;
    public long lastBroadcastTime = 0L;
    private ImageView giftBox;
    private PlayGiftModel giftModel;
    /**
     * True from view creation until the first OnLoadDataComplete, which uses it to scroll to the
     * top once.
     */
    private boolean firstLoad;
    private DialogGiftTips giftTipsDialog;
    private GiftPackageCallback giftCallback;
    /**
     * Set from the gift response; stays null until one has been handled.
     */
    private String activityUrl;

    public void setCallback(DownMotionListener callback) {
        this.callback = callback;
    }

    @Override
    protected View initFragmentView() {
        View view = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes.layout_list_refresh, null, false);
        showLoadingView();
        // Set before setupHotRecyclerView starts the first load, so that load's completion sees
        // it.
        firstLoad = true;

        recyclerView = (FlyRecyclerView) view.findViewById(AppResources.IdRes.recyclerView);
        recyclerView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {
                Logger.debug("MainHallFragmentHot", "onDownMotionEvent");
                if (callback != null) {
                    callback.onDownMotionEvent();
                }
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                Logger.debug("MainHallFragmentHot", "onUpOrCancelMotionEvent");
            }
        });
        setupHotRecyclerView(recyclerView);

        swipeRefreshLayout = (SuperSwipeRefreshLayout) view.findViewById(AppResources.IdRes.swipeRefreshLayout);
        swipeRefreshLayout.setOnPullRefreshListener(this);
        swipeRefreshLayout.setCanLoadMore(false);

        toTopImage = (ImageView) view.findViewById(AppResources.IdRes.to_top_image);
        toTopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
                toTopImage.setVisibility(View.GONE);
                // Tells the scroll callbacks an up-or-cancel with state DOWN happened, which also
                // reaches the listener added in setupHotRecyclerView.
                recyclerView.dispatchOnUpOrCancelMotionEvent(ScrollState.DOWN);
            }
        });

        giftModel = new PlayGiftModel();
        giftBox = (ImageView) view.findViewById(AppResources.IdRes.gift_box);
        giftTipsDialog = new DialogGiftTips(getActivity());
        setupGiftClick();
        giftCallback = new GiftPackageCallback(this);

        registerEventBus();
        // The gift request runs independently of the list load; the gift box stays hidden until it
        // succeeds.
        ApiClient.requestHotGiftPackage(giftCallback);

        super.initFragmentView();
        return view;
    }

    public void scrollToTop() {
        // Only resets the top bar as if the scroll offset were 0; the list is not scrolled.
        topBar.onScrollChanged(0, false, false);
    }

    public void onEventMainThread(BaseEvent event) {
        int type = event.getType();
        if (type == 109) {
            if (hotAdapter != null) {
                hotAdapter.update();
            }
        } else if (type == 110) {
            Logger.debug("MainHallFragmentHot", "updateHotList onEventMainThread EVENT_UPDATE_HOT_LIST_ON_TIME");
            // Whether the list actually reloads is decided by the adapter's refreshHotListIfDue().
            refreshHotListByTime();
        } else if (type == 111) {//开播事件
            Logger.debug("MainHallFragmentHot", "EVENT_SOME_ONE_BROAD_CAST");

            long now = System.currentTimeMillis();
            // Throttles broadcast events: after one handled at 100000 ms, the next is taken only
            // after 160000 ms, since the gap must exceed 60000.
            if (now - lastBroadcastTime > 60000) {
                lastBroadcastTime = now;
                LiveItemModel model = (LiveItemModel) event.getParam();
                if (model != null) {
                    final int id = model.liveCreator.id;

                    hotAdapter.remove((new SimpleRecyclerListAdapter.ModelFilter() {
                        @Override
                        public boolean accept(RecyclerAdapterModel modle) {
                            LiveItemModel itemModel = (LiveItemModel) modle.getModel();
                            if (itemModel.liveCreator.id == id) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hotAdapter.requestHotTopList();
                                    }
                                }, 20000);
                                return true;
                            }
                            return false;
                        }
                    }));
                }
            }
        } else if (type == 112) {
            LiveItemModel item = hotAdapter.getRandomLiveItem();
            // No event is posted when the adapter has no live item to offer.
            if (item != null)
                EventBus.getDefault().post(new EnterRoomEvent(item, 1,
                        EnumTypeModel.EnterRoomSourceType.HOT.getIndex()));
        } else if (type == 39) {
            WatcherModel watcherModel = (WatcherModel) event.getParam();
            if (watcherModel != null) {
                final String id = watcherModel._live.id;
                final int totals = watcherModel.totals;

                hotAdapter.enumModel(new SimpleRecyclerListAdapter.ModelFilter() {
                    @Override
                    public boolean accept(RecyclerAdapterModel model) {
                        // Non-live rows are skipped; a matching room gets its online count
                        // replaced with the event's total, and the whole list is redrawn.
                        if (model.getModel() instanceof LiveItemModel) {
                            LiveItemModel live = (LiveItemModel) model.getModel();
                            if (live.id.equals(id)) {
                                Logger.info("MainHallFragmentHot", "EVENT_ROOM_WATCHER_TOTAL : change online nums");
                                live.online_users = totals;
                                hotAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        } else if (type == 123) {
            Logger.debug("MainHallFragmentHot", "EVENT_LOAD_HOT_DATA_FRAM_RAM : load ram data");
            // Type 123 refills the adapter from memory rather than from the network.
            hotAdapter.initFromRam(1);
        }
    }

    private void setupHotRecyclerView(final FlyRecyclerView recyclerView) {
        hotAdapter.setLoadDataCompleteListener(this);
        hotAdapter.setHallFragment(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(hotAdapter);
        hotAdapter.addRecyclerViewTouchListener(recyclerView);
        // Both scroll states hide the to-top button.
        recyclerView.addScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                if (scrollState == ScrollState.UP) {
                    toTopImage.setVisibility(View.GONE);
                } else if (scrollState == ScrollState.DOWN) {
                    toTopImage.setVisibility(View.GONE);
                }
            }
        });
        // Starts the first load; its result arrives in OnLoadDataComplete.
        hotAdapter.update();
    }

    @Override
    protected void emptyViewRefresh() {
        if (hotAdapter != null) {
            hotAdapter.update();
        }
    }

    @Override
    protected void reloadBtnClick() {
        showLoadingView();
        hotAdapter.update();
    }

    @Override
    public void onRefresh() {
        if (hotAdapter != null) {
            hotAdapter.update();
        }
    }

    @Override
    public void onPullDistance(int distance) {
    }

    @Override
    public void onPullEnable(boolean enable) {
    }

    @Override
    public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError) {

        // The refresh spinner is cleared before the view choice, whatever the result.
        swipeRefreshLayout.setRefreshingFinish(false);
        if (bError) {
            showReloadView();
        } else if (adapter.getItemCount() == 0) {
            showEmptyView();
        } else {
            // Even with rows present, the empty view wins when the adapter reports no data and the
            // shared playlist is null or empty; loadDuration is recorded only when the data view
            // is shown.
            if (hotAdapter != null && !hotAdapter.hasData() &&
                    (PlaylistManager.getInstance().getDataSet() == null || PlaylistManager.getInstance().getDataSet().isEmpty())) {
                showEmptyView();
                Logger.debug("MainHallFragmentHot", "OnLoadDataComplete showEmptyView . isHaveLive->false");
            } else {
                showDataView();
                if (loadDuration == 0L) {
                    loadDuration = ProtocolUtils.getSessionId() - sessionId;
                }
            }
        }
        // Only the first completed load scrolls to the top; firstLoad is cleared after any result,
        // error included.
        if (firstLoad) recyclerView.smoothScrollToPosition(0);
        firstLoad = false;
    }

    public void reportImpression() {
        Map<String, String> protoMap = new HashMap<String, String>();
        protoMap.put("module_id", "" + ProtocolUtils.module_id_hot);
        protoMap.put("result", "0");
        protoMap.put("time", "" + loadDuration);
        // With no successful data load, loadDuration is 0, so result stays "0"; a gap of 350 gives
        // time "350" and result "1".
        if (loadDuration > 0) {
            protoMap.put("result", "1");
        }
        ProtocolUtils.saveCommonProtocolEventsData(sessionId, ProtocolUtils.MODULE_IMPR, protoMap);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment stops the adapter's hot top list; resumeList() starts it again.
        stopList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "热门";
    }

    public void stopList() {
        if (hotAdapter != null) {
            hotAdapter.stopHotTopList();
        }
    }

    public void resumeList() {
        if (hotAdapter != null) {
            hotAdapter.startHotTopList();
        }
    }

    public void refreshHotListByTime() {
        Logger.debug("MainHallFragmentHot", "updateHotListAcrodingTime");
        if (hotAdapter != null) {
            hotAdapter.refreshHotListIfDue();
        }
    }

    /**
     * 显示空页
     */
    @Override
    public void showEmptyView() {
        TextView emptyHint = (TextView) emptyView.findViewById(AppResources.IdRes.empty_hint);

        emptyHint.setVisibility(View.VISIBLE);
        emptyHint.setText(AppResources.StringRes.str_title_notice);

        super.showEmptyView();
    }


    /*************** Hot Gift ***************/
    class GiftPackageCallback implements ApiClient.ApiCallback {
        /**
         * The host is only checked for null; view work goes through the enclosing fragment's
         * fields.
         */
        private MainHallFragmentHot host;

        public GiftPackageCallback(MainHallFragmentHot host) {
            this.host = host;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (host != null) {
                // A missing dm_error reads as -1, so only an explicit 0 shows the gift box and
                // handles the package.
                int error_code = response.optInt("dm_error", -1);
                if (error_code == 0) {
                    giftBox.setVisibility(View.VISIBLE);
                    handleGiftResponse(response);
                }
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage) {
            if (BuildConfig.isDebug)
                Log.i("hotGiftPackageResponse", "resposeError,statusCode is " + statusCode);
        }
    }

    private void handleGiftResponse(JSONObject data) {
        if (data != null) {
            JSONObject activity = data.optJSONObject("activity");
            MainHotGiftModel hotGiftModel = MainHotGiftModel.fromJson(activity);
            // The image name minus its last extension names the unpacked folder: "bag.zip" gives
            // "bag", "a.b.zip" gives "a.b", and a name without a dot is used as is.
            String file = hotGiftModel.mImg_bag;
            String filename = file;
            if (file.contains("."))
                filename = file.substring(0, file.lastIndexOf("."));
            final String finalFileName = filename;

            activityUrl = hotGiftModel.mActivityUrl;

            // Three paths lead to the animation: an existing folder is used directly, an existing
            // zip is unzipped, and otherwise the zip is downloaded first. A failed unzip or
            // download shows nothing.
            if (!GiftResourceHelper.isGiftFolderExist(filename)) {
                if (!GiftResourceHelper.isGiftZipExist(file)) {
                    String zipUrl = ImageUrls.getZipUrl(file);
                    GiftResourceHelper.downloadGiftZip(null, zipUrl, new GiftResourceHelper.ZipExtractListener() {
                        @Override
                        public void onUpZipFileListener(GiftMsgInfoModel giftMsgInfoModel, boolean result) {
                            if(BuildConfig.isDebug)
                                Log.i("GiftDownload", "downLoadGiftImage onUpZipFileListener result:" + result);
                            if (result) {
                                showGiftAnimation(finalFileName);
                            }
                        }
                    });
                } else {
                    GiftResourceHelper.unzipGiftAsync(giftModel, file, new GiftResourceHelper.ZipExtractListener() {
                        @Override
                        public void onUpZipFileListener(GiftMsgInfoModel giftMsgInfoModel, boolean result) {
                            if (result) {
                                showGiftAnimation(finalFileName);
                            }
                        }
                    });
                }
            } else {
                showGiftAnimation(filename);
            }
        }
    }

    /**
     * Because view work is handed to runOnUiThread, this can be called from the unzip and download
     * listeners.
     */
    private void showGiftAnimation(final String filename) {
        final AnimationDrawable animationDrawable = new AnimationDrawable();
        // The frame list is built once and cached in giftModel; later calls reuse it without
        // repeating the scan or the dialog image update.
        if (giftModel.mGiftPathList == null) {
            giftModel.mGiftPathList = GiftResourceHelper.listGiftImages(filename);

            Iterator<String> iterator = giftModel.mGiftPathList.iterator();
            while (iterator.hasNext()) {
                final String path = iterator.next();
                // Paths containing "get" are taken out of the animation frames and shown instead
                // as the dialog's content image.
                if (path.contains("get")) {
                    iterator.remove();
                    if (giftTipsDialog != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                giftTipsDialog.setImg_content(BitmapLoader.loadBitmap(path));
                            }
                        });
                    }

                }
            }
        }
        for (String path : giftModel.mGiftPathList) {
            // Each frame shows for 100 ms, and setOneShot(false) loops the sequence.
            animationDrawable.addFrame(Drawable.createFromPath(path), 100);
        }

        animationDrawable.setOneShot(false);

        // Without an attached activity, neither the animation nor the tips are shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    giftBox.setImageDrawable(animationDrawable);
                    animationDrawable.start();
                    // Tips load after the animation starts, on the UI thread, since they set
                    // dialog text.
                    loadLanguageTips(filename);
                }
            });
        }
    }

    private void setupGiftClick() {
        giftBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && isAdded()) {
                    final DialogGiftTips finalDialogGiftTips = giftTipsDialog;
                    // A fresh callback is registered on every tap, replacing whatever the dialog
                    // held before.
                    giftTipsDialog.registerCallBack(new DialogGiftTips.IDialogTipCallBack() {
                        @Override
                        public void clickYesButton() {
                            ApiClient.confirmHotGift(new ApiClient.ApiCallback() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (BuildConfig.isDebug)
                                        Log.i("HotGift", "发送后台确认领取");
                                }

                                @Override
                                public void onErrorResponse(int statusCode, String exceptionMessage) {
                                    if (BuildConfig.isDebug)
                                        Log.i("HotGift", "后台确认领取失败");
                                }
                            });

                            // The box is hidden and the dialog dismissed at once; the server
                            // confirmation's result is only logged.
                            giftBox.setVisibility(View.GONE);
                            finalDialogGiftTips.dismiss();
                        }

                        @Override
                        public void clickIntroductionButton() {
                            if (BuildConfig.isDebug) {
                                Log.i("HotGift", "跳转HTML：" + activityUrl);
                            }
                            Intent intent = new Intent(getContext(), WebViewActivity.class);
                            // activityUrl is null if no gift response has been handled.
                            intent.putExtra("KEY_OTHER_URL", activityUrl);
                            startActivity(intent);
                        }
                    });
                    giftTipsDialog.show();
                }
            }
        });
    }

    private void loadLanguageTips(String fileName) {
        if (fileName != null) {
            // Reads lang.txt inside the unpacked gift folder; a missing or unreadable file leaves
            // sb empty, so no tips are set.
            File fileLangTxt = new File(GiftResourceHelper.giftRootPath + fileName + "/lang.txt");
            StringBuilder sb = new StringBuilder();
            String s = "";

            try {
                FileInputStream is = new FileInputStream(fileLangTxt);
                // Java's "Unicode" charset decodes UTF-16 and uses a byte-order mark to choose the
                // byte order.
                InputStreamReader reader = new InputStreamReader(is, "Unicode");//指定编码
                BufferedReader br = new BufferedReader(reader);

                while ((s = br.readLine()) != null) {//整行读

                    // Lines are joined without separators, so the JSON must not depend on line
                    // breaks.
                    sb.append(s);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String txtContent = sb.toString();
            if (txtContent.length() != 0) {
                JSONObject jsonObject = JsonHelper.jsonFromString(txtContent);
                String language = Locale.getDefault().getLanguage();
                if (jsonObject != null) {
                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                            // The first entry whose lang string contains the locale's language
                            // code wins; for example "zh" matches "zh_CN". The method returns
                            // right after setting both texts.
                            if (jsonObject1.optString("lang").contains(language)) {
                                //当前语言符合时
                                giftTipsDialog.setDialog_title(jsonObject1.optString("halloweentips1"));
                                giftTipsDialog.setTxt_content(jsonObject1.optString("halloweentips2"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

}
