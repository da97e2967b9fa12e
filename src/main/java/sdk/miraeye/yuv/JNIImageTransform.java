/*
 * Declares the native entry points for the image transformer. The "miraeyej" library loads once,
 * when the class initializes, and every method other than create takes the long handle that create
 * returned.
 */
package sdk.miraeye.yuv;

class JNIImageTransform {
	static {
		System.loadLibrary("miraeyej");
	}
	
	native long create();
	native boolean release(long transformer);
	
	native void setInputFormat(long transformer, int format);
	native void setOutputFormat(long transformer, int format);
	native void setSize(long transformer, int width, int height);
	native void setCrop(long transformer, int x, int y, int width, int height);
	native void setRotation(long transformer, int degree);
	native void setMirror(long transformer, boolean mirror);
	native void setScale(long transformer, int width, int height, int method);
	
	native int getInputBytes(long transformer);
	native int getOutputBytes(long transformer);
	native int getCacheBytes(long transformer);
	
	native int transform(long transformer, byte[] input, byte[] output, byte[] cache);
}
