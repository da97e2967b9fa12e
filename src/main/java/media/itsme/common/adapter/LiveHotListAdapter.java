/*
 * Builds one list of rows from two server feeds, the hot-top lives and the full live list, then
 * puts an ad pager row at the front and record module blocks at positions the server gives.
 * update() and refreshHotListIfDue() go through requestData(), which sends the live, ad and record
 * requests at most once every 5 seconds. A Handler-driven poller fetches the hot-top list again on
 * its own schedule while polling is on. Each callback replaces shared state (liveList, hotTopList,
 * adModel, mMap) and ends in mergeAndNotify(), insertRecordsIntoList() or a direct edit of the
 * data source. The merged live rows also go to PlaylistManager, and initFromRam() reads that
 * dataset on the first request, before any network reply.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.Consts;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.fragment.MainHallFragmentHot;
import media.itsme.common.model.AdViewPageModel;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecordHeaderModel;
import media.itsme.common.model.RecordItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.playlist.PlaylistManager;
import media.itsme.common.viewHolder.AdViewPagerViewHolder;
import media.itsme.common.viewHolder.LiveItemViewHolder;
import media.itsme.common.viewHolder.RecordHeaderViewHolder;
import media.itsme.common.viewHolder.RecordItemViewHolder;
import media.itsme.common.viewHolder.TextViewHolder;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热门主播列表适配器
 */
public class LiveHotListAdapter extends SimpleRecyclerListAdapter {


    /**
     * Told to show its data view when cached rows are loaded; it may stay null, which initFromRam
     * checks.
     */
    private MainHallFragmentHot hallFragment;

    /**
     * Set between startHotTopList and stopHotTopList; the poller posts itself again only while
     * this is true, and startHotTopList returns early when it already is.
     */
    private boolean isPolling = false;

    /**
     * Time of the last request started from update() or refreshHotListIfDue(); 0 means none yet,
     * which refreshHotListIfDue treats as "start counting now".
     */
    private long lastUpdateTime = 0;
    /**
     * The ad pager row now in the list, kept so each rebuild can put it back at index 0 and the
     * next ad response can replace it.
     */
    private RecyclerAdapterModel adModel = null;

    /**
     * The Runnable now posted to handler, kept so a stop or restart can remove that exact
     * instance.
     */
    private HotTopListPoller hotTopPoller;

    //是否第一次从ram中加载
    private boolean isFirstRamLoad = true;

    private int topCount;

    /**
     * Set once a merge yields at least one row and never cleared, so hasData() stays true after
     * the first successful load.
     */
    private boolean hasLoadedData = false;

    private LiveItemDataListener liveItemListener;
    private AdDataListener adListener;
    private HotTopListListener hotTopListListener;
    private RecordDataListener recordListener;
    /**
     * Created in the constructor with no Looper argument, so it posts the poller to the looper of
     * the thread that built the adapter.
     */
    private Handler handler;

    /**
     * Latest parsed hot-top and live results; each response replaces the whole list rather than
     * appending, and mergeAndNotify combines the two.
     */
    private List<RecyclerAdapterModel> hotTopList;
    private List<RecyclerAdapterModel> liveList;

    /**
     * Rows last given to setDataSource. mergeAndNotify clears and refills this list object,
     * insertRecordsIntoList swaps in a new list, and initFromRam may point it at the list
     * PlaylistManager returned.
     */
    List<RecyclerAdapterModel> datas;

    //避免短时间内重复发起请求
    private long lastRequestTime = 0;
    //是否是第一次
    private boolean mFirstTime = true;

    /**
     * Record modules keyed by header in createRecordMap's order; while empty, every requestData
     * asks for modules again, and once filled they are not requested again.
     */
    private Map<RecordHeaderModel, List<RecordItemModel>> mMap;

    /**
     * Each listener gets this adapter as its host; the lists start empty so the first merge works
     * even if only one feed has answered.
     */
    public LiveHotListAdapter() {
        isFirstRamLoad = true;
        this.liveItemListener = new LiveItemDataListener(this);
        this.adListener = new AdDataListener(this);
        this.hotTopListListener = new HotTopListListener(this);
        this.recordListener = new RecordDataListener(this);
        this.handler = new Handler();
        this.hotTopList = new ArrayList<>();
        this.liveList = new ArrayList<>();
        this.datas = new ArrayList<RecyclerAdapterModel>();
        this.mMap = createRecordMap();


        setSonTag("LiveHotListAdapter");
    }


    @Override
    public void update() {
        // Loading is flagged and the time stamped so refreshHotListIfDue counts its 60 seconds
        // from this call.
        this._isLoading = true;
        this.lastUpdateTime = System.currentTimeMillis();
        this.requestData();
    }


    public void setHallFragment(MainHallFragmentHot fragment) {
        this.hallFragment = fragment;
    }

    public boolean hasData() {
        return this.hasLoadedData;
    }

    /**
     * initSource only picks the log line; the load is the same for every value. Cached rows are
     * used only until one non-empty dataset has been shown, and after that each call just logs.
     */
    public void initFromRam(int initSource) {


        switch (initSource) {
            case 0:
                Logger.log("LiveHotListAdapter", "initFromRam HOT_TOP_HIGH_SPEED");

                break;
            case 1:
                Logger.log("LiveHotListAdapter", "initFromRam HOT_TOP_lOW_SPEED");
                break;
            default:
                Logger.log("LiveHotListAdapter", "initFromRam default");
                break;
        }

        if (isFirstRamLoad) {
            List<RecyclerAdapterModel> hotTopList = PlaylistManager.getInstance().getDataSet();
            if (hotTopList != null && hotTopList.size() > 0) {
                isFirstRamLoad = false;
                Logger.log("LiveHotListAdapter", "initFromRam ram top data is not empty");
                if (hallFragment != null) {
                    hallFragment.showDataView();
                }
                // datas now refers to the list object getDataSet returned, so the next
                // mergeAndNotify clears and refills that same object.
                datas = hotTopList;
                this.setDataSource(datas);
            }
        }
    }

    private void requestData() {
        // Only the first request shows cached rows, so the list is filled before any network reply
        // arrives.
        if (mFirstTime) {
            mFirstTime = false;
            initFromRam(0);
        }

        long currentTime = System.currentTimeMillis();
        // Requests are throttled to one batch per 5 seconds: with calls at 0 ms and 3000 ms, the
        // second only notifies the listener; a call at 5000 ms or later sends all requests again.
        if (currentTime - lastRequestTime >= 5000) {
            lastRequestTime = currentTime;
            ApiClient.requestLiveList(liveItemListener);
            // 广告数据
            ApiClient.requestAdList(ApiToken.current().id, adListener);
            if (mMap == null || mMap.isEmpty()) {
                ApiClient.requestRecordModules(recordListener);
            }

            // Cleared as soon as the requests are sent, not when their responses arrive.
            this._isLoading = false;
        } else {
            if (_listener != null) {
                // In this branch _listener is non-null, so the second argument is always false;
                // the listener hears that loading is complete even though nothing was fetched.
                _listener.OnLoadDataComplete(this, _listener == null);
            }
        }
    }

    public void refreshHotListIfDue() {
        // The first call after construction only stores the time, so a refresh needs a later call
        // over 60 seconds on: after update() at t=0, a call at t=30 s does nothing and one at t=61
        // s requests again, still subject to requestData's 5 second throttle.
        long curTime = System.currentTimeMillis();
        //如果距离上次刷新已经超过1分钟，就要刷新热门主播列表
        if (lastUpdateTime == 0) {
            lastUpdateTime = curTime;
        }
        if ((curTime - lastUpdateTime) > 60 * 1000) {
            lastUpdateTime = curTime;
            Logger.log("LiveHotListAdapter", "updateHotList : time to updateHotList all!!");
            this.requestData();
        }


    }

    /**
     * Each run asks for 10 hot-top entries and, while polling is on, posts itself again after
     * Consts.connectTimeout ms, so polling goes on until stopHotTopList runs.
     */
    private class HotTopListPoller implements Runnable {

        @Override
        public void run() {
            if (isPolling) {
                ApiClient.requestHotTopList(10, hotTopListListener);
                schedulePoll();
            }
        }
    }


    private void schedulePoll() {
        handler.postDelayed(hotTopPoller, Consts.connectTimeout);
    }

    /**
     * One-off fetch that goes through the same listener, so a reply rebuilds the list just as a
     * poll would.
     */
    public void requestHotTopList() {
        ApiClient.requestHotTopList(10, this.hotTopListListener);
    }

    public void startHotTopList() {
        // The first poll runs only after one delay, not at once; call requestHotTopList for an
        // immediate fetch.
        Logger.log("LiveHotListAdapter", "startHotTopList");
        if (this.isPolling) {
            return;
        }

        this.isPolling = true;

        // Any older poller is removed first so two self-posting runners never stack.
        if (this.hotTopPoller != null) {
            handler.removeCallbacks(this.hotTopPoller);
            this.hotTopPoller = null;
        }

        this.hotTopPoller = new HotTopListPoller();

        this.schedulePoll();

    }

    public void stopHotTopList() {
        Logger.log("LiveHotListAdapter", "stopHotTopList");

        // Clearing the flag also stops a run already taken off the queue from posting itself
        // again.
        this.isPolling = false;

        if (this.hotTopPoller != null) {
            handler.removeCallbacks(this.hotTopPoller);
            this.hotTopPoller = null;
        }
    }


    /**
     * Rebuilds all rows from hotTopList and liveList. It runs after each hot-top reply and each
     * live reply, error included, so whichever feed answers last decides what is shown.
     */
    private void mergeAndNotify() {

        if (datas != null) {
            topCount = datas.size();
            datas.clear();
        }


        // 去掉直播列表中与今日热门重复的主播
        if (liveList != null && !liveList.isEmpty()) {
            Iterator<RecyclerAdapterModel> iter1 = liveList.iterator();
            Iterator<RecyclerAdapterModel> iter2 = hotTopList.iterator();
            // For each hot-top live, the first live-list row with the same creator id is removed,
            // so a creator shows once, in the hot-top part at the top.
            while (iter2.hasNext()) {
                RecyclerAdapterModel topListModel = iter2.next();
                if (topListModel != null && topListModel.getModel() != null && topListModel.getModel() instanceof LiveItemModel) {

                    Iterator<RecyclerAdapterModel> liveIter = liveList.iterator();
                    while (liveIter.hasNext()) {
                        RecyclerAdapterModel liveListModel = liveIter.next();
                        LiveItemModel topOne = (LiveItemModel) liveListModel.getModel();
                        if (topOne.liveCreator.id == ((LiveItemModel) topListModel.getModel()).liveCreator.id) {
                            liveIter.remove();
                            break;
                        }
                    }
                }
            }
        }

        //今日热门数据在前面，所有的直播数据(去重后)添加到后面
        datas.addAll(hotTopList);
        datas.addAll(liveList);

        // PlaylistManager gets datas at this point, holding the merged live rows before the ad or
        // record blocks are added to it.
        PlaylistManager.getInstance().setDataSet(datas);

        Logger.log("LiveHotListAdapter", "onResponesList +mDatas.size=" + datas.size());


        if (mMap == null || mMap.size() == 0) {
            // 广告放在最前面
            if (this.adModel != null) {
                // Removing before adding keeps exactly one ad row at index 0, even if datas
                // already held it.
                datas.remove(this.adModel);
                datas.add(0, this.adModel);
            }
            this.setDataSource(datas);
        } else {
            // insertRecordsIntoList builds a new row list from datas, sets it as the data source
            // and adds the ad row itself.
            insertRecordsIntoList();
        }

        if (!datas.isEmpty()) {
            this.hasLoadedData = true;
        }

        if (_listener != null) {
            // The second argument is always false here because _listener is non-null inside this
            // branch.
            _listener.OnLoadDataComplete(this, this._listener == null);
        }


    }

    /**
     * On error the merge still runs with the previous liveList, so a fresh hot-top list is still
     * shown and the load listener is still notified.
     */
    private class LiveItemDataListener implements ApiClient.ApiCallback {
        private LiveHotListAdapter host;

        LiveItemDataListener(LiveHotListAdapter tableView) {
            super();
            this.host = tableView;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (this.host != null) {
                // The whole live list is replaced; rows from the previous response are dropped,
                // not merged.
                LiveHotListAdapter.this.liveList = LiveItemModel.parseLiveItemData(response);
                Logger.log("LiveHotListAdapter", "LiveItemDataListener onResponesList onResponesList.size:" + LiveHotListAdapter.this.liveList.size());

                host.mergeAndNotify();
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String statusMsg) {
            if (this.host != null) {
                this.host.mergeAndNotify();
            }
        }
    }


    /**
     * Errors are ignored and the previous hotTopList is kept until the next poll succeeds; each
     * successful poll rebuilds the whole list.
     */
    class HotTopListListener implements ApiClient.ApiCallback {
        private LiveHotListAdapter host;

        public HotTopListListener(LiveHotListAdapter host) {
            this.host = host;
        }

        @Override
        public void onErrorResponse(int statusCode, String statusMsg) {
        }

        @Override
        public void onResponse(JSONObject response) {
            if (response == null || this.host == null) {
                return;
            } else {
                LiveHotListAdapter.this.hotTopList = LiveItemModel.parseLiveItemData(response);
                Logger.log("LiveHotListAdapter", "HotTopListListener onResponesList  mHotTopList.size:" + LiveHotListAdapter.this.hotTopList.size());

                host.mergeAndNotify();
            }

        }

    }

    class AdDataListener implements ApiClient.ApiCallback {
        private LiveHotListAdapter host;

        public AdDataListener(LiveHotListAdapter host) {
            this.host = host;
        }

        @Override
        public void onErrorResponse(int statusCode, String statusMsg) {
            if (this.host == null) {
                return;
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            if (this.host == null) {
                return;
            }
            if (response == null) {
                return;
            }
            if (BuildConfig.isDebug) {
                Logger.log("LiveHotListAdapter", "AdDataListener onResponse->" + response);
            }
            // Only a dm_error of 0 is used; a response without that field reads as -1 and is
            // ignored.
            int dmError = response.optInt("dm_error", -1);
            if (dmError == 0) {
                try {
                    List<AdViewPageModel> viewPageModels = new ArrayList<>();

                    JSONArray data = response.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {

                            JSONObject json = data.optJSONObject(i);

                            if (json != null) {
                                String name = json.optString("act_name", "");
                                String image = json.optString("act_pic", "");
                                String link = json.optString("act_url", "");
                                String paramVal = json.optString("param_val", "");
                                // Entries with an empty act_pic are dropped; act_type is 4 when
                                // absent.
                                int type = json.optInt("act_type", 4);

                                if (!TextUtils.isEmpty(image)) {
                                    AdViewPageModel pageModel = new AdViewPageModel();
                                    pageModel.link = link;
                                    pageModel.image = image;
                                    pageModel.name = name;
                                    pageModel.type = type;
                                    pageModel.param_val = paramVal;
                                    viewPageModels.add(pageModel);
                                }
                            }

                        }
                        // The listener is notified before the new ad row is put in the list.
                        if (_listener != null) {
                            _listener.OnLoadDataComplete(this.host, false);
                        }
                        if (adModel != null) {
                            // The previous ad row is taken to be at index 0, where both rebuild
                            // paths and this listener put it, so removing index 0 drops it before
                            // the new one goes in.
                            getDataSource().remove(0);
                        }
                        // View type 4 picks the ad pager holder; the row is added even when
                        // viewPageModels is empty.
                        adModel = new RecyclerAdapterModel(4, new AdViewPageModel(viewPageModels));
                        getDataSource().add(0, adModel);
                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    // Any exception during parsing or insertion is printed and the rest of the ad
                    // update is skipped.
                    ex.printStackTrace();
                }
            }

        }
    }


    // ----------------------------录播
    class RecordDataListener implements ApiClient.ApiCallback {

        private LiveHotListAdapter host;

        public RecordDataListener(LiveHotListAdapter adapter) {
            this.host = adapter;
        }

        /**
         * Only a dm_error of 0 replaces the modules; the blocks are then laid into the rows
         * currently held in datas.
         */
        @Override
        public void onResponse(JSONObject response) {
            Log.i("recordResponse", response.toString());
            if (host != null) {
                Log.i("recordResponse", response.toString());
                int errorCode = response.optInt("dm_error", -1);
                if (errorCode == 0) {
                    parseRecords(response);

                    Logger.log("LiveHotListAdapter", "RecordDataListener insertRecordData");
                    insertRecordsIntoList();

                }
            }
        }

        /**
         * Errors are only logged; modules already held stay and are used by later merges.
         */
        @Override

        public void onErrorResponse(int statusCode, String statusMsg) {
            Log.i("recordResponse", "resposeError,statusCode is " + statusCode);
            if (host != null) {
            }
        }
    }


    /**
     * Headers sort by insert position ascending, and for equal positions the newer create time
     * comes first. A header with the same position and create time as one already in the map
     * compares equal, so put replaces that entry's item list instead of adding a second block.
     */
    private Map<RecordHeaderModel, List<RecordItemModel>> createRecordMap() {
        Map<RecordHeaderModel, List<RecordItemModel>> map = new TreeMap<RecordHeaderModel, List<RecordItemModel>>(new Comparator<RecordHeaderModel>() {
            @Override
            public int compare(RecordHeaderModel one, RecordHeaderModel two) {
                if (one.mInsertPosition != two.mInsertPosition) {
                    return (one.mInsertPosition - two.mInsertPosition);
                }
                //如果插入位置相同，可以通过创建时间来区分插入顺序，时间大的优先级高
                return Long.compare(two.mCreateTime, one.mCreateTime);
            }
        });
        return map;
    }

    private void parseRecords(JSONObject response) {
        // An absent or empty record_module array leaves the current map as it is; otherwise the
        // map is replaced as a whole.
        if (response == null) {
            return;
        }
        JSONArray array = response.optJSONArray("record_module");
         if (array != null && array.length() > 0) {
             if (mMap != null) {
                 mMap.clear();
             }
             mMap = createRecordMap();
             Log.i("insert", "recordMap长度为：" + mMap.size());
        for (int i = 0; i < array.length(); i++) {
            JSONObject recordModule = array.optJSONObject(i);
            if (recordModule != null) {
                List<RecordItemModel> recordItemModelList = new ArrayList<RecordItemModel>();
                String module_name = recordModule.optString("m_name");
                // Long.valueOf and Integer.valueOf throw NumberFormatException when the field is
                // missing (optString returns an empty string) or not numeric, and nothing here
                // catches it.
                long create_time = Long.valueOf(recordModule.optString("mcreate_time"));
                int position = Integer.valueOf(recordModule.optString("msort"));

                RecordHeaderModel recordHeaderModel = new RecordHeaderModel();
                recordHeaderModel.mRecordModuleName = module_name;
                recordHeaderModel.mCreateTime = create_time;
                recordHeaderModel.mInsertPosition = position;

                //解析 records
                JSONArray recordArray = recordModule.optJSONArray("records");
                // A module without a records array still gets an empty list, and
                // insertRecordsIntoList skips it.
                if (recordArray != null) {
                    for (int j = 0; j < recordArray.length(); j++) {
                        JSONObject record = recordArray.optJSONObject(j);
                        RecordItemModel recordItemModel = RecordItemModel.fromJson(record);
                        recordItemModelList.add(recordItemModel);
                    }
                    Log.i("LiveHotListAdapter", "recordItemModelList.size: " + recordItemModelList.size());
                }
                mMap.put(recordHeaderModel, recordItemModelList);
            }
        }

        Log.i("insert", "recordDataMap.size: " + mMap.size());
             }
    }



    /**
     * Lays each record module into the live rows as a header row (type 6) followed by its items
     * (type 5, the last one type 7). Blocks go in map order, the ad row goes to index 0 last, and
     * the result becomes both the data source and datas.
     */
    private void insertRecordsIntoList() {

         Iterator<RecordHeaderModel> iterator = mMap.keySet().iterator();
        List<RecyclerAdapterModel> rets = null;

        //记录每个插入位置下一次插入时的实际下标
         Map<Integer, Integer> sameInsertLocationCache = new HashMap<>();
         // This is the cache's live keySet view, so contains sees positions put into the cache
         // earlier in this same loop.
         Set<Integer> insertPositionSet = sameInsertLocationCache.keySet();

        rets = new ArrayList<>();
        // With no datas, rets stays empty and only the ad row, if any, is shown.
        if (datas != null && !datas.isEmpty()) {
            Iterator<RecyclerAdapterModel> iter = datas.iterator();

            RecyclerAdapterModel model = null;

            // Only rows whose model is a LiveItemModel are carried over; every other row is
            // dropped here, and the ad row is put back at the end.
            while (iter.hasNext()) {
                model = iter.next();
                if (model != null && model.getModel() != null && model.getModel() instanceof LiveItemModel) {
                    rets.add(model);
                }
            }

            // Counts rows inserted so far at in-range positions, so each msort counts carried-over
            // rows only, not earlier blocks.
            int addOffset = 0;
            Iterator<RecordHeaderModel> iteratorMap = mMap.keySet().iterator();
            while (iteratorMap.hasNext()) {
                RecordHeaderModel recordHeaderModel = iteratorMap.next();
                Log.i("insert", "headerModel.mInsertPosition " + recordHeaderModel.mInsertPosition);
                if (recordHeaderModel != null) {
                     List<RecordItemModel> itemModelList = mMap.get(recordHeaderModel);
                     if (itemModelList == null || itemModelList.isEmpty()) {
                         continue;
                     }
                     // Example with 10 carried-over rows: module A (msort 2, 3 items) fills
                     // indices 2 to 5, the last item type 7; cache[2] becomes 6 and addOffset 4.
                     // An older module B, also msort 2 with 2 items, goes to the cached 6 and
                     // fills 6 to 8; cache[2] becomes 9 and addOffset 7. Module C (msort 5, 1
                     // item) gets realPosition 12, right after the fifth carried-over row.
                     int realPosition = recordHeaderModel.mInsertPosition + addOffset;
                     // A position equal to rets.size() still goes through the insert branches
                     // below and lands at the end; only larger ones are appended here, and they
                     // change neither addOffset nor the cache.
                     if (realPosition > rets.size()) {
                         //插入位置超出列表长度时追加到末尾
                         rets.add(new RecyclerAdapterModel(6, recordHeaderModel));
                         for (int j = 0; j < itemModelList.size(); j++) {
                             if (j == itemModelList.size() - 1) {
                                 rets.add(new RecyclerAdapterModel(7, itemModelList.get(j)));
                             } else {
                                 rets.add(new RecyclerAdapterModel(5, itemModelList.get(j)));
                             }
                         }
                         continue;
                     }

                     //当前插入位置已经插入其他数据
                     if (insertPositionSet.contains(recordHeaderModel.mInsertPosition)) {
                         Integer lastRealPosition = sameInsertLocationCache.get(recordHeaderModel.mInsertPosition);
                         rets.add(lastRealPosition, new RecyclerAdapterModel(6, recordHeaderModel));
                         for (int j = 0; j < itemModelList.size(); j++) {
                             if (j == itemModelList.size() - 1) {
                                 rets.add(lastRealPosition + j + 1, new RecyclerAdapterModel(7, itemModelList.get(j)));
                             } else {
                                 rets.add(lastRealPosition + j + 1, new RecyclerAdapterModel(5, itemModelList.get(j)));
                             }
                         }
                         //上一次插入位置更新
                         lastRealPosition += (itemModelList.size() + 1);
                         sameInsertLocationCache.put(recordHeaderModel.mInsertPosition, lastRealPosition);
                         addOffset += (itemModelList.size() + 1);
                         continue;
                     } else {
                         rets.add(realPosition, new RecyclerAdapterModel(6, recordHeaderModel));
                         for (int j = 0; j < itemModelList.size(); j++) {
                             //标记最后一张图片
                             if (j == itemModelList.size() - 1) {
                                 rets.add(realPosition + j + 1, new RecyclerAdapterModel(7, itemModelList.get(j)));
                             } else {
                                 rets.add(realPosition + j + 1, new RecyclerAdapterModel(5, itemModelList.get(j)));
                             }
                         }
                         //上一次插入位置更新
                         realPosition += (itemModelList.size() + 1);
                         sameInsertLocationCache.put(recordHeaderModel.mInsertPosition, realPosition);
                         addOffset += (itemModelList.size() + 1);
                     }
                }

            }

        }

        //广告
        if (this.adModel != null) {
            // The ad row is added after every block, so it does not shift the record positions.
            rets.add(0, this.adModel);
        }

        this.setDataSource(rets);
        datas = rets;

    }

    @Override
    public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        try {
            if (viewType == 1) {
                View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.live_item_title, parent, false);
                return new TextViewHolder(view, AppResources.IdRes.live_item_head_title);
            } else if (viewType == 3 || viewType == 2) {
                View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.live_item_big, parent, false);
                if (viewType == 3) {
                    itemView.findViewById(AppResources.IdRes.live_name_container).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(AppResources.IdRes.live_name_container).setVisibility(View.GONE);
                }
                LiveItemViewHolder holder = new LiveItemViewHolder(itemView);
                holder.from = EnumTypeModel.EnterRoomSourceType.HOT.getIndex();
                return holder;
            } else if (viewType == 4) {
                View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.layout_item_ad_view_page, parent, false);
                return new AdViewPagerViewHolder(itemView, context);
            } else if (viewType == 6) {
                View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.layout_replay_header, parent, false);
                return new RecordHeaderViewHolder(itemView);
            } else if (viewType == 5) {
                View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.replay_list_hot, parent, false);
                RecordItemViewHolder holder = new RecordItemViewHolder(itemView);
                holder.from = EnumTypeModel.EnterRoomSourceType.HOT.getIndex();
                return holder;
            } else if (viewType == 7) {
                View itemView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.replay_list_last_item, parent, false);
                RecordItemViewHolder holder = new RecordItemViewHolder(itemView);
                holder.from = EnumTypeModel.EnterRoomSourceType.HOT.getIndex();
                return holder;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Unknown view types and inflation errors both return null.
        return null;
    }

    /**
     * 随机返回列表中一项
     *
     * @return 随机选中的一项，列表为空时返回 null
     */
    public LiveItemModel getRandomLiveItem() {
        // Picks uniformly from the rows that hold a live (a LiveItemModel that is no RecordItemModel);
        // ad and record rows are skipped.
        int count = getItemCount();
        List<LiveItemModel> liveItems = new ArrayList<>();
        // Scans the rows through getItemCount and getModel, so it sees whatever setDataSource or
        // the ad listener last left in the list.
        for (int i = 0; i < count; i++) {
            RecyclerAdapterModel item = this.getModel(i);
            if (item != null && item.getModel() instanceof LiveItemModel
                    && !(item.getModel() instanceof RecordItemModel)) {
                liveItems.add((LiveItemModel) item.getModel());
            }
        }

        if (liveItems.isEmpty()) {
            return null;
        }
        Random rand = new Random();
        int idx = rand.nextInt(liveItems.size());
        LiveItemModel liveItemModel = liveItems.get(idx);
        return liveItemModel;
    }
}
