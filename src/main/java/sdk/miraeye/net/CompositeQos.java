/*
 * Combines two per-stream QoS counter sets, queried natively with stream types 0 and 1 for one
 * stream context, into a single QosStats whose byte and packet counts are the sums of both. poll
 * refreshes both sets; until the first poll, every counter reads 0 and timestamp is 0. getQos
 * hands out either set or the combined view. clone produces a snapshot whose counters no longer
 * change when the original is polled.
 */
package sdk.miraeye.net;

public class CompositeQos extends QosStats {
    
    /**
     * Native stream handle that both inner sets pass to every query.
     */
    private long streamContext;
    
    private SecondaryQos secondaryQos;
    private PrimaryQos primaryQos;
    
    public CompositeQos(long context) {
        streamContext = context;
        secondaryQos = new SecondaryQos();
        primaryQos = new PrimaryQos();
    }
    
    /**
     * Queries the secondary set before the primary, so the two snapshots come from slightly
     * different moments, and the combined timestamp is the earlier, secondary one.
     */
    public void poll() {
        secondaryQos.poll();
        primaryQos.poll();
    }
    
    /**
     * 0 gives the primary set, 1 the secondary set, 2 this combined view, and any other index
     * null.
     */
    QosStats getQos(int index) {
        QosStats stats = this;
        
        switch (index) {
        case 0:
            stats = primaryQos;
            break;
        case 1:
            stats = secondaryQos;
            break;
        case 2:
            stats = this;
            break;
        default:
            stats = null;
            break;
        }
        
        return stats;
    }

    @Override
    public long incomingBytes() {
        return secondaryQos.incomingBytes() + primaryQos.incomingBytes();
    }

    @Override
    public long outgoingBytes() {
        return secondaryQos.outgoingBytes() + primaryQos.outgoingBytes();
    }

    @Override
    public long outgoingPackets() {
        return secondaryQos.outgoingPackets() + primaryQos.outgoingPackets();
    }

    @Override
    public long droppedBytes() {
        return secondaryQos.droppedBytes() + primaryQos.droppedBytes();
    }

    @Override
    public long droppedPackets() {
        return secondaryQos.droppedPackets() + primaryQos.droppedPackets();
    }

    @Override
    public long totalBytes() {
        return secondaryQos.totalBytes() + primaryQos.totalBytes();
    }
    
    @Override
    public long totalPackets() {
        return secondaryQos.totalPackets() + primaryQos.totalPackets();
    }

    /**
     * Round-trip time and timestamp are not combined; both come from the secondary set alone.
     */
    @Override
    public int roundTripTime() {
        return secondaryQos.roundTripTime();
    }

    @Override
    public long timestamp() {
        return secondaryQos.timestamp();
    }
    

    /**
     * Replaces the inner sets with their own clones, so the copy holds frozen counters instead of
     * sharing the objects that poll updates.
     */
    @Override
    public Object clone() {
        CompositeQos clone = (CompositeQos) super.clone();
        clone.secondaryQos = (SecondaryQos)secondaryQos.clone();
        clone.primaryQos = (PrimaryQos)primaryQos.clone();

        return clone;
    }    

    /**
     * QoS counters queried with stream type 0.
     *
     */
    class PrimaryQos extends QosStats {

        /**
         * Counters filled by the last poll; all 0 before it.
         */
        private JNIQos qos;
        /**
         * Monotonic milliseconds at which poll returned, reported as timestamp.
         */
        private long pollTime;

        public PrimaryQos() {
            qos = new JNIQos();
        }

        public void poll() {
            // Reads the streamContext of the enclosing CompositeQos.
            qos.queryRtmp(0, streamContext);
            pollTime = System.nanoTime() / 1000000;
        }
        
        @Override
        public long incomingBytes() {
            return qos.getIncomingBytes();
        }

        @Override
        public long outgoingBytes() {
            return qos.getOutgoingBytes();
        }

        @Override
        public long outgoingPackets() {
            return qos.getOutgoingPackets();
        }

        @Override
        public long droppedBytes() {
            return qos.getDroppedBytes();
        }

        @Override
        public long droppedPackets() {
            return qos.getDroppedPackets();
        }

        @Override
        public long totalBytes() {
            return qos.getTotalBytes();
        }
        
        @Override
        public long totalPackets() {
            return qos.getTotalPackets();
        }

        @Override
        public int roundTripTime() {
            return qos.getRoundTripTime();
        }
        
        @Override
        public long timestamp() {
            return pollTime;
        }
        
        @Override
        public Object clone() {
            PrimaryQos clone = (PrimaryQos) super.clone();
            // Copying the JNIQos too keeps the clone's counters fixed when this object is polled
            // again.
            clone.qos = (JNIQos) qos.clone();
            
            return clone;
        }
    }
    

    /**
     * QoS counters queried with stream type 1.
     *
     */
    class SecondaryQos extends QosStats {
        private JNIQos qos;
        private long pollTime;

        public SecondaryQos() {
            qos = new JNIQos();
        }

        public void poll() {
            qos.queryRtmp(1, streamContext);
            pollTime = System.nanoTime() / 1000000;
        }
        
        @Override
        public long incomingBytes() {
            return qos.getIncomingBytes();
        }

        @Override
        public long outgoingBytes() {
            return qos.getOutgoingBytes();
        }

        @Override
        public long outgoingPackets() {
            return qos.getOutgoingPackets();
        }

        @Override
        public long droppedBytes() {
            return qos.getDroppedBytes();
        }

        @Override
        public long droppedPackets() {
            return qos.getDroppedPackets();
        }

        @Override
        public long totalBytes() {
            return qos.getTotalBytes();
        }

        @Override
        public long totalPackets() {
            return qos.getTotalPackets();
        }
        
        @Override
        public int roundTripTime() {
            return qos.getRoundTripTime();
        }
        
        @Override
        public long timestamp() {
            return pollTime;
        }

        @Override
        public Object clone() {
            SecondaryQos clone = (SecondaryQos) super.clone();
            clone.qos = (JNIQos) qos.clone();

            return clone;
        }
    }
}
