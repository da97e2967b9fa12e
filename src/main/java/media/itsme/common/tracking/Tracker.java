/*
 * Keeps a static FileLogger that init creates and opens with a context. setIdentity hands an
 * identity to it and needs init to have run first.
 */
package media.itsme.common.tracking;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;

import com.braletro.tookkit.filelog.FileLogger;

/**
 * 统计分析类
 *
 */
public class Tracker {

    private static Tracker instance;

    private static FileLogger statsClient;

    private static HashMap<String, JSONArray> identifyCache = new HashMap<>();

    public static void init(Context context) {
        instance = new Tracker();
        statsClient = new FileLogger();
        statsClient.open(context);
    }

    /**
     * 设置ID
     *
     * @param identify
     */
    public static void setIdentity(String identify) {
        statsClient.setIdentify(identify);
    }


}
