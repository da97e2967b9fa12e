/*
 * Adjusts an encoder bitrate from the share of counted bytes that actually got sent, as read from
 * polled QosStats. Each updateBitrate call first runs a small timed state machine in shouldAdapt,
 * which holds off sampling for 10 s after construction and for a settle and cooldown period after
 * each change. While sampling, it keeps a 15-sample window and computes the sent ratio across that
 * window. When two consecutive calls cross the same threshold, it moves stableBitrate by a step
 * from bitrateDelta. updateBitrate and setBitrate share all state under the instance lock.
 */
package sdk.miraeye.net;

import android.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;

public class BitrateAdapter {
    
    /**
     * Sliding window of the last 15 counter samples, oldest first; computeOutRate compares its two
     * ends.
     */
    private LinkedList<SampleRecord> records;
    /**
     * 0 = startup hold, 1 = sampling, 2 = one threshold event seen, 3 = waiting out the 2 s delay
     * after a change, 4 = draining the bytes queued at the baseline, 5 = 10 s cooldown; only 1 and
     * 2 take samples.
     */
    private int state;
    /**
     * Monotonic time in ms, from now(), at which state 0, 3 or 5 ends.
     */
    private long stateDeadline;
    /**
     * Out rate of the sample that moved state to 2; the next event checks it so both events must
     * point the same way.
     */
    private float lastRate;
    /**
     * Snapshot taken on entering state 4; null in every other state.
     */
    private QosStats baselineQos = null;
    
    /**
     * Value handed back to the caller; it changes only on a confirmed event or in setBitrate.
     */
    private int stableBitrate = 0;
    /**
     * Base that bitrateDelta steps are added to; only setBitrate changes it, so steps accumulate
     * only when the caller feeds the returned bitrate back through setBitrate.
     */
    private int currentBitrate = 0;
    
    /**
     * first is the floor for decreases, second the ceiling for increases.
     */
    private final Pair<Integer, Integer> bitrateRange;
    
    public BitrateAdapter(int initBitrate, int min, int max) {
        super();
        bitrateRange = new Pair<Integer, Integer>(min, max);
        currentBitrate = initBitrate;
        stableBitrate = initBitrate;
        records = new LinkedList<SampleRecord>();
        state = 0;
        lastRate = 0;
        // No sampling until 10 s after construction.
        stateDeadline = now() + 10 * 1000;
    }

    private class SampleRecord {
        public long outBytes;
        public long dropBytes;
        public long totalBytes;
        
        public SampleRecord(long out, long dropped, long total) {
            outBytes = out;
            dropBytes = dropped;
            totalBytes = total;
        }
    }
    
    /**
     * Milliseconds from System.nanoTime, so deadlines ignore wall-clock changes.
     */
    private long now() {
        return System.nanoTime() / 1000000;
    }
    
    /**
     * Advances the timed states, possibly several in one call (0 to 1 falls straight through to
     * sampling), and says whether this call may take a sample.
     */
    private boolean shouldAdapt(QosStats qos) {
        
        long n = now();
        
        if (state == 0 && n >= stateDeadline) {
            // Resume after initial stop
            state = 1;
        }
        
        if (state == 3 && n >= stateDeadline) {
            // record baseline qos
            baselineQos = (CompositeQos.SecondaryQos)qos.clone();
            state = 4;
            long waitingBytes = (baselineQos.totalBytes() - baselineQos.droppedBytes() - baselineQos.outgoingBytes());
        }
        
        // Leaves state 4 once everything counted as total at the baseline, plus 204,800 more
        // bytes, has been sent or dropped; e.g. a baseline total of 5,000,000 needs outgoing +
        // dropped >= 5,204,800.
        if (state == 4 && qos.outgoingBytes() + qos.droppedBytes() >= baselineQos.totalBytes() + 200 * 1024) {
            // Adjust has finished
            long waitingBytes = (baselineQos.totalBytes() - baselineQos.droppedBytes() - baselineQos.outgoingBytes());
            baselineQos = null;
            state = 5;
            stateDeadline = n + 1000 * 10;
        }
        
        if (state == 5 && n >= stateDeadline) {
            state = 1;
        }
        
        return state == 1 || state == 2;
    }
    
    /**
     * Share of newly counted bytes that was sent between the oldest and newest sample, e.g. out
     * 1,000,000 to 1,750,000 against total 1,000,000 to 2,000,000 gives 0.75. Zero growth in total
     * gives NaN, which fails both threshold tests, or Infinity when bytes were sent, which counts
     * as high.
     */
    private float computeOutRate(LinkedList<SampleRecord> records) {
        
        SampleRecord last = records.getLast();
        SampleRecord first = records.getFirst();
        
        long sentBytes = last.outBytes - first.outBytes;
        long totalBytes = last.totalBytes - first.totalBytes;
        
        float rate = (float)sentBytes/(float)totalBytes;
        
        return rate;
    }
    
    
    /**
     * Sums, per sample, the bytes counted but neither sent nor dropped; e.g. total 1000, out 900,
     * dropped 50 adds 50.
     */
    private long countWaitingBytes(LinkedList<SampleRecord> records) {
        long count = 0;
        
        Iterator<BitrateAdapter.SampleRecord> i = records.iterator();
        while (i.hasNext()) {
            SampleRecord c = (SampleRecord)i.next();
            long waitingBytes = c.totalBytes - c.outBytes - c.dropBytes;
            // if is negative, ignore it
            if (waitingBytes > 0)
                count += waitingBytes;
        }
        
        return count;
    }
    
    private float upperThreshold() {
        return 1.0f;
    }
    
    private float lowerThreshold() {
        return 0.75f;
    }
    
    /**
     * At least 1.0 adds 50,000; at most 0.4 subtracts 200,000; below 0.6 subtracts 100,000; up to
     * 0.75 subtracts 50,000; anything between 0.75 and 1.0 gives 0.
     */
    private int bitrateDelta(float outRate) {
        int bitrate = 0;
        
        if (outRate >= upperThreshold()) {
            bitrate = 50000; // 50 Kbps
            
        } else if (outRate <= lowerThreshold()) {
            if (outRate <= 0.4)
                bitrate = -200000; // 200 Kbps
            else if (outRate < 0.6)
                bitrate = -100000; // 100 Kbps
            else
                bitrate = -50000; // 50 Kbps
        }
        
        return bitrate;
    }
    
    /**
     * Feeds one QoS sample and returns the bitrate to use; stableBitrate comes back unchanged
     * while paused or until the window holds 15 samples.
     */
    public int updateBitrate(QosStats qos) {
        
        synchronized (this) {
    
            if (!shouldAdapt(qos))
                return stableBitrate;
    
            SampleRecord r = new SampleRecord(qos.outgoingBytes(), qos.droppedBytes(), qos.totalBytes());
            records.addLast(r);
    
            // Records are not cleared on a change, so after a pause the window resumes with
            // samples taken before it.
            if (records.size() > 15)
                records.removeFirst();
    
            if (records.size() < 15)
                return stableBitrate;
    
            float outRate = computeOutRate(records);
    
            if (outRate >= upperThreshold()) {
                // Increases need every sample in the window to have no bytes waiting.
                long waitingBytes = countWaitingBytes(records);
                int useBitrate = currentBitrate + bitrateDelta(outRate);
                // At the maximum, useBitrate equals currentBitrate and the event is dropped to
                // state 1.
                useBitrate = Math.min(useBitrate, bitrateRange.second);
                if (useBitrate != currentBitrate && waitingBytes == 0) {
                    if (state == 2) { // event triggered before
                        // Check last event
                        if (lastRate >= upperThreshold()) {
                            // Make adjustment
                            stableBitrate = useBitrate;
                            state = 3;
                            stateDeadline = now() + 1000 * 2; // Delay for two second
                        } else {
                            // Ignore
                            state = 1;
                        }
                    } else {
                        // A first high event only arms state 2; the next call confirms or drops
                        // it.
                        lastRate = outRate;
                        state = 2;
                    }
                } else {
                    // bitrate unchanged or bytes still waiting: ignore event
                    state = 1;
                }
    
            } else if (outRate <= lowerThreshold()) {
                int useBitrate = currentBitrate + bitrateDelta(outRate);
                // At the minimum no branch below runs, and state is left as it was.
                useBitrate = Math.max(useBitrate, bitrateRange.first);
                if (useBitrate != currentBitrate) {
                    if (state == 2) { // event triggered before
                        // Check last event
                        if (lastRate <= lowerThreshold()) {
                            // Make adjustment
                            stableBitrate = useBitrate;
                            state = 3;
                            stateDeadline = now() + 1000 * 2; // Delay for two second
                        } else {
                            // Ignore
                            state = 1;
                        }
                    } else {
                        lastRate = outRate;
                        state = 2;
                    }
                }
    
            } else {
                // nothing to do
                state = 1;
            }
        }
        
        return stableBitrate;
    }
    
    /**
     * Sets both the base and the returned bitrate and clears the window, so 15 fresh samples are
     * needed before the next decision; state is left untouched.
     */
    public void setBitrate(int br) {
        
        synchronized (this) {
            currentBitrate = br;
            stableBitrate = br;
            records.clear();
        }
    } 

}
