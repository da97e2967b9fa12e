/*
 * Base activity that by default wraps the screen in a sliding layer so that dragging the content
 * fully aside finishes the activity. While the drag is in progress, a transparent window
 * background shows the activity underneath. onCreate attaches the layer and plays the entry
 * animation. The listeners set in attachSlidingView switch the shared white window drawable
 * between opaque and transparent, and call onSlidingFinished once the layer reports it is opened.
 * On Lollipop and later, portrait mode gets a bottom margin equal to the navigation bar,
 * recomputed on each configuration change. onResume also closes the activity when no API token is
 * stored, unless its class name ends with one of the ignore_ suffixes.
 */
package media.itsme.common.activity.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;
import com.cydenex.slidingmenu.CustomViewAbove;
import com.cydenex.slidingmenu.SlidingMenu;
import com.cydenex.slidingmenu.utils.ApiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiToken;

public abstract class SlidingBaseUIActivity extends ActivityBase {
    public final String TAG = "SlidingBaseUIActivity";

    /**
     * Null until attachSlidingView runs; the public wrappers below check it and do nothing while
     * it is null.
     */
    private SlidingMenu slidingMenu;
    private TextView titleTextView;
    private LinearLayout topCenterLayout;
    private LinearLayout topRightLayout;

    /**
     * 整个窗口区域的背景drawable,默认是白色
     */
    final ColorDrawable defaultWindowDrawable = new ColorDrawable(Color.WHITE);
    /**
     * Mirrors the alpha last given to defaultWindowDrawable, so a drag changes the alpha only once
     * rather than on every scroll event.
     */
    private boolean isWindowTransparent = false;

    /**
     * Values for setSlidingTouchMode, passed straight to setTouchModeAbove; attachSlidingView
     * starts with TOUCHMODE_FULLSCREEN.
     */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate," + this.getClass().getName());
        // Keeping a reference to our own drawable as the window background lets
        // setWindowTransparent later change its alpha during a swipe.
        getWindow().setBackgroundDrawable(defaultWindowDrawable);//关掉Activity默认的背景
        // Subclasses returning false from isEnableAutoAttachSlidingView can call attachSlidingView
        // later; until then slidingMenu stays null.
        if (isEnableAutoAttachSlidingView()) {
            attachSlidingView();
        }
        if (isEnableActivityAnimal()) {
            onSetActivityAnimal();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String name = this.getClass().getName();
        Logger.debug(TAG, "onResume->" + name);
        // With an empty token, the activity is closed through onSlidingFinished unless its class
        // name ends with one of the listed ignore_ suffixes.
        if (TextUtils.isEmpty(ApiToken.getToken())) {//未登录账号
            //如果是打开登录界面则不finish Activity，否则finish.
            if (!name.endsWith(ignore_LaunchActivity) &&
                    !name.endsWith(ignore_LoginByEmailActivity) &&
                    !name.endsWith(ignore_LoginActivity) &&
                    !name.endsWith(ignore_SignUpActivity) &&
                    !name.endsWith(ignore_WebViewActivity) &&
                    !name.endsWith(ignore_ForgetPassActivity) &&
                    !name.endsWith(ignore_ResetPassActivity)
                    ) {
                onSlidingFinished();
            }
        }
    }

    protected boolean isEnableActivityAnimal() {
        return true;
    }


    /**
     * Also called from finish, so the same slide-right pair is used both when the activity opens
     * and when it closes.
     */
    protected void onSetActivityAnimal() {
        overridePendingTransition(AppResources.AnimRes.slide_right_in, AppResources.AnimRes.slide_right_out);
    }


    /**
     * Alpha 0 makes the white window background fully see-through and 255 makes it opaque again;
     * the flag is updated to match.
     */
    protected void setWindowTransparent(boolean transparent) {
        if (transparent) {
            defaultWindowDrawable.setAlpha(0);
        } else {
            defaultWindowDrawable.setAlpha(255);
        }
        isWindowTransparent = transparent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation may have changed, so the navigation bar margin is recomputed for the new
        // configuration.
        fixLollipopUi(newConfig);
    }

    protected void attachSlidingView() {
        // Guarded so repeated calls attach the layer only once.
        if (slidingMenu == null) {
            // The menu behind the content is an empty transparent view, so opening it reveals the
            // window, and through it the activity below, rather than a real menu.
            View menu = new View(this);
            menu.setBackgroundColor(Color.TRANSPARENT);
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMenu(menu);
            slidingMenu.setMode(0);
            slidingMenu.setTouchModeAbove(TOUCHMODE_FULLSCREEN);

            //拉动到最左向右拉关掉掉当前Activtiy
            slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                @Override
                public void onOpened() {
                    Logger.log(TAG, "***********SlidingMenu.OnOpened->finish activity!!!***************");
                    // Reaching the opened state means the content was dragged all the way aside,
                    // so the activity closes.
                    onSlidingFinished();
                }
            });
            slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    // When the content settles back closed, the background becomes opaque again.
                    setWindowTransparent(false);
                }
            });
            slidingMenu.setOnPageChangeListener(new CustomViewAbove.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // 开始滑动时把窗口背景设为透明，露出下层Activity
                    if (position == -1) {
                        // Position -1 only hides the keyboard and leaves the background alone.
                        hideKeyboard();
                    } else if (positionOffsetPixels != 0 && !isWindowTransparent) {
                        // Any other position with a non-zero pixel offset turns the background
                        // transparent once; onClosed resets it.
                        setWindowTransparent(true);
                    }
                    // Subclasses see every scroll event, after the background has been updated.
                    onSlidingPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {

                }
            });

            // The content view gets an opaque background if it has none, because the window
            // background itself goes transparent during a drag.
            View content = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            if (content != null && content.getBackground() == null) {
                content.setBackgroundColor(getResources().getColor(AppResources.Color2.global_background));
            }
            // fixLollipopUi reads slidingMenu's layout params, so it runs only after the layer is
            // attached here.
            slidingMenu.attachToActivity(this, 0, true);

            fixLollipopUi(getResources().getConfiguration());

            // A translucent window pixel format is what lets the alpha-0 background show what lies
            // beneath.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.format = PixelFormat.TRANSPARENT;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Acts only on Lollipop and later. In portrait, the gap between the real display height and
     * the usable height is set as slidingMenu's bottom margin; for example, real 1920 and usable
     * 1776 give 144 px. In landscape the margin is reset to 0. Expects slidingMenu to be attached
     * with MarginLayoutParams.
     */
    private void fixLollipopUi(Configuration configuration) {
        if (ApiUtils.hasLollipop()) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                int[] size = getRealScreenSize();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                if (size[1] > dm.heightPixels) {
                    int navigationBarHeight = size[1] - dm.heightPixels;
                    if (navigationBarHeight > 0) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) slidingMenu.getLayoutParams();
                        lp.bottomMargin = navigationBarHeight;
                        slidingMenu.setLayoutParams(lp);
                    }
                }
            } else {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) slidingMenu.getLayoutParams();
                lp.bottomMargin = 0;
                slidingMenu.setLayoutParams(lp);
            }
        }
    }


    /**
     * Returns {width, height} of the full display. It uses getRealMetrics on API 17 and later, and
     * the hidden getRawWidth/getRawHeight through reflection below that. A reflection failure is
     * printed and leaves any value not yet read at 0; a height of 0 then never exceeds
     * heightPixels, so fixLollipopUi adds no margin.
     */
    public int[] getRealScreenSize() {
        int screenWidth = 0;
        int screenHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                // 新版本的可以直接使用
                defaultDisplay.getRealMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            } else {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                // 旧版本的方式必须要调用反射，因为是Hide的方法
                try {
                    screenWidth = (Integer) mGetRawW.invoke(defaultDisplay);
                    screenHeight = (Integer) mGetRawH.invoke(defaultDisplay);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return new int[]{screenWidth, screenHeight};
    }


    /**
     * Looks up the platform navigation_bar_height dimension and returns 0 when the resource id is
     * not found.
     */
    private int getNavigationBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * @param position             The page position that is now selected.
     * @param positionOffset       The current page offset that is now selected.
     * @param positionOffsetPixels The current pixels offset that is now selected.
     */
    protected void onSlidingPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 是否自动附加滑动view. 默认为true.
     */
    protected boolean isEnableAutoAttachSlidingView() {
        return true;
    }

    /**
     * 根据x 拖动模式设置模式
     *
     * @param mode 取值如下 TOUCHMODE_MARGIN TOUCHMODE_FULLSCREEN
     *             TOUCHMODE_NONE
     */
    public void setSlidingTouchMode(int mode) {
        // Calls made before attachSlidingView are ignored, not remembered.
        if (slidingMenu != null) {
            slidingMenu.setTouchModeAbove(mode);
        }
    }

    /**
     * 设置是否允许滑动
     */
    public void setSlidingEnabled(boolean enabled) {
        if (slidingMenu != null) {
            slidingMenu.setSlidingEnabled(enabled);
        }
    }


    /**
     * 滑动到设置的初始view后,关闭Activity
     */
    protected void onSlidingFinished() {
        // finish sets the slide-right pair, and the following overridePendingTransition(0, 0)
        // replaces it, so a swipe or logged-out close shows no extra animation.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 增加滑动忽略的View
     */
    public void addSlidingIgnoredView(View view) {
        // Null views and calls made before the layer exists are ignored.
        if (slidingMenu != null && view != null) {
            slidingMenu.addIgnoredView(view);
        }
    }

    public void removeIgnoredView(View view) {
        if (slidingMenu != null && view != null) {
            slidingMenu.removeIgnoredView(view);
        }
    }

    /**
     * 显示默认的Home as up
     *
     * @param enable
     */
    public void setDisplayHomeAsUpEnabled(boolean enable) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Falls back to the back action when up navigation is not handled, and always reports the
        // event as consumed.
        if (!super.onSupportNavigateUp()) {
            onBackPressed();
        }
        return true;
    }

    /**
     * 显示键盘
     *
     * @param v
     */
    public void showKeyboard(View v) {
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 隐藏输入法
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method manager reports it is active, using the
        // view's application window token.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish sets the same transition used on create, including the finish called from
        // onSlidingFinished.
        if (isEnableActivityAnimal()) {
            onSetActivityAnimal();
        }
    }
}
