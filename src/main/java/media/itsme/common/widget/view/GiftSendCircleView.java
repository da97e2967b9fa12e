/*
 * A countdown overlay for repeated gift sending. show() starts a chain of Handler posts every 80
 * ms, and each tick displays the remaining count, decrements it and calls onSending. When the
 * count reaches zero, the view hides itself and calls onSendEnd and the Listerner's end. Tapping
 * the circle icon resets the count to the maximum, so a running countdown starts over.
 */
package media.itsme.common.widget.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import media.itsme.common.AppResources;

/**
 * 点击多次赠送礼物的操作界面
 */
public class GiftSendCircleView extends LinearLayout implements View.OnClickListener{

    /**
     * Static, so setMax on any instance changes the maximum for every instance.
     */
    public static int MAX_VALUE = 30; //最多发送多少次

    private final static int DURATION = 80;
    private int _count = MAX_VALUE;
    private TextView tv_count_send;
    private ImageView icon_circle;
    private boolean isShowing = false;

    private CircleViewCallBack _circleViewCallBack;
    Listerner _listerner;
    public GiftSendCircleView(Context context) {
        super(context);
    }

    public GiftSendCircleView(Context context, AttributeSet attrs) {
        // Only this constructor inflates the layout and looks up the child views.
        super(context, attrs);
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.layout_room_send_circle,this,true);
        tv_count_send = (TextView) findViewById(AppResources.IdRes.tv_count_send);
        icon_circle = (ImageView) findViewById(AppResources.IdRes.icon_circle);
        icon_circle.setOnClickListener(this);

        tv_count_send.setText(String.valueOf(_count));
    }

    @Override
    public void onClick(View v) {
        // Resetting _count only restarts the countdown while a tick chain is still running; once
        // the chain has ended, onReSend is the only effect of a tap.
        if(v.getId() == AppResources.IdRes.icon_circle){
            _count = MAX_VALUE;
            if( _circleViewCallBack !=null){
                _circleViewCallBack.onReSend();
            }
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setMax(int max) {
        MAX_VALUE = max;
        _count = MAX_VALUE;
    }

    public void setCallBack(CircleViewCallBack circleViewCallBack) {
        _circleViewCallBack = circleViewCallBack;
    }

    /**
     * Each call starts another tick chain, so calling show while one is running makes the count
     * fall twice per interval.
     */
    public void show() {
        _count = MAX_VALUE;
        isShowing = true;
        setVisibility(View.VISIBLE);
        send();
    }

    public void hide() {
        // Setting _count to 0 sends the next pending tick into the end branch, so when hide is
        // called mid-countdown, onSendEnd and end still fire once afterwards.
        _count = 0;
        isShowing = false;
        setVisibility(View.INVISIBLE);
    }

    /**
     * With the default maximum of 30, the ticks display 30 down to 1 and call onSending 30 times.
     * The 31st tick, about 2.5 seconds after show, ends the countdown, so 0 is never displayed.
     */
    private void send(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(_count > 0){
                    tv_count_send.setText(String.valueOf(_count));
                    _count--;
                    if(_circleViewCallBack !=null){
                        _circleViewCallBack.onSending();
                    }
                    send();
                }else {
                    hide();
                    if(_circleViewCallBack !=null){
                        _circleViewCallBack.onSendEnd();
                    }
                    if(_listerner != null) {
                        _listerner.end();
                    }
                }
            }
        },DURATION);
    }


    public interface CircleViewCallBack{
        void onSending();
        void onSendEnd();
        void onReSend();
    }

    public interface Listerner {
        void end();
    }

    public void setListern(Listerner listern) {
        this._listerner = listern;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

    }
}
