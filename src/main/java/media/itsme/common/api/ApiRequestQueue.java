/*
 * Holds one process-wide Volley queue, created lazily from the application context so that no
 * activity is kept alive by it.
 */
package media.itsme.common.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue that ApiClient and the debug stream-query screen send through. Replies are
 * delivered on the main looper.
 */
public class ApiRequestQueue {
    private static RequestQueue queue;

    public static synchronized void init(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    /**
     * init must have run first; until then queue is null and this call throws.
     */
    public static <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}
