/*
 * Provides the single looper thread that native RTMP work is posted to. The singleton initialises
 * the native service and starts that thread, while a second thread posts a pulse to the front of
 * its queue about every 10 ms.
 */
package sdk.miraeye.net;

import android.os.Handler;
import android.os.HandlerThread;

class MainLoopPulser implements Runnable {
  private static MainLoopPulser instance = new MainLoopPulser();

  private Handler handler;

  private MainLoopPulser() {
    JNIService.init();

    HandlerThread loop = new HandlerThread("SoupMainLoop");
    loop.start();

    handler = new Handler(loop.getLooper());
    (new Thread(this, "SoupPulseThread")).start();
  }
  
  static Handler getHandler() {
    return instance.handler;
  }

  @Override
  public void run() {
    try {
      while (true) {
        Thread.sleep(10); // 100 times in one second
        handler.postAtFrontOfQueue(
            new Runnable() {
              @Override
              public void run() {
                pulse();
              }
            });
      }
    } catch (InterruptedException e) {
      // stop pulsing
    }
  }

  private void pulse() {
    // Keeps calling the native pulse until it returns false.
    while (JNIService.pulse()) {}
  }
}
