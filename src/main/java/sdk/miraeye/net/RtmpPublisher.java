/*
 * Publishes a stream over RTMP by posting every native call to the MainLoopPulser looper, so
 * publish, sends and disconnect run on one thread in the order they were posted. Once connected,
 * QoS counters are polled every 100 ms until the connection closes or close is called.
 */
package sdk.miraeye.net;

import android.net.Uri;

class RtmpPublisher extends StreamPublisher {
    private JNIRtmpConnection connection;
    private Listener listener;
    /**
     * Native stream context from publish; written and read only on the looper thread, and 0 after
     * disconnect.
     */
    private long streamHandle;
    
    private class QosPoller implements Runnable {
        @Override
        public void run() {
            qosMonitor.poll();

            /** loop */
            MainLoopPulser.getHandler().postDelayed(this, 100);
        }
    }
    
    private QosPoller qosPoller = new QosPoller();
    /**
     * Volatile because getStats reads it from the caller's thread while the looper thread assigns
     * it.
     */
    private volatile CompositeQos qosMonitor;
    
    private class ConnectionListener implements JNIRtmpConnection.Listener {
        @Override
        public void onAudio(long timestampMs, byte[] data, JNIRtmpConnection connection) {}

        @Override
        public void onVideo(long timestampMs, byte[] data, JNIRtmpConnection connection) {}

        @Override
        public void onConnected(JNIRtmpConnection connection) {
            if (listener != null)
                listener.onConnected(RtmpPublisher.this);

            /** Start qos monitoring */
            MainLoopPulser.getHandler().postDelayed(qosPoller, 100);
        }

        @Override
        public void onClose(JNIRtmpConnection connection) {
            if (listener != null)
                listener.onClose(RtmpPublisher.this);

            /** Stop qos monitoring */
            MainLoopPulser.getHandler().removeCallbacks(qosPoller);
        }
    }
    
    public RtmpPublisher(Uri uri, Listener listener) throws IllegalArgumentException {
        final String url = uri.toString();
        // The first path segment is the app name; a URI with no path segments makes get(0) throw
        // IndexOutOfBoundsException.
        final String app = uri.getPathSegments().get(0);
        final String token = uri.getQueryParameter("token");

        // A missing token query parameter rejects the URI before anything is posted.
        if (token==null)
            throw new IllegalArgumentException();

        this.connection = new JNIRtmpConnection(new ConnectionListener());
        this.listener = listener;

        MainLoopPulser.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper, so sends posted after construction queue behind it and see
                // this handle.
                streamHandle = connection.publish(url.getBytes(), app.getBytes(), token.getBytes());
                qosMonitor = new CompositeQos(streamHandle);
            }
        });
    }

    @Override
    public void sendAudio(final long timestampMs, final byte[] data, final long lifetimeMs) {
    	MainLoopPulser.getHandler().post(new Runnable() {
			@Override
			public void run() {
				connection.sendAudio(streamHandle, timestampMs, data, lifetimeMs);
			}
    	});
    }

    @Override
    public void sendVideo(final long timestampMs, final byte[] data, final long lifetimeMs) {
    	MainLoopPulser.getHandler().post(new Runnable() {
			@Override
			public void run() {
				connection.sendVideo(streamHandle, timestampMs, data, lifetimeMs);
			}
    	});
    }

    @Override
    public void close() {
        // Cleared first, so a close reported during disconnect does not reach the caller.
        listener = null; // no further callbacks to the listener

        MainLoopPulser.getHandler().removeCallbacks(qosPoller);

        MainLoopPulser.getHandler().post(new Runnable() {
            @Override
            public void run() {
            	connection.disconnect(streamHandle);
            	streamHandle = 0;
            }
        });
    }

    @Override
    public QosStats getStats(int index) {
        // The local copy reads the volatile once; the result is null until the publish task has
        // run.
        CompositeQos monitor = qosMonitor;
        return monitor == null ? null : monitor.getQos(index);
    }
}
