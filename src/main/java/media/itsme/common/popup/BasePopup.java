/*
 * Adds placement and dismissal forwarding on top of BasePopupWindow. Subclasses build their
 * content in initView, which runs during construction, and callers then show the window above an
 * anchor, at a screen position or with a gravity. Each show method first calls prepareWindow,
 * which requires a content view, then clears suppressDismiss and applies the default animation
 * before showing. Dismissals reach a DismissListener only after setDismissCallback registers this
 * object as the window's listener.
 */
package media.itsme.common.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import media.itsme.common.AppResources;

public abstract class BasePopup extends BasePopupWindow implements PopupWindow.OnDismissListener {
    private DismissListener dismissListener;
    private boolean suppressDismiss;
    private int contentWidth = 0;

    public BasePopup(Context contex) {
        super(contex);
        // initView runs inside this constructor, before any subclass field initializers, so a
        // subclass field that has an initializer is assigned again after initView returns.
        initView(contex);
    }


    public void showAboveAnchor(View anchor){
        prepareWindow();
        suppressDismiss = false;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect =
                new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                        + anchor.getHeight());
        // Show the popup above the anchor view
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int containerHeight =  contentView.getMeasuredHeight();
        // The measured width is cached on the first call, and later calls reuse it even if the
        // content changes.
        if (contentWidth == 0){
            contentWidth = contentView.getMeasuredWidth();
        }
        //左边距居中
        int menuX = anchorRect.left - contentWidth / 2 + anchor.getWidth() / 2;
        int menuY = anchorRect.top - containerHeight;
        applyDefaultAnimation();
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, menuX, menuY);

    }

    public void showAt(View anchor, int xPos, int yPos){
        prepareWindow();
        suppressDismiss = false;
        applyDefaultAnimation();
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void showWithGravity(View anchor, int gravity, int xPos, int yPos){
        prepareWindow();
        suppressDismiss = false;
        applyDefaultAnimation();
        // The bottom case overrides the default animation set just above and widens the window.
        // prepareWindow resets the width to WRAP_CONTENT on the next show.
        if (gravity == Gravity.BOTTOM) {
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setAnimationStyle(AppResources.AnimRes.anim_popup_bottommenur);
        }
        popupWindow.showAtLocation(anchor, gravity, xPos, yPos);
    }

    /**
     * 默认动画
     */
    public void applyDefaultAnimation() {
        popupWindow.setAnimationStyle(AppResources.AnimRes.Animations_PopUpMenu_Reflect);
    }

    public void setDismissCallback(DismissListener d) {
        // The window keeps a single dismiss listener, so this replaces any listener given earlier
        // through setOnDismissListener.
        setOnDismissListener(this);
        dismissListener = d;
    }


    @Override
    public void onDismiss() {
        if (!suppressDismiss && dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    protected abstract void initView(Context context) ;

    public interface DismissListener {
        public void onDismiss();
    }

}
