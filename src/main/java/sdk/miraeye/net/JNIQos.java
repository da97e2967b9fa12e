/*
 * Holds one snapshot of RTMP counters for a single stream, filled by a native query; every getter
 * returns the value stored by the last queryRtmp call, and 0 before the first.
 */
package sdk.miraeye.net;

/**
 * JNI wrapper for the native RTMP QoS counters.
 */
public class JNIQos implements Cloneable {
  private long _incomingBytes = 0;
  private long _incomingPackets = 0;
  private long _outgoingBytes = 0;
  private long _outgoingPackets = 0;
  private long _droppedBytes = 0;
  private long _droppedPackets = 0;
  private long _totalBytes = 0;
  private long _totalPackets = 0;

  private int _rtt = 0;

  /**
   * Passes one-element arrays as output parameters, since Java has no by-reference primitives,
   * then copies each element into its field; stream selects which stream's counters are read, and
   * CompositeQos uses 0 and 1.
   */
  public void queryRtmp(int stream, long streamContext) {
    long[] incomingBytes = new long[1];
    long[] incomingPackets = new long[1];
    long[] outgoingBytes = new long[1];
    long[] outgoingPackets = new long[1];
    long[] droppedBytes = new long[1];
    long[] droppedPackets = new long[1];
    long[] totalBytes = new long[1];
    long[] totalPackets = new long[1];
    int[] rtt = new int[1];

    queryRtmp(
        stream,
        streamContext,
        rtt,
        incomingBytes,
        incomingPackets,
        outgoingBytes,
        outgoingPackets,
        droppedBytes,
        droppedPackets,
        totalBytes,
        totalPackets);

    _rtt = rtt[0];
    _incomingBytes = incomingBytes[0];
    _incomingPackets = incomingPackets[0];
    _outgoingBytes = outgoingBytes[0];
    _outgoingPackets = outgoingPackets[0];
    _droppedBytes = droppedBytes[0];
    _droppedPackets = droppedPackets[0];
    _totalBytes = totalBytes[0];
    _totalPackets = totalPackets[0];
  }

  public long getIncomingBytes() {
    return _incomingBytes;
  }

  public long getIncomingPackets() {
    return _incomingPackets;
  }

  public long getOutgoingBytes() {
    return _outgoingBytes;
  }

  public long getOutgoingPackets() {
    return _outgoingPackets;
  }

  public long getDroppedBytes() {
    return _droppedBytes;
  }

  public long getDroppedPackets() {
    return _droppedPackets;
  }

  public long getTotalBytes() {
    return _totalBytes;
  }

  public long getTotalPackets() {
    return _totalPackets;
  }

  public int getRoundTripTime() {
    return _rtt;
  }
  
  @Override
  public Object clone() {
    // Object.clone copies every primitive field, giving an independent snapshot; because the class
    // implements Cloneable, the catch block is never reached and null is not returned.
    JNIQos clone = null;
    try {
        clone = (JNIQos)super.clone();
    } catch(CloneNotSupportedException e) {
        e.printStackTrace();
    }
    return clone;
  }
  
  //// NATIVE METHODS ////

  /** query the QOS data from active connections */
  private native void queryRtmp(
      int stream,
      long streamContext,
      int[] rtt,
      long[] incomingBytes,
      long[] incomingPackets,
      long[] outgoingBytes,
      long[] outgoingPackets,
      long[] droppedBytes,
      long[] droppedPackets,
      long[] totalBytes,
      long[] totalPackets);
}
