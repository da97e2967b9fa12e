/*
 * Shows a gift banner with the sender's avatar, nickname, gift description and icon, then a
 * repeating "xN" counter, then plays an exit and asks the owner to remove the view. Callers set
 * the model with setSendGiftMode and register an IGiftAnimRemove before calling startAnimation,
 * which reads the model without a null check. Each stage starts the next one from a callback:
 * banner entry, icon slide-in, counter passes, exit. mMacCountText is shared by addMacCountText
 * and the counter listener, so counts added while the banner shows lengthen the combo. gc releases
 * the model's frame animation afterwards.
 */
package media.itsme.common.animation.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.PlayGiftModel;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.widget.AvatarViewHolder;
import media.itsme.common.widget.view.CircleImageView;

public class RoomContinueGift extends RelativeLayout {
    private static final String TAG = RoomContinueGift.class.getName();
    private Context mContext;

    private Animation mAnimationSetIn;//刚显示动画
    private Animation mAnimationSetOut;//连送消失
    private Animation mAnimationTextShow;//textView动画

    private RelativeLayout rel_root_gift;//根布局
    private CircleImageView img_creator_icon;//送礼者头像
    private ImageView _userType;// 用户标记
    private ImageView img_gift_icon;//送出的礼物icon
    private LinearLayout  gift_info_container;
    private TextView txt_gift_info;//昵称
    private TextView txt_gift_desc;//礼物描述

    private TextView mTextView;//连送文字

    /**
     * Starts at 0; callers add to it, and the counter advances once for each unit above 1.
     */
    private int mMacCountText = 0;//待显示的连送次数
    /**
     * Starts at 1 and only grows, so the first advance displays "x2".
     */
    private int mCurCountText = 1;//当前显示的连送次数

    private IGiftAnimRemove mIGiftAnimRemove;//退出动画结束后的移除回调

    private PlayGiftModel mSendGiftModel;

    public RoomContinueGift(Context context) {
        super(context);
        mContext = context;
        init();
        loadAnimationSet();
    }

    public RoomContinueGift(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext  = context;
        init();
        loadAnimationSet();
    }

    /**
     * Stops the frame animation and detaches drawable callbacks so the drawables stop calling back
     * into this view. Any exception or OutOfMemoryError is swallowed, so the model is still
     * cleared. With the model null, avatar clicks and the frame-animation start in showAnimaText
     * do nothing.
     */
    public void gc(){
        try {
            //停止并释放礼物帧动画
            if(mSendGiftModel != null && mSendGiftModel.animationDrawable != null) {
                mSendGiftModel.animationDrawable.stop();
                mSendGiftModel.animationDrawable.setCallback(null);
                mSendGiftModel.animationDrawable = null;
            }
            Drawable drawable = img_gift_icon.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
        } catch (Exception | OutOfMemoryError e) {
            //do nothing
        }
        mSendGiftModel = null;
    }

    /**
     * 增加待显示的连送次数
     */
    public void addMacCountText(int count){
        // No bound check, and a negative count lowers the total. Example: 0 + 3 gives 3, which
        // yields counter passes "x2" and "x3" before the exit.
        mMacCountText = mMacCountText + count;
        Logger.debug(TAG,"addMacCountText : mMacCountText = " + mMacCountText);
    }


    public void addIGiftAnimRemove(IGiftAnimRemove iGiftAnimRemove){
        mIGiftAnimRemove = iGiftAnimRemove;
    }

    public void setSendGiftMode(PlayGiftModel sendGiftMode){
        this.mSendGiftModel = sendGiftMode;
    }

    public PlayGiftModel getSendGiftModel(){
        return mSendGiftModel;
    }

    /**
     * start动画
     */
    public void startAnimation(){
        //设置用户头像
        if(mSendGiftModel.fromUser != null){
            // Everything in this block, including the animation, runs only when the model has a
            // sender; with no sender the view is never animated.
            Uri uri = ImageUrls.getPortraitUri(mSendGiftModel.fromUser.portrait);
            if(uri != null){
                GlideLoadUtil.loadImageToImageView(mContext, img_creator_icon, uri, AppResources.DrawableRes.default_head);
            }

            // A frame animation is set as the background and only started later in showAnimaText;
            // otherwise the static gift image loads with a transparent placeholder.
            if(mSendGiftModel.animationDrawable != null){
                img_gift_icon.setBackground(mSendGiftModel.animationDrawable);
            }else{
                Uri uriIcon = Uri.parse(ImageUrls.getImageUrl(mSendGiftModel.gift.image));
                if(uriIcon != null){
                    //设置送出的礼物icon
                    GlideLoadUtil.loadImageToImageView(mContext,img_gift_icon,uriIcon,android.R.color.transparent);
                }
            }


            txt_gift_info.setText(mSendGiftModel.fromUser.nick);//设置昵称
            // The localized send_gift string is followed directly by the gift name, with no
            // separator added here.
            txt_gift_desc.setText(mContext.getResources().getString(AppResources.StringRes.send_gift) + mSendGiftModel.gift.name);//设置描述

            Logger.debug(TAG,"mSendGiftModel.fromUser = %s",mSendGiftModel.fromUser.toString());
            // 设置大v用户标识
            if (mSendGiftModel.fromUser.verified == 1) {
                _userType.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge's space, so the layout is the same for verified and
                // other senders.
                _userType.setVisibility(View.INVISIBLE);
            }

            showAnimaOverall();

        }
    }

    /**
     * 读取动画xml文件
     */
    private void loadAnimationSet() {
        //刚显示
        mAnimationSetIn = AnimationUtils.loadAnimation(mContext, AppResources.AnimRes.continue_gift_show);
        //连送消失
        mAnimationSetOut = AnimationUtils.loadAnimation(mContext,AppResources.AnimRes.toast_exit);
        // Fill-after holds the banner in its exit end state until the owner removes it. The 1000
        // ms offset keeps the final count on screen for a second before the exit plays.
        mAnimationSetOut.setFillAfter(true);
        mAnimationSetOut.setStartOffset(1000);
        //文字下掉
        mAnimationTextShow = AnimationUtils.loadAnimation(mContext,AppResources.AnimRes.anim_dialog_show);
    }

    /**
     * 初始化layout
     */
    private void init() {
        View.inflate(mContext, AppResources.LayoutRes.room_continue_gift, this);
        rel_root_gift = (RelativeLayout)findViewById(AppResources.IdRes.rel_root_gift);
        mTextView = (TextView)findViewById(AppResources.IdRes.txt_times);
        img_gift_icon = (ImageView)findViewById(AppResources.IdRes.img_gift_icon);
        img_creator_icon = (CircleImageView)findViewById(AppResources.IdRes.img_creator_icon);
        txt_gift_info = (TextView)findViewById(AppResources.IdRes.txt_gift_info);
        txt_gift_desc = (TextView)findViewById(AppResources.IdRes.txt_gift_desc);
        // 头像点击弹出个人信息
        _userType = (ImageView) findViewById(AppResources.IdRes.img_user_type);
        img_creator_icon.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // After gc clears the model, clicks do nothing;
                                                    // otherwise the sender's info is posted on the
                                                    // default EventBus as event 210 with the holder.
                                                    if (mSendGiftModel != null) {
                                                        AvatarViewHolder holder = new AvatarViewHolder();
                                                        holder.setHeadImageWidth(ImageUrls.headImageWidth);
                                                        holder.setUserInfo(mSendGiftModel.fromUser);
                                                        EventBus.getDefault().post(new BaseEvent(210, holder));
                                                    }
                                                }
                                            }
        );


    }

    /**
     * Hides the icon, then plays the banner entry. A fresh interpolator per call returns its input
     * unchanged, so it serves only as a progress hook. It fires showAnimaGiftIcon once, when
     * progress passes 0.9, so the icon enters during the last tenth of the entry.
     */
    private void showAnimaOverall(){
        //先隐藏
        img_gift_icon.setVisibility(INVISIBLE);

        //可以这样，也可以用一个属性动画
        mAnimationSetIn.setInterpolator(new Interpolator() {
            private boolean isDo = false;
            @Override
            public float getInterpolation(float input) {
                if (!isDo && input > 0.9) {
                    isDo = true;
                    showAnimaGiftIcon();
                }
                return input;
            }
        });
        rel_root_gift.startAnimation(mAnimationSetIn);
    }

    /**
     * Fades the icon from 0.2 to full alpha while sliding it 200 px in from the left, both over
     * 300 ms; the set's end callback starts the counter text.
     */
    private void showAnimaGiftIcon(){
        //显示图标
        img_gift_icon.setVisibility(VISIBLE);
        //图标动画
        ObjectAnimator alpha = ObjectAnimator.ofFloat(img_gift_icon,ALPHA,0.2f,1.0f);
        ObjectAnimator tX = ObjectAnimator.ofFloat(img_gift_icon,TRANSLATION_X,-200f,0f);

        //图标动画组
        AnimatorSet enter = new AnimatorSet();
        enter.setDuration(300);
        enter.addListener(new AnimEndListener(new IAnimationEnd() {
            @Override
            public void onAnimationEnd() {
                showAnimaText();
            }
        }));
        enter.playTogether(alpha,tX);
        enter.setTarget(img_gift_icon);
        enter.start();
    }

    /**
     * Each call attaches a new listener, so its isHide flag starts false and the exit can start
     * once per counter run; the frame animation starts with the first counter pass.
     */
    private void showAnimaText(){
        //数字动画设置
        mAnimationTextShow.setAnimationListener(new TextShowAnimationListener());
        //开始动画
        mTextView.startAnimation(mAnimationTextShow);

        //开始播放礼物帧动画
        if(mSendGiftModel != null && mSendGiftModel.animationDrawable != null) {
            mSendGiftModel.animationDrawable.start();
        }

    }

    /**
     * 当显示动画结束，开始显示文字动画
     */
    interface IAnimationEnd{
        void onAnimationEnd();
    }

    /**
     * On each counter pass end, either shows the next count and replays the text animation, or,
     * once pending passes are used up, starts the exit.
     */
    private class TextShowAnimationListener implements Animation.AnimationListener{
        private long start;
        private long end;

        private boolean isHide = false;

        @Override
        public void onAnimationStart(Animation animation) {
            start = System.currentTimeMillis();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            end = System.currentTimeMillis();
            // An end arriving under 20 ms after its start is ignored: the count does not change
            // and the exit does not start.
            if((end - start) >= 20) {

                // Example: mMacCountText 2 and mCurCountText 1 become 1 and 2, "x2" is shown and
                // the text animation replays; at the next end 1 is not above 1, so the exit
                // starts.
                if (mMacCountText > 1) {
                    mMacCountText--;
                    mCurCountText++;
                    mTextView.setText("x" + mCurCountText);
                    //继续连续的图片
                    mTextView.startAnimation(mAnimationTextShow);
                } else {
                    // Prevents a second exit start if another end event arrives after the exit
                    // began.
                    if (!isHide) {
                        isHide = true;
                        mAnimationSetOut.setAnimationListener(new AnimationSetOutAnimationListener());
                        rel_root_gift.startAnimation(mAnimationSetOut);
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * The exit end is the last stage; it passes the view to the owner's IGiftAnimRemove for
     * removal.
     */
    private class AnimationSetOutAnimationListener implements Animation.AnimationListener{



        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if(mIGiftAnimRemove == null){
                Logger.d(TAG,"please init mIGiftAnimRemove first ! ");
            }
            mIGiftAnimRemove.remove();

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Forwards an Animator end to IAnimationEnd, letting the icon set's end chain into
     * showAnimaText; other events keep the adapter's empty defaults.
     */
    private static class AnimEndListener extends AnimatorListenerAdapter{
        private IAnimationEnd mIAnimationEnd;

        public AnimEndListener(IAnimationEnd iAnimationEnd) {
            mIAnimationEnd = iAnimationEnd;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mIAnimationEnd.onAnimationEnd();
            super.onAnimationEnd(animation);
        }
    }
}
