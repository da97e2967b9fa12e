/*
 * Gift message with the frame image paths and the built AnimationDrawable needed to play it.
 */
package media.itsme.common.model;

import android.graphics.drawable.AnimationDrawable;

import java.util.List;

import media.itsme.common.model.chat.GiftMsgInfoModel;

public class PlayGiftModel extends GiftMsgInfoModel {
	public static final String TAG = "PlayGiftMode";

	public List<String> mGiftPathList;

	public AnimationDrawable animationDrawable;
}
