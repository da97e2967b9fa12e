/*
 * Shows a list of recommended users taken from the "json" extra, lets the user toggle a like on
 * each row, and on done follows every liked user in one request before closing. Both the back and
 * done buttons record an event with the number of liked users and which button was pressed. A
 * reply with a non-zero dm_error, or one that fails to parse, shows the empty view and closes the
 * screen.
 */
package media.itsme.common.activity.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import media.itsme.common.R;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.RecommendAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.RecommendModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.widget.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendedActivity extends SlidingBaseUIActivity implements
        View.OnClickListener {
    private String TAG = "RecommendedActivity";

    private PullToRefreshListView listView;
    private View btn_back,btn_done;
    private View emptyView,loadingView;
    RecommendAdapter adapter = null;
    /**
     * The same list object is given to the adapter, and parseDatas appends to it in place.
     */
    List<RecommendModel> list;
    // 关注的推荐数
    int num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended);
        // Sliding is turned off, so the screen closes only through its buttons.
        setSlidingEnabled(false);
        initView();

        String json = getIntent().getStringExtra("json");

        // Without the extra nothing is parsed, and the loading view set visible in initView stays
        // on screen.
        if (json != null) {
            JSONObject jsonObject = JsonHelper.jsonFromString(json);
            parseDatas(jsonObject);
            ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_RECOMMEND_SHOW);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        btn_done = findViewById(R.id.btn_done);

        emptyView = findViewById(R.id.layout_empty);
        loadingView = findViewById(R.id.loading_image);

        listView = (PullToRefreshListView) findViewById(R.id.listview_recommend);
        loadingView.setVisibility(View.VISIBLE);

        btn_back.setOnClickListener(this);
        btn_done.setOnClickListener(this);

        adapter = new RecommendAdapter(this);
        list = new ArrayList<RecommendModel>();
        adapter.setRecommends(list);
        listView.setAdapter(adapter);
        // Toggles the like state stored by the adapter for the tapped position; nothing is sent
        // until done is pressed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (adapter != null) {
                    adapter.toggleLike(position);
                    ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_RECOMMEND_ITEM_CLICK);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // finish() only requests that the activity close, so the event below is still saved. On
        // back num is still 0; on done with three liked rows the event carries number "3" and type
        // "1".
        int type = 0;
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_done) {
            postFollowAll();
              //完成
            type = 1;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("number", "" + num+"");
        map.put("type", "" + type+"");
        //type  //0为back 1为完成，number：推荐数
        ProtocolUtils.saveCommonProtocolEventsData(0,
                ProtocolUtils.RECOMMENT_CLICK, map);
    }

    /**
     * With an empty list the screen closes without following anyone, leaving num at 0.
     */
    private void postFollowAll(){
        if (list == null||list.isEmpty()) {
            finish();
            return;
        }


        try {
            //关注
            if (adapter != null) {
                // The map keys are used as the user ids to follow. Each liked key is appended with
                // a leading comma, and the first comma is then cut off: liked keys 12 and 40 give
                // ",12,40" and then "12,40", in the map's iteration order.
                Map<Integer, Boolean> map = adapter.getLikeStates();
                Iterator<Integer> iterator = map.keySet().iterator();
                String ids = "";

                while (iterator.hasNext()) {
                    int i = iterator.next();
                    boolean isLike = map.get(i);
                    if (isLike) {
                        ids += "," + i;
                        //统计 //喜欢
                        num++;
                    }
                }

                if(ids.contains(",")){
                    ids = ids.substring(ids.indexOf(",") + 1);
                }

                Logger.debug(TAG,"ids="+ids);
                // The request is skipped when nothing is liked, and its result is not handled
                // because the callback is null.
                if (!TextUtils.isEmpty(ids)) {
                    ApiClient.followUsers(ids, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    //解析
    private void parseDatas(JSONObject responses) {
        // Only a dm_error of 0 is accepted. A missing key, a null object or a malformed element
        // throws and ends in the catch, which shows the empty view and closes.
        try {
            int erroCode = responses.getInt("dm_error");
            if (erroCode == 0) {
                JSONArray jsonarray = responses.getJSONArray("data");
                if (jsonarray != null) {
                    Gson gson = new Gson();
                    // Each array element is re-serialised to text and mapped by Gson onto
                    // RecommendModel, keeping the server's order.
                    for (int i = 0; i < jsonarray.length(); i++) {
                        RecommendModel model = gson.fromJson(jsonarray.get(i)
                                .toString(), RecommendModel.class);

                        list.add(model);
                    }
                    adapter.setRecommends(list);
                    adapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                } else {
                    showEmptyView();
                    finish();
                }
            } else {
                showEmptyView();
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showEmptyView();
            finish();
        }

    }

    /**
     * Hides the loading view so the empty view is not shown on top of it.
     */
    protected void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }



}
