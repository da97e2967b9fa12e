/*
 * Shows the list of hot hashtags and opens the live list for a tapped tag. initView builds the
 * ListView around an adapter that shares the _tagDatas list, shows a progress dialog and calls
 * loadDatas. The API callback passes the response, or null on error, to initHashtagDatas, which
 * parses the "tags" array with Gson into that shared list or shows the empty hint. A row tap
 * starts LiveHashTagActivity with the tag name and a source index and records a click event. Event
 * 118 from the event bus ends the screen through onSlidingFinished, and onDestroy clears the list
 * and adapter.
 */
package media.itsme.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.adapter.HashTagAdapter;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.dialog.progress.DialogForProgress;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.HashTagModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.widget.view.SuperSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class HashTagActivity extends SlidingBaseUIActivity{


	private TextView tv_desc;
	/**
	 * The same list instance is given to the adapter in initView and refilled in place by
	 * initHashtagDatas; row clicks index into it by position, so it must stay in step with the
	 * adapter's rows.
	 */
	private List<HashTagModel> _tagDatas;
	private SuperSwipeRefreshLayout list_emptyview;
	private DialogForProgress _dialogForProgress;
	private ListView _listHashtag;
	private HashTagAdapter _hashAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_hashtag);
		registerEventBus();
		initView();

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Pairs with registerEventBus in onCreate so this activity stops receiving events once
		// destroyed.
		unregisterEventBus();

		if(_hashAdapter != null){
			_hashAdapter.clear();
		}
		_hashAdapter = null;
		if(_tagDatas != null){
			_tagDatas.clear();
		}
		_tagDatas = null;
		if(_dialogForProgress != null){
			_dialogForProgress.dismissLoadingDialog();
		}
		_dialogForProgress = null;

	}

	/**
	 * Called on the main thread for each posted BaseEvent; every type other than 118 is ignored.
	 */
	public void onEventMainThread(BaseEvent e){
		switch(e.getType()){
			// 118: sliding finish of the activity
			case 118:
				onSlidingFinished();
				break;
		}
	}

	private void initView(){
		findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(AppResources.IdRes.title)).setText(getResources().getString(AppResources.StringRes.worldhottag));
		tv_desc = (TextView)findViewById(AppResources.IdRes.empty_hint);
		list_emptyview = (SuperSwipeRefreshLayout)findViewById(AppResources.IdRes.loading_empty_container);
		// Pull refresh and load more are both off; here the layout only serves as the empty or
		// error view, hidden until a load fails.
		list_emptyview.setCanReFresh(false);
		list_emptyview.setCanLoadMore(false);
		list_emptyview.setVisibility(View.GONE);
		_listHashtag = (ListView)findViewById(AppResources.IdRes.list_hashtag);
		_tagDatas = new ArrayList<HashTagModel>();
		_hashAdapter = new HashTagAdapter(getApplicationContext());
		// Because the adapter holds this very list, the clear and add calls in initHashtagDatas
		// show up after notifyDataSetChanged.
		_hashAdapter.setHashTags(_tagDatas);
		_listHashtag.setAdapter(_hashAdapter);

		_listHashtag.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getApplicationContext(), LiveHashTagActivity.class);
				intent.putExtra("HASH_TAG", _tagDatas.get(position).name);
				// LiveHashTagActivity reads FROM with its own default, so this index marks the
				// entry as coming from the world hot tag list.
				intent.putExtra("FROM", EnumTypeModel.EnterRoomSourceType.WORLD_HOT_TAG.getIndex());
				startActivity(intent);

				Map<String, String> protoMap = new HashMap<String, String>();
				protoMap.put("content", _tagDatas.get(position).name);
				// Records the click under the current session id.
				ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.getSessionId(), ProtocolUtils.WORLD_HASHTAG_CLICK, null);
			}
		});

		_dialogForProgress = new DialogForProgress(this);
		_dialogForProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_dialogForProgress.dismissLoadingDialog();
			}
		});

		// The dialog is shown before the request and is dismissed at the start of
		// initHashtagDatas, whatever the result, or when the user cancels it.
		_dialogForProgress.showLoadingDialog();
		loadDatas();

	}


	/**
	 * A null response shows the network hint. A response whose "tags" array is missing or empty
	 * keeps the earlier rows and still hides the empty view; an array of three objects clears the
	 * list and adds three models, skipping any that parse to null.
	 */
	private void initHashtagDatas(JSONObject mHashTagData){
		if(_dialogForProgress != null){
			_dialogForProgress.dismissLoadingDialog();
		}
		try{
			if(_hashAdapter != null && mHashTagData != null){
				JSONArray jsonArray = mHashTagData.optJSONArray("tags");
				if(jsonArray != null && jsonArray.length() > 0){
					Gson g = new Gson();
					// The clear only runs for a non-empty array, which is why an empty response
					// keeps the old rows.
					_tagDatas.clear();
					for(int i1 = 0; i1 < jsonArray.length(); i1++){
						HashTagModel model = g.fromJson(jsonArray.getJSONObject(i1).toString(), HashTagModel.class);
						if(model != null){
							_tagDatas.add(model);
						}

					}
				}
				_hashAdapter.setHashTags(_tagDatas);
				_hashAdapter.notifyDataSetChanged();
				list_emptyview.setVisibility(View.GONE);
			}else{
				tv_desc.setText(getResources().getString(AppResources.StringRes.network_no_avaliable));
				list_emptyview.setVisibility(View.VISIBLE);
			}

		}catch(Exception e){
			// A JSON or Gson error stops the loop here; models already added stay in the list, but
			// the adapter is not notified.
			e.printStackTrace();
		}
	}


	private void loadDatas(){
		// The request is sent with an empty parameter map.
		Map<String, String> params = new HashMap<String, String>();
		ApiClient.getHotHashTags(params, new ApiClient.ApiCallback(){
			@Override
			public void onResponse(JSONObject response) {
				// Once the activity is finishing the response is dropped, so no views are touched
				// after the screen starts closing.
				if(!isFinishing()){
					initHashtagDatas(response);
				}
			}

			@Override
			public void onErrorResponse(int type, String msg) {
				if(!isFinishing()){
					initHashtagDatas(null);
				}
			}
		});
	}

}
