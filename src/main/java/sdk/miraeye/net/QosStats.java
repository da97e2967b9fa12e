package sdk.miraeye.net;

/**
 * QoS counters of a publishing stream. A clone keeps the counters of the moment it was taken, so
 * two snapshots give the rates in between.
 */
public abstract class QosStats implements Cloneable {
    public abstract long incomingBytes();

    public abstract long outgoingBytes();

    public abstract long outgoingPackets();

    public abstract long droppedBytes();

    public abstract long droppedPackets();

    public abstract long totalBytes();

    public abstract long totalPackets();

    public abstract int roundTripTime();

    /** When the counters were taken, in ms. */
    public abstract long timestamp();

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
