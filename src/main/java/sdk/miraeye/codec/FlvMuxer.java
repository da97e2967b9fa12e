/*
 * Muxes encoder output into FLV tags for an FlvSink. onOutput reads the flags (8 audio, 0x10
 * video, 2 codec config, 1 key frame), sends the FLV header on the first call, takes a base time
 * from the first non-config buffer and rebases every timestamp to it. writeAudio and writeVideo
 * store codec config as config tags and turn data into tag bodies; video input is split into NAL
 * units to build the AVC decoder configuration and samples. When both tracks are enabled, tags
 * wait in two queues that drainQueues merges in timestamp order. A track that has been silent for
 * 500 ms of wall time makes the other track flush its queue and send directly.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import sdk.miraeye.avc.DecoderConfig;
import sdk.miraeye.avc.NalDecoder;
import sdk.miraeye.avc.NalUnit;
import sdk.miraeye.avc.SampleWriter;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.AudioTagBuilder;
import sdk.miraeye.flv.AudioTagHeader;
import sdk.miraeye.flv.FlvHeader;
import sdk.miraeye.flv.FlvTagHeader;
import sdk.miraeye.flv.VideoTagBuilder;

public class FlvMuxer implements EncoderSink {

    /**
     * Receives the FLV header on the first output, then tags in merged order.
     */
    public interface FlvSink {
        void onMetadata(FlvHeader header);
        void onAudioTag(FlvTagHeader header, AudioTagHeader type, byte[] buffer);
        /**
         * For video tags the data header type is AudioDataHeader, which carries frame type, codec
         * id, AVC packet type and composition time.
         */
        void onVideoTag(FlvTagHeader header, AudioDataHeader type, byte[] buffer);
        void onEnd();
    }

    /**
     * An audio tag held in audioQueue until drainQueues can order it against video.
     */
    private class AudioEntry {
        public FlvTagHeader tagHeader;
        public AudioTagHeader dataHeader;
        public byte[] tagData;

        public AudioEntry(FlvTagHeader tagHeader, AudioTagHeader dataHeader, byte[] tagData) {
            this.tagHeader = tagHeader;
            this.dataHeader = dataHeader;
            this.tagData = tagData;
        }
    }

    private class VideoEntry {
        public FlvTagHeader tagHeader;
        public AudioDataHeader dataHeader;
        public byte[] tagData;

        public VideoEntry(FlvTagHeader tagHeader, AudioDataHeader dataHeader, byte[] tagData) {
            this.tagHeader = tagHeader;
            this.dataHeader = dataHeader;
            this.tagData = tagData;
        }
    }

    /**
     * Encoded config tag body built from the first audio config buffer; audio data that arrives
     * before it is dropped.
     */
    private byte[] audioConfig;
    private FlvSink output = null;
    /**
     * Starts at 0 so the first audio data tag is preceded by the config tag.
     */
    private long metadataCountdown = 0;
    /**
     * Stays -1 until a non-config buffer arrives; 0 is also treated as unset, so a first timestamp
     * of 0 lets the next non-config buffer set the base.
     */
    private long baseTime = -1;
    private boolean hasAudio = true, hasVideo = true, started = false;
    private byte[] videoConfig;

    /**
     * Timestamps of the last tag of each track actually handed to output; a tag older than the
     * other track's value is dropped, so output timestamps never go backwards across tracks.
     */
    private long lastVideoTime = 0;
    private long lastAudioTime = 0;

    /**
     * Wall-clock time of the last buffer on each track, compared against 500 ms to detect a
     * stalled track.
     */
    private long lastVideoWallTime = 0;
    private long lastAudioWallTime = 0;

    private boolean videoFlushing = false;
    private boolean audioFlushing = false;


    /**
     * Created only when both tracks are enabled; when null, tags go straight to output.
     */
    private Queue<AudioEntry> audioQueue;
    private Queue<VideoEntry> videoQueue;

    public FlvMuxer(FlvSink output) {
        this(output, true, true);
    }

    public FlvMuxer(FlvSink output, boolean hasVideo, boolean hasAudio) {
        this.output = output;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;

        if (hasAudio && hasVideo) {
            audioQueue = new LinkedBlockingQueue<>();
            videoQueue = new LinkedBlockingQueue<>();
        }
    }

    @Override
    public void onOutput(MediaFormat format, int flags, long time, long compositionTime, byte[] data) {
        if (!started) {
            synchronized(this) {
                started = true;
                output.onMetadata(new FlvHeader(hasAudio, hasVideo));
            }
            lastAudioWallTime = lastVideoWallTime = System.currentTimeMillis();
        }
        // Example: with baseTime -1, the first video data at 5000 sets the base to 5000, so a
        // later buffer at 5040 becomes tag time 40; config buffers before that take time =
        // baseTime and map to 0.
        if (baseTime == -1 || baseTime == 0) {
            // 2: codec config
            if ((flags & 2) == 0) {
                synchronized(this) {
                    baseTime = time;
                    if (baseTime == -1)
                        baseTime = 0;
                }
            } else
                time = baseTime;
        }
        try {
            // Clamping keeps rebased times non-negative for buffers older than the base.
            if (time < baseTime)
                time = baseTime;
            // 8: audio, 0x10: video
            if ((flags & 8) != 0) {
                writeAudio(format, flags, time - baseTime, data);
            }
            else if ((flags & 0x10) != 0) {
                writeVideo(format, flags, time - baseTime, compositionTime, data);
            }
        }
        catch (IOException e) {
        }
    }

    @Override
    public void onEnd() {
        synchronized (this) {
            output.onEnd();
        }
    }

    /**
     * Repeatedly emits whichever queue head is earlier, with video first on ties, and stops once
     * either queue is empty so the rest waits for the other track. Example: audio 0, 23, 46 and
     * video 0, 40 give video 0, audio 0, audio 23, video 40, which leaves audio 46 queued.
     */
    private void drainQueues() {
        if (audioQueue == null || videoQueue == null) return;
        AudioEntry audioCacheHead = audioQueue.peek();
        VideoEntry videoCacheHead = videoQueue.peek();

        while (audioCacheHead != null && videoCacheHead != null) {
            long firstAudioCacheTime = audioCacheHead.tagHeader.getTimestamp();
            long firstVideoCacheTime = videoCacheHead.tagHeader.getTimestamp();
            if (firstAudioCacheTime < firstVideoCacheTime) {
                audioQueue.remove();
                // A head older than the last video sent is discarded; this can happen after a
                // flush has run ahead.
                if (firstAudioCacheTime >= lastVideoTime) {
                    lastAudioTime = firstAudioCacheTime;
                    output.onAudioTag(audioCacheHead.tagHeader, audioCacheHead.dataHeader, audioCacheHead.tagData);
                } else {
                    Log.w(getClass().getSimpleName(),
                            "drop audio frame" + firstAudioCacheTime + ", lastVideoOutputTime" + lastVideoTime);
                }
                audioCacheHead = audioQueue.peek();
            } else {
                videoQueue.remove();
                if (firstVideoCacheTime >= lastAudioTime) {
                    lastVideoTime = firstVideoCacheTime;
                    output.onVideoTag(videoCacheHead.tagHeader, videoCacheHead.dataHeader, videoCacheHead.tagData);
                } else {
                    Log.w(getClass().getSimpleName(),
                            "drop video frame" + firstVideoCacheTime + ", lastAudioOutputTime" + lastAudioTime);
                }
                videoCacheHead = videoQueue.peek();
            }
        }
    }

    /**
     * Under the lock, records this wall time, merges queued tags unless already flushing, and, if
     * video has been silent for 500 ms, empties audioQueue straight to output and sets
     * audioFlushing so sendAudioTag skips the queue. Example: video last seen at 1000 ms and audio
     * at 1600 ms gives 600, so audio flushes.
     */
    private void writeAudio(MediaFormat format, int flags, long time, byte[] data) throws IOException {
        long currentTime = System.currentTimeMillis();
        synchronized (this) {
            lastAudioWallTime = currentTime;
            if (!audioFlushing) {
                drainQueues();
            }
            if ((currentTime - lastVideoWallTime >= 500)) {
                audioFlushing = true;
                if(audioQueue != null) {
                    while (!audioQueue.isEmpty()) {
                        AudioEntry cacheData = audioQueue.peek();
                        audioQueue.remove();
                        lastAudioTime = cacheData.tagHeader.getTimestamp();
                        output.onAudioTag(cacheData.tagHeader, cacheData.dataHeader, cacheData.tagData);
                    }
                }
            } else {
                audioFlushing = false;
            }
        }
        // Only the first audio config is kept; later config buffers, and data arriving before any
        // config, fall through both branches.
        if ((flags & 2) != 0 && audioConfig == null) {
            AudioTagHeader header = new AudioTagHeader(0);
            byte[] config = new AudioTagBuilder(header, data).encode();
            this.audioConfig = config;
        }
        else if (audioConfig != null) {
            AudioTagHeader header = new AudioTagHeader(1);
            byte[] audioData = new AudioTagBuilder(header, data).encode();
            synchronized(this) {
                // Checked before the data tag, so a due config tag goes ahead of it with the same
                // timestamp.
                sendMetadataIfDue(time);
                // 8: FLV audio tag
                FlvTagHeader tagHeader = new FlvTagHeader(8, time, audioData.length);
                sendAudioTag(tagHeader, header, audioData);
            }
        }
    }

    /**
     * Mirrors writeAudio for video, except that every config buffer replaces videoConfig, so after
     * a reconfigure the new SPS and PPS are used from then on.
     */
    private void writeVideo(MediaFormat format, int flags, long time, long compositionTime, byte[] data) throws IOException {
        long currentTime = System.currentTimeMillis();
        synchronized (this) {
            lastVideoWallTime = currentTime;
            if(!videoFlushing) {
                drainQueues();
            }
            if ((currentTime - lastAudioWallTime >= 500)) {
                videoFlushing = true;
                if(videoQueue != null) {
                    while (!videoQueue.isEmpty()) {
                        VideoEntry cacheData = videoQueue.peek();
                        videoQueue.remove();
                        lastVideoTime = cacheData.tagHeader.getTimestamp();
                        output.onVideoTag(cacheData.tagHeader, cacheData.dataHeader, cacheData.tagData);
                    }
                }
            } else {
                videoFlushing = false;
            }
        }
        if ((flags & 2) != 0) {
            AudioDataHeader header = new AudioDataHeader();
            byte[] config = buildAvcConfig(data, header);
            this.videoConfig = config;
        }
        else if (videoConfig != null) {
            AudioDataHeader header = new AudioDataHeader();
            FlvTagHeader tagHeader;
            // Built outside the lock; throws IOException when the SampleWriter ends up with no
            // samples.
            byte[] videoData = buildVideoTag(flags, time, compositionTime, data, header);
            synchronized(this) {
                // 1: key frame; 9: FLV video tag
                if ((flags & 1) != 0) {
                    // Every key frame is preceded by the stored config tag at the same timestamp.
                    tagHeader = new FlvTagHeader(9, time, videoConfig.length);
                    AudioDataHeader dataHeader = new AudioDataHeader(1, 0, 0);
                    sendVideoTag(tagHeader, dataHeader, videoConfig);
                }
                tagHeader = new FlvTagHeader(9, time, videoData.length);
                sendVideoTag(tagHeader, header, videoData);
            }
        }
    }


    /**
     * Drops the tag if it is older than the last video tag sent, sends it directly when there is
     * no queue or audio is flushing, and otherwise queues it for drainQueues.
     */
    private void sendAudioTag(FlvTagHeader header, AudioTagHeader type, byte[] buffer) {
        if (lastVideoTime > header.getTimestamp()) {
            Log.w(getClass().getSimpleName(),
                    "on audio tag too late, drop it. this frame time:" + header.getTimestamp() + ", last  video time:" + lastVideoTime);
        } else if (audioQueue == null || audioFlushing) {
            lastAudioTime = header.getTimestamp();
            output.onAudioTag(header, type, buffer);
        } else {
            audioQueue.offer(new AudioEntry(header, type, buffer));
        }
    }

    private void sendVideoTag(FlvTagHeader header, AudioDataHeader type, byte[] buffer) {
        if (lastAudioTime > header.getTimestamp()) {
            Log.w(getClass().getSimpleName(),
                    "on video tag too late, drop it. this frame time:" + header.getTimestamp() + ", last  audio time:" + lastAudioTime);
        } else if (videoQueue == null || videoFlushing) {
            lastVideoTime = header.getTimestamp();
            output.onVideoTag(header, type, buffer);
        } else {
            videoQueue.offer(new VideoEntry(header, type, buffer));
        }
    }

    /**
     * Splits the config buffer into NAL units, keeping the last SPS (type 7) and PPS (type 8), and
     * wraps them in a decoder configuration record with a length size of 4; bytes 1 to 3 of the
     * SPS supply profile, compatibility and level.
     */
    private byte[] buildAvcConfig(byte[] data, AudioDataHeader header) throws IOException {
        byte[] sps = null, pps = null;
        NalDecoder stream = new NalDecoder();
        stream.decode(data, true);
        while (stream.count() != 0) {
            NalUnit nalu = stream.nextUnit();
            switch (nalu.nalType()) {
                case 7: // SPS
                    sps = nalu.getData();
                    break;
                case 8: // PPS
                    pps = nalu.getData();
                    break;
                default:
                    break;
            }
        }
        // A missing SPS or PPS throws before videoConfig changes, so the previous config stays in
        // use.
        if (sps == null || pps == null) {
            throw new IOException();
        }
        DecoderConfig record = new DecoderConfig();
        record.setConfigurationVersion(1);
        record.setProfileIndicator(sps[1] & 0xff);
        record.setProfileCompatibility(sps[2] & 0xff);
        record.setLevelIndicator(sps[3] & 0xff);
        record.setLengthSize(4);
        record.setSps(sps);
        record.setPps(pps);
        header.setFrameType(1);
        header.setCodecId(7); // AVC
        header.setAvcPacketType(0);
        header.setCompositionTime(0);
        return new VideoTagBuilder(header, record.encode()).encode();
    }

    /**
     * Packs every NAL unit of the buffer into one sample. The frame type is 1 for key frames and 2
     * otherwise, the packet type is 1, and the composition time is the pts minus dts passed in.
     */
    private byte[] buildVideoTag(int flags, long time, long compositionTime, byte[] data, AudioDataHeader header) throws IOException {
        NalDecoder stream = new NalDecoder();
        stream.decode(data, true);
        SampleWriter sample = new SampleWriter();
        while (stream.count() != 0) {
            NalUnit nalu = stream.nextUnit();
            sample.addNalu(nalu);
        }
        if (sample.sampleCount() == 0) {
            throw new IOException();
        }
        if ((flags & 1) == 0) {
            header.setFrameType(2);
        }
        else {
            header.setFrameType(1);
        }
        header.setCodecId(7); // AVC
        header.setAvcPacketType(1);
        header.setCompositionTime(compositionTime);
        return new VideoTagBuilder(header, sample.encode()).encode();
    }

    // Resends the audio config tag every 20 audio tags.
    private void sendMetadataIfDue(long time) {
        // Post-decrement: the first data tag sees 0 and sends the config, then 20 calls count down
        // from 20, so the config goes out with the 1st, 22nd and 43rd data tags and so on.
        if (metadataCountdown-- == 0) {
            metadataCountdown = 20;
            FlvTagHeader tagHeader = new FlvTagHeader(8, time, audioConfig.length);
            AudioTagHeader dataHeader = new AudioTagHeader(0);
            sendAudioTag(tagHeader, dataHeader, audioConfig);
        }
    }
}
