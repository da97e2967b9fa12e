/*
 * Lets the user replace their portrait with a picture from the gallery or the camera, then crops
 * it, shows it and uploads it. A click on the album or camera button first points tempFile at
 * StoragePaths.pngPath. The controller then opens the picker or the camera. Each result comes back
 * through onActivityResult, which has the controller crop into that same file. On the crop result
 * the file is shown in img_portrait and handed to uploadImage. The upload callback closes the
 * progress dialog, and onUploadRet stores the returned file name in ApiToken, posts an event and
 * finishes. The callbacks share tempFile, request and loadingDialog, and mPermisionRequest holds
 * the pending permission request until its result is routed.
 */
package media.itsme.common.activity.me;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;

import media.itsme.common.StoragePaths;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.AppResources;
import media.itsme.common.controllers.ProtraitEditController;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.utils.GlideLoadUtil;
import media.itsme.common.utils.PermissionRequester;
import media.itsme.common.utils.ScreenUtils;

import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

public class ProtraitEditActivity extends SlidingBaseUIActivity {
    public static final String TAG = "ProtraitEditActivity";
    private ProtraitEditController mController;
    /**
     * Single working file for camera output, crop output and upload; initFile resets it on every
     * album or camera click, and onActivityResult ignores every result while it is still null.
     */
    private File tempFile;
    /**
     * Crop size handed to the controller; the 300 default is replaced in initUI by a value based
     * on screen width.
     */
    private int crop = 300;
    /**
     * Non-null only while an upload is running; both API callbacks use it as the sign that a reply
     * should still be handled.
     */
    private ProgressDialog loadingDialog;
    /**
     * Handle of the running upload, kept so that cancelling the dialog can cancel the request.
     */
    protected ApiClient.ApiRequestHandle request;
	private ImageView img_portrait;
	/**
	 * A reply is processed only while loadingDialog is set, so replies that arrive after the
	 * dialog was cancelled or after onDestroy are dropped.
	 */
	protected ApiClient.ApiCallback listener = new ApiClient.ApiCallback() {

		@Override
		public void onResponse(JSONObject ret) {
			if(loadingDialog != null){
				loadingDialog.cancel();
	            onUploadRet(ret);
			}
		}
		
		@Override
		public void onErrorResponse(int errorcode, String msg){
			if(loadingDialog != null){
				loadingDialog.cancel();
				// Errors take the same path as replies but pass a null body, which onUploadRet
				// reports with a retry toast.
				onUploadRet(null);
			}
        }
    };
    
    /**
     * Held only until its callback runs, so that onRequestPermissionsResult knows where to forward
     * the result.
     */
    private PermissionRequester mPermisionRequest;


    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.user_portrait_lead);
        this.mController = new ProtraitEditController(this);
        // initUI must come after setContentView because it looks up img_portrait in the inflated
        // layout.
        initUI();
        initListener();
        // Registration routes posted BaseEvents to onEventMainThread below.
        registerEventBus();
    }

    public void onEventMainThread(final BaseEvent event) {
        // Only event type 118 is acted on; it hands control to the base class's sliding-finish
        // handling.
        if (event.getType() == 118) {
            onSlidingFinished();
        }
    }

    private void initListener() {
    	findViewById(AppResources.IdRes.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
        findViewById(AppResources.IdRes.btn_photoalbum).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	// initFile must run before the controller call so that tempFile is set when the
            	// result comes back.
            	ProtraitEditActivity.this.initFile();
            	// The permission callback only logs the outcome; the gallery is opened on the next
            	// line in either case.
            	requestFilePermision();//文件读取权限					
				ProtraitEditActivity.this.mController.openGallery(ProtraitEditActivity.this.tempFile);
            }
        });
        findViewById(AppResources.IdRes.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	ProtraitEditActivity.this.initFile();
            	// The camera is opened only from the permission callback, and only once CAMERA is
            	// granted.
            	requestCamera();//相机权限
            }
        });
        
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // -1 is Activity.RESULT_OK; cancelled results and results with no working file skip the
        // switch and go straight to super.
        if (resultCode == -1 && tempFile != null) {
            switch (requestCode) {
                // Crops the image already stored in tempFile and writes the crop back to that same
                // file.
                case 0:
                    if (resultCode == -1) {
                        this.mController.cropPhoto(Uri.fromFile(this.tempFile), this.tempFile, this.crop);
                    }
                    if (resultCode == 0) {
                        return;
                    }
                    break;
                case 1:
                    // A result without an Intent carries no content URI, so there is nothing to
                    // crop.
                    if (data == null) {
                        return;
                    }
                    this.mController.cropPhoto(data.getData(), this.tempFile, this.crop);
                    break;
                // The crop has finished: the file is shown through its file: URI and then
                // uploaded.
                case 3:
                    final String photo = this.tempFile.toURI().toString();
                    Logger.debug("CROP_PHOTO_CODE : photo", photo);
                    final Uri imgUri = Uri.parse(photo);
                    img_portrait.setImageURI(imgUri);
                    uploadImage();

                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With loadingDialog cleared, a late upload reply fails the null check in listener and is
        // ignored.
        request = null;
        listener = null;
        loadingDialog = null;
    }
    /**
     * Success needs dm_error equal to 0 (a missing key counts as -1) and an info object. The
     * returned file_name then becomes the cached portrait, event 105 is posted and the screen
     * closes. Any other reply shows a toast and leaves the screen open for another try.
     */
    protected void onUploadRet(JSONObject ret){
        Logger.debug(TAG, "onUploadRet");
        this.request = null;
        this.loadingDialog.dismiss();
        this.loadingDialog = null;

        if(ret != null && ret.optInt("dm_error", -1) == 0){
            final JSONObject info = ret.optJSONObject("info");
            if(info != null)
            {
                final String face = info.optString("file_name");
                ApiToken.getInstance().portrait = face;
                EventBus.getDefault().post(new BaseEvent(105));
                finish();
            }
            else{
                Toast.makeText(this, "error,retry please...", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, "error,retry please...",Toast.LENGTH_SHORT).show();
        }
    }
    

    
	protected void uploadImage() {
		// The request starts before the dialog exists, and the dialog can be cancelled. Cancelling
		// it aborts the request and clears loadingDialog, so the callback then ignores any reply.
		this.request = ApiClient.uploadFile(tempFile.getAbsolutePath(), this.listener);
        this.loadingDialog = ProgressDialog.show(this, "", getString(AppResources.StringRes.login_terms_loading), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Logger.debug(TAG, "onCancel..");
                        if(request != null){
                            request.cancel();
                            request = null;
                        }
                        loadingDialog = null;
                    }
                });
	}
	
    private void requestCamera(){
        // A fresh requester is stored so that onRequestPermissionsResult can forward the system
        // result to it; its callback clears the field again.
        this.mPermisionRequest = new PermissionRequester();
        this.mPermisionRequest.requestPermissions(this,new String[]{Manifest.permission.CAMERA},
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionRequest(boolean grantPerm) {
                        if (grantPerm){
                            mController.openCamera(tempFile);
                        }
                        mPermisionRequest = null;
                    }
                });
    }
    
    private void requestFilePermision(){
        this.mPermisionRequest = new PermissionRequester();
        // Asks for storage read and write access; the outcome is only logged.
        this.mPermisionRequest.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionRequest(boolean grantPerm) {
                        if (grantPerm){
                        	Logger.info(TAG, "permission is ok");
                        }else {
                        	Logger.info(TAG, "permission is err");
                        }
                        mPermisionRequest = null;
                    }
                });
    }
    
    private void initFile(){
    	// The same path is used every time, so each new pick overwrites the previous picture.
    	tempFile = new File(StoragePaths.pngPath);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to the pending requester first; super sees them only when there is no
        // requester or the requester returns false.
        if (mPermisionRequest != null){
            if (!mPermisionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)){
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initUI() {
    	// 60% of screen width, truncated to an int; for example a 1080-pixel-wide screen gives a
    	// crop of 648.
    	crop = (int)(ScreenUtils.displayMetrics.widthPixels*0.6);
    	String portrait = ApiToken.getInstance().portrait;
		img_portrait = (ImageView) findViewById(AppResources.IdRes.img_portrait);
		// Shows the current cached portrait, with default_head passed as the default image.
		GlideLoadUtil.loadImageToImageView(this, img_portrait, ImageUrls.getPortraitUrl(portrait), AppResources.DrawableRes.default_head);
    }
}
