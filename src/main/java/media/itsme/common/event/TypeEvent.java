/*
 * Event fixed to type 220 with its own subtype in type3.
 */
package media.itsme.common.event;

public class TypeEvent extends BaseEvent {
    public int type3;
    public TypeEvent(int type){
        super(220);
        this.type3 = type;
    }
}
