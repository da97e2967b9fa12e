/*
 * Keeps the list shown in the hot feed and a cursor into it, so a room can switch up or down to
 * the next or previous live stream. One shared instance holds both the list and curIndex. A list
 * must be set before nextItem is called. syncCurrentIndex aligns the cursor with the room
 * MainActivityController holds. nextItem and prevItem then move the cursor, skip entries that are
 * not LiveItemModel, and wrap at both ends.
 */
package media.itsme.common.playlist;

import java.util.ArrayList;
import java.util.List;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.config.BuildConfig;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.RecyclerAdapterModel;

/**
 * Manages data switch, update data sets, played data sets
 */
public class PlaylistManager
{
	/**
	 * The data set that shows in hot
	 */
	private List<RecyclerAdapterModel> dataSet;

	/**
	 * Singleton instance of PlaylistManager
	 */
	private static PlaylistManager instance = new PlaylistManager();
	
	/**
	 * Current index of dataSet, used for up down switching
	 */
	private int curIndex = 0;


	public static synchronized PlaylistManager getInstance()
	{
		return instance;
	}

	/**
	 * Sets data set
	 *
	 * @param dataSet
	 *              New data set
	 */
	public void setDataSet(List<RecyclerAdapterModel> dataSet)
	{
		// Copies the caller's list, so later changes to it do not reach the playlist.
		this.dataSet = new ArrayList<>(dataSet);
	}

	/**
	 * Shares the caller's list, so additions or removals made by the caller shift what the cursor
	 * points at.
	 */
	public void setDataSetNoCopy(List<RecyclerAdapterModel> dataSet) {
		this.dataSet = dataSet;
	}
		
	/**
	 * Gets data set
	 *
	 * @return type List
	 */
	public List<RecyclerAdapterModel> getDataSet()
	{
		return dataSet;
	}

	/**
	 * Moves curIndex to the first LiveItemModel whose id equals the current room's id. With no
	 * match, or an empty or null list, the cursor is unchanged. Any exception, such as one from a
	 * null current room, is printed and ignored.
	 */
	public void syncCurrentIndex() {
		try {
			if(dataSet != null && !dataSet.isEmpty()) {
				for (int i = 0; i < dataSet.size(); i++) {
					if(dataSet.get(i).getModel() instanceof LiveItemModel) {
						LiveItemModel item = (LiveItemModel) dataSet.get(i).getModel();
						if (item.id == MainActivityController.itemModel.id) {
							curIndex = i;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCurIndex() {
		return curIndex;
	}

	/**
	 * Resets the cursor to 0 and returns the entry at index 0 when it is a LiveItemModel.
	 * Otherwise, and for a null or empty list, it returns null.
	 */
	public LiveItemModel getFirstLiveItem() {
		curIndex = 0;
		LiveItemModel firstItem = null;

		List<RecyclerAdapterModel> list = dataSet;

		if(list == null || list.isEmpty()) {
			return firstItem;
		}

		int len = list.size();
		for (int i = 0; i < len; i++) {
			RecyclerAdapterModel m = list.get(curIndex);
			if(m.getModel() instanceof LiveItemModel) {
				firstItem = (LiveItemModel) m.getModel();
			}
		}
		return firstItem;
	}

	public LiveItemModel nextItem() {
		LiveItemModel item = null;

		List<RecyclerAdapterModel> list = dataSet;

		if(BuildConfig.isDebug) {
			Logger.debug("HotData", "%s : nextPlay : curIndex = %d", "TAG_ROOM_UP_DOWN_SWITCH", curIndex);
			Logger.debug("HotData", "%s : nextPlay : size = %d", "TAG_ROOM_UP_DOWN_SWITCH", list.size());
		}
		// With entries but no live item, the skipping recursion below would never end, so null is
		// returned here. An empty list falls through and yields null, because no index passes the
		// bound checks.
		if(!list.isEmpty() && !hasLiveItem(list)) {
			return item;
		}
		// With [live A, banner, live B] and curIndex 0, the cursor moves to 1, finds the banner
		// and recurses to 2, returning B. From 2 it wraps to 0 and returns A.
		if(curIndex < list.size() - 1) {
			if(BuildConfig.isDebug) {
				Logger.debug("HotData", "%s : nextPlay : next", "TAG_ROOM_UP_DOWN_SWITCH");
			}
			curIndex += 1;
			if (curIndex <= list.size() - 1) {
				RecyclerAdapterModel m = list.get(curIndex);
				if(m.getModel() instanceof LiveItemModel) {
					item = (LiveItemModel) m.getModel();
				}
				else {
					item = nextItem();
				}
			}
		}
		else {
			if(BuildConfig.isDebug) {
				Logger.debug("HotData", "%s : nextPlay : 0", "TAG_ROOM_UP_DOWN_SWITCH");
			}
			curIndex = 0;
			if (curIndex <= list.size() - 1) {
				RecyclerAdapterModel m = list.get(curIndex);
				if(m.getModel() instanceof LiveItemModel) {
					item = (LiveItemModel) m.getModel();
				}
				else {
					item = nextItem();
				}
			}
		}
		return item;
	}

	/**
	 * Gets the previous data item
	 *
	 * @return previous model property of
	 *             {@code RecyclerAdapterModel}.
	 */
	public LiveItemModel prevItem() {
		LiveItemModel item = null;

		List<RecyclerAdapterModel> list = dataSet;
		if(list == null) {
			return item;
		}

		if(BuildConfig.isDebug) {
			Logger.debug("HotData", "%s : prePlay : curIndex = %d", "TAG_ROOM_UP_DOWN_SWITCH", curIndex);
			Logger.debug("HotData", "%s : prePlay : size = %d", "TAG_ROOM_UP_DOWN_SWITCH", list.size());
		}
		if(!list.isEmpty() && !hasLiveItem(list)) {
			return item;
		}
		// Mirrors nextItem: from 0 the cursor wraps to the last index, and non-live entries are
		// skipped by recursing further back. With [live A, banner, live B] at 2, the cursor lands
		// on 1, then 0, and returns A.
		if(curIndex > 0) {
			if(BuildConfig.isDebug)	Logger.debug("HotData", "%s : prePlay : net", "TAG_ROOM_UP_DOWN_SWITCH");
			curIndex -= 1;
			if (curIndex <= list.size() - 1) {
				RecyclerAdapterModel m = list.get(curIndex);
				if(m.getModel() instanceof  LiveItemModel) {
					item = (LiveItemModel) m.getModel();
				}
				else {
					item = prevItem();
				}
			}
		}
		else {
			if(BuildConfig.isDebug) {
				Logger.debug("HotData", "%s : prePlay : dataSet.size() - 1", "TAG_ROOM_UP_DOWN_SWITCH");
			}
			curIndex = list.size() - 1;
			if (curIndex <= list.size() - 1 && curIndex >= 0) {
				RecyclerAdapterModel m = list.get(curIndex);
				if(m.getModel() instanceof  LiveItemModel) {
					item = (LiveItemModel) m.getModel();
				}
				else {
					item = prevItem();
				}
			}
		}
		return item;
	}

	/**
	 * Guard for the recursive skips: returns true as soon as any entry wraps a LiveItemModel.
	 */
	private static boolean hasLiveItem(List<RecyclerAdapterModel> list) {
		for (RecyclerAdapterModel m : list) {
			if(m.getModel() instanceof LiveItemModel) {
				return true;
			}
		}
		return false;
	}
}
