/*
 * Single-camera back end for SDK levels below Gingerbread. It reports one camera when the device
 * declares the camera feature and zero otherwise. The id argument is not used: openCamera opens
 * the default camera, and getCameraInfo always reports a back-facing camera at orientation 90.
 */
package com.jalnovik.Camera.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraApi implements CameraWrapper.CameraApi {
    private final Context context;

    public LegacyCameraApi(Context context) {
        this.context = context;
    }

    @Override
    public int getCameraCount() {
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public Camera openCamera(int id) {
        return Camera.open();
    }

    @Override
    public void getCameraInfo(int id, CameraWrapper.CameraInfo cameraInfo) {
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 90;
    }

    private boolean hasCameraFeature() {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
