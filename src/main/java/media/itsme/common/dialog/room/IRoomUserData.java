/*
 * Receives display-ready counts that RoomUserData formats from its API queries.
 */
package media.itsme.common.dialog.room;

public interface IRoomUserData
{

	void onInout(String gold, String point);

	void onNumrelations(String numFollows, String numFans);
}
