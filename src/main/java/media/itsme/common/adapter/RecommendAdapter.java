/*
 * Lists recommended users, showing each one's avatar, name, follower count and gold, plus a like
 * button. Like state lives in likeStates, keyed by uid, and setRecommends resets it to true for
 * every user. toggleLike and the row's button both flip the entry and redraw the list, so the
 * button icon follows the map. Callers read the final choices through getLikeStates.
 */
package media.itsme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.model.RecommendModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.widget.view.CircleImageView;

public class RecommendAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Held by reference from setRecommends, and row positions index into it directly.
	 */
	List<RecommendModel> recommends;

	/**
	 * One Boolean per uid, so users who share a uid share one like state. getLikeStates returns
	 * this live map, not a copy.
	 */
	private Map<Integer,Boolean> likeStates = null;

	public RecommendAdapter(Context context) {
		this.context = context;
		recommends = new ArrayList<>();
		likeStates = new HashMap<>();
	}

	/**
	 * Every listed user starts liked. A null list clears the states but is still stored, and
	 * getCount then cannot read it.
	 */
	public void setRecommends(List<RecommendModel> datas) {
		recommends = datas;
		likeStates.clear();

		if (datas != null) {
			for (RecommendModel model : datas) {
				likeStates.put(model.uid, true);
			}
		}
	}

	public Map<Integer, Boolean> getLikeStates() {
		return likeStates;
	}

	/**
	 * Flips the like for the user at position and refreshes. An out-of-range position, or a uid
	 * missing from the map (unboxing null), raises an exception that is caught, and the state
	 * stays unchanged.
	 */
	public void toggleLike(int position) {
		try {
			int id  = recommends.get(position).uid;
			boolean flag = likeStates.get(id);
			likeStates.put(id, !flag);
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		return recommends.size();
	}

	@Override
	public Object getItem(int position) {
		return recommends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecommendViewHolder holder;
		if (convertView == null) {
			holder = new RecommendViewHolder();
			convertView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.activity_recommended_item, null);
			holder.avatar = (CircleImageView) convertView.findViewById(AppResources.IdRes.img_user_avatar);
			holder.username = (TextView) convertView.findViewById(AppResources.IdRes.txt_username);
			holder.fans = (TextView) convertView.findViewById(AppResources.IdRes.txt_fans);
			holder.point = (TextView) convertView.findViewById(AppResources.IdRes.txt_point);
			holder.followButton = (ImageView) convertView.findViewById(AppResources.IdRes.img_follow);

			convertView.setTag(holder);
		} else {
			holder = (RecommendViewHolder) convertView.getTag();
		}
		// only the last row hides its divider; recycled rows must reset it
		convertView.findViewById(AppResources.IdRes.line).setVisibility(
				position == recommends.size() - 1 ? View.GONE : View.VISIBLE);
		bindHolder(holder, recommends.get(position));
		return convertView;
	}

	private void bindHolder(RecommendViewHolder holder, RecommendModel model) {
		try {
			if (holder == null || model == null) {
				return ;
			}

			GlideLoadUtil.loadImageToImageView(this.context, holder.avatar,
					ImageUrls.sizedUrl(model.portrait, ImageUrls.AVATAR_SIZE), AppResources.DrawableRes.default_head);

			holder.username.setText(model.nick);
			holder.fans.setText("" + model.follower);
			holder.point.setText("" + model.gold);

			// The uid is stored on the button, so the click handler reads the row's current user
			// from the view rather than from a captured position; a recycled row gets a new tag
			// and a new listener on each bind.
			holder.followButton.setTag(Integer.valueOf(model.uid));
			// Unboxing needs the uid to have been put in by setRecommends. A missing uid throws,
			// and the outer catch prints the trace and leaves the icon as it was.
			if (likeStates.get(model.uid)) {
				holder.followButton.setImageResource(AppResources.DrawableRes.like_icon_hig);
			} else {
				holder.followButton.setImageResource(AppResources.DrawableRes.like_icon_nor);
			}

			holder.followButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						 int id = (Integer) v.getTag();
						 boolean flag = likeStates.get(id);
						 likeStates.put(id, !flag);
						 // Redrawing the list rebinds this button, which then picks its icon from
						 // the flipped state.
						 notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}

	private class RecommendViewHolder {
		CircleImageView avatar;
		TextView username;
		TextView fans;
		TextView point;
		ImageView followButton;
	}
}
