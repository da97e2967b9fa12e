/*
 * Static helpers for the legacy Camera API. They log a camera's capabilities, pick the preview
 * size closest to a requested one, and compute the preview rotation from sensor and screen
 * orientation. None of them keeps state; each works only from the camera parameters or arguments
 * it is given.
 */
package com.jalnovik;

import android.hardware.Camera;

import com.braletro.tookkit.log.Logger;

import java.util.List;

/**
 * Helpers for the legacy Camera API. Camera id 1 is taken as the front camera.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /** Logs what the camera offers: preview sizes, formats and focus modes. */
    public static void inspectCamera(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        StringBuilder sb = new StringBuilder("preview sizes:");
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                sb.append(' ').append(s.width).append('x').append(s.height);
            }
        }
        sb.append("; formats:").append(params.getSupportedPreviewFormats());
        sb.append("; focus modes:").append(params.getSupportedFocusModes());
        // Passing the text as an argument to "%s" stops any percent sign inside it from being read
        // as a format.
        Logger.debug(TAG, "%s", sb.toString());
    }

    /**
     * The supported preview size closest to width x height: the nearest aspect ratio first, then
     * the nearest area. Width and height are taken in landscape, as the sensor reports them.
     */
    public static Camera.Size getOptimalPreviewSize(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return params.getPreviewSize();
        }
        double targetRatio = (double) width / height;
        long targetArea = (long) width * height;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            double ratioDiff = Math.abs((double) s.width / s.height - targetRatio);
            long areaDiff = Math.abs((long) s.width * s.height - targetArea);
            // Ratios within 0.001 count as equal, and then the smaller area difference wins. For a
            // 1280x720 target, 1920x1080 and 1280x720 tie on ratio, and 1280x720 wins on area.
            if (ratioDiff < bestRatioDiff - 0.001
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.001 && areaDiff < bestAreaDiff)) {
                best = s;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }

    /**
     * The Camera.setDisplayOrientation value that shows the preview upright. sensorOrientation is
     * CameraInfo.orientation in degrees; activityRotation is Display.getRotation() (0 to 3).
     */
    public static int getDisplayRotation(int cameraId, int sensorOrientation, int activityRotation) {
        // The & 3 keeps the rotation in 0 to 3, so rotation 1 becomes 90 degrees.
        int degrees = (activityRotation & 3) * 90;
        if (cameraId == 1) {
            // The front camera's preview is mirrored.
            int result = (sensorOrientation + degrees) % 360;
            // Example: sensor 270 at rotation 90 gives (270 + 90) % 360 = 0, and then (360 - 0) %
            // 360 = 0. The outer % 360 turns 360 into 0.
            return (360 - result) % 360;
        }
        // Example: sensor 90 at rotation 0 gives 90. Adding 360 before % keeps the result
        // non-negative when degrees exceeds the sensor value.
        return (sensorOrientation - degrees + 360) % 360;
    }
}
