/*
 * Manages push notification settings with an on/off toggle and a list of notification entries.
 * onCreate creates a NotifyController with this activity as listener and asks for the current
 * status before initUI builds the views. The controller's answer arrives in notifyStatus, which
 * sets the toggle and the list's visibility. The list is a NotifyAdapter in a RecyclerView inside
 * a pull layout: pulling down calls update, pushing up calls loadMore, and OnLoadDataComplete
 * stops both indicators. Tapping the toggle updates visibility at once and then calls
 * modifyNotifySwitch.
 */
package media.itsme.common.activity.setting;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import media.itsme.common.event.BaseEvent;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.NotifyAdapter;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.AppResources;
import media.itsme.common.controllers.NotifyController;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.widget.view.ListViewFooter;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

public class UserSettingMsgAlertActivity extends SlidingBaseUIActivity implements SimpleRecyclerListAdapter.LoadDataCompleteListener, NotifyController.NotifyControllerListener {

    private NotifyController _notifyController;
    private RecyclerView _recyclerView;
    private NotifyAdapter _adapter;
    private ToggleButton _tgbtn;
    ListViewFooter listViewFooter;
    private SuperSwipeRefreshLayout _notificationListContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.user_setting_msg_no_disturb);
        _notifyController = new NotifyController();
        _notifyController.setNotifyControllerListener(this);
        // The status is requested before initUI runs. notifyStatus uses _tgbtn and _recyclerView,
        // so those must be set by the time the answer arrives.
        _notifyController.getNotifyStatus();
        initUI();
        registerEventBus();
    }

    public void onEventMainThread(BaseEvent event) {
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

    private void initUI() {
        findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv = (TextView) findViewById(AppResources.IdRes.title);
        tv.setText(getString(AppResources.StringRes.settings_manage_push));
        _recyclerView = (RecyclerView) findViewById(AppResources.IdRes.recyclerView);
        _adapter = new NotifyAdapter();
        _recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        _recyclerView.addItemDecoration(new SecondaryDecoration(this));

        _recyclerView.setAdapter(_adapter);

        _adapter.addRecyclerViewTouchListener(_recyclerView);

        // Starts the first page load right after the adapter is attached to the RecyclerView.
        _adapter.loadPage();

        _adapter.setLoadDataCompleteListener(this);

        listViewFooter = new ListViewFooter(this);
        _notificationListContainer = (SuperSwipeRefreshLayout) findViewById(AppResources.IdRes.notificationListContainer);
        if (_notificationListContainer != null) {
            _notificationListContainer.setCanReFresh(true);
            _notificationListContainer.setCanLoadMore(true);
        }
        _notificationListContainer.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                _adapter.update();
            }

            @Override
            public void onPullEnable(boolean enable) {
            }

            @Override
            public void onPullDistance(int distance) {
            }
        });

        _notificationListContainer.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // 加载更多
                listViewFooter.setState(2);
                _adapter.loadMore();
            }

            @Override
            public void onPushEnable(boolean enable) {
                // 是否往上拉
                listViewFooter.setState(1);
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });

        _notificationListContainer.setFooterView(listViewFooter);

        _tgbtn = (ToggleButton) findViewById(AppResources.IdRes.togglebtn_msg);
        _tgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when onClick runs. Checked shows the list;
                // unchecked makes it INVISIBLE, which keeps its layout space. A push-on behaviour
                // is logged only when turning on.
                if (_tgbtn.isChecked()) {
                    _recyclerView.setVisibility(View.VISIBLE);
                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_PUSH_ON_CLICK);
                } else {
                    _recyclerView.setVisibility(View.INVISIBLE);
                }
                // The switch change is requested after the UI has been updated, in both
                // directions.
                _notifyController.modifyNotifySwitch();
            }
        });
    }

    @Override
    public void notifyStatus(boolean isOpen) {
        _tgbtn.setChecked(isOpen);
        if (isOpen) {
            _recyclerView.setVisibility(View.VISIBLE);
            ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_PUSH_ON_CLICK);
        } else {
            _recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void OnLoadDataComplete(SimpleRecyclerListAdapter adapter, Boolean bError) {
        // Both indicators are stopped after every load, whether or not bError reports a failure.
        _notificationListContainer.setRefreshingFinish(false);
        _notificationListContainer.setLoadMoreFinish(false);
    }

}
