package sdk.miraeye.net;

/**
 * Native service methods.
 */
class JNIService {
  static native boolean init();

  /**
   * Returns true while more work is pending, and MainLoopPulser repeats the call until it returns
   * false.
   */
  static native boolean pulse(); // polled by MainLoopPulser every 10 ms

  static {
    System.loadLibrary("miraeyej");
  }
}
