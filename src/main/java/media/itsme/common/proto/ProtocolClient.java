/*
 * Sends statistics to a stats server as protobuf bodies over HTTP POST through a Volley queue.
 * init must run first, because every send returns without doing anything until the queue exists.
 * sendPostRequest is the single path to the network: the activation and exception-report methods
 * build protobuf messages through ProtocolUtils and pass them to it with no response callback.
 * Exception reports pack the user id, an error code and a stack-trace text into a JSON info string
 * that travels as one event parameter, and each report method swallows its own failures.
 */
package media.itsme.common.proto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.braletro.tookkit.log.Logger;
import com.google.protobuf.GeneratedMessageV3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import media.itsme.common.api.ApiToken;
import media.itsme.common.proto.message.StaticsProtobuf;
import media.itsme.common.utils.PermissionRequester;

import org.json.JSONObject;

public class ProtocolClient {
    /**
     * The default base URL. The system property stats.url, when set, replaces it for each request.
     */
    private static String statsUrl = "https://stats.example/android/";//统计url
    /**
     * Endpoint names that are appended to the base URL.
     */
    public static String EVENTS_DATA = "event";
    public static String APP_ACTIVE_DATA = "appactive";
    public static String USER_ACTION_DATA = "useraction";

    private static String TAG = "";

    private static RequestQueue mRequestQueue = null; // 请求队列

    public static final int ERROR_IGNORE = 0;

    /**
     * The initial request timeout in milliseconds (20 s) used by the retry policy.
     */
    protected static final int TIME_OUT = 20 * 1000;

    /**
     * 初始化
     *
     */
    public static void init(Context context) {
        // Must be called with a Context before any send, and a later call replaces the queue.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * 暴露给外部请求，传递Protobuffer做为参数
     */
    public static void sendPostRequest(String method, final GeneratedMessageV3 message, final ProtocolResponse<?> respose) {
        // Requests are dropped silently when init has not run or there is no message.
        if (mRequestQueue == null || message == null) {
            return;
        }
        // The method name is appended directly, e.g. base plus event for EVENTS_DATA, so the base
        // needs its trailing slash.
        String fullUrl = System.getProperty("stats.url", statsUrl) + method;
        // log
        Logger.printf(TAG, "", new Object[]{});

        // Request a string response from the provided URL.
        ProtocolRequest mRequest = new ProtocolRequest(Request.Method.POST, fullUrl,
                new Response.Listener<String>() {
                    // A successful reply is only logged.
                    @Override
                    public void onResponse(String data) {
                        try {
                            Logger.debug(TAG, "onResponse->" + data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "onResponse onErrorResponse->" + error);
                    }
                }) {
            // Supplies the serialized protobuf message as the raw POST body. If serialization
            // throws, the body is null.
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] result = null;
                try {
                    bos.write(message.toByteArray());
                    result = bos.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        };
        //重试机制
        DefaultRetryPolicy g_defaultRetry = new DefaultRetryPolicy(TIME_OUT,1,1f);
        // Volley's DefaultRetryPolicy with one retry and a multiplier of 1. The first attempt
        // waits 20 s and the retry waits 40 s, because each retry adds timeout × multiplier.
        mRequest.setRetryPolicy(g_defaultRetry);

        // Add the request to the RequestQueue.
        mRequestQueue.add(mRequest);
    }

    /**
     * 发送激活请求
     */
    public static void sendPostActivityRequest(final Activity activity) {
        // Without an initialised queue, no permission prompt is shown.
        if (mRequestQueue == null)
            return;
        final PermissionRequester mPermisionRequest = new PermissionRequester();
        // The app-active data is built and sent only after READ_PHONE_STATE is granted, and
        // nothing is sent on refusal. Failures while building it are reported as an exception
        // event rather than thrown.
        mPermisionRequest.requestPermissions(activity,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionRequest(boolean bGranted) {
                        if (bGranted) {
                            try {
                                sendPostRequest(APP_ACTIVE_DATA, ProtocolUtils.getAppActiveData(true), null);
                            }  catch (Exception e) {
                                e.printStackTrace();
                                exceptionReportRequest(e);
                            }
                        }
                    }
                });
    }

    /**
     * 异常上报， Exception
     * 支持
     */
    public static void exceptionReportRequest(Exception exception) {
        // Reports under the api_method tag exception.
        exceptionReportRequest("exception", exception);
    }

    /**
     * 异常上报, 带有api-mathod tag
     */
    public static void exceptionReportRequest(String api_method, Exception exception) {
        // Writes the exception's stack trace, then each cause's trace in turn, into one string.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            Throwable cause = exception.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            String errMsg = sw.toString();
            // The info JSON is nested as a string inside the event parameters, next to code -1 and
            // the api_method, and the whole event is sent to the event endpoint.
            JSONObject jobject = new JSONObject();
            jobject.put("uid", "" + ApiToken.getUid());
            jobject.put("code", "" + -1);
            jobject.put("exceptionMessage", errMsg);
            Map<String, String> eventParameter = new HashMap<>();
            eventParameter.put("code", "-1");
            eventParameter.put("api_method", api_method);
            eventParameter.put("info", jobject.toString());
            // The session id fills both the first and the third argument of getEvent, and the
            // event name is exception.
            StaticsProtobuf.Event event = ProtocolUtils
                    .getEvent(ProtocolUtils.getSessionId(),
                            "exception",
                            ProtocolUtils.getSessionId(),
                            ProtocolUtils.parseEventParameter(eventParameter));
            StaticsProtobuf.EventsData data = ProtocolUtils.getEventsData(event);
            sendPostRequest(EVENTS_DATA, data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异常上报,, 带有api-method
     */
    public static void exceptionReportRequest(String api_method, int errCode, String errMsg, Throwable throwable) {
        // A null throwable yields an empty trace string. Otherwise the loop prints the throwable
        // and then every cause in turn.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            while (throwable != null) {
                throwable.printStackTrace(pw);
                throwable = throwable.getCause();
            }
            pw.close();
            String infoMsg = sw.toString();
            JSONObject jobject = new JSONObject();
            jobject.put("uid", "" + ApiToken.getUid());
            jobject.put("code", "" + errCode);
            // errMsg is concatenated with an empty string, so a null message is stored as the text
            // null.
            jobject.put("message", "" + errMsg);
            jobject.put("exceptionMessage", infoMsg);
            Map<String, String> eventParameter = new HashMap<>();
            eventParameter.put("code", "" + errCode);
            eventParameter.put("api_method", api_method);
            eventParameter.put("info", jobject.toString());
            StaticsProtobuf.Event event = ProtocolUtils
                    .getEvent(ProtocolUtils.getSessionId(),
                            "exception",
                            ProtocolUtils.getSessionId(),
                            ProtocolUtils.parseEventParameter(eventParameter));
            StaticsProtobuf.EventsData data = ProtocolUtils.getEventsData(event);
            sendPostRequest(EVENTS_DATA, data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异常上报,, 带有api-method
     */
    public static void exceptionReportRequest(String api_method, int errCode, String errMsg, String exceptionMsg) {
        // Takes a ready-made exception text instead of a Throwable, and also records the method
        // under apiMethod inside info.
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("apiMethod", api_method);
            jobject.put("uid", "" + ApiToken.getUid());
            jobject.put("code", "" + errCode);
            jobject.put("message", "" + errMsg);
            jobject.put("exceptionMessage", exceptionMsg);
            Map<String, String> eventParameter = new HashMap<>();
            eventParameter.put("code", "" + errCode);
            eventParameter.put("api_method", api_method);
            eventParameter.put("info", jobject.toString());
            StaticsProtobuf.Event event = ProtocolUtils
                    .getEvent(ProtocolUtils.getSessionId(),
                            "exception",
                            ProtocolUtils.getSessionId(),
                            ProtocolUtils.parseEventParameter(eventParameter));
            StaticsProtobuf.EventsData data = ProtocolUtils.getEventsData(event);
            sendPostRequest(EVENTS_DATA, data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
