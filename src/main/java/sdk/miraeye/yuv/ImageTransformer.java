/*
 * Wraps a native image-transformer handle. The full constructor creates the handle and then
 * applies input and output format, source size, crop, rotation, mirror and scale. The shorter
 * constructors chain to it with defaults. transform runs the native conversion on arrays the
 * caller supplies and turns a nonzero native result into an IOException; finalize releases the
 * handle.
 */
package sdk.miraeye.yuv;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

public class ImageTransformer {
    private long handle = 0L;
    private JNIImageTransform transformer = new JNIImageTransform();
    
    public ImageTransformer(int input, int output, Point size, Rect rect, int rotate, boolean flip, Point scaleSize, int scaleMode) {
    	handle = transformer.create();
    	transformer.setInputFormat(handle, input);
    	transformer.setOutputFormat(handle, output);
    	transformer.setSize(handle, size.x, size.y);
    	transformer.setCrop(handle, rect.left, rect.top, rect.width(), rect.height());
    	transformer.setRotation(handle, rotate);
    	transformer.setMirror(handle, flip);
    	transformer.setScale(handle, scaleSize.x, scaleSize.y, scaleMode);
    }


    /**
     * Uses 1 as the input format.
     */
    public ImageTransformer(int format, Point size, Rect rect, int rotate) {
        this(1, format, size, rect, rotate);
    }
    
    public ImageTransformer(int input, int output, Point size, Rect rect, int rotate) {
        this(input, output, size, rect, rotate, false);
    }
    
    /**
     * Uses the crop rectangle's size as the scale target, with scale mode 0.
     */
    public ImageTransformer(int input, int output, Point size, Rect rect, int rotate, boolean flip) {
        this(input, output, size, rect, rotate, flip, new Point(rect.width(), rect.height()), 0);
    }
    
    /**
     * Returns the byte counts the native side reports for the current settings; callers can size
     * the output and cache arrays passed to transform from these values.
     */
    public int getOutputSize() {
    	return transformer.getOutputBytes(handle);
    }
    
    public int getCacheSize() {
    	return transformer.getCacheBytes(handle);
    }
    
    public void transform(byte[] input, byte[] output, byte[] cache) throws IOException {
    	int result = transformer.transform(handle, input, output, cache);
    	if (result != 0) {
    		throw new IOException();
    	}
    }
    
    @Override
    public void finalize() throws Throwable {
    	// Nulling transformer after the first release means a repeated finalize call does not
    	// release the handle again.
    	if (transformer != null) {
    		transformer.release(handle);
    		transformer = null;
    		handle = 0;
    	}
    	super.finalize();
    }
}
