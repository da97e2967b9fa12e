/*
 * Keeps StringRequest's handling of method, URL and listeners, and changes only the Content-Type
 * that Volley sends. The server therefore reads the body as protobuf, while responses still reach
 * the listener as text.
 */
package media.itsme.common.proto;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Statistics request: a Volley string request whose body (set by the caller's getBody) is a
 * serialized protobuf message.
 */
public class ProtocolRequest extends StringRequest {

    public ProtocolRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-protobuf";
    }
}
