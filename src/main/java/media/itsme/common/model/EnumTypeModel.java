/*
 * Holds the integer-coded enums the app exchanges with the server and statistics. Each constant
 * carries a fixed index, returned by getIndex, and that index is the value that is sent or
 * matched.
 */
package media.itsme.common.model;

/**
 * 枚举类型集合
 */
public class EnumTypeModel {

	/** 进入房间的来源, 作为统计的 module_id / from 上报; FOLLOW/HOT/NEW 与 ProtocolUtils.module_id_* 一致 */
	public enum EnterRoomSourceType {
		/**
		 * The reported value is the index, not the ordinal, so constants may be reordered but
		 * their indexes must not change.
		 */
		UNKNOW(0), FOLLOW(1), HOT(2), NEW(3), HASHTAG(4), PERSONAL(5), FOLLOW_NOTIFY(6), NEW_HASHTAG(7), WORLD_HOT_TAG(8);

		private final int index;

		EnterRoomSourceType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	/** 礼物播放方式, 与服务器礼物及礼物包配置中的 type 对应 (缺省 0 为无动画) */
	public enum GiftPlayType {
		LEFT_IN_NONE(0), LEFT_IN_NORMAL(1), FULL_SCREEN(2), FULL_SCREEN_WHIT_HEAD(3);

		private final int index;

		GiftPlayType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	/** 分享渠道 */
	public enum ShareType {
		/**
		 * Share indexes start at 1; no channel uses 0.
		 */
		SHARE_FACEBOOK(1), SHARE_TWITTER(2), SHARE_VK(3), SHARE_LINE(4), SHARE_KAKAO(5);

		private final int index;

		ShareType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}
}
