/*
 * Binds one RTMP connection to native methods and relays connection events to a Listener. Strings
 * cross into native code as byte arrays, and play and publish return a long stream context that
 * the other native methods take.
 */
package sdk.miraeye.net;

class JNIRtmpConnection {
  interface Listener {
    public void onAudio(long timestampMs, byte[] data, JNIRtmpConnection connection);

    public void onVideo(long timestampMs, byte[] data, JNIRtmpConnection connection);

    public void onConnected(JNIRtmpConnection connection);

    public void onClose(JNIRtmpConnection connection);
  }

  private Listener _listener;

  JNIRtmpConnection(Listener listener) {
    _listener = listener;
  }

  // Callbacks
  void onAudio(long timestampMs, byte[] data) {
    // Each callback is dropped when no listener was given, and passes this connection along.
    if (_listener != null) _listener.onAudio(timestampMs, data, this);
  }

  void onVideo(long timestampMs, byte[] data) {
    if (_listener != null) _listener.onVideo(timestampMs, data, this);
  }

  void onConnected() {
    if (_listener != null) _listener.onConnected(this);
  }

  void onClose() {
    if (_listener != null) _listener.onClose(this);
  }

  // Soup Methods
  native long play(byte[] url, byte[] app, byte[] playPath, byte[] token, int ackWindowSize);

  native boolean enableAudio(long streamContext, boolean enable);

  native boolean enableVideo(long streamContext, boolean enable);

  native long publish(byte[] url, byte[] app, byte[] token);

  native boolean disconnect(long streamContext);

  native boolean sendAudio(long streamContext, long timestamp, byte[] data, long lifetime);

  native boolean sendVideo(long streamContext, long timestamp, byte[] data, long lifetime);

  static {
    // Loaded in the static initializer, so the library is present before any native method of this
    // class runs.
    System.loadLibrary("miraeyej");
  }
}
