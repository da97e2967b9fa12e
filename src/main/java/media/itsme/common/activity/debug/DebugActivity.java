/*
 * Debug screen for picking the stream protocol, toggling the HD encoder flag, triggering a test
 * crash, and browsing three tabs of diagnostic fragments. The controls are filled from
 * StreamServerRouter and StreamConfig in onCreate and written back to them only in onDestroy, so
 * choices take effect when the screen closes. The tabs come from a FragmentPagerAdapter that holds
 * the fragment instances and their titles in two parallel lists.
 */
package media.itsme.common.activity.debug;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.StreamConfig;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.fragment.base.FragmentLoad;
import media.itsme.common.streamrouter.StreamServerRouter;
import media.itsme.common.utils.CrashUtils;

public class DebugActivity extends SlidingBaseUIActivity {
    public static final String TAG = "DebugActivity";

    /**
     * Both controls are read again in onDestroy to store the chosen values.
     */
    private CheckBox hdEncoderCheckBox;
    private Spinner protocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_debug);
        initTabsAndViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The spinner's text, for example "rtmp", becomes the router's protocol only once the
        // screen is destroyed.
        String p = protocol.getSelectedItem().toString();
        Logger.log(TAG, "select " + p);
        StreamServerRouter.getInstance().streamProtocol = p;
        StreamConfig.hdEncoderEnabled = hdEncoderCheckBox.isChecked();
    }

    private void initTabsAndViewPager() {
        findViewById(AppResources.IdRes.crash_btn).setOnClickListener(new View.OnClickListener() {
                                                                          @Override
                                                                          public void onClick(View v) {
                                                                              CrashUtils.testCrash();
                                                                          }
                                                                      }
        );
        hdEncoderCheckBox = (CheckBox) findViewById(AppResources.IdRes.hdencoder);
        hdEncoderCheckBox.setChecked(StreamConfig.hdEncoderEnabled);

        // Fixed protocol choices. The router's current protocol is matched case-insensitively, so
        // "HLS" selects index 2; if nothing matches, the spinner keeps its first entry.
        String[] pp = { "aws-hls", "akamai-rtmp", "hls", "rtmp", "advection-rtmp", "cnc-hls" };
        protocol = (Spinner) findViewById(AppResources.IdRes.spinnerProtocol);
        protocol.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, pp));
        for (int i = 0; i < pp.length; i++) {
            if (StreamServerRouter.getInstance().streamProtocol.compareToIgnoreCase(pp[i]) == 0) {
                protocol.setSelection(i);
                break;
            }
        }

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        String ping = "ping";
        // Debug builds title the first tab "ping-", while release builds use "ping".
        if (BuildConfig.isDebug) {
            ping += "-";
        }
        adapter.addFragment(new PingFragment(), ping);
        adapter.addFragment(new StreamQueryFragment(), "query");
        adapter.addFragment(new DebugInfoFragment(), "info");

        // setupWithViewPager takes the tab titles from getPageTitle, so the tabs follow the order
        // of the addFragment calls.
        ViewPager viewPager = (ViewPager) findViewById(AppResources.IdRes.viewPager);
        viewPager.setAdapter(adapter);
        TabLayout tableLayout = (TabLayout) findViewById(AppResources.IdRes.tabLayout);
        tableLayout.setupWithViewPager(viewPager);
    }


    /**
     * Fragment and title share an index across the two lists, so every page must be added through
     * addFragment to keep them aligned.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<FragmentLoad> _fragmentList = new ArrayList<>();
        private final List<String> _fragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        public void addFragment(FragmentLoad fragment, String title) {
            _fragmentList.add(fragment);
            _fragmentTitleList.add(title);
        }

        /**
         * An idx outside 0..getCount()-1 throws IndexOutOfBoundsException from the list.
         */
        public void sendScreentHit(int idx) {
            _fragmentList.get(idx).sendScreenHit();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in initTabsAndViewPager rather than creating a new one.
            return _fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return _fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return _fragmentTitleList.get(position);
        }

    }
}
