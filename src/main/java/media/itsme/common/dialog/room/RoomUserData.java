/*
 * Fetches a user's coin totals and follow counts through ApiClient. Each number becomes display
 * text through StringUtils.formatCount, and the results go to the IRoomUserData callback given at
 * construction. The two queries are asynchronous and independent of each other. The callback fires
 * only when a response parses; on an error, a null response or a failed parse the caller hears
 * nothing.
 */
package media.itsme.common.dialog.room;

import android.content.Context;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.InoutModel;
import media.itsme.common.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomUserData
{
	IRoomUserData	callback;

	Context			context;

	public RoomUserData(IRoomUserData callback, Context c)
	{
		this.callback = callback;
		this.context = c;
	}

	public void queryInout(int uid) {

		ApiClient.getInout(uid, new ApiClient.ApiCallback() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					InoutModel.Inout m = InoutModel.fromJson(response);
					if (m != null) {
						String gSend = StringUtils.formatCount(m.gold);
						String gReciev = StringUtils.formatCount(m.point);

						// The gold total goes first and the point total second, matching
						// onInout(gold, point).
						callback.onInout(gSend, gReciev);
					}
				}
			}

			@Override
			public void onErrorResponse(int statusCode, String exceptionMessage) {

			}

		});
	}

	protected void queryNumrelations(int uid)
	{
		ApiClient.getNumrelations(uid, new ApiClient.ApiCallback() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					NumrelationsMode mode = new NumrelationsMode();
					NumrelationsMode.Numrelation m = mode.fromJson(response);
					if (m != null) {
						String strUserinfoFollows = context.getResources().getString(
								AppResources.StringRes.userinfo_follows);
						String numf = StringUtils.formatCount(m.num_followings);
						String strFans = context.getResources().getString(
								AppResources.StringRes.userinfo_fans);
						String numFans = StringUtils
								.formatCount(m.num_followers);

						callback.onNumrelations(numf, numFans);
					}
				}
			}

			@Override
			public void onErrorResponse(int statusCode, String exceptionMessage) {

			}
		});
	}

	class NumrelationsMode {
		public class Numrelation {
			public int num_followers;
			public int num_followings;
		}

		/**
		 * Returns null only for a null object. A missing or non-integer field throws
		 * JSONException, which is swallowed, and the partly filled result is still returned. With
		 * num_followings absent, for example, num_followers keeps its value and num_followings
		 * stays 0.
		 */
		public Numrelation fromJson(JSONObject jsonObject) {
			if (jsonObject == null)
				return null;

			Numrelation result = null;
			try {
				result = new Numrelation();
				result.num_followers = jsonObject.getInt("num_followers");
				result.num_followings = jsonObject.getInt("num_followings");
			} catch (JSONException e) {
			}
			return result;
		}
	}

}
