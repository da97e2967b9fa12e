/*
 * Shows the camera preview in a surface kept at a 3:4 ratio, and adds pinch-zoom and tap-to-focus
 * for the Camera given to setCamera. setCamera caches zoom support and the maximum zoom level.
 * onTouchEvent passes every event to a scale detector, whose listener moves the zoom one step per
 * scale callback, and it records where the first finger went down. When a single-finger tap ends
 * and setIsFocusReady(true) has been called, that point becomes a 100x100 focus box and autofocus
 * starts. Touch handling calls the camera directly, so setCamera must receive a non-null camera
 * before touches arrive.
 */
package com.jalnovik.Camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.braletro.tookkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView {
    private Camera camera;
    private boolean zoomSupported;
    private int maxZoom;
    private float touchX;
    private float touchY;
    /**
     * True from a first-finger down until a second finger lands; lifting the finger triggers focus
     * only while this is still true.
     */
    private boolean touching;
    private ScaleGestureDetector scaleDetector;

    /**
     * Holds the first pointer's id during a touch and goes back to -1 on up or cancel.
     */
    private int pointerId = -1;
    /**
     * Starts at 1; applyZoom treats any value other than 1 or 0 as no change, e.g. a truncated
     * scale factor of 2.
     */
    private int zoomDirection = 1;

    /**
     * Contains only focusArea, so updating focusArea.rect in place changes what setFocusAreas
     * receives without rebuilding the list.
     */
    private ArrayList<Camera.Area> focusAreas;
    /**
     * Tap-to-focus does nothing while this is false.
     */
    private boolean focusReady;
    private Camera.Area focusArea;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureAndFocus(context);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureAndFocus(context);
    }

    private void initGestureAndFocus(Context context){
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
        // Weight 1000 is the top of the camera area weight range. The rect starts empty and is
        // filled by updateFocusArea before it is used.
        focusArea = new Camera.Area(new Rect(), 1000);
        focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(focusArea);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used, whatever the spec mode, so the offered width and height act as
        // the bounding box the 3:4 shape must fit inside.
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        double ASPECT_W = 3;
        double ASPECT_H = 4;

        // Keep a 3:4 aspect ratio, rotated to match the screen orientation
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Example in portrait with 1080x1920 offered: 1080 > 1920*0.75=1440 is false, so height
        // becomes 1080/0.75 = 1440, giving 1080x1440. In landscape 1920x1080 gives 1080 > 1440
        // false, so width becomes 1080/0.75 = 1440, giving 1440x1080.
        if (isPortrait) {
            if (maxWidth > (maxHeight * (ASPECT_W / ASPECT_H))) {
                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                // truncating.
                maxWidth = (int) ((maxHeight * (ASPECT_W / ASPECT_H)) + 0.5);
            } else {
                maxHeight = (int) ((maxWidth / (ASPECT_W / ASPECT_H)) + 0.5);
            }
        } else {
            if (maxHeight > (maxWidth * (ASPECT_W / ASPECT_H))) {
                maxHeight = (int) ((maxWidth * (ASPECT_W / ASPECT_H)) + 0.5);
            } else {
                maxWidth = (int) ((maxHeight / (ASPECT_W / ASPECT_H)) + 0.5);
            }
        }
        setMeasuredDimension(maxWidth, maxHeight);

    }

    public int getViewWidth() {
        return this.getWidth();
    }

    public int getViewHeight() {
        return this.getHeight();
    }

    /**
     * With a null camera, or when zoom is unsupported, maxZoom keeps its previous value.
     */
    public void setCamera(Camera camera){
        this.camera = camera;
        if (camera != null) {
            Camera.Parameters camPrams = camera.getParameters();
            zoomSupported = camPrams.isZoomSupported();
            if(zoomSupported){
                maxZoom = camPrams.getMaxZoom();
            }
        }
    }

    /**
     * The scale detector sees every event first, so a pinch zooms even though this switch only
     * tracks single-finger taps. Returning true claims the whole gesture so later up events reach
     * this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        // ACTION_MASK strips the pointer index bits, so a second finger arrives as
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touchX = event.getX();
                touchY = event.getY();
                pointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so any running autofocus is stopped and this
                // touch can no longer trigger focus.
                camera.cancelAutoFocus();
                touching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pointerId = -1;
            	break;
            case MotionEvent.ACTION_UP:
                // Focus targets the ACTION_DOWN position, not where the finger lifted.
                if(touching && focusReady) {
                    Camera.Parameters camPrams = camera.getParameters();
                    triggerFocus(camPrams);
                }
                pointerId = -1;
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Moves zoom by one level per call, kept within 0..maxZoom, and writes it to the camera at
     * once. Example: at zoom 5 of max 5 with direction 1 it stays 5; at zoom 0 with direction 0 it
     * stays 0.
     */
    private void applyZoom(Camera.Parameters camPrams) {
        int currZoom = camPrams.getZoom();
        int newZoom;

        if (zoomDirection == 1) {
            newZoom = currZoom < maxZoom ? currZoom + 1: currZoom;
        } else if (zoomDirection == 0 && currZoom > 0) {
            newZoom = currZoom > 0 ? currZoom - 1: currZoom;
        } else {
            newZoom = currZoom;
        }

        camPrams.setZoom(newZoom);
        camera.setParameters(camPrams);
    }

    /**
     * Returns without doing anything if the box would leave the area range. Otherwise, only when
     * the supported focus modes list contains the value passed to setFocusMode, it sets the single
     * area and that mode, applies them and starts autofocus with a callback that ignores the
     * result.
     */
    private void triggerFocus(Camera.Parameters camPrams) {
        float newX = touchX;
        float newY = touchY;

        if (!updateFocusArea(newX, newY)) {
            return;
        }

        List<String> supportedModes = camPrams.getSupportedFocusModes();
        if (supportedModes != null && supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            Logger.logf("CameraPreview", focusAreas.size() + "");
            camPrams.setFocusAreas(focusAreas);
            camPrams.setFocusMode(Camera.Parameters.FLASH_MODE_AUTO);
            camera.setParameters(camPrams);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focusedCamera) {
                }
            });
        }
    }

    public void setIsFocusReady(boolean focusReady) {
        this.focusReady = focusReady;
    }

    /**
     * Maps view point (x, y) to camera area coordinates, sets a 100x100 box centred on it and
     * returns true, or keeps the old rect and returns false when any edge leaves -1000..1000.
     * Example: the view centre gives left -50, top -50, right 50, bottom 50.
     */
    private boolean updateFocusArea(float x, float y) {
        boolean result = false;
        final int halfTouchWidth = 50;
        final int halfTouchHeight = 50;
        final int focusAreaLImit = 1000;

        // Maps 0..width to -1000..1000; e.g. x = 270 on a 1080-wide view gives 270/1080*2000-1000
        // = -500.
        float areaX = x / getWidth() * 2 * focusAreaLImit - focusAreaLImit;
        float areaY = y / getHeight() * 2 * focusAreaLImit - focusAreaLImit;
        int left = (int) (areaX - halfTouchWidth);
        int right = (int) (areaX + halfTouchWidth);
        int top = (int) (areaY - halfTouchHeight);
        int bottom = (int) (areaY + halfTouchHeight);
        // A tap within 50 area units of an edge is rejected, not clamped; e.g. x = 0 gives left
        // -1050.
        if (left < -focusAreaLImit || focusAreaLImit < left
                || right < -focusAreaLImit || focusAreaLImit < right
                || top < -focusAreaLImit || focusAreaLImit < top
                || bottom < -focusAreaLImit || focusAreaLImit < bottom) {
            return result;
        }
        focusArea.rect.set(left, top, right, bottom);

        result = true;

        return result;
    }

    /**
     * Each onScale callback moves zoom by at most one step, so zoom speed follows how often the
     * detector reports, not how far the fingers spread.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public ZoomScaleListener() {
            super();
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Truncated scale factor: 1 zooms in, 0 zooms out
            zoomDirection = (int) detector.getScaleFactor();
            // Parameters are fetched fresh so applyZoom starts from the camera's current zoom
            // level.
            Camera.Parameters camPrams = camera.getParameters();
            applyZoom(camPrams);
            return true;
        }
    }
}
