/*
 * Lets the signed-in user edit the signature held in the cached user's description field. initUI
 * copies that text into the edit field and keeps it as oldSign. The save button calls updateSign,
 * which closes the screen without a request if the text is unchanged. Otherwise it sends
 * updateUserInfo and shows a cancelable progress dialog. The result reaches onUpdateSignRet, which
 * clears the dialog and request; on success it stores the text in the cached user, posts
 * BaseEvent(103) and finishes, and on failure it shows a toast and stays open.
 */
package media.itsme.common.activity.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.widget.view.BraleTroEditText;

import org.json.JSONObject;

import com.braletro.tookkit.log.Logger;

public class SignEditActivity extends SlidingBaseUIActivity implements View.OnClickListener {
    BraleTroEditText et_sign;
    /**
     * Snapshot of the cached description taken in initUI; updateSign compares the edited text
     * against it to decide whether a request is needed.
     */
    protected String oldSign;
    protected String newSign;
    /**
     * Non-null only while a request is pending; both the cancel listener and onUpdateSignRet reset
     * it to null.
     */
    protected ProgressDialog loadingDialog = null;
    /**
     * Kept so the dialog's cancel listener can abort the pending call; it is cleared on cancel and
     * again when a result arrives.
     */
    protected ApiClient.ApiRequestHandle request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.user_info_edit_sign);

        initUI();
        registerEventBus();
    }

    /**
     * Receives EventBus posts after registerEventBus in onCreate; only event type 118 is acted on,
     * and every other type is ignored.
     */
    public void onEventMainThread(BaseEvent event) {
        int nEventType = event.getType();

        switch (nEventType) {
            case 118: {
                onSlidingFinished();

            }
            break;
        }
    }


    private void initUI() {
        findViewById(AppResources.IdRes.back).setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(AppResources.IdRes.title);
        tv_title.setText(getString(AppResources.StringRes.userhome_update_sign));

        oldSign = ApiToken.getUser().description;

        et_sign = (BraleTroEditText) viewById(AppResources.IdRes.et_sign);
        et_sign.setText(oldSign);

        Button rbtn = (Button) findViewById(AppResources.IdRes.rbtn);
        rbtn.setVisibility(View.VISIBLE);
        rbtn.setText(getString(AppResources.StringRes.global_save));
        rbtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.IdRes.back) {
            finish();
        } else if (id == AppResources.IdRes.rbtn) {
            updateSign();
        }
    }

    private void updateSign() {

        // Captured in a field because the success path in onUpdateSignRet writes this exact text
        // into the cached user.
        newSign = et_sign.getText().toString();

        hideKeyboard();

        // compareTo returns 0 only for identical strings, so trailing spaces or a changed letter
        // count as an edit and go to the server.
        if (0 == newSign.compareTo(oldSign)) {
            finish();
        } else {
            // Both callbacks skip the result once the activity is finishing. The error path passes
            // null so that failure shares the same dialog cleanup as success.
            request = ApiClient.updateUserInfo(null, newSign, new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!SignEditActivity.this.isFinishing()) {
                        onUpdateSignRet(jsonObject);
                    }
                }

                @Override
                public void onErrorResponse(int errorCode, String errorInfo) {
                    if (!SignEditActivity.this.isFinishing()) {
                        onUpdateSignRet(null);
                    }
                }
            });

            // Created after the request starts so the cancel listener can reach request.
            // Cancelling the dialog aborts the call, and the user stays on the screen.
            loadingDialog = ProgressDialog.show(this, null, "loading...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Logger.logFormat("SlidingBaseUIActivity", "onCancel..");

                        if (request != null) {
                            request.cancel();
                            request = null;
                        }
                        loadingDialog = null;
                    }
                });


        }

    }

    /**
     * A null argument means the request failed; any non-null JSON object counts as success, and
     * its contents are not read.
     */
    protected void onUpdateSignRet(JSONObject jsonObject) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        request = null;
        if (jsonObject == null) {
            Toast.makeText(this, "error,retry again...", Toast.LENGTH_SHORT).show();
        } else {
            // Updates the shared cached user so screens that read ApiToken.getUser() see the new
            // text. UserInfoEditActivity answers event 103 by calling its updateUI.
            ApiToken.getUser().description = newSign;

            EventBus.getDefault().post(new BaseEvent(103));

            finish();
        }

    }

}
