/*
 * Keeps a list of hearts, each with its own start time and random sway, and draws every heart from
 * its elapsed time on each frame. showHeartView and release may run off the UI thread, so they and
 * onDraw lock the list. onDraw drops finished hearts and asks for another frame only while some
 * remain, so the animation stops by itself.
 */
package media.itsme.common.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 点赞飘心: 每颗心从底部中间出发, 左右摆动着向上飘, 逐渐变淡, 到顶消失.
 */
public class LikeHeartView extends View {

    private static final long DURATION = 3000;

    private static class Heart {
        Bitmap bitmap;
        long start;
        float swing;
        float phase;
    }

    private final List<Heart> hearts = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Random random = new Random();

    public LikeHeartView(Context context) {
        super(context);
    }

    public LikeHeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showHeartView(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Heart heart = new Heart();
        heart.bitmap = bitmap;
        heart.start = SystemClock.uptimeMillis();
        // The sway reaches between an eighth and three eighths of the width read at this moment. A
        // view not yet laid out has width 0, so its hearts rise straight up.
        heart.swing = getWidth() / 4f * (0.5f + random.nextFloat());
        heart.phase = random.nextFloat() * 6.28f;
        synchronized (hearts) {
            hearts.add(heart);
        }
        postInvalidate();
    }

    /** 清空所有心 */
    public void release() {
        synchronized (hearts) {
            hearts.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        synchronized (hearts) {
            // Walking backwards lets a finished heart be removed without skipping the one after
            // it.
            for (int i = hearts.size() - 1; i >= 0; i--) {
                Heart heart = hearts.get(i);
                float t = (now - heart.start) / (float) DURATION;
                if (t >= 1f) {
                    hearts.remove(i);
                    continue;
                }
                Bitmap b = heart.bitmap;
                // Multiplying t by 6.28 gives about one full sway for each flight, starting from
                // the heart's random phase.
                float x = (getWidth() - b.getWidth()) / 2f + heart.swing * (float) Math.sin(heart.phase + t * 6.28f);
                float y = (getHeight() - b.getHeight()) * (1f - t);
                // Fade and height follow the same t: at t 0.5 a heart is halfway up and drawn at
                // alpha 127.
                paint.setAlpha((int) (255 * (1f - t)));
                canvas.drawBitmap(b, x, y, paint);
            }
            if (!hearts.isEmpty()) {
                postInvalidateOnAnimation();
            }
        }
    }
}
