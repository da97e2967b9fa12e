/*
 * Lists the users who gave gifts to a given user, with separate loading, empty and reload states.
 * onCreate reads the UserInfoModel extra and builds the UI. initUI starts in the loading state and
 * calls update, which requests contributors for that user's id. GiftContributorListener then
 * switches to the empty view when the response has no contributions, or to the data view after
 * passing them to the adapter, and to the reload view on error. A pull on the empty view and the
 * reload link both call update again. Tapping a row opens UserInfoActivity.
 */
package media.itsme.common.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.GiftContributorAdapter;
import media.itsme.common.animation.AnimationUtils;
import media.itsme.common.api.ApiClient;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.GiftContributeInfoModel;
import media.itsme.common.model.InoutModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.widget.view.PullToRefreshListView;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftContributorListActivity extends SlidingBaseUIActivity implements SuperSwipeRefreshLayout.OnPullRefreshListener {

    /**
     * Held so the anonymous item listener can start activities with this activity as context.
     */
    private Activity _activity;
    private UserInfoModel _userModel;
    private GiftContributorAdapter adapter;

    /**
     * The empty state is also a pull-to-refresh layout, and onRefresh calls update from it.
     */
    private SuperSwipeRefreshLayout emptyView;
    private View reloadView;
    private View loadView;
    private View btnStartLive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_gift_contributor_list);
        _activity = this;

        _userModel = getIntent().getParcelableExtra("UserInfoModel");

        initUI();

        registerEventBus();
    }

    public void onEventMainThread(BaseEvent event) {
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

    private void initUI() {
        findViewById(IdRes.title_bar_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reloadView = findViewById(IdRes.loading_fail_container);
        emptyView = (SuperSwipeRefreshLayout) findViewById(IdRes.loading_empty_container);
        emptyView.setOnPullRefreshListener(this);
        // The intent extra must not be null, since isMySelf is called on it directly. The
        // no-superfans texts and the start-live button that asks for camera permission appear only
        // on the current user's own list.
        if (_userModel.isMySelf()) {
            ((TextView)(emptyView.findViewById(IdRes.empty_hint))).setText(StringRes.str_no_superfans);
            ((TextView)(emptyView.findViewById(IdRes.empty_hint_text))).setText(StringRes.str_no_superfans_tip);
            (emptyView.findViewById(IdRes.empty_hint_text)).setVisibility(View.VISIBLE);
            (emptyView.findViewById(IdRes.btn_start_live)).setVisibility(View.VISIBLE);
            btnStartLive = emptyView.findViewById(IdRes.btn_start_live);
            btnStartLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestForCameraPermission();
                }
            });
        }

        loadView = findViewById(IdRes.loading_container);
        // The spinner's rotation is started once here; the four show methods below only switch
        // which container is visible.
        AnimationUtils.showViewRotateInfinite(loadView.findViewById(IdRes.loading_image));
        showLoadingView();

        TextView textView = (TextView) findViewById(IdRes.title_bar_text_caption);
        textView.setText(getString(StringRes.room_contributor_contributors));

        PullToRefreshListView listView = (PullToRefreshListView) findViewById(IdRes.contributor_listView);
        adapter = new GiftContributorAdapter(this);

        // Requests the data and then attaches the adapter to the list. Results reach the adapter
        // through GiftContributorListener.
        update();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GiftContributeInfoModel on = adapter.getContributor(position);
                if (on != null) {
                    // A row opens a profile only when its contributor has a user model with an id
                    // above 0. Other rows do nothing on tap.
                    if (on.userInfoModel != null && on.userInfoModel.id > 0) {
                        Intent intent = new Intent(_activity, UserInfoActivity.class);
                        intent.putExtra("UserInfoModel", on.userInfoModel);
                        _activity.startActivity(intent);
                    }
                }
            }
        });

        // Retrying from the failure state shows the spinner again before repeating the request.
        reloadView.findViewById(IdRes.text_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingView();
                update();
            }
        });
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

    /**
     * Each call creates a fresh listener and passes the user id with the same fixed arguments 0
     * and 20, so repeated calls send the same request.
     */
    public void update() {
        GiftContributorListActivity.GiftContributorListener listener = new GiftContributorListActivity.GiftContributorListener();
        ApiClient.getGiftContributors(_userModel.id, 0, 20, listener);
    }

    /**
     * Each of the four state methods sets all three containers, so exactly one state view is
     * visible afterwards. The data state hides all three.
     */
    protected void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        reloadView.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
        // Each switch to the empty state also calls setRefreshingFinish(false) on the pull layout
        // that started the refresh.
        emptyView.setRefreshingFinish(false);
    }
    protected void showDataView() {
        emptyView.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
    }
    protected void showReloadView() {
        emptyView.setVisibility(View.GONE);
        reloadView.setVisibility(View.VISIBLE);
        loadView.setVisibility(View.GONE);
    }
    protected void showLoadingView() {
        emptyView.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
    }


    private class GiftContributorListener implements ApiClient.ApiCallback {

        private static final String TAG = "GiftContributorListener";

        @Override
        public void onResponse(JSONObject obj) {
            // A missing or empty contributions array counts as no data and shows the empty view.
            // obj is dereferenced without a null check.
            JSONArray contributions = obj.optJSONArray("contributions");
            if (contributions == null || contributions.length() == 0) {
                GiftContributorListActivity.this.showEmptyView();
                return;
            }
            GiftContributorListActivity.this.showDataView();

            // An Inout with gold and point both set to 0 is given to the adapter before each batch
            // of contributions.
            InoutModel.Inout inout = new InoutModel.Inout();
            inout.gold = 0;
            inout.point = 0;

            GiftContributorListActivity.this.adapter.setInout(inout);

            // The array goes to appendContributions. Nothing here clears earlier rows first, and a
            // refresh goes through this same path.
            GiftContributorListActivity.this.adapter.appendContributions(contributions);
            GiftContributorListActivity.this.adapter.notifyDataSetChanged();
        }

        @Override
        public void onErrorResponse(int code, String message) {
            // Every error code and message leads to the same reload state.
            GiftContributorListActivity.this.showReloadView();
        }
    }

}
