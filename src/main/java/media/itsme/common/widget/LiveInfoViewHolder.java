/*
 * Fetches a user's stats and writes three formatted counts into text views. attach finds the
 * views, setUserInfo records the id, and update requests stats through a fresh listener. Failures
 * retry update with a growing delay, counted on the holder.
 */
package media.itsme.common.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import media.itsme.common.Consts;
import media.itsme.common.R;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.utils.StringUtils;

import org.json.JSONObject;

public class LiveInfoViewHolder
{
    private static final String TAG = "LiveInfoViewHolder";
    private View parent;
    private TextView txt_lives;
    private TextView txt_fans;
    private TextView txt_followings;
    private String obj_followers;
    private String obj_fans;
    private String obj_records;
    /**
     * Stays 0 if setUserInfo never receives a non-null model, and update then asks for id 0.
     */
    private int user_id;
    /**
     * Failure counter kept on the holder so it spans the listeners created by each retry.
     */
    private int requestCount;
    private Context context;

    public void attach(View parent)
    {
        this.parent = parent;
        context = parent.getContext();
        txt_lives = (TextView) parent.findViewById(R.id.txt_lives);
        txt_fans = (TextView) parent.findViewById(R.id.txt_fans);
        txt_followings = (TextView) parent.findViewById(R.id.txt_followings);
    }

    public void update()
    {
        LiveInfoDataListener _liveDataListener = new LiveInfoDataListener(this);
        ApiClient.getUserStats(user_id, _liveDataListener);
    }

    public void setUserInfo(UserInfoModel model)
    {
        if (model != null) {
            this.user_id = model.id;
        }
    }

    private class LiveInfoDataListener implements ApiClient.ApiCallback
    {
        LiveInfoDataListener(LiveInfoViewHolder holder)
        {
        }

        @Override
        public void onResponse(JSONObject response)
        {
            if (response != null)
            {
                // optInt yields 0 for a missing key. num_followings fills txt_followings and
                // num_followers fills txt_fans, through obj_fans and obj_followers respectively.
                obj_fans = StringUtils.formatCount(response.optInt("num_followings"));
                obj_followers = StringUtils.formatCount(response.optInt("num_followers"));
                obj_records = StringUtils.formatCount(response.optInt("records"));
                if (obj_followers != null)
                {
                    txt_fans.setText(obj_followers);
                }
                if (obj_fans != null)
                {
                    txt_followings.setText(obj_fans);
                }
                if (obj_records != null)
                {
                    txt_lives.setText(obj_records);
                }
            }
        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage)
        {
            requestCount++;
            // Waits requestCount seconds: 1000 ms after the first failure, 2000 ms after the
            // second, until Consts.retryCount is reached.
            if (requestCount < Consts.retryCount)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                    }
                }, requestCount * 1000);
            }
        }
    }
}
