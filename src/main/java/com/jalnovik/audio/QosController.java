/*
 * Adjusts the video bitrate from periodic network quality samples, through one shared instance
 * created on first use. Callers register one or two recorders with a starting bitrate, and each
 * registration marks the adapter for a rebuild. Each adjustBitrate call either rebuilds the
 * adapter or, at most once per second, logs throughput, asks the adapter for a rate and offers
 * that rate to every registered recorder. After a rebuild, currentBitrate follows only rates that
 * a recorder accepted.
 */
package com.jalnovik.audio;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.video.VideoStreamRecorder;
import sdk.miraeye.net.BitrateAdapter;
import sdk.miraeye.net.QosStats;

public class QosController {

    static QosController instance = null;
    /**
     * Starting rate from the latest setter call; the next adjustBitrate copies it into
     * currentBitrate and a new adapter.
     */
    private int bitrate;
    private VideoStreamRecorder videoRecorder;
    private VideoStreamRecorder videoRendererRecorder;
    private QosStats lastQos = null;
    private BitrateAdapter bitrateAdjuster;
    private int currentBitrate = 0;
    /**
     * Starts true, so the first adjustBitrate call only sets up the adapter.
     */
    private boolean needsReset = true;
    /**
     * Time in milliseconds of the last rebuild or adjustment, used to allow one adjustment per
     * second.
     */
    private long lastAdjustTime = 0;

    public static QosController getInstance() {
        if (instance == null) {
            instance = new QosController();
        }
        return instance;
    }

    public void reset(){
        // Keeps the stored starting rate, so the next adjustBitrate drops any adapted rate and
        // restarts from it.
        needsReset = true;
        Logger.log("QosController", "reset,bitrate:unknow");
    }

    public void setVideoRecorder(VideoStreamRecorder recorder, int initBitrate){
        videoRecorder = recorder;
        bitrate = initBitrate;
        needsReset = true;
        Logger.log("QosController", "reset,bitrate:%d",  initBitrate);
    }

    public void setVideoRendererRecorder(VideoStreamRecorder recorder, int initBitrate){

        videoRendererRecorder = recorder;
        bitrate = initBitrate;
        needsReset = true;
        Logger.log("QosController", "reset,bitrate:%d",  initBitrate);
    }

    public int getBitrate(){

        return currentBitrate;
    }

    public boolean adjustBitrate(QosStats allQos, QosStats videoQos){

        if (needsReset){
            // A rebuild call neither logs nor adjusts, and it restarts the one-second window.
            bitrateAdjuster = new BitrateAdapter(bitrate, 200000, 800000);
            needsReset = false;
            currentBitrate = bitrate;
            lastAdjustTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastAdjustTime >= 1000) {

            logQosStats(allQos, videoQos);

            int newBitrate = bitrateAdjuster.updateBitrate(videoQos);

            // If both recorders accept, the second log line reads newBitrate->newBitrate because
            // currentBitrate has already moved.
            if (newBitrate != currentBitrate) {

                if (videoRecorder != null) {

                    boolean result = videoRecorder.setBitrate(newBitrate);

                    // If the rate is refused, the adapter and currentBitrate keep their old rate.
                    if (result) {

                        Logger.log("QosController", "bitrate should changed,%d->%d", currentBitrate, newBitrate);
                        bitrateAdjuster.setBitrate(newBitrate);
                        currentBitrate = newBitrate;
                    }
                }

                if (videoRendererRecorder != null) {

                    boolean result = videoRendererRecorder.setBitrate(newBitrate);
                    if (result) {

                        Logger.log("QosController", "bitrate should changed,%d->%d", currentBitrate, newBitrate);
                        bitrateAdjuster.setBitrate(newBitrate);
                        currentBitrate = newBitrate;
                    }
                }
            }
            // Set even when nothing changed, so the next attempt waits another full second.
            lastAdjustTime = System.currentTimeMillis();
        }

        // For example, 720000 returns true and 719999 returns false, even on calls that skipped
        // adjustment.
        if (currentBitrate >= 720 * 1000){

            return true;
        }

        return false;
    }

    // Logs throughput since the previous snapshot; the first call only stores a snapshot.
    private void logQosStats(QosStats allQos, QosStats videoQos){

        if (lastQos == null) {
            lastQos = (QosStats) allQos.clone();
        } else {
            QosStats allQosStat = allQos;
            StringBuilder sb = new StringBuilder();
            sb.append("rtt:").append(allQosStat.roundTripTime());

            long elapseMs = allQosStat.timestamp() - lastQos.timestamp();
            // When no time has elapsed, the baseline is not replaced, so the next call measures
            // from the same older snapshot.
            if (elapseMs > 0) {

                // The math runs in integer arithmetic before widening to float, so 1500 bytes over
                // 1000 ms gives 1.0.
                float inBps = (allQosStat.incomingBytes() - lastQos.incomingBytes()) * 1000L / 1024L / elapseMs;
                float outBps = (allQosStat.outgoingBytes() - lastQos.outgoingBytes()) * 1000L / 1024L / elapseMs;
                float droppedBps = (allQosStat.droppedBytes() - lastQos.droppedBytes()) * 1000L / 1024L / elapseMs;

                sb.append(", elapse " + elapseMs + " ms");
                sb.append(",curBitrate " + currentBitrate);
                sb.append(", in ").append(inBps).append(" KB/S");
                sb.append(", out ").append(outBps).append(" KB/S");
                sb.append(", dropped ").append(droppedBps).append(" KB/S");
                sb.append(", total dropped bytes:").append(allQosStat.droppedBytes());

                QosStats videoQosStat = videoQos;
                // Packets neither sent nor dropped, for example 50 - 40 - 3 = 7.
                sb.append(", waiting video packets:").append(videoQosStat.totalPackets() - videoQosStat.outgoingPackets() - videoQosStat.droppedPackets());

                Logger.log("QosController", sb.toString());

                lastQos = (QosStats) allQos.clone();
            }
        }
    }
}
