/*
 * Divider decoration that keeps its parent's behaviour but uses the room-chat divider drawable.
 */
package media.itsme.common.decoration;

import media.itsme.common.AppResources;

public class RoomChatDecoration extends DividerItemDecoration {

    @Override
    protected void loadDrawable() {
        super.loadDrawable();
        // Assigned after the parent's load, so it overrides that drawable.
        divider = context.getResources().getDrawable(AppResources.DrawableRes.divider_room_chat);
    }

    protected RoomChatDecoration() {
        super(null, 0);
    }
}
