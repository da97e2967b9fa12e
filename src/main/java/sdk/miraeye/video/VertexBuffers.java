package sdk.miraeye.video;

import android.graphics.PointF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VertexBuffers {
    /**
     * A triangle-strip quad (bottom-left, bottom-right, top-left, top-right; 8 floats) that fills
     * a view of viewSize with a source of srcSize, keeping the source's aspect ratio: the axis
     * with extra source reaches past -1..1 and is cropped. For example a 480x640 source in a
     * 368x640 view gives x from -1.087 to 1.087 and y from -1 to 1.
     */
    static Buffer createVertexBuffer(PointF viewSize, PointF srcSize) {
        float x = 1.0f, y = 1.0f;
        if (viewSize.x > 0 && viewSize.y > 0 && srcSize.x > 0 && srcSize.y > 0) {
            float scale = (srcSize.x / srcSize.y) / (viewSize.x / viewSize.y);
            if (scale >= 1.0f) {
                x = scale;
            } else {
                y = 1.0f / scale;
            }
        }
        float[] coords = new float[] { -x, -y, x, -y, -x, y, x, y };
        ByteBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder());
        return ((Buffer) buffer.asFloatBuffer().put(coords)).position(0);
    }
}
