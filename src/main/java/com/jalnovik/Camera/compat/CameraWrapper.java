/*
 * Picks one camera back end by SDK level when it is constructed: ModernCameraApi from Gingerbread
 * on, LegacyCameraApi below it. It then forwards every call to that back end. Callers pass in a
 * CameraInfo that the chosen back end fills in place.
 */
package com.jalnovik.Camera.compat;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

public class CameraWrapper {
    private final CameraApi impl;

    public CameraWrapper(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
            impl = new ModernCameraApi();
        } else {
            impl = new LegacyCameraApi(context);
        }
    }

    public int getCameraCount() {
        return impl.getCameraCount();
    }

    public Camera openCamera(int id) {
        return impl.openCamera(id);
    }

    public void getCameraInfo(int id, final CameraInfo cameraInfo) {
        impl.getCameraInfo(id, cameraInfo);
    }

    /**
     * Mutable holder that getCameraInfo fills, so results come back through the argument rather
     * than a return value.
     */
    public static class CameraInfo {
        public int facing;
        public int orientation;
    }

    public interface CameraApi {
        int getCameraCount();
        Camera openCamera(int id);
        void getCameraInfo(int id, CameraInfo cameraInfo);
    }
}
