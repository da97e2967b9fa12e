/*
 * Opens one Android camera and keeps it as state shared by the later calls. openCamera picks a
 * preview size through CameraUtils, sets YV12 preview frames, autofocus where the camera offers it
 * and a display rotation, and returns the camera. startPreview then feeds frames to a
 * SurfaceTexture, setTorch switches the flash in torch mode, and stopPreview or release end the
 * session. Each of these does nothing while no camera is open, and after release the same helper
 * can open a camera again.
 */
package com.jalnovik.video;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.braletro.tookkit.log.Logger;
import com.jalnovik.CameraUtils;

import java.util.List;

public class CameraHelper
{
    private String logTag = "CameraHelper";
    /**
     * Null until openCamera succeeds and again after release; the other methods check it before
     * use.
     */
    private Camera camera = null;
    /**
     * Last flash mode chosen through setTorch; it starts off and keeps its value when torch mode
     * is refused.
     */
    private String flashMode = "off";

    /** 期望的预览大小 */
    private int preferredWidth = 0;
    /** 期望的预览大小 */
    private int preferredHeight = 0;
    /** 实际的预览大小 */
    private int previewWidth = 0, previewHeight = 0;
    /** Activity的旋转角度，0，90，180，270 */
    private int activityRotation = 0;
    /** 摄像头的旋转角度 */
    private int cameraOrientation = 90;
    /**
     * Returns null only when Camera.open throws. A failure while setting parameters is printed and
     * the camera is still returned, possibly without the chosen parameters applied.
     */
    public Camera openCamera(int cameraId, int activityRotation, int preferredWidth, int preferredHeight)
    {
        Logger.info(logTag, "startCamera");

        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.activityRotation = activityRotation;   // 设备旋转

        try
        {
            camera = Camera.open(cameraId);
        }
        catch (Exception e)
        {
            Logger.info(logTag, "startPreview exception", e);
            return null;
        }

        CameraUtils.inspectCamera(camera);
        // The size CameraUtils picks from the preferred width and height is kept for
        // getPreviewSize, and its width and height become the preview size.
        previewSize = CameraUtils.getOptimalPreviewSize(camera, this.preferredWidth, this.preferredHeight);
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        //setup camera
        try
        {
            Camera.Parameters parameters = camera.getParameters();

            // configure preview size
            parameters.setPreviewSize(previewWidth, previewHeight);// 设置预览照片的大小
            parameters.setPreviewFormat(ImageFormat.YV12);// 设置每一帧预览照片的格式
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Autofocus is requested only when the camera lists it, since an unsupported mode can
            // make setParameters throw.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);// auto_focus
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // The real mounting angle replaces the default of 90 before the display rotation is
            // worked out from it, the camera id and the activity rotation.
            cameraOrientation = cameraInfo.orientation;
            int rotation = CameraUtils.getDisplayRotation(cameraId, cameraOrientation, activityRotation);
            camera.setDisplayOrientation(rotation);

            // The parameter changes above take effect only here, in one call, after the display
            // orientation is already set.
            camera.setParameters(parameters);
            Logger.debug(logTag, "mCameraRatation=" + cameraOrientation + "; rotation=" + rotation + "; mActivityRotation=" + activityRotation + "; cameraId="+cameraId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return camera;
    }

    /**
     * A null texture skips binding, so the preview starts on whatever target the camera already
     * has. Exceptions from binding or starting go to the caller.
     */
    public void startPreview(SurfaceTexture surfaceTexture) throws Exception
    {
        if(camera != null)
        {
            if(surfaceTexture != null)
            {
                camera.setPreviewTexture(surfaceTexture);
            }
            camera.startPreview();
        }
    }

    /**
     * Returns false when no camera is open or the camera has no torch mode, and then no parameters
     * change. Turning the torch off is always attempted. An exception while applying is printed
     * and true is still returned.
     */
    public Boolean setTorch(Boolean isEnable)
    {
        if(camera == null)
        {
            return false;
        }

        boolean result = true;
        try
        {
            Camera.Parameters parameters = camera.getParameters();

            if(isEnable)
            {
                List<String> modes = parameters.getSupportedFlashModes();
                if(modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                {
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                flashMode = Camera.Parameters.FLASH_MODE_OFF ;
            }

            // Parameters are written back only when a mode was chosen and it differs from the
            // camera's current one.
            if(result && parameters.getFlashMode() != flashMode)
            {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Null until the first openCamera gets as far as choosing a size.
     */
    Camera.Size previewSize = null;
    public Camera.Size getPreviewSize()
    {
        return previewSize;
    }

    public void stopPreview()
    {
        if(camera != null)
        {
            camera.stopPreview();
        }
    }

    /**
     * Clears any preview callback, then stops and releases the camera. The field is nulled so
     * later calls are no-ops and openCamera can start afresh.
     */
    public void release()
    {
        if(camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
