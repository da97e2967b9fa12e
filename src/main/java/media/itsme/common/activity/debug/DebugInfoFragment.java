/*
 * Diagnostic tab that prints build and install facts into a text view. It offers two actions:
 * forcing the shared location to the United States, and enabling Stetho. init appends the text
 * after onCreateView has bound infoView and the button listeners.
 */
package media.itsme.common.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.stetho.Stetho;
import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.AppInfoUtils;
import media.itsme.common.utils.LocationHelper;
import media.itsme.common.utils.ToastUtil;

public class DebugInfoFragment extends FragmentLoad {
    private static final String TAG = DebugInfoFragment.class.getName();

    private TextView infoView;
    private CheckBox usaLocation;
    /**
     * Static, so Stetho is initialized at most once even if the fragment is recreated.
     */
    private static boolean _debugEnable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_debuginfo, container, false);
        infoView = (TextView) root.findViewById(AppResources.IdRes.debug_info);
        root.findViewById(AppResources.IdRes.usa_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForceUsaBtn();
            }
        });
        root.findViewById(AppResources.IdRes.enable_debug_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDebug();
            }
        });
        // init appends to infoView, so it must follow the findViewById that sets it.
        init();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void init() {
        String sign = AppInfoUtils.getAppSignatureHash(getContext());
        String s = BuildConfig.isDebug ? "DEBUG" : "RELEASE";
        // Each entry ends with CRLF so the values appear one per line, for example "buildType:
        // DEBUG".
        infoView.append("buildType: " + s + "\r\n");
        infoView.append("sign: " + sign + "\r\n");
        infoView.append("channelName:" + AnalyticsTracker.getInstance().getChannelName() + "\r\n");
        infoView.append("applicationId:" + BuildConfig.packageName + "\r\n");
        infoView.append("buildVersion:" + BuildConfig.versionName + "\r\n");
    }

    private void onForceUsaBtn() {
        // Overwrites the shared location with a fixed country string and echoes it in a long
        // toast.
        LocationHelper.getInstance().setLocation("United States");
        ToastUtil.showLong(getContext(), "United States");
    }

    protected void initDebug() {
        if (!_debugEnable) {  // 只初始化一次
            Logger.log(TAG, "Stetho enable!");
            _debugEnable = true;
            // Initialized with the application context, so it is not tied to this fragment's
            // activity.
            Stetho.initializeWithDefaults(TurtleApplication.getInstance().getApplicationContext());
        }
    }
}
