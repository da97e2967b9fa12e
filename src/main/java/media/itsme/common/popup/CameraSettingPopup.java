/*
 * Shows three toggle rows for camera settings, labelled in resources as overturn, shan_guang and
 * beauty, and reports each tap to a CameraSettingListener. initView inflates the layout, wires
 * every row to onClick and reveals the beauty row only on API 19 or later. Each tap flips a
 * boolean held here and swaps the row's icon. For the shan_guang and beauty rows it also changes
 * the text color. It then passes the new state to the listener.
 */
package media.itsme.common.popup;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;

public class CameraSettingPopup extends BasePopup implements View.OnClickListener {
    /**
     * All three states start false, and no icon is set at init, so the first look comes from the
     * layout.
     */
    private boolean overturnOn = false;
    private boolean flashOn = false;
    private boolean beautyOn = false;

    private ImageView overturnIcon;
    private ImageView flashIcon;
    private ImageView beautyIcon;

    private TableRow overturnRow;
    private TableRow flashRow;
    private TableRow beautyRow;

    private TextView flashText;
    private TextView beautyText;

    private CameraSettingListener listener;

    public CameraSettingPopup(Context contex) {
        super(contex);
    }


    @Override
    protected void initView(Context context) {
        setContentView(AppResources.LayoutRes.camera_setting_popup);
        overturnRow = (TableRow) contentView.findViewById(AppResources.IdRes.btn_overturn);
        overturnRow.setOnClickListener(this);
        flashRow = (TableRow) contentView.findViewById(AppResources.IdRes.btn_shan_guang);
        flashRow.setOnClickListener(this);
        beautyRow = (TableRow) contentView.findViewById(AppResources.IdRes.btn_beauty);
        beautyRow.setOnClickListener(this);
        // The row is hidden first so that below API 19 it stays gone; the version check below is
        // the only place that shows it.
        beautyRow.setVisibility(View.GONE);

        overturnIcon = (ImageView) contentView.findViewById(AppResources.IdRes.img_overturn);
        flashIcon = (ImageView) contentView.findViewById(AppResources.IdRes.img_shan_guang);
        beautyIcon = (ImageView) contentView.findViewById(AppResources.IdRes.img_beauty);

        flashText = (TextView) contentView.findViewById(AppResources.IdRes.txt_shan_guang);
        beautyText = (TextView) contentView.findViewById(AppResources.IdRes.txt_beauty);

        if (Build.VERSION.SDK_INT >= 19) {
            Logger.debug("CameraSettingPopup","API为19以上，开启美颜...");
            beautyRow.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == AppResources.IdRes.btn_overturn) {
            if (overturnOn) {
                overturnOn = false;
                overturnIcon.setImageResource(AppResources.DrawableRes.room_btn_shanguang_h);
            } else {
                overturnOn = true;
                overturnIcon.setImageResource(AppResources.DrawableRes.room_btn_shanguang_n);
            }
            // The listener is called without a null check, so setCameraSettingListener must run
            // before any row can be clicked.
            listener.onOverTurnStateChange(overturnOn);
        } else if (vid == AppResources.IdRes.btn_shan_guang) {
            if (flashOn) {
                flashOn = false;
                flashIcon.setImageResource(AppResources.DrawableRes.room_pop_up_lamp);
                flashText.setTextColor(context.getResources().getColor(AppResources.Color2.white_50));
            } else {
                flashOn = true;
                flashIcon.setImageResource(AppResources.DrawableRes.room_pop_up_lamp_p);
                flashText.setTextColor(context.getResources().getColor(AppResources.Color2.white));
            }
            listener.onShanGuangSateChange(flashOn);

        } else if (vid == AppResources.IdRes.btn_beauty) {
            // Styles by the old value and then flips it. With beautyOn false, the on icon and
            // white text are applied, beautyOn becomes true and the listener receives true.
            if (beautyOn) {
                beautyIcon.setImageResource(AppResources.DrawableRes.live_icon_beauty_off);
                beautyText.setTextColor(context.getResources().getColor(AppResources.Color2.white_50));
            } else {
                beautyIcon.setImageResource(AppResources.DrawableRes.live_icon_beauty_on);
                beautyText.setTextColor(context.getResources().getColor(AppResources.Color2.white));
            }
            beautyOn = !beautyOn;
            listener.onBeautySateChange(beautyOn);
        }
    }

    public void setCameraSettingListener(CameraSettingListener listerner) {
        listener = listerner;
    }

    /**
     * Each callback receives the state after the toggle, not before it.
     */
    public interface CameraSettingListener {
        void onOverTurnStateChange(boolean on);

        void onShanGuangSateChange(boolean on);

        void onBeautySateChange(boolean on);
    }
}
