/*
 * Enter-room event of type 201 that carries the live item as its payload, the caller's type as
 * type2 and the entry source index.
 */
package media.itsme.common.event;

import media.itsme.common.model.LiveItemModel;

public class EnterRoomEvent extends BaseEvent{
    public int count = 0;
    public int index = 0;
    public int type2 = 0;
    public int from;
    public EnterRoomEvent(LiveItemModel liveInfo,int type,int from){
        // 201: enter-room event type
        super(201,liveInfo);
        this.type2 = type;
        this.from = from;
    }
}
