/*
 * Portrait-setting screen that takes a gallery or camera picture, crops it, previews it and
 * uploads it as the user's portrait. A button click first sets tempFile to StoragePaths.pngPath,
 * and the shared ProtraitEditController opens the gallery or the camera. onActivityResult feeds
 * each returned image back to the controller for cropping into tempFile. When the crop result
 * arrives, the file is previewed and uploaded. The upload listener and onUploadRet then close the
 * progress dialog, save the new file name in ApiToken, post an event and finish. The upload state
 * lives in request and loadingDialog, and mPermisionRequest carries the open permission request
 * until its result is handled.
 */
package media.itsme.common.activity.me;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import media.itsme.common.utils.PermissionRequester;
import media.itsme.common.utils.ScreenUtils;

import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

public class ProtraitLeadActivity extends SlidingBaseUIActivity {
    public static final String TAG = "ProtraitEditActivity";
    private ProtraitEditController mController;
    /**
     * Working file used for the captured, cropped and uploaded image; every album or camera click
     * resets it, and activity results are ignored until it is set.
     */
    private File tempFile;
    /**
     * Replaced in initUI by 60% of the screen width; 300 applies only until then.
     */
    private int crop = 300;
    /**
     * Set only while an upload runs; the listener handles replies only while it is non-null.
     */
    private ProgressDialog loadingDialog;
    /**
     * Kept so that the dialog's cancel handler can abort the upload.
     */
    protected ApiClient.ApiRequestHandle request;
	private ImageView img_portrait;
	/**
	 * Replies are skipped once loadingDialog is null, which happens after a cancel or after
	 * onDestroy.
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
				// Failure is passed on as a null body, which onUploadRet turns into a retry toast.
				onUploadRet(null);
			}
        }
    };
    
    /**
     * Pending permission request; its callback clears it, which sends later results straight to
     * super.
     */
    PermissionRequester mPermisionRequest;
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.user_portrait_get);
        this.mController = new ProtraitEditController(this);
        // Must follow setContentView, since initUI finds img_portrait in this layout.
        initUI();
        initListener();
        registerEventBus();
    }

    public void onEventMainThread(final BaseEvent event) {
        // Event type 118 triggers the base class's sliding-finish handling; other event types are
        // ignored.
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
            	// Sets tempFile before the controller needs it as the target for the picked image.
            	ProtraitLeadActivity.this.initFile();
				// The callback only logs; the gallery opens immediately afterwards, whatever the
				// answer.
				requestFilePermision();//文件读取权限
				ProtraitLeadActivity.this.mController.openGallery(ProtraitLeadActivity.this.tempFile);
            }
        });
        findViewById(AppResources.IdRes.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	ProtraitLeadActivity.this.initFile();
            	// openCamera runs inside the permission callback, only after CAMERA is granted.
            	requestCamera();//相机权限

            }
        });
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // -1 is Activity.RESULT_OK; other result codes, or a null tempFile, skip straight to
        // super.
        if (resultCode == -1 && tempFile != null) {
            switch (requestCode) {
                // The picture is already in tempFile; the controller crops it in place.
                case 0:
                    if (resultCode == -1) {
                        this.mController.cropPhoto(Uri.fromFile(this.tempFile), this.tempFile, this.crop);
                    }
                    if (resultCode == 0) {
                        return;
                    }
                    break;
                case 1:
                    // Without a result Intent there is no image URI to crop.
                    if (data == null) {
                        return;
                    }
                    this.mController.cropPhoto(data.getData(), this.tempFile, this.crop);
                    break;
                // Crop result: logs the file size, previews the file and starts the upload.
                case 3:
                    final String photo = this.tempFile.toURI().toString();
                    Log.i("aaa","size---:"+tempFile.length());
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
        // Clearing loadingDialog here means any reply that still arrives is dropped by the
        // listener's null check.
        request = null;
        listener = null;
        loadingDialog = null;
    }
    /**
     * Treats the reply as success only when dm_error is 0 (missing counts as -1) and info is
     * present. It then saves file_name as the portrait, posts event 105 and finishes. Otherwise it
     * shows a toast and keeps the screen open.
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
		// The upload is started first, then a cancelable dialog is shown. Cancelling the dialog
		// cancels the request and nulls loadingDialog so that late replies are ignored.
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
        // Stored so that onRequestPermissionsResult can deliver the system result to it.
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
        // Requests storage read and write; both outcomes only produce a log line.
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
    	// Same fixed path on each click, so a new pick replaces the old file.
    	tempFile = new File(StoragePaths.pngPath);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the pending requester; super handles it when there is none or the
        // requester returns false.
        if (mPermisionRequest != null){
            if (!mPermisionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)){
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initUI() {
    	// For example a 720-pixel-wide screen gives (int)(720*0.6) = 432.
    	crop = (int)(ScreenUtils.displayMetrics.widthPixels*0.6);
    	String portrait = ApiToken.getInstance().portrait;
		img_portrait = (ImageView) findViewById(AppResources.IdRes.img_portrait);
		// Unlike the edit screen, this sets the portrait URI directly on the view.
		img_portrait.setImageURI(ImageUrls.getPortraitUri(portrait));
    }
}
