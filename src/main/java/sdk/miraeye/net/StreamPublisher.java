/*
 * Defines the publisher API for sending timestamped audio and video with a lifetime, closing, and
 * reading QoS stats; create builds the concrete publisher for a protocol code.
 */
package sdk.miraeye.net;

import android.net.Uri;

public abstract class StreamPublisher {
    
    public interface Listener {
        public void onConnected(StreamPublisher publisher);

        public void onClose(StreamPublisher publisher);
    }

    public abstract void sendAudio(long timestampMs, byte[] data, long lifetimeMs);

    public abstract void sendVideo(long timestampMs, byte[] data, long lifetimeMs);

    public abstract void close();
    
    public abstract QosStats getStats(int index);
    
    public static StreamPublisher create(int protocol, Uri uri, Listener listener) {
    	StreamPublisher publisher = null;
    	// Only code 1 is handled, giving an RtmpPublisher; any other code returns null.
    	switch (protocol) {
			case 1:
				publisher = new RtmpPublisher(uri, listener);
				break;

			default:
				break;
			}
    	
    	return publisher;
    }

}
