/*
 * Event posted on the event bus: an int type that subscribers switch on, plus an optional payload
 * read back through an unchecked cast.
 */
package media.itsme.common.event;

public class BaseEvent
{
    protected int type;
    protected Object param;

    public BaseEvent(int type)
    {
        this.type = type;
    }

    public BaseEvent(int type,Object param){
        this.type = type;
        this.param = param;
    }

    public int getType()
    {
        return type;
    }

    public <T> T getParam()
    {
        return  (T) param;
    }
}
