/*
 * Forwards to the multi-camera Camera API from SDK 9 and copies facing and orientation from the
 * platform CameraInfo into the wrapper's CameraInfo. Valid ids run from 0 to getCameraCount()
 * minus one.
 */
package com.jalnovik.Camera.compat;

import android.annotation.TargetApi;
import android.hardware.Camera;

@TargetApi(9)
public class ModernCameraApi implements CameraWrapper.CameraApi {
    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    @Override
    public void getCameraInfo(int id, CameraWrapper.CameraInfo cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }
}
