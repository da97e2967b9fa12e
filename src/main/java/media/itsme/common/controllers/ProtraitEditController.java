/*
 * Wraps three system intents used to set an avatar: capture to a file, pick from the gallery, and
 * crop to a square. Each method builds its intent and hands it with its request code to start. The
 * calling activity tells the results apart by those codes and crops a picked image with cropPhoto.
 */
package media.itsme.common.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.activity.base.SlidingBaseUIActivity;

/**
 * Starts the system camera, gallery and crop screens for the avatar. Results come back to the
 * activity's onActivityResult with the request codes below.
 */
public class ProtraitEditController {

    private static final String TAG = "ProtraitEditController";

    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_GALLERY = 1;
    public static final int REQUEST_CROP = 3;

    private Activity activity;

    public ProtraitEditController(SlidingBaseUIActivity activity) {
        this.activity = activity;
    }

    /** Takes a photo into outFile. */
    public void openCamera(File outFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to outFile instead of returning it in
        // the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
        start(intent, REQUEST_CAMERA);
    }

    /** Picks an image; its Uri comes back as the result's data and is then cropped into outFile. */
    public void openGallery(File outFile) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(intent, REQUEST_GALLERY);
    }

    /** Crops src to a size x size square and writes it as PNG to outFile. */
    public void cropPhoto(Uri src, File outFile, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        // Lets the crop app read a content Uri, such as one returned by the gallery.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // The cropped image is written to EXTRA_OUTPUT instead of being returned as a bitmap in
        // the result; for size 320 that is a 320 x 320 PNG.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        start(intent, REQUEST_CROP);
    }

    private void start(Intent intent, int requestCode) {
        // When the intent can't be started, only a log line is written and no result comes back to
        // the activity.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // No app on the device handles this action.
            Logger.error(TAG, "no activity for " + intent.getAction(), e);
        }
    }
}
