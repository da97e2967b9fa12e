/*
 * Adds a per-user notification toggle to the inherited user row. Binding reads a
 * NotifyRecentModel, hands its user to the parent holder and sets the toggle from stat. A tap
 * sends an enable or disable request and, on success, writes 1 or 0 back into the bound model.
 * Rebinding or tapping again cancels the earlier callbacks, so a late reply cannot write into a
 * model bound afterwards.
 */
package media.itsme.common.viewHolder;

import android.view.View;
import android.widget.ToggleButton;

import media.itsme.common.AppResources.IdRes;
import media.itsme.common.api.ApiClient;
import media.itsme.common.model.NotifyRecentModel;

import org.json.JSONObject;

public class NotifyRecentItemHolder extends UserItemViewHolder {

    private NotifyRecentModel notifyModel;
    private ToggleButton messageToggle;

    @Override
    public void updateFromModel(Object model) {
        notifyModel = (NotifyRecentModel)model;
        // model must not be null, since notifyModel is dereferenced at once.
        super.updateFromModel(notifyModel.userInfoModel);

        // Pending callbacks are cancelled because their responses write to notifyModel, which now
        // points at the newly bound model.
        if (disableCallback!=null) {
            disableCallback.cancel();
        }
        if (enableCallback!=null) {
            enableCallback.cancel();
        }

        // stat 0 leaves the toggle unchecked; any other value checks it.
        if (notifyModel.stat == 0) {
            messageToggle.setChecked(false);
        } else {
            messageToggle.setChecked(true);
        }
    }

    private DisableCallback disableCallback;
    private EnableCallback enableCallback;


    public NotifyRecentItemHolder(View itemView) {
        super(itemView);
        messageToggle = (ToggleButton) itemView.findViewById(IdRes.togglebtn_msg);

        messageToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (disableCallback!=null) {
                    disableCallback.cancel();
                }
                if (enableCallback!=null) {
                    enableCallback.cancel();
                }


                // No request is sent when no user is bound, but the earlier callbacks are still
                // cancelled.
                if (userModel!=null) {
                    // ToggleButton flips its state before calling the click listener, so isChecked
                    // is the state the user asked for: checked sends enable, unchecked sends
                    // disable.
                    if (messageToggle.isChecked()) {
                        enableCallback = new EnableCallback();
                        ApiClient.enableNotify(userModel.id, enableCallback);
                    } else {
                        disableCallback = new DisableCallback();
                        ApiClient.disableNotify(userModel.id, disableCallback);
                    }
                }
            }
        });

    }

    /**
     * Once cancelled, a success no longer changes the model. A failure changes nothing, and the
     * toggle stays as tapped.
     */
    class DisableCallback implements ApiClient.ApiCallback {
        Boolean cancelled = false;

        public void cancel(){
            cancelled = true;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (!cancelled) {
                notifyModel.stat = 0;
            }
        }

        @Override
        public void onErrorResponse(int errCode, String err) {
            if (cancelled) {

            }
        }
    }

    class EnableCallback implements ApiClient.ApiCallback {
        Boolean cancelled = false;

        public void cancel(){
            cancelled = true;
        }

        @Override
        public void onResponse(JSONObject response) {
            // On success the model is set to stat 1, matching the checked state that the next bind
            // will restore.
            if (!cancelled) {
                notifyModel.stat = 1;
            }
        }

        @Override
        public void onErrorResponse(int errCode, String err) {
            if (cancelled) {

            }
        }
    }
}
