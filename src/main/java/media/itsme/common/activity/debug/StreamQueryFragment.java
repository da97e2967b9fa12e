/*
 * A debug screen that looks up every address of a query host on a background thread, logs each one
 * and keeps them as the host list. Buttons then send HTTP requests through the shared Volley queue
 * to each stored address. One is a test request whose JSON node lists are counted; the others are
 * create or play requests repeated once per region index. All output goes through appendMsg, which
 * posts to a handler so the text view is only changed on that handler's thread. The host list
 * stays empty until the lookup finishes, so a button pressed before then sends nothing.
 */
package media.itsme.common.activity.debug;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.braletro.tookkit.log.Logger;
import com.braletro.tookkit.net.DnsResolver;

import java.util.ArrayList;

import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.api.ApiRequestQueue;
import media.itsme.common.fragment.base.FragmentLoad;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamQueryFragment extends FragmentLoad {

    private static final String TAG = StreamQueryFragment.class.getName();
    // The query server: host, port. The JVM property itsme.query (host:port) replaces it.
    private static final String[] QUERY = System.getProperty("itsme.query", "q.stream.example:9999").split(":");

    /**
     * Output area, bound in initListener and set to null in onDestroyView so that network
     * callbacks arriving later stop writing into it.
     */
    TextView infoView;

    EditText regionEdit;

    EditText streamEdit;

    /**
     * Resolved addresses. start() replaces this whole list rather than adding to it, and every
     * request loop reads from it.
     */
    ArrayList<String> _list = new ArrayList<String>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(LayoutRes.fragment_stream_query, container, false);

        // Views are bound before start() runs, so early lookup messages already have a view to
        // write to.
        initListener(v);

        start();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        infoView = null;
    }

    private void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The list is filled locally and swapped in at the end, so readers see either the
                // old list or the complete new one.
                ArrayList<String> list = new ArrayList<String>();
                String[] ip =
                        DnsResolver.resolveAll(QUERY[0]);
                String msg = "dns: " + QUERY[0];
                appendMsg(msg);

                for (int i = 0; i < ip.length; i++) {
                    appendMsg(i + " : " + ip[i]);
                    list.add(ip[i]);
                }
                _list = list;
            }
        }).start();
    }

    private void create_query() {
        appendMsg("\r\n\r\ncreate_query");
        // No stream name is passed, so query() generates a separate one for each request.
        String create = "/index.php?name=CreateStream&publisher=AAAAAAA&protocol=rtmp&sessionid=145783973200000008&quality=0";
        query(create, null);
    }

    private void play_query() {
        appendMsg("\r\n\r\nplay_query");
        String play = "/index.php?name=PlayStream&player=AAAAAAA&protocol=dls&sessionid=145783973200000008&quality=0";
        // The typed name is used for every host and region. An empty field gives an empty string,
        // not null, so no name is generated.
        String streamName = streamEdit.getText().toString();
        query(play, streamName);
    }

    private void list_query() {
        appendMsg("\r\nquery begin:\r\n");
        for (int i= 0; i < _list.size(); i++) {
            final String host = _list.get(i);
            String url = "http://" + host + ":" + QUERY[1] + "/index.php?name=Test";
            JsonRequest<JSONObject> request = new JsonObjectRequest(url,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // c is -1 when the reply has no all list; otherwise it is the number of
                    // entries with a url.
                    int c = procHttpNodeList(response);
                    appendMsg(host + "->" + c);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    appendMsg(host + "->" + error.toString());
                }
            });
            ApiRequestQueue.add(request);
        }
    }

    /* 仅用于调试: -1 表示响应为空或没有 all 列表,
    * 否则返回 all 与 opt 列表中 url 非空的项数 */
    private int procHttpNodeList(JSONObject response) {
        // Example: all has three entries, two with a url, and opt has one with a url, so the
        // result is 3.
        int c = -1;
        if (response != null) {
            Logger.log(TAG, response.toString());
            JSONArray all = response.optJSONArray("all");
            if (all == null) {
                Logger.d(TAG, "empty list!");
            } else {
                c = 0;
                for (int i= 0; i < all.length(); i++) {
                    // optString returns an empty string when url is missing, so isEmpty skips that
                    // entry.
                    String url = all.optJSONObject(i).optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        c++;
                    }
                }
                JSONArray opt = response.optJSONArray("opt");
                if (opt != null) {
                    for (int i = 0; i < opt.length(); i++) {
                        String url = opt.optJSONObject(i).optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            c++;
                        }
                    }
                }
            }
        }
        return c;
    }

    private void query(String cmd, String streamName) {
        String t = regionEdit.getText().toString();
        // The region field sets how many region indexes each host gets. Empty or non-numeric text
        // falls back to 5, "3" sends regions 0 to 2, and a negative number sends nothing.
        int count = 5;
        try {
            Integer tt = Integer.valueOf(t);
            count = tt.intValue();
        } catch(Exception e) {
        }
        // Requests sent equals hosts times count; for example, 2 hosts with the default of 5 gives
        // 10.
        for (int i = 0; i < _list.size() ; i++) {
            for (int j = 0; j < count; j++) {
                final String host = _list.get(i);
                final int region = j;
                String uri = "http://" + host + ":" + QUERY[1] + cmd + "&region=" + j;
                // without a given name every request gets its own generated one
                String s = streamName;
                if (s == null) {
                    // The clock value and region index keep generated names apart within one click
                    // and across clicks.
                    s = "AAAAAAA" + System.currentTimeMillis() + "X" + j;
                }
                uri += ("&streamname=" + s);
                // The start time is taken when the request is queued, so the logged milliseconds
                // include time spent waiting in the queue.
                final long tick = System.currentTimeMillis();
                StringRequest request = new StringRequest(uri,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                long slaps = System.currentTimeMillis() - tick;
                                appendMsg(host + "-" + region + ", " + slaps + "ms");
                                appendMsg(response);
                                appendMsg("\r\n");
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        appendMsg(host + "-" + region);
                        appendMsg(error.toString());
                        appendMsg("\r\n");
                    }
                });
                ApiRequestQueue.add(request);
            }
        }
    }

    private void initListener(View v) {
        infoView = (TextView) v.findViewById(IdRes.debug_info);
        regionEdit = (EditText) v.findViewById(IdRes.region_edit);
        streamEdit = (EditText) v.findViewById(IdRes.stream_name);
        v.findViewById(IdRes.create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_query();
            }
        });
        v.findViewById(IdRes.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_query();
            }
        });
        v.findViewById(IdRes.clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also starts a new lookup, which replaces the host list with a fresh
                // result.
                infoView.setText("");
                start();
            }
        });
        v.findViewById(IdRes.list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list_query();
            }
        });
    }

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment;
     * posts from appendMsg run there.
     */
    private Handler _handler = new Handler();

    /**
     * This can be called from the lookup thread or from Volley callbacks, because the view update
     * is always deferred through the handler.
     */
    private void appendMsg(final String msg) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (infoView != null) {
                    infoView.append(msg + "\r\n");
                }
            }
        });
    }

}
