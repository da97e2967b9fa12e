/*
 * Shows the list of users who gave gifts to one user, switching among four panes: loading, data,
 * empty and reload. init finds the views, shows the loading pane and calls update. update requests
 * contributors for the user's id, and GiftContributorListener picks the data, empty or reload pane
 * from the reply. Pulling on the empty pane or tapping reload calls update again. Tapping a row
 * opens that contributor's profile, and the close button posts BaseEvent 202 on the default
 * EventBus.
 */
package media.itsme.common.controllers.liveroom.gift;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ControllerBase;
import media.itsme.common.activity.me.UserInfoActivity;
import media.itsme.common.adapter.GiftContributorAdapter;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.api.ApiClient;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.GiftContributeInfoModel;
import media.itsme.common.model.InoutModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.widget.view.PullToRefreshListView;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for pulls on the empty pane so the user can retry from it.
 */
public class RoomGiftContributorController extends ControllerBase implements SuperSwipeRefreshLayout.OnPullRefreshListener {

    private Context _context;
    private PullToRefreshListView _listView;
    private SuperSwipeRefreshLayout _emptyView;
    private ImageView _imgClose;
    private View _reloadView, _loadView;
    private UserInfoModel _userModel;
    private GiftContributorAdapter adapter;

    public RoomGiftContributorController(ControllerBase parent) {
        super(parent);
    }

    public void init(View root, UserInfoModel userModel) {
        this._userModel = userModel;
        _context = root.getContext();
        _imgClose = (ImageView) root.findViewById(AppResources.IdRes.image_close);
        _reloadView = root.findViewById(AppResources.IdRes.loading_fail_container);
        // The empty, reload and loading views must all be found before showLoadingView, because
        // every show method sets the visibility of all three.
        _emptyView = (SuperSwipeRefreshLayout) root.findViewById(AppResources.IdRes.loading_empty_container);
        // 设置监听接口
        _emptyView.setOnPullRefreshListener(this);
        _loadView = root.findViewById(AppResources.IdRes.loading_container);
        // The loading image is animated only once here; showLoadingView only changes its
        // visibility.
        AnimationUtils.showViewRotateInfinite(_loadView.findViewById(AppResources.IdRes.loading_image));
        showLoadingView();

        _listView = (PullToRefreshListView) root.findViewById(AppResources.IdRes.contributor_listView);
        adapter = new GiftContributorAdapter(_context);
        _listView.setAdapter(adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (adapter != null) {
                    GiftContributeInfoModel model = adapter.getContributor(position);
                    if (model != null && _context != null) {
                        Intent intent = new Intent(_context, UserInfoActivity.class);
                        // Passes the contributor's user model under the key "UserInfoModel", which
                        // the profile screen receives through the intent.
                        intent.putExtra("UserInfoModel", model.userInfoModel);
                        _context.startActivity(intent);
                        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_ROOM_CONTRIBUTOR_USER_CLICK);
                    }
                }

            }
        });

        _reloadView.findViewById(AppResources.IdRes.text_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches back to the loading pane so the reply can replace it with data, empty
                // or reload.
                showLoadingView();
                update();
            }
        });

        update();

        _imgClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new BaseEvent(202));
            }
        });
    }

    /**
     * With no user model, no request is sent and the current pane stays as it is.
     */
    public void update() {
        if (_userModel != null) {
            GiftContributorListener callBack = new GiftContributorListener();
            // Passes the user's id with the fixed arguments 0 and 20; the callback object calls
            // back into this controller's views and adapter.
            ApiClient.requestContributors(_userModel.id, 0, 20, callBack);
        }
    }

    public void scrollToTop() {
        if (_listView != null) {
            _listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onRefresh() {
        update();
    }

    @Override
    public void onPullDistance(int distance) {
    }

    @Override
    public void onPullEnable(boolean enable) {
    }

    protected void showEmptyView() {
        _emptyView.setVisibility(View.VISIBLE);
        _reloadView.setVisibility(View.GONE);
        _loadView.setVisibility(View.GONE);
        // Called for each empty reply, including one that follows a pull on this pane.
        _emptyView.setRefreshingFinish(false);
    }

    protected void showDataView() {
        _emptyView.setVisibility(View.GONE);
        _reloadView.setVisibility(View.GONE);
        _loadView.setVisibility(View.GONE);
    }

    protected void showReloadView() {
        _emptyView.setVisibility(View.GONE);
        _reloadView.setVisibility(View.VISIBLE);
        _loadView.setVisibility(View.GONE);
    }

    protected void showLoadingView() {
        _emptyView.setVisibility(View.GONE);
        _reloadView.setVisibility(View.GONE);
        _loadView.setVisibility(View.VISIBLE);
    }

    private class GiftContributorListener implements ApiClient.ApiCallback {
        private static final String TAG = "GiftContributorListener";

        @Override
        public void onResponse(JSONObject jo) {
            JSONArray array = jo.optJSONArray("contributions");

            // A reply with no "contributions" key, or with an empty array, counts as empty; for
            // example, {"contributions":[]} shows the empty pane.
            if (array == null || array.length() == 0) {
                showEmptyView();
            } else {
                // The data pane is shown before the adapter check, so even after gc has cleared
                // the adapter a late reply still switches panes.
                showDataView();
                if (adapter != null) {
                    // Gives the adapter zero gold and zero points on every reply before the array
                    // is handed over.
                    InoutModel.Inout inout = new InoutModel.Inout();
                    inout.gold = 0;
                    inout.point = 0;
                    adapter.setInout(inout);
                    // Each successful reply from init, reload or a pull passes its array here.
                    adapter.appendContributions(array);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onErrorResponse(int exceptionCode, String exceptionMessage) {
            // Any error shows the reload pane, and its button repeats the request.
            showReloadView();
        }
    }

    @Override
    protected void gc() {
        _context = null;
        // Detaches the adapter and listeners before the references are cleared. The pane views
        // stay set, so the show methods still work if a late reply arrives.
        _listView.setAdapter(null);
        _listView.setOnItemClickListener(null);
        _emptyView.setOnPullRefreshListener(null);
        _listView = null;
        adapter = null;
        _userModel = null;
    }
}
