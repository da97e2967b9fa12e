/*
 * Shows a ranked list of gift contributors, one row per contribution parsed from JSON, with the
 * first three rows marked by medal images and later rows by a rank number. appendContributions
 * grows the list and refreshes. getItemViewType turns a row position into a rank style. getView
 * inflates a row layout for that style and decorates the rank, then bindHolder fills in the
 * avatar, nick, level badge, amount sent, gender and verified mark. Row views are recycled through
 * a view holder stored as the view's tag, so every bind must reset each field it touches.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.model.GiftContributeInfoModel;
import media.itsme.common.model.InoutModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.widget.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftContributorAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Rows in display order; the index in this list is the rank shown, so the first three entries
	 * get the medal styles.
	 */
	private List<GiftContributeInfoModel> contributions = new ArrayList<GiftContributeInfoModel>();
	private int itemViewType;

	/**
	 * Only the first non-null Inout passed to setInout is kept, and point copies its point value
	 * at that moment.
	 */
	private InoutModel.Inout inout = null;
	private int point;

	public GiftContributorAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns null instead of throwing when position is outside the list, after printing the stack
	 * trace; getItem throws in the same case.
	 */
	public GiftContributeInfoModel getContributor(int position) {
		GiftContributeInfoModel model = null;
		try {
			model = contributions.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public void setInout(InoutModel.Inout inout) {
		// The guard means a later call cannot replace the stored value, and a null argument is
		// ignored.
		if (this.inout == null && inout != null) {
			this.inout = inout;
			this. point = inout.point;

			GiftContributeInfoModel gift = new GiftContributeInfoModel();
			gift.contribution = point;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Appends in array order and stops at the first entry that is not a JSON object, so for [obj,
	 * 5, obj] only the first object is added. A single notifyDataSetChanged follows the whole
	 * batch.
	 */
	public void appendContributions(JSONArray contribution_array) {
		for (int i = 0; i < contribution_array.length(); i++) {
			JSONObject contribute_obj = contribution_array.optJSONObject(i);
			if (contribute_obj == null) {
				break;
			}

			GiftContributeInfoModel giftContributeInfoModel = GiftContributeInfoModel.fromJson(contribute_obj);
			contributions.add(giftContributeInfoModel);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contributions.size();
	}

	@Override
	public Object getItem(int position) {
		return contributions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GiftContributorViewHolder holder;
		if (convertView == null) {
			holder = new GiftContributorViewHolder();

			// The view type picks the layout; types 1 to 4 share one item layout and differ only
			// in how the rank is decorated further down.
			switch (getItemViewType(position)) {
				case 0:
					convertView = inflater.inflate(AppResources.LayoutRes.gift_contributor_header, null);
					break;
				case 1:
					convertView = inflater.inflate(AppResources.LayoutRes.gift_contributor_item, null);
					break;
				case 2:
					convertView = inflater.inflate(AppResources.LayoutRes.gift_contributor_item, null);
					break;
				case 3:
					convertView = inflater.inflate(AppResources.LayoutRes.gift_contributor_item, null);
					break;
				case 4:
					convertView = inflater.inflate(AppResources.LayoutRes.gift_contributor_item, null);
					break;
				default:
					break;
			}

			holder.rank = (TextView) convertView.findViewById(AppResources.IdRes.txt_rank);
			holder.rankImage  = (ImageView) convertView.findViewById(AppResources.IdRes.image_rank);
			holder.avatar = (CircleImageView) convertView.findViewById(AppResources.IdRes.user_portrait);
			holder.gender = (ImageView) convertView.findViewById(AppResources.IdRes.img_gender);
			holder.level = (ImageView) convertView.findViewById(AppResources.IdRes.img_level);
			holder.levelNum = (TextView) convertView.findViewById(AppResources.IdRes.num_level);
			holder.levelLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes.root_level);
			holder.coinCount = (TextView) convertView.findViewById(AppResources.IdRes.txt_coin_count);
			holder.nick = (TextView) convertView.findViewById(AppResources.IdRes.txt_username);
			holder.userType = (ImageView) convertView.findViewById(AppResources.IdRes.img_user_type);

			// The holder is stored on the view so that a recycled view skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (GiftContributorViewHolder) convertView.getTag();
		}
		// ListView only recycles a view into a row of the same type, so each case only sets what
		// differs from the inflated layout; type 4 hides the medal image and shows the rank number
		// instead.
		switch (getItemViewType(position)) {
			case 0:
				// 这里应该什么也不做
				return convertView;
			case 1:
				holder.rankImage.setImageResource(AppResources.DrawableRes.onlive_icon_frist);
				holder.rank.setVisibility(View.GONE);
				break;
			case 2:
				holder.rankImage.setImageResource(AppResources.DrawableRes.onlive_icon_second);
				holder.rank.setVisibility(View.GONE);
				break;
			case 3:
				holder.rankImage.setImageResource(AppResources.DrawableRes.onlive_icon_third);
				holder.rank.setVisibility(View.GONE);
				break;
			case 4:
				holder.rankImage.setVisibility(View.GONE);
				holder.rank.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		// Odd positions get the shaded background and even positions white, so rows alternate;
		// both branches set it because a recycled view keeps its old background.
		if (position % 2 == 1) {
			convertView.setBackgroundResource(AppResources.Color2.gift_contribute_item_color);
		} else {
			convertView.setBackgroundResource(AppResources.Color2.white);
		}
		bindHolder(convertView, holder, position);
		return convertView;
	}

	/**
	 * Fills the row from the contribution at position; views that a layout may lack are
	 * null-checked before use.
	 */
	private void bindHolder(View convertView, GiftContributorViewHolder holder,
			int position) {

		if (convertView == null || holder == null )
			return;
		if (holder.rank != null) {
			// The rank is 1-based: position 3 shows "4".
			holder.rank.setText(String.valueOf(position + 1));
		}

		UserInfoModel userInfoModel = contributions.get(position).userInfoModel;

		String portrait = userInfoModel.portrait;
		// A null or empty portrait cancels any Glide load still pending on the recycled avatar
		// before setting the default head, so an older image cannot arrive later.
		if (portrait != null && !"".equals(portrait))
			GlideLoadUtil.loadImageToImageView(this.context, holder.avatar,
					ImageUrls.fullUrl(portrait), AppResources.DrawableRes.default_head);
		else {
			Glide.clear(holder.avatar);
			holder.avatar.setImageResource(AppResources.DrawableRes.default_head);
		}

		String nick = userInfoModel.nick;
		if (nick != null && !"".equals(nick))
			holder.nick.setText(nick);
		else
			holder.nick.setText("");

		int level = userInfoModel.ulevel;
		// A negative level hides the badge. Zero and up show it, with the icon loaded through a
		// res:/ URI built from the resource id and the badge background tinted for that level.
		if (level >= 0) {
			if (holder.levelLayout != null) {
				holder.levelLayout.setVisibility(View.VISIBLE);
				int levelId = UserInfoModel.levelToResId(context, level);
				if (holder.level != null) {
					holder.level.setImageURI(Uri.parse("res:/" + levelId));
					holder.level.setVisibility(View.VISIBLE);
				}

				// The cast requires the badge layout's background to be a GradientDrawable;
				// setColor tints it in place.
				GradientDrawable myGrad = (GradientDrawable) holder.levelLayout.getBackground();

				myGrad.setColor(UserInfoModel.levetToColor(level));
				if (holder.levelNum != null)
					holder.levelNum.setText(String.valueOf(level));
			}
		} else {
			if (holder.levelLayout != null)
				holder.levelLayout.setVisibility(View.GONE);
		}

		int contribution = contributions.get(position).contribution;
		// Builds hint1 + " N " + hint2 with only the padded number coloured. If hint1 is 4 chars
		// and contribution is 120, the span covers indices 4 to 9. A negative contribution leaves
		// the text as it was.
		if(contribution>=0){
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

			String hint1 =convertView.getResources().getString(AppResources.StringRes.room_send);
			String hint2 =convertView.getResources().getString(AppResources.StringRes.str_diamonds);

			stringBuilder.append(hint1);
			int length=stringBuilder.length();
			stringBuilder.append(" "+contribution+" ");
			stringBuilder.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(AppResources.Color2.text_color5)), length, stringBuilder.length(),0);
			stringBuilder.append(hint2);

			holder.coinCount.setText(stringBuilder);
		}

		int gender= contributions.get(position).userInfoModel.gender;
		// Gender 0 maps to the female icon; every other value maps to the male icon.
		if(gender==0){
			holder.gender.setImageResource(AppResources.DrawableRes.global_female);
		}else {
			holder.gender.setImageResource(AppResources.DrawableRes.global_male);
		}

		if(holder.userType!=null){
			// Only verified == 1 shows the badge; INVISIBLE keeps its space, so the row layout
			// does not shift.
			if (userInfoModel.verified == 1){
				holder.userType.setVisibility(View.VISIBLE);
			} else {
				holder.userType.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public int getItemViewType(int position) {
		switch (position) {
			case 0:
				itemViewType = 1;
				break;
			case 1:
				itemViewType = 2;
				break;
			case 2:
				itemViewType = 3;
				break;
			default:
				itemViewType = 4;
				break;
		}
		return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		return 5;
	}

	private class GiftContributorViewHolder {
		public CircleImageView avatar;
		public ImageView gender;
		public TextView nick;
		public ImageView level;
		public TextView rank;
		public ImageView rankImage;
		public TextView levelNum;
		public TextView coinCount;
		public LinearLayout levelLayout;
		public ImageView userType;
	}

}
