/*
 * Event fixed to type 214 that keeps its own subtype in type4 and an optional payload.
 */
package media.itsme.common.event;

public class ReplyEvent extends BaseEvent {
    public int type4;
    public ReplyEvent(int type){
        super(214);
        this.type4 = type;
    }
    public ReplyEvent(int type,Object param){
        super(214,param);
        this.type4 = type;
    }
}
