/*
 * Plays a gift animation as a sequence of image files drawn frame by frame onto a transparent
 * surface above the window. addPlayGiftModel installs the model's path list, resets the frame
 * index and computes the per-frame time. If no loop is running, it starts a background thread.
 * Each pass locks the canvas, draws the frame at index scaled to the view and advances index.
 * After the last frame it clears resources, stops the loop and notifies the listener; otherwise it
 * sleeps out the rest of the frame time. stop, surfaceDestroyed and detaching from the window end
 * the loop through the volatile running flag.
 */
package media.itsme.common.widget.gift;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import media.itsme.common.AppResources;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.model.PlayGiftModel;
import media.itsme.common.utils.BitmapLoader;
import media.itsme.common.utils.CircleBitmapUtils;

/**
 * 播放礼物
 */
public class PlayGiftSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;

    static int _screenWidth;
    static int _screenHeight;

    private Context _context;

    private List<String> mGiftPathList = null;
    /**
     * Next frame to draw; reset by addPlayGiftModel and advanced by the draw thread.
     */
    private int index = 0;
    /**
     * Target milliseconds per frame; the loop sleeps for whatever part of it drawing did not use.
     */
    private int mspfTime = 50; //绘制时间

    WindowManager _windowManager;
    DisplayMetrics _displayMetrics;

    /**
     * Volatile so the draw thread sees a stop issued from another thread on its next loop check.
     */
    private volatile boolean running; //控制循环
    private Thread drawThread; //绘制线程
    private Runnable drawRun;  //绘制的执行体

    /**
     * Holds only the most recently drawn frame so clear can recycle it.
     */
    private Bitmap oldBitmap = null;
    private PlayGiftListener mPlayGiftListener;
    private Uri _sendGiftUserUri;
    private Bitmap _userBmp;
    public boolean isCastle = false;

    /**
     * 是否在播放礼物
     */
    public boolean isPlayingGift() {
        return running;
    }


    /**
     * 终止播放
     */
    public void stop() {
        running = false;
        if (drawThread != null) {
            running = false;
            // The interrupt wakes the draw thread from its frame sleep; the loop catches the
            // exception, then sees running false and exits.
            drawThread.interrupt();
        }

        drawThread = null;
        drawRun = null;
    }

    /**
     * 清空播放资源
     */
    public void clear() {
        if (mGiftPathList != null) {
            mGiftPathList.clear();
        }
        recycleOldBitmap();
    }

    public void release() {
        stop();
        clear();
        drawThread = null;
        _context = null;
    }

    private void printLog(String message) {
        if (BuildConfig.isDebug) {
            Log.i("PlayGiftSurfaceView", "" + message);
        }
    }

    public PlayGiftSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public PlayGiftSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayGiftSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)

    public PlayGiftSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes); //调用父亲的构造
        init(context);
    }

    private void init(Context context) {
        _windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        _displayMetrics = new DisplayMetrics();
        _windowManager.getDefaultDisplay().getMetrics(_displayMetrics);
        _screenWidth = _displayMetrics.widthPixels;
        _screenHeight = _displayMetrics.heightPixels;
        _context = context;
        mGiftPathList = Collections.synchronizedList(new ArrayList<String>());

        surfaceHolder = this.getHolder(); ///取得holder.
        surfaceHolder.addCallback(this); // holder加入回调接口
        // Places the surface above the window with a transparent format, so cleared pixels show
        // the content underneath.
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * 设置监听
     */
    public void setPlayGiftListener(PlayGiftListener playGiftListener) {
        // Only the first listener is kept; later calls are ignored.
        if (mPlayGiftListener == null) {
            mPlayGiftListener = playGiftListener;
        }

    }

    public interface PlayGiftListener {
        void onPlayGiftEnd();
    }

    /**
     * 回收旧的bitmap
     */
    private void recycleOldBitmap() {
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
            oldBitmap = null;
        }
    }

    /**
     * 添加播放礼物的路径
     */
    public void addPlayGiftModel(PlayGiftModel playGiftModel) {
        if (playGiftModel != null) {
            if (mGiftPathList == null) {
                mGiftPathList = Collections.synchronizedList(new ArrayList<String>());
            }

            // The model's list object is used directly, so clear later empties the model's own
            // list as well.
            mGiftPathList = playGiftModel.mGiftPathList;
            index = 0;
            if (playGiftModel.totalTime > 0
                    && mGiftPathList.size() > 0) {
                // Spreads totalTime evenly across frames with integer division: 2000 ms over 40
                // frames gives 50 ms, and 1000 ms over 3 gives 333 ms.
                mspfTime = playGiftModel.totalTime / mGiftPathList.size();
            } else {
                mspfTime = 50;
            }

            // When a loop is already running, it picks up the new list and the reset index on its
            // next pass.
            if (!running) {
                // 先置为运行状态，避免绘制线程启动时读到false而立即退出
                running = true;
                try {
                    //创建绘制执行体
                    initDrawRun();
                    //开启绘制线程
                    drawThread = new Thread(drawRun, "PlayGiftSurfaceView");
                    drawThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        printLog("onDraw...");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    //状态改变
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stop();
    }

    private void initDrawRun() {
        drawRun = new Runnable() {

            @Override
            public void run() {
                //循环绘制线程
                while (running) {
                    //拿到现在的时间
                    long startTime = System.currentTimeMillis();

                    if (mGiftPathList != null
                            && !mGiftPathList.isEmpty()) {

                        //拿出一部分内存，作为该surface的独占内存
                        Canvas canvas = surfaceHolder.lockCanvas();
                        if (canvas != null) {
                            //清空
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                            if (null != _sendGiftUserUri) {
                                // getSendGiftUserPortraitBitmap blocks on the image load, so while
                                // a sender URI is set each frame includes that load time.
                                _userBmp = getSendGiftUserPortraitBitmap(_sendGiftUserUri);
                                if (_userBmp != null) {
                                    //切成圆形
                                    _userBmp = CircleBitmapUtils.toCircleBitmap(_userBmp, _userBmp.getWidth());
                                }

                            }
                            //播放礼物图片
                            drawGiftImage(canvas);
                            //检查是否播放完毕
                            checkPlayGiftEnd(canvas);

                            try {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //控制绘制效率
                    long endTime = System.currentTimeMillis();
                    long offTime = endTime - startTime; //算出耗时
                    if (running && offTime < mspfTime) {
                        // Example: with mspfTime 50 and a frame that took 20 ms, the thread sleeps
                        // 30 ms; a frame slower than mspfTime gets no sleep.
                        try {
                            Thread.sleep(mspfTime - offTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    /**
     * 绘制图片
     */
    private void drawGiftImage(Canvas canvas) {
        if (index < mGiftPathList.size()) {
            try {
                {   //进行clear
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawPaint(paint);
                    paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                }


                {   //绘制图片
                    if (canvas != null) {
                        Bitmap bitmap = BitmapLoader.loadBitmap(mGiftPathList.get(index));
                        Matrix matrix = new Matrix();
                        // Width and height are scaled independently to fill the view, so a bitmap
                        // whose aspect ratio differs from the view's is stretched. A 540x960
                        // bitmap in a 1080x1920 view gets scale 2 on both axes.
                        float scaleWidht = ((float) (getWidth())) / bitmap.getWidth();
                        float scaleHeight = ((float) (getHeight())) / bitmap.getHeight();
                        matrix.postScale(scaleWidht, scaleHeight);
                        canvas.drawBitmap(bitmap, matrix, new Paint());
                        Log.i("drawGiftImage userBmp", "userBmp is not null");

                        oldBitmap = bitmap;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError error) {
                // On out of memory this frame is skipped; index still advances below.
                Runtime.getRuntime().gc();
            }
        }
        // Advancing even when loading failed means a bad frame is skipped and playback still
        // reaches its end.
        index++;
    }

    /**
     * 检查是否播放结束
     */
    private void checkPlayGiftEnd(Canvas canvas) {
        // Runs on the draw thread right after the last frame, so onPlayGiftEnd is called on that
        // thread, not the UI thread. Here stop only clears the flag and the thread reference; the
        // loop exits after posting this canvas.
        if (index >= mGiftPathList.size()) {
            //最后再次清空一次
            if (canvas != null) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            clear();
            stop();

            if (mPlayGiftListener != null) {
                mPlayGiftListener.onPlayGiftEnd();
            }
        }
    }

    /**
     * 获取发送礼物用户头像bitmap
     */
    public Bitmap getSendGiftUserPortraitBitmap(Uri userUri) {
        Bitmap userBitmap = null;
        if (null != userUri) {
            try {
                // Synchronous Glide load of a 100x100 center-cropped bitmap; get blocks the
                // calling thread, and any failure is logged and returns null.
                userBitmap = Glide.with(_context).load(userUri)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(AppResources.DrawableRes.default_head)
                        .into(100, 100)
                        .get();

                Log.i("drawGiftImage userBmp", "LiveRoomViewController 获取头像bitmap:" + String.valueOf(userBitmap != null));

            } catch (Exception e) {
                Log.i("drawGiftImage userBmp", e.toString());
            }
        } else {
            Log.i("userBmp", "LiveRoomViewController 获取头像bitmap:" + "获取失败");
        }
        return userBitmap;
    }

    public void setSendGiftUserUri(Uri sendGiftUserUri) {
        this._sendGiftUserUri = sendGiftUserUri;
    }
}
