/*
 * Lets the user search for other users by keyword and switches between two panels: a hashtag list
 * while typing and a results list after a search. A search goes through getUser, which discards
 * any pending SearchUsersListener, calls ApiClient.searchUser and shows a progress dialog until
 * the callback fills a RecyclerView or shows a no-result or error hint. Failed requests are
 * retried after delays that grow with each failure. Hashtags are first drawn from the shared
 * GiftCache.jsonTwo and then redrawn when ApiClient.getHashTags returns. Searches, hashtag clicks
 * and result clicks are recorded through ProtocolUtils under one sessionId.
 */
package media.itsme.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.braletro.tookkit.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.Consts;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.HashTagAdapter;
import media.itsme.common.adapter.SearchUserAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.decoration.SecondaryDecoration;
import media.itsme.common.dialog.progress.DialogForProgress;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.HashTagModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.playlist.GiftCache;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.viewHolder.UserItemViewHolder;
import media.itsme.common.widget.view.BraleTroEditText;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserActivity extends SlidingBaseUIActivity implements View.OnClickListener, BraleTroEditText.IFbTextChange {
    public final String TAG = "SearchUserActivity";
    private BraleTroEditText edit;
    private RecyclerView _recyclerView;
    private ActivityBase activityBase;
    ImageButton btn_del;

    private View _layoutHashtag;
    private ListView _listHashtag;
    private HashTagAdapter _hashAdapter;
    private List<HashTagModel> _tagDatas;
    private LinearLayout root_search_list;
    private SuperSwipeRefreshLayout list_emptyview;
    private TextView tv_desc;

    private DialogForProgress _dialogForProgress;

    /**
     * This is taken once, when the activity is built. It serves as the analytics session key and
     * as the starting point for loadTime, which is a later getSessionId() reading minus this one.
     */
    private long sessionId = ProtocolUtils.getSessionId();
    /**
     * Stays 0 until a search response or a final error sets it. It is then written into the "time"
     * field by saveProtocolDatas.
     */
    private long loadTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.search_user);
        this.activityBase = this;

        initUI();
        registerEventBus();
        ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_SEARCH_SHOW);
    }

    public void onEventMainThread(BaseEvent event) {
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

    private void initUI() {
        edit = (BraleTroEditText) viewById(AppResources.IdRes.edit);
        root_search_list = (LinearLayout) findViewById(AppResources.IdRes.root_search_list);
        list_emptyview = (SuperSwipeRefreshLayout) findViewById(AppResources.IdRes.loading_empty_container);
        // This container only shows the empty or error hint, so pull-to-refresh and load-more are
        // turned off.
        list_emptyview.setCanReFresh(false);
        list_emptyview.setCanLoadMore(false);
        tv_desc = (TextView) findViewById(AppResources.IdRes.empty_hint);

        btn_del = (ImageButton) findViewById(AppResources.IdRes.btn_del);
        btn_del.setOnClickListener(this);
        btn_del.setVisibility(View.GONE);

        _recyclerView = (RecyclerView) this.findViewById(AppResources.IdRes.listview);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        _recyclerView.setLayoutManager(linearLayoutManager);
        _recyclerView.addItemDecoration(new SecondaryDecoration(this));

        findViewById(AppResources.IdRes.back).setOnClickListener(this);

        edit.setFbTextChangeEvent(this);
        findViewById(AppResources.IdRes.btn_search).setOnClickListener(this);
        edit.setOnClickListener(this);

        _dialogForProgress = new DialogForProgress(this);
        // Cancelling the dialog discards the pending listener, so a response that arrives late
        // cannot fill the results list after the user backed out.
        _dialogForProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != listener) {
                    listener.discard();
                    listener = null;
                }
                _dialogForProgress.dismissLoadingDialog();
            }
        });

        initHashTag();

    }

    /**
     * "result" starts as "-1" and is replaced by the result count on success; for example, 3
     * parsed users gives "3". The keyword is read from the edit box at call time, so it can differ
     * from the text that was actually searched.
     */
    private void saveProtocolDatas(boolean isOK) {
        Map<String, String> events = new HashMap<String, String>();
        events.put("keyword", "" + edit.getText().toString());
        events.put("result", "-1");
        events.put("time", "" + loadTime);

        if (isOK) {
            events.put("result", "" + _userInfoModels.size());
        }
        ProtocolUtils.saveCommonProtocolEventsData(sessionId, ProtocolUtils.SEARCH, events);

    }

    /**
     * This is the BraleTroEditText callback. Empty text hides the delete button and shows the
     * results area, and any text shows the hashtag list instead.
     */
    @Override
    public void checkEmpty(boolean isEmpty) {
        if (isEmpty) {
            btn_del.setVisibility(View.GONE);
            isInputModel(false);
        } else {
            btn_del.setVisibility(View.VISIBLE);
            isInputModel(true);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.back) {
            finish();
        } else if (id == AppResources.IdRes.btn_del) {
            // Clearing the text also switches back to the results panel.
            edit.setText("");
            isInputModel(false);
        } else if (id == AppResources.IdRes.edit) {
            isInputModel(true);
        } else if (id == AppResources.IdRes.btn_search) {
            // An empty keyword only shows a toast and sends no request.
            if (edit.isEmpty())
                Toast.makeText(this, getString(AppResources.StringRes.global_input_keyword), Toast.LENGTH_SHORT).show();
            else {
                isInputModel(false);
                hideInputPanel(edit);
                getUser(edit.getText().toString());
            }
        }
    }

    /**
     * Counts error responses across searches. onErrorResponse compares it with Consts.retryCount
     * to decide between retrying and showing the error view.
     */
    private int requestCount;

    public void hideInputPanel(EditText editor) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    private void getUser(String text) {
        // The previous listener is flagged as discarded so that only the newest request's
        // callbacks touch the UI.
        if (listener != null) {
            listener.discard();
            listener = null;

        }
        // The results panel is shown and the hashtag and empty-hint views are hidden before the
        // request starts, so the progress dialog sits over the results area.
        list_emptyview.setVisibility(View.GONE);
        root_search_list.setVisibility(View.VISIBLE);
        _layoutHashtag.setVisibility(View.GONE);

        listener = new SearchUsersListener();
        ApiClient.searchUser(text, 0, 10, listener);
        _dialogForProgress.showLoadingDialog();
    }


    private SearchUsersListener listener;

    class SearchUsersListener implements ApiClient.ApiCallback {
        /**
         * Both callbacks check this flag first. After discard() they return without changing any
         * state.
         */
        private Boolean _discard = false;

        public void discard() {
            _discard = true;
        }

        @Override
        public void onResponse(JSONObject response) {
            Logger.log(TAG, "onResponse response=" + response);

            if (_discard || response == null) {
                return;
            }

            // The shared result list is emptied before the isFinishing check, so any earlier
            // results are dropped even when the activity is closing.
            if (_userInfoModels != null) {
                _userInfoModels.clear();
            }

            if (isFinishing()) {
                return;
            }

            JSONArray array;

            int count = 0;

            array = response.optJSONArray("users");

            // A response without a "users" array goes to the error view. An empty array goes to
            // the no-result view and records no analytics.
            if (null != array) {
                count = array.length();
                if (count == 0) {
                    onShowNoResult();
                    return;
                }

                for (int i = 0; i < count; ++i) {
                    JSONObject jsonObj = array.optJSONObject(i);
                    // Parsing stops at the first entry that is not an object or cannot be parsed,
                    // and earlier users are kept. For example, with 5 entries where the third
                    // lacks "user", getJSONObject throws, tmp stays null, and the loop ends with 2
                    // users.
                    if (null == jsonObj) {
                        break;
                    }

                    UserInfoModel tmp = null;
                    try {
                        tmp = UserInfoModel.fromJson(jsonObj.getJSONObject("user"));
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                    if (null == tmp) {
                        break;
                    }
                    // "relation" and "live" are read from the wrapper object, not from the nested
                    // "user", and default to null and 0.
                    tmp.relation = jsonObj.optString("relation", null);
                    tmp.live = jsonObj.optInt("live", 0);
                    _userInfoModels.add(tmp);
                }

                // A fresh adapter is built for each response, which replaces whatever the
                // RecyclerView showed before.
                SearchUserAdapter adapter = new SearchUserAdapter(activityBase);
                adapter.addUsers(_userInfoModels);
                adapter.setClickListener(userItemViewHolderOnClickListener);

                _recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                _dialogForProgress.dismissLoadingDialog();
                Logger.log(TAG, "onResponse ok");
                // Measured from the activity's sessionId, not from when this request was sent.
                loadTime = ProtocolUtils.getSessionId() - sessionId;
                saveProtocolDatas(true);
            } else {
                loadTime = ProtocolUtils.getSessionId() - sessionId;
                onShowErr();
            }
        }


        @Override
        public void onErrorResponse(int statusCode, String errorMsg) {
            if (_discard || isFinishing()) return;
            requestCount++;
            // Each retry waits requestCount × 1000 ms: 1000 ms after the first failure, 2000 ms
            // after the second, and so on, until requestCount reaches Consts.retryCount. The retry
            // reads the edit box again and goes through getUser, which discards this listener and
            // creates a new one.
            if (requestCount < Consts.retryCount) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getUser(edit.getText().toString());
                    }
                }, requestCount * 1000);
            } else {
                loadTime = ProtocolUtils.getSessionId() - sessionId;
                onShowErr();
            }


        }
    }


    private void initHashTag() {
        _layoutHashtag = findViewById(AppResources.IdRes.layout_hashtag);
        _listHashtag = (ListView) findViewById(AppResources.IdRes.list_hashtag);


        // Keeps the soft keyboard hidden when the screen opens.
        hideInputPanel(edit);

        _tagDatas = new ArrayList<>();
        _hashAdapter = new HashTagAdapter(getApplicationContext());
        _hashAdapter.setHashTags(_tagDatas);
        _listHashtag.setAdapter(_hashAdapter);

        _listHashtag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Logger.debug(TAG, "_tagDatas onItemClick : " + _tagDatas.get(position));
                    Intent intent = new Intent(getApplicationContext(), LiveHashTagActivity.class);
                    intent.putExtra("HASH_TAG", _tagDatas.get(position).name);
                    intent.putExtra("FROM", EnumTypeModel.EnterRoomSourceType.HASHTAG.getIndex());
                    startActivity(intent);

                    Map<String, String> events = new HashMap<String, String>();
                    events.put("type", "" + _tagDatas.get(position).name);
                    ProtocolUtils.saveCommonProtocolEventsData(sessionId, ProtocolUtils.SEARCH_HASHTAG_CLICK, events);

                } catch (Exception e) {}
            }
        });


        // Fills the list from any cached GiftCache.jsonTwo right away, before the network call
        // below returns.
        initHashtagDatas();

        ApiClient.getHashTags(new HashMap<String, String>(), new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (isFinishing() || null == response) {
                    return;
                }

                if (_dialogForProgress != null) {
                    _dialogForProgress.dismissLoadingDialog();
                }
                // Only a response with dm_error equal to 0 replaces the shared cache. Otherwise
                // initHashtagDatas redraws from the cache already held.
                int errCode = response.optInt("dm_error", -1);
                if (errCode == 0) {
                    GiftCache.jsonTwo = response;
                }
                initHashtagDatas();

            }

            @Override
            public void onErrorResponse(int statusCode, String errorMsg) {
                if (isFinishing()) {
                    return;
                }

                if (_dialogForProgress != null) {
                    _dialogForProgress.dismissLoadingDialog();
                }
            }
        });
    }

    /**
     * Does nothing until both the adapter and the cached JSON exist. _tagDatas is cleared only
     * when the "tags" array is non-empty, so an empty or missing array leaves the previous tags
     * shown. Entries that Gson maps to null are skipped.
     */
    private void initHashtagDatas() {
        try {
            if (_hashAdapter != null && GiftCache.jsonTwo != null) {
                JSONArray jsonArray = GiftCache.jsonTwo.optJSONArray("tags");

                if (null != jsonArray && jsonArray.length() > 0) {

                    Gson gson = new Gson();
                    _tagDatas.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashTagModel model = gson.fromJson(jsonObject.toString(), HashTagModel.class);
                        if (null != model) {
                            _tagDatas.add(model);
                        }
                    }

                }

                _hashAdapter.setHashTags(_tagDatas);
                _hashAdapter.notifyDataSetChanged();
                // 隐藏 加载 显示界面
                list_emptyview.setVisibility(View.GONE);
                _layoutHashtag.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<UserInfoModel> _userInfoModels = new ArrayList<>();


    /**
     * The two panels are mutually exclusive: true shows the hashtag list and hides the results
     * list, and false does the reverse.
     */
    private void isInputModel(boolean isInput) {
        if (isInput) {
            root_search_list.setVisibility(View.GONE);
            _layoutHashtag.setVisibility(View.VISIBLE);
        } else {
            root_search_list.setVisibility(View.VISIBLE);
            _layoutHashtag.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike onShowErr, this shows the no-data text without recording an analytics event.
     */
    private void onShowNoResult() {
        Logger.log(TAG, "onShowNoResult");
        _dialogForProgress.dismissLoadingDialog();
        tv_desc.setText(getResources().getString(AppResources.StringRes.info_search_no_data));
        list_emptyview.setVisibility(View.VISIBLE);
        root_search_list.setVisibility(View.GONE);
    }

    /**
     * Shows the network-unavailable hint in place of the results and records the search with
     * result "-1".
     */
    private void onShowErr() {
        Logger.log(TAG, "onShowErr");
        _dialogForProgress.dismissLoadingDialog();
        tv_desc.setText(getResources().getString(AppResources.StringRes.network_no_avaliable));
        list_emptyview.setVisibility(View.VISIBLE);
        root_search_list.setVisibility(View.GONE);
        saveProtocolDatas(false);
    }


    /**
     * Type 1 is recorded as a result click and type 2 as a follow. Any other type still sends a
     * SEARCH_CLICK event but adds no behavior entry.
     */
    private UserItemViewHolder.ItemClickListener userItemViewHolderOnClickListener = new UserItemViewHolder.ItemClickListener() {
        @Override
        public void onClickListener(UserInfoModel userModel, int type) {
            if (BuildConfig.isDebug)
                Logger.debug(TAG, "userModel=" + userModel + "; type=" + type);
            if (null == userModel) {
                return;
            }
            String eventId = ProtocolUtils.SEARCH_CLICK;
            if (type == 1) {
                eventId = ProtocolUtils.SEARCH_CLICK;
                ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_SEARCH_ITEM_CLICK);

            } else if (type == 2) {
                eventId = ProtocolUtils.SEARCH_FOLLOW;
                ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_SEARCH_FOLLOW_CLICK);
            }
            // The event carries only the clicked user's id, under the current sessionId.
            Map<String, String> events = new HashMap<String, String>();
            events.put("host_id", "" + userModel.id);
            ProtocolUtils.saveCommonProtocolEventsData(sessionId, eventId, events);
        }

    };


}
