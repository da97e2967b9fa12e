/*
 * Shows a live room's audience as a horizontal row of avatars beside the host's avatar, and keeps
 * that row current by polling the server. init must run first; queryUserList then loads the full
 * user list (replay users when type is 2), replaces the adapter's data and posts the total on the
 * EventBus. For types 0 and 1, each reply or failure schedules the next poll after
 * CYCLE_QUERY_USER milliseconds: rooms over 50 users fetch only the first 10 and merge them to the
 * front, and smaller rooms reload everything. No further poll is scheduled once stopRefresh is
 * called or gc clears the adapter.
 */
package media.itsme.common.controllers.liveroom;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.model.WatcherModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.GlobalState;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;
import media.itsme.common.widget.AvatarViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @fileName: RoomUsersListController
 * @description: 直播间头像
 */

public class RoomUsersListController extends ControllerBase {

    public static final String TAG = "RoomUsersListController";

    /**
     * Lets a failed full query retry at once, but only for the first failure over this
     * controller's life, since nothing sets it back to true.
     */
    private boolean isFirstQuery = true;
    private UserListAdapter userListAdapter;
    private LiveItemModel liveItemModel;
    private TextView onlineUserCount;
    private RecyclerView userListView;

    /**
     * Total from the last full query. It stays -1 until the first reply, so onGaNewUser logs
     * analytics only once; above 50 it switches polling to the short 10-user fetch.
     */
    private int _total = -1;
    /**
     * True until the first positive total has been posted as event 39; init sets it back to true.
     */
    private boolean _brocastTotals = true;
    /**
     * Types 0 and 1 poll, 2 loads replay users once; any other value takes the live query but
     * never polls.
     */
    private int type;
    /**
     * Cleared by stopRefresh and checked only when the next poll is about to be scheduled, so a
     * poll already posted still runs once.
     */
    private boolean isRefresh = true;

    /**
     * Poll delay in milliseconds. It is static, so all instances share it: a good full query sets
     * it to 10 s and a failed full query sets it to 3 s.
     */
    private static int CYCLE_QUERY_USER = 10000;

    private AvatarViewHolder avatar = new AvatarViewHolder();

    public RoomUsersListController(ControllerBase parentController) {
        super(parentController);
    }

    /**
     * Must run before any query, because the adapter created here is what every callback checks
     * for null; the model's liveCreator fills the host avatar.
     */
    public void init(LiveItemModel model, View userListContainer, final int type) {
        Logger.info(TAG, "init");
        liveItemModel = model;
        this.type = type;
        _brocastTotals = true;
        avatar.attach(userListContainer);
        avatar.setUserInfo(liveItemModel.liveCreator);
        onlineUserCount = (TextView) userListContainer.findViewById(AppResources.IdRes.txt_usernum);
        userListView = (RecyclerView) userListContainer.findViewById(AppResources.IdRes.listview_users);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(userListContainer.getContext(), LinearLayoutManager.HORIZONTAL, false);
        userListView.setLayoutManager(layoutManager);
        userListAdapter = new UserListAdapter();
        userListAdapter.setSonTag(TAG);
        userListView.setAdapter(userListAdapter);
    }

    /**
     * Only swaps the model whose id later queries use; views and listed users are kept.
     */
    public void resetLiveItemModel(LiveItemModel model) {
        liveItemModel = model;
    }

    /**
     * Clearing the adapter makes pending callbacks return early, and onRefreashUserList schedules
     * nothing without it, so the poll loop ends.
     */
    @Override
    protected void gc() {
        Logger.debug(TAG, "gc()");
        if (userListAdapter != null) {
            userListView.setAdapter(null);
        }
        userListView = null;
        userListAdapter = null;
        onlineUserCount = null;
    }

    protected void queryUserList() {
        Logger.info(TAG, "queryUserList");
        // 2: replay
        if (type == 2) {
            initReplay();
        } else {
            initWatchOrLive();
        }
    }

    private void initReplay() {
        // Asks for up to 10000 replay users; errors are ignored and no poll follows.
        ApiClient.getReplayUsers(liveItemModel.id, 0, 10000, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    onRoomUserResponse(response);
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {

            }
        });
    }

    private void initWatchOrLive() {
        Logger.info(TAG, "initWatchOrLive");
        ApiClient.getRoomUsers(liveItemModel.id, 0, 10000, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // A good reply restores the 10 s interval after earlier failures shortened it.
                    CYCLE_QUERY_USER = 10 * 1000;
                    onRoomUserResponse(response);
                    onRefreashUserList();
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                // A failure shortens the interval to 3 s; the first failure retries immediately,
                // later ones wait for the next scheduled poll.
                CYCLE_QUERY_USER = 3 * 1000;
                if (isFirstQuery) {
                    isFirstQuery = !isFirstQuery;
                    initWatchOrLive();
                } else {
                    onRefreashUserList();
                }
            }
        });
    }

    private void onRefreashUserList() {
        if (userListAdapter != null) {
            switch (type) {
                case 0:
                case 1:
                    if (isRefresh) {
                        // The Handler posts to the Looper of the thread calling this method.
                        // Example: with _total 120, refreashUserList runs after 10 s; with _total
                        // 30, the full list is queried again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // large rooms only fetch the newest users
                                if (_total > 50) {
                                    refreashUserList();
                                } else {
                                    queryUserList();
                                }
                            }
                        }, CYCLE_QUERY_USER);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void refreashUserList() {
        Logger.info(TAG, "refreashUserList");
        // Fetches only the first 10 users and merges them, so users outside that page stay listed.
        // _total is not updated here, so the room stays on this path until refresh() runs a full
        // query; success and failure both schedule the next poll.
        ApiClient.getRoomUsers(liveItemModel.id, 0, 10, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && userListAdapter != null) {
                    onResponesRefreash(paraseReponse(response));
                    onRefreashUserList();
                }
            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                onRefreashUserList();
            }
        });
    }

    public void onEventMainThread(BaseEvent event) {


    }


    /**
     * Posts event 211 with the raw total as a plain string, unlike onRoomUserResponse, which posts
     * the formatted count. A missing total is posted as 0, and the method returns null once gc has
     * run.
     */
    private List<RecyclerAdapterModel> paraseReponse(JSONObject response) {

        if (userListAdapter == null)
            return null;

        int total = response.optInt("total");
        JSONArray arrays = response.optJSONArray("users");
        List<RecyclerAdapterModel> list = new ArrayList<RecyclerAdapterModel>();
        if (arrays != null) {
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject userJson = arrays.optJSONObject(i);
                UserInfoModel model = UserInfoModel.fromJson(userJson);
                RecyclerAdapterModel t = new RecyclerAdapterModel(model);
                list.add(t);
            }
        }
        EventBus.getDefault().post(new BaseEvent(211, String.valueOf(total)));
        return list;
    }

    private void onResponesRefreash(List<RecyclerAdapterModel> list) {
        if (userListAdapter == null) {
            return;
        }
        if (list == null) {
            return;
        }
        userListAdapter.updateList(list);

    }

    /**
     * A click posts event 210 with the clicked avatar holder and records a head-click behavior.
     */
    class UserViewHolder extends SimpleRecyclerViewHolder {

        private AvatarViewHolder avatarHolder = new AvatarViewHolder();

        public UserViewHolder(View parent) {
            super(parent);
            avatarHolder.attach(parent);
            avatarHolder.setHeadImageWidth(ImageUrls.HEAD_IMAGE_WIDTH);
            avatarHolder.registerListener(new AvatarViewHolder.Listener() {
                @Override
                public void onClickRootView(AvatarViewHolder avatar) {
                    EventBus.getDefault().post(new BaseEvent(210, avatar));
                    Logger.info(TAG, "UserInfoModel().id = " + avatar.getUserInfoModel().id);
                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_USER_HEAD_CLICK);
                }
            });
        }

        @Override
        public void updateFromModel(Object model) {
            UserInfoModel userInfoModel = (UserInfoModel) model;
            avatarHolder.setUserInfo(userInfoModel);
        }
    }

    class UserListAdapter extends SimpleRecyclerListAdapter {

        @Override
        public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            try {
                Context context = parent.getContext();
                View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.room_user_avatar_item, parent, false);
                holder = new UserViewHolder(view);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                System.gc();
            }
            return (UserViewHolder) holder;
        }

        /**
         * For each new user, the first entry with the same id is removed, then the new users go to
         * the front in server order. Example: [A,B,C] merged with [C,D] gives [C,D,A,B]. An empty
         * or null list leaves the data unchanged.
         */
        public void updateList(List<RecyclerAdapterModel> list) {
            if (list != null && list.size() > 0) {
                List<RecyclerAdapterModel> dataSet = userListAdapter.getDataSource();
                for (RecyclerAdapterModel info : list) {
                    UserInfoModel liveNew = (UserInfoModel) info.getModel();

                    for (int i = 0; i < dataSet.size(); i++) {
                        RecyclerAdapterModel m = dataSet.get(i);
                        UserInfoModel live = (UserInfoModel) m.getModel();
                        if (live.id == liveNew.id) {
                            dataSet.remove(i);
                            break;
                        }
                    }
                }
                dataSet.addAll(0, list);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Replaces the whole data source, unlike the merge done by refreashUserList.
     */
    protected void onRoomUserResponse(JSONObject response) {
        if (userListAdapter == null)
            return;
        int total = response.optInt("total");

        // Runs before _total is assigned, so on the first reply it still sees -1.
        onGaNewUser(total);

        // Event 39 is posted at most once per init, and only when the total is positive.
        if (total > 0 && _brocastTotals) {
            Logger.info(TAG, "EVENT_ROOM_WATCHER_TOTAL : total watchers");
            _brocastTotals = false;
            WatcherModel watchers = new WatcherModel();
            watchers._live = liveItemModel;
            watchers.totals = total;
            EventBus.getDefault().post(new BaseEvent(39, watchers));
        }
        _total = total;

        // The count event is skipped when formatCount returns null.
        String strTotal = StringUtils.formatCount(total);
        if (strTotal != null) {
            EventBus.getDefault().post(new BaseEvent(211, strTotal));
        }

        JSONArray arrays = response.optJSONArray("users");
        List<RecyclerAdapterModel> list = new ArrayList<RecyclerAdapterModel>();
        if (arrays != null) {
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject userJson = arrays.optJSONObject(i);
                UserInfoModel model = UserInfoModel.fromJson(userJson);
                RecyclerAdapterModel t = new RecyclerAdapterModel(model);
                list.add(t);
            }
        }
        userListAdapter.setDataSource(list);
    }

    /**
     * The first reply logs the audience count under a label picked by type, with "unknow" for
     * other values. GlobalState.selectedIndex holds a running average: a negative value is
     * replaced by the total, otherwise it is averaged with integer division, e.g. 40 and 61 give
     * 50.
     */
    private void onGaNewUser(int total) {
        if (_total == -1) {
            String video_source = "unknow";
            if (type == 0) {
                video_source = "开播";
            } else if (type == 1) {
                video_source = "观看";
            } else if (type == 2) {

                video_source = "回放";

            }
            AnalyticsTracker.getInstance().trackEvent("直播间", video_source + "-直播间观众数", total + "", 1l);
        }
        if (GlobalState.selectedIndex < 0) {
            GlobalState.selectedIndex = total;
        } else {
            GlobalState.selectedIndex = (GlobalState.selectedIndex + total) / 2;
        }
    }

    /**
     * Starts a full query; for types 0 and 1 this also starts the poll loop again.
     */
    public void refresh() {
        queryUserList();
    }

    /**
     * Only blocks scheduling, so a poll already posted still runs once.
     */
    public void stopRefresh() {
        isRefresh = false;
    }

}
