/*
 * Runs a MediaCodec encoder on its own worker thread and feeds each encoded buffer to an
 * EncoderSink. configure sets up the codec and then starts the worker, which starts the codec.
 * encodeFrame and updateBitrate put entries on a bounded queue that only the worker drains. A
 * reset entry from updateBitrate makes the worker end the current stream, then rebuild the codec
 * with the changed format. stop and cancel end the worker loop and wait for it to end before
 * releasing the codec. After the loop the worker calls sink.onEnd.
 */
package sdk.miraeye.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class HardwareMediaEncoder extends EncoderBase implements Runnable
{
    private MediaCodec codec;
    private MediaFormat format;
    private StatsLogger log;
    /**
     * Passes frames and reset markers from callers to the worker in FIFO order, so frames already
     * queued are encoded before a later bitrate change takes effect.
     */
    private BlockingQueue<InputFrame> queue;
    private EncoderSink sink;
    /**
     * Stays 0 for a mime that is neither audio nor video; otherwise its bits never overlap the
     * three flag bits kept in output.
     */
    private int streamType;
    private Thread thread;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Created only for video, so audio frames are never dropped by rate limiting.
     */
    private FrameRateGate limiter;
    private boolean running;
    /**
     * Presentation time in microseconds of the last queued input buffer, used to keep consecutive
     * timestamps distinct.
     */
    private long lastFrameTime;
    /**
     * Last bitrate a codec was configured with, restored into the format when reconfiguring with a
     * new one fails.
     */
    private int bitrate;

    public HardwareMediaEncoder(EncoderSink sink)
    {
        this.running = true;
        this.streamType = 0;
        this.sink = sink;
        // Bounded to 100 entries: encodeFrame and updateBitrate block while the worker is that far
        // behind.
        this.queue = new LinkedBlockingQueue<>(100);
        bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public void configure(MediaFormat format) throws IOException
    {
        // Same object as the caller's format, so the color format, profile and level set below
        // also change the caller's MediaFormat.
        this.format = format;
        String mime = this.format.getString(MediaFormat.KEY_MIME);
        log = new StatsLogger(mime);

        // stream type bits are combined with the output buffer flags
        if(mime.startsWith("audio"))
            streamType = 8;
        else if(mime.startsWith("video"))
            streamType = 16;

        codec = MediaCodec.createEncoderByType(mime);
        if(streamType == 16)
        {
            // Gets 0 when the encoder lists none of the accepted YUV420 formats, or -1 when no
            // encoder matches the mime.
            int colorFormat = selectColorFormat(mime);

            this.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

            // Reads the frame rate from the format so the gate can thin incoming frames.
            limiter = new FrameRateGate(this.format.getInteger(MediaFormat.KEY_FRAME_RATE));

            // AVC baseline profile, level 3.1
            this.format.setInteger(MediaFormat.KEY_PROFILE, 1);
            this.format.setInteger(MediaFormat.KEY_LEVEL, 512);

            log.addEntry("colorFormat", Integer.toString(getCount()));
            log.addEntry("sdk ver", Build.VERSION.RELEASE);
            log.addEntry("manufacturer", android.os.Build.MANUFACTURER);
            log.addEntry("model", Build.MODEL);
            log.addEntry("format", this.format.toString());
            log.addEntry("analyzer", analyzer.getReport());
        }
        else
        {
            log.addEntry("format", this.format.toString());
        }
        try
        {
            // On failure no worker is started and thread stays null.
            codec.configure(this.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e)
        {
            throw new IOException(); 
        }
        bitrate = this.format.getInteger(MediaFormat.KEY_BIT_RATE);
        // Started only after configure succeeds, because run uses codec at once.
        thread = new Thread(this, "HardwareMediaEncoder");
        thread.start();
    }

    @Override
    public void updateBitrate(MediaFormat format) throws IOException {
        boolean ready = false;
        // Only video streams take a new bitrate, and only in 1..3200000; for example 0 or 4000000
        // is ignored and nothing is queued.
        if(streamType == 16 && format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            int dataBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            if (dataBitrate > 0 && dataBitrate <= 3200000) {
                this.format.setInteger(MediaFormat.KEY_BIT_RATE, dataBitrate);
                ready = true;
            }
        }
        if (ready) {
            try {
                // Reset marker with null data; the worker checks isReset before reading data.
                queue.put(new InputFrame(0, null, true));
            } catch (InterruptedException e) {
                throw new IOException("send msg to queue failed");
            }
        }
    }

    @Override
    public int getCount()
    {
        return analyzer.getCount();
    }

    @Override
    public void encodeFrame(long timestamp, byte[] data)
    {
        // Audio has no limiter, so every audio frame is queued; video frames are queued only when
        // the gate allows.
        if((limiter == null) || limiter.shouldEmit())
        {
            try
            {
                // Blocks while the queue holds 100 entries; if interrupted, this frame is dropped.
                queue.put(new InputFrame(timestamp, data));
            }
            catch(InterruptedException ex)
            {
            }
        }
    }

    @Override
    public void stop()
    {
        // The worker rechecks running at least every 10 ms of polling, and clear discards any
        // pending frames and reset markers.
        running = false;
        queue.clear();
        // The codec is released only after the worker has stopped, since the worker still calls
        // codec.stop on exit.
        joinUntilEnded(thread);
        if(codec != null)
        {
            codec.release();
            codec = null;
        }
    }

    @Override
    public void cancel()
    {
        // thread is null when configure never got as far as starting the worker.
        if(thread != null)
        {
            running = false;
            queue.clear();
            // Interrupts the worker so a blocking codec or queue wait returns sooner.
            thread.interrupt();
            joinUntilEnded(thread);
        }
        if(codec != null)
        {
            codec.release();
            codec = null;
        }
    }

    @Override
    public void run()
    {
        codec.start();

        // Cached buffer arrays, refreshed whenever the codec is rebuilt or reports changed
        // buffers.
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        while(running)
        {
            try
            {
                // Waits at most 10 ms (10000 microseconds) so a cleared running flag is seen soon.
                InputFrame inputFrame = queue.poll(10000, TimeUnit.MICROSECONDS);
                if(inputFrame == null)
                    continue;

                if(inputFrame.isReset()) {
                    flush();
                    // flush sets codec to null when it could not rebuild the encoder, which ends
                    // the worker.
                    if (codec == null)
                        break;
                    codecInputBuffers = codec.getInputBuffers();
                    codecOutputBuffers = codec.getOutputBuffers();
                    continue;
                }

                int codecInputBufferIndex = codec.dequeueInputBuffer(10000);

                int input = 0;
                int dataSize = inputFrame.getData().length;
                // Splits a frame over as many input buffers as it needs; if none frees within 10
                // ms, the frame's remaining bytes are not queued.
                while(codecInputBufferIndex >= 0)
                {
                    ByteBuffer codecInputBuffer = codecInputBuffers[codecInputBufferIndex];
                    // For example, 150000 bytes with a buffer limit of 100000 go in as 100000 then
                    // 50000.
                    int remaining = Math.min(dataSize - input, codecInputBuffer.limit());
                    ((Buffer) codecInputBuffer).clear();
                    codecInputBuffer.put(inputFrame.getData(), input, remaining);
                    input += remaining;

                    // Converts the frame's millisecond timestamp to microseconds; a second chunk
                    // of a 40 ms frame would also get 40000, so it is bumped to 40001.
                    long timestamp = 1000 * inputFrame.getTimestamp();
                    if(timestamp == lastFrameTime)
                        timestamp++;
                    lastFrameTime = timestamp;
                    
                    codec.queueInputBuffer(codecInputBufferIndex, 0, remaining, timestamp, 0);

                    if(input == dataSize)
                        break;
                    codecInputBufferIndex = codec.dequeueInputBuffer(10000);
                }

                // Timeout 0 drains every ready output buffer without waiting.
                int codecOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                while(codecOutputBufferIndex >= 0)
                {
                    ByteBuffer codecOutputBuffer = codecOutputBuffers[codecOutputBufferIndex];
                    byte[] outData = new byte[bufferInfo.size];
                    ((Buffer) codecOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    ((Buffer) codecOutputBuffer).position(bufferInfo.offset);
                    codecOutputBuffer.get(outData);
                    // Released after copying so the codec can reuse the buffer.
                    codec.releaseOutputBuffer(codecOutputBufferIndex, false);

                    if(sink != null)
                    {
                        // only keep 3 bits(Key frame,EOS,Codec Config)
                        bufferInfo.flags &= 0x07;
                        // For example, a video key frame gives 16 | 1 = 17 and audio codec config
                        // gives 8 | 2 = 10; the timestamp goes back to milliseconds.
                        sink.onOutput(format, streamType | bufferInfo.flags, bufferInfo.presentationTimeUs / 1000, 0, outData);
                    }

                    codecOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                }
                // Both cases refetch the output buffer array so later indices point into the
                // current one.
                if(codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                else if(codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
            }
            catch(InterruptedException ex)
            {
            }
        }
        // send streamEnd
        sink.onEnd();
        // codec is null here only when flush failed to rebuild it.
        if (codec != null)
            codec.stop();
    }

    /**
     * Ends the stream with an end-of-stream input, passes remaining output to the sink, then
     * replaces the codec with a new one configured from the updated format. Up to two configure
     * attempts are made. On failure, codec becomes null and running becomes false.
     */
    private void flush() {
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        // put end of stream flag
        int codecInputBufferIndex = codec.dequeueInputBuffer(10000);
        // If no input buffer frees within 10 ms, no end-of-stream is queued, and the drain below
        // ends at its first 10 ms timeout.
        if(codecInputBufferIndex >= 0) {
            ByteBuffer codecInputBuffer = codecInputBuffers[codecInputBufferIndex];
            ((Buffer) codecInputBuffer).clear();
            codec.queueInputBuffer(codecInputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // wait for end of stream flag
        int codecOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        // Stops at the end-of-stream flag or when no output arrives within 10 ms.
        while (codecOutputBufferIndex >= 0) {
            ByteBuffer codecOutputBuffer = codecOutputBuffers[codecOutputBufferIndex];
            byte[] outData = null;
            // Empty buffers, such as a bare end-of-stream buffer, are released but not sent to the
            // sink.
            if (bufferInfo.size > 0) {
                outData = new byte[bufferInfo.size];
                ((Buffer) codecOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                ((Buffer) codecOutputBuffer).position(bufferInfo.offset);
                codecOutputBuffer.get(outData);
                Log.w(getClass().getSimpleName(), "flush one frame from queue");
            }
            codec.releaseOutputBuffer(codecOutputBufferIndex, false);
            if (sink != null && outData != null) {
                // only keep 3 bits(Key frame,EOS,Codec Config)
                bufferInfo.flags &= 0x07;
                sink.onOutput(format, streamType | bufferInfo.flags, bufferInfo.presentationTimeUs / 1000, 0, outData);
            }
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.w(getClass().getSimpleName(), "get end of stream from queue");
                break;
            }
            codecOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        }
        codec.stop();
        // try configure two times
        for (int i = 0; i < 2; i++) {
            // First pass releases the stopped codec, second pass the one whose configure failed.
            codec.release();
            try {
                codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            } catch (IOException e) {
                e.printStackTrace();
                codec = null;
                running = false;
                return;
            }
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                // bitrate is updated only after configure and start both succeed.
                bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                Log.w(getClass().getSimpleName(), "current real bitrate:" + bitrate);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the last working bitrate for the retry: if 1500000 worked and
                // 3000000 is rejected, the second attempt uses 1500000.
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                // A second failure leaves no codec and ends the worker loop.
                if (i == 1) {
                    codec.release();
                    codec = null;
                    running = false;
                }
            }
        }
    }

    /**
     * Returns the first encoder in the codec list that supports the mime, compared
     * case-insensitively, or null when none does.
     */
    private static MediaCodecInfo findEncoder(String mimeType)
    {
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(!codecInfo.isEncoder())
                continue;
            for(String type : codecInfo.getSupportedTypes())
            {
                if(type.equalsIgnoreCase(mimeType))
                    return codecInfo;
            }
        }
        return null;
    }

    /**
     * Picks the first entry in the encoder's own color format list that isSupportedColorFormat
     * accepts, so the encoder's order decides between accepted formats.
     */
    private int selectColorFormat(String mimeType)
    {
        MediaCodecInfo codecInfo = findEncoder(mimeType);
        if(codecInfo != null)
        {
            log.addEntry("codec", codecInfo.getName());
            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);
            for(int i = 0; i < codecCapabilities.colorFormats.length; i++)
            {
                int colorFormat = codecCapabilities.colorFormats[i];
                if(isSupportedColorFormat(colorFormat))
                    return colorFormat;
            }
            return 0; 
        }
        return -1;
    }

    /**
     * Accepts five YUV420 layouts: planar, packed planar and three semi-planar variants.
     */
    private static boolean isSupportedColorFormat(int colorFormat)
    {
        boolean result = false;
        switch(colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:    // I420
                result = true;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:  // also I420
                result = true;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:  // NV12
                result = true;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                result = true;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }
}
