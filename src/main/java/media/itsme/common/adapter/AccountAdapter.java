/*
 * Supplies the rows of the account connection list: a fixed set of platform entries whose link
 * state is filled in from the server. update requests the connected accounts, applyBindList parses
 * the returned bindlist, and mergeBindStates copies the fields onto the matching default entries
 * before they become the data source. A second request then stores each platform's nick in
 * ApiToken, redraws the rows and posts BaseEvent(714). gc marks the adapter destroyed, so the
 * first response is dropped and fragment calls are skipped afterwards.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braletro.tookkit.json.JsonHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.fragment.user.SimpleListFragment;
import media.itsme.common.model.AccountConnectModel;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.viewHolder.AccountConnectHoler;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAdapter extends SimpleRecyclerListAdapter {
	private final String tag = "AccountAdapter";

	private SimpleListFragment fragment = null;
	/**
	 * Set only by gc and read by the connected-accounts callback, which ignores any response that
	 * arrives after it.
	 */
	private boolean destroyed = false;
	/**
	 * Rebuilt from the defaults on each accepted response, so link state from an earlier merge
	 * never lingers.
	 */
	private List<AccountConnectModel> accountModels = new ArrayList<AccountConnectModel>();
	private ActivityBase activity;

	public AccountAdapter(SimpleListFragment fragment, ActivityBase activity) {
		this.fragment = fragment;
		destroyed = false;
		this.activity = activity;
		setSonTag(tag);
	}

	/**
	 * The insertion order here is the row order. For example, a locale language of "ru" or "RU"
	 * gives four rows ending with vk, while "en" gives three.
	 */
	private void loadDefaultAccounts() {
		accountModels.clear();
		accountModels.add(new AccountConnectModel("fb_mail"));
		accountModels.add(new AccountConnectModel("facebook"));
		accountModels.add(new AccountConnectModel("twitter"));
		Locale locale = activity.getResources().getConfiguration().locale;
		if (locale.getLanguage().equalsIgnoreCase("ru")) {
			accountModels.add(new AccountConnectModel("vk"));
		}
	}
	
	@Override
	public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent,
			int viewType) {
		Context context = parent.getContext();
		View itemView = LayoutInflater.from(context).inflate(
				AppResources.LayoutRes.item_account, parent, false);
		return new AccountConnectHoler(itemView, activity);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// Positions beyond the account list are left unbound instead of throwing.
		if (position < accountModels.size()) {
			SimpleRecyclerViewHolder viewHoler = (SimpleRecyclerViewHolder) holder;
			// The position is stored on the holder before updateFromModel, so the holder has it
			// while binding.
			viewHoler.position = position;
			viewHoler.updateFromModel(accountModels.get(position));
		}
	}

	@Override
	public void update() {
		ApiClient.getConnectedAccounts(new ApiClient.ApiCallback() {

			@Override
			public void onResponse(JSONObject response) {
				// Null responses and responses after gc are ignored, and the list keeps its
				// previous contents.
				if (response != null && destroyed == false) {
					loadDefaultAccounts();
					applyBindList(response);
				}
			}

			@Override
			public void onErrorResponse(int statusCode, String exceptionMessage) {
				// The fragment is nulled by gc, so error hints are shown only while the screen is
				// alive.
				if(fragment != null){
					fragment.setEmptyHint(exceptionMessage);
					fragment.showEmptyView();
				}
			}
		});
	}

	private void applyBindList(JSONObject jsonObject){
		// optInt returns 0 when dm_error is absent, so a response without that key is treated as
		// success.
		int dm_err = jsonObject.optInt("dm_error");
		if (dm_err == 0) {
			JSONArray jsonArray = jsonObject.optJSONArray("bindlist");
			// If bindlist is missing, nothing is shown or refreshed, even though the defaults were
			// just reloaded.
			if (jsonArray != null) {
				int length = jsonArray.length();
				List<AccountConnectModel> accounts = new ArrayList<AccountConnectModel>();
				for (int i = 0; i < length; i++)
				{
					JSONObject obj = jsonArray.optJSONObject(i);
					AccountConnectModel account=JsonHelper.fromJson(obj.toString(),AccountConnectModel.class);
					accounts.add(account);
				}
				mergeBindStates(accounts);
				
				// Runs after the merge, so the rows are built from entries that already carry
				// their server link state.
				setDataSource(toRecyclerModels(accountModels));
				if(fragment != null){
					fragment.showDataView();
				}

				// Nick details are requested only after the list has been applied; errors from
				// this request are ignored.
				ApiClient.getConnectedAccountDetails(new ApiClient.ApiCallback() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null && response.optInt("dm_error") == 0) {
							JSONArray jsonArray = response.optJSONArray("bindlist");
							if (jsonArray != null) {
								int length = jsonArray.length();
								for (int i = 0; i < length; i++) {
									JSONObject obj = jsonArray.optJSONObject(i);
									if (obj != null) {
										//更新相关信息,暂时只针对于,VK和FB,Twitter
										String platform = obj.optString("platform");
										String nick = obj.optString("nick");
										// Only vk, facebook and twitter nicks are stored; entries
										// for any other platform are skipped.
										if (nick != null && platform != null && "vk".equals(platform)) {
											ApiToken.getInstance().vkUserName = nick;
										} else if (nick != null && platform != null && "facebook".equals(platform)) {
											ApiToken.getInstance().fbUserName = nick;
										} else if (nick != null && platform != null && "twitter".equals(platform)) {
											ApiToken.getInstance().twitterUserName = nick;
										}
									}
								}
							}
							// Redraws the existing rows once the nicks are stored, then announces
							// completion with BaseEvent(714).
							notifyDataSetChanged();
							EventBus.getDefault().post(new BaseEvent(714));
						}
					}

					@Override
					public void onErrorResponse(int statusCode, String exceptionMessage) {
					}
				});
			}
		}else{
			if(fragment != null){
				// The numeric error code itself becomes the hint text; for example, dm_error 5
				// shows "5".
				fragment.setEmptyHint(String.valueOf(dm_err));
				fragment.showEmptyView();
			}
		}
	}

	private void mergeBindStates(List<AccountConnectModel> accounts){
		for(AccountConnectModel local:accountModels){
			for(AccountConnectModel acc:accounts){
				// Example: if the server returns only facebook, that entry takes openid,
				// create_time, register_ip, token and uid, while fb_mail and twitter keep their
				// defaults. A returned platform that has no default entry is dropped, and if a
				// platform appears twice the later one wins.
				if(acc.platform.equals(local.platform)){
					local.openid = acc.openid;
					local.create_time = acc.create_time;
					local.register_ip = acc.register_ip;
					local.token = acc.token;
					local.uid = acc.uid;
				}
			}
		}
	}
	
	private List<RecyclerAdapterModel> toRecyclerModels(
			List<AccountConnectModel> accounts) {
		int size = accounts.size();
		List<RecyclerAdapterModel> datas = new ArrayList<RecyclerAdapterModel>();
		for (int i = 0; i < size; i++) {
			RecyclerAdapterModel data = new RecyclerAdapterModel(accounts.get(i));
			datas.add(data);
		}
		return datas;
	}

	@Override
	public void gc() {
		destroyed = true;
		fragment = null;
	}


}
