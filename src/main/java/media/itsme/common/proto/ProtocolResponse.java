/*
 * Turns a protobuf response body into a typed result for a caller-supplied callback. The class
 * given to the constructor decides how: Boolean skips parsing and reports TRUE, while any other
 * class must expose a static parseFrom(ByteString), which is found and called by reflection. A
 * parsed object goes to success. When lookup, invocation or parsing throws, or null comes back,
 * fail receives code 0, the exception message and the server error type.
 */
package media.itsme.common.proto;

import android.util.Log;

import com.google.protobuf.ByteString;

import java.lang.reflect.Method;

/**
 * Parses protobuf response content and reports it through success or fail.
 * 
 * @param <T>
 */
public abstract class ProtocolResponse<T> {
    private String TAG = "ProtocolResponse";
    protected Class<T> tCls;

    public ProtocolResponse(Class<T> clazz) {
        tCls = clazz;
    }

    public void parseContect(ByteString content) {
        if (this.tCls == Boolean.class) {
            Log.i(TAG, "[respone body]: true");
            success((T) Boolean.TRUE);
            return;
        }
        Object object = null;
        String errMag = null;
        try {
            Method m = this.tCls.getMethod("parseFrom", ByteString.class);
            // parseFrom is static, so the receiver passed to invoke is ignored.
            object = m.invoke(this.tCls, content);
        } catch (Exception e1) {
            e1.printStackTrace();
            errMag = e1.getMessage();
        }
        if (object != null) {
            Log.i(TAG, "[respone body]: " + object.toString());
            success((T) object);
        } else {
            String fail_msg = "parseContect err: " + errMag;
            fail(0, fail_msg, ProtocolErrorType.server);
        }
    }

    /**
     * success
     * 
     * @param obj
     */
    public abstract void success(T obj);

    /**
     * fail
     * 
     * @param code
     * @param message
     * @param type
     */
    public abstract void fail(int code, String message, ProtocolErrorType type);
}
