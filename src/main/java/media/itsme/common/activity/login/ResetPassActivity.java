/*
 * Runs the password-reset screen that comes after a verification code is emailed. On open it
 * starts a once-per-second resend countdown on a main-thread Handler. When the count reaches zero,
 * the countdown label becomes a resend button that sends the code again and restarts the count.
 * The ripple button validates the code and the new password, hashes the password and asks the
 * server to reset it. On success it returns to the email login screen and finishes. The countdown
 * value is static, and the _isFinish flag is how the pending timer is stopped once the screen is
 * destroyed.
 */
package media.itsme.common.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braletro.tookkit.crypto.HashUtils;

import de.greenrobot.event.EventBus;

import media.itsme.common.R;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.controllers.RippleBtnController;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.utils.SnackbarUtil;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.ToastUtil;

import org.json.JSONObject;

public class ResetPassActivity extends SlidingBaseUIActivity implements View.OnClickListener,RippleBtnController.RippleBtnListener{
    EditText _editText_verification_Code;
    EditText _editText_newPass;
    EditText _editText_confirmPass;
    RippleBtnController _rippleBtnController;
    TextView _textView_CountDownTime;
    private String _email;
    public static final String EMAIL = "email";
    /**
     * Static, so the remaining seconds outlive this instance. initCountDOwnTime only refills the
     * count when it is zero, so a screen reopened mid-countdown resumes the leftover seconds
     * instead of restarting at 60.
     */
    private static int _down_count_time = 0;//重新发送验证码倒计时
    /**
     * Length of one countdown in seconds. It is loaded into _down_count_time when the screen opens
     * with the count at zero and again on every resend.
     */
    private int _total_count = 60;
    Handler _handlerCountDown = null;
    /**
     * Set in onDestroy. handleMessage checks it first, so a tick still queued after destroy
     * returns before touching the label that onDestroy nulls.
     */
    private boolean _isFinish = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);
        // The address that both the resend request and the reset request use; it is not entered on
        // this screen.
        _email = getIntent().getStringExtra(EMAIL);
        initUI();
        _rippleBtnController = new RippleBtnController(findViewById(R.id.ripple_layout_btn));
        _rippleBtnController.init();
        _rippleBtnController.setRippleBtnListener(this);
        _rippleBtnController._text_normal_hint = R.string.confirm;
        _rippleBtnController._text_loading_hint = R.string.send_verification_code;
        _rippleBtnController.showNormalHint();
        // One message is one tick. Each tick either schedules the next tick or, at zero, stops the
        // chain and arms the resend click, so at most one chain runs at a time.
        _handlerCountDown = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(!_isFinish){
                    // Zero branch: no further tick is scheduled here, and the label stays
                    // clickable until onClick restarts the count.
                    if (_down_count_time == 0) {
                        _textView_CountDownTime.setText(R.string.resend);
                        _textView_CountDownTime.setBackgroundResource(R.drawable.down_count_on);
                        _textView_CountDownTime.setTextColor(getResources().getColor(R.color.white));
                        _textView_CountDownTime.setOnClickListener(ResetPassActivity.this);
                    } else {
                        // Counting branch: the value is decremented before it is shown. Starting
                        // from 60, the first tick shows "59s". The tick that shows "0s" still
                        // schedules one more, and that one lands in the zero branch and offers
                        // resend.
                        _textView_CountDownTime.setBackgroundResource(R.drawable.down_count_off);
                        _textView_CountDownTime.setTextColor(getResources().getColor(R.color.gray1));
                        _textView_CountDownTime.setOnClickListener(null);
                        _down_count_time--;
                        _textView_CountDownTime.setText(_down_count_time + "s");
                        _handlerCountDown.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }
        };
        initCountDOwnTime();
    }
    /**
     * Called only from onCreate. The first tick fires one second later, so the label keeps its
     * layout text for that first second.
     */
    private void initCountDOwnTime(){
        if(_down_count_time == 0){
            _down_count_time = _total_count;
        }
        _handlerCountDown.sendEmptyMessageDelayed(0,1000);
    }
    private void initUI(){
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPassActivity.this.finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.reset_pass));
        _editText_verification_Code = (EditText) findViewById(R.id.edit_verification_code);
        _editText_newPass = (EditText) findViewById(R.id.edit_new_pass);
        _editText_confirmPass = (EditText) findViewById(R.id.edit_confirm_pass);
        _textView_CountDownTime = (TextView) findViewById(R.id.down_count);
    }

    @Override
    public void onClick(View v) {
        // Only reachable at zero, when no tick is pending. The listener is dropped at once, so a
        // second tap before the next tick cannot start another chain.
        if(v.getId() == R.id.down_count){
            _textView_CountDownTime.setOnClickListener(null);
            sendVerifiCode();
            // The chain stopped at zero, so the count is refilled to the full value before the
            // next tick is queued.
            _down_count_time = _total_count;
            _handlerCountDown.sendEmptyMessageDelayed(0,1000);
        }
    }

    @Override
    public void onNormalHint() {

    }

    @Override
    public void onLoadingHint() {

    }

    @Override
    public void onErrorHint() {

    }

    /**
     * The ripple button is the confirm action; the three hint callbacks above do nothing here.
     */
    @Override
    public void rippleBtnClick(View view) {
         confirm();
    }
    /**
     * Asks the server to email a new code, and reports the outcome without touching the countdown.
     * dm_error 5 and 6 show their own error hints, and 0 shows a toast. Any other code, or a null
     * response, shows the generic error. optInt gives 0 when the key is absent, so a response
     * without dm_error counts as sent.
     */
    private void sendVerifiCode(){
        ApiClient.sendVerificationCode(_email, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    int dm_error = response.optInt("dm_error");
                    if (dm_error == 5) {
                        _rippleBtnController.showErrorHint(R.string.email_not_register_hint);
                    }else if(dm_error == 6){
                        _rippleBtnController.showErrorHint(R.string.email_incorrect);
                    }else if(dm_error == 0){
                        ToastUtil.showShort(ResetPassActivity.this,getResources().getString(R.string.verification_code_sended_hint));
                    }else {
                        Log.i("SlidingBaseUIActivity","dm_error:"+dm_error);
                        _rippleBtnController.showErrorHint(R.string.str_error);
                    }
                } else {
                    Log.i("SlidingBaseUIActivity","response is null");
                    _rippleBtnController.showErrorHint(R.string.str_error);
                }

            }

            @Override
            public void onErrorResponse(int statusCode, String exceptionMessage) {
                _rippleBtnController.showErrorHint(R.string.network_error);
            }
        });
    }
    /**
     * Checks run in order, and only the first failure shows a snackbar. For example, a
     * five-character new password that matches the confirmation fails the length check, while six
     * characters pass. Only newPass is length-checked, because confirmPass must then equal it.
     */
    private void confirm(){
        String verification_Code = _editText_verification_Code.getText().toString();
        String newPass = _editText_newPass.getText().toString();
        String confirmPass = _editText_confirmPass.getText().toString();
        if(StringUtils.isBlank(verification_Code)){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.verification_code_null));
        }else if(StringUtils.isBlank(newPass)){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.pass_empty));
        }else if(StringUtils.isBlank(confirmPass)){
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.pass_empty));
        }else if(newPass.length() < 6){//密码长度不够
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.pass_length_incorrect));
        }else if(!newPass.equals(confirmPass)){//密码不匹配
            SnackbarUtil.showSnackbarInView((ViewGroup) findViewById(R.id.snackbar), this, getResources().getString(R.string.pass_word_not_match));
        }else{
             // The loading hint is shown before the request; every callback branch below replaces
             // it with a normal or error hint.
             _rippleBtnController.showLoadingHint();
            // Only this derived value goes to the server, never the typed text. It is derived
            // with the suffix the email login uses, so the new password logs in.
            newPass = HashUtils.hash(HashUtils.hash(newPass)+"examplecorp");
            ApiClient.resetPassword(_email, newPass, verification_Code, new ApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        int dm_error = response.optInt("dm_error");
                        // Here dm_error 5 and 6 map to different messages than in sendVerifiCode,
                        // so the codes depend on which request answered.
                        if (dm_error == 5) {
                            _rippleBtnController.showErrorHint(R.string.code_not_match);
                        }else if(dm_error == 6){
                            _rippleBtnController.showErrorHint(R.string.reset_pass_fail);
                        }else if(dm_error == 0){
                            // Success path: restore the button, toast, reopen the email login
                            // screen, post BaseEvent 405 on the default EventBus, then finish this
                            // screen.
                            _rippleBtnController.showNormalHint();
                            ToastUtil.showShort(ResetPassActivity.this,getResources().getString(R.string.reset_pass_success));
                            Intent intent = new Intent(ResetPassActivity.this,LoginByEmailActivity.class);
                            // With CLEAR_TOP, if a login activity is already in the task, the
                            // activities above it are removed instead of a second copy being
                            // stacked.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            EventBus.getDefault().post(new BaseEvent(405));
                            ResetPassActivity.this.finish();
                        }else {
                            Log.i("SlidingBaseUIActivity","dm_error:"+dm_error);
                            _rippleBtnController.showErrorHint(R.string.str_error);
                        }
                    } else {
                        Log.i("SlidingBaseUIActivity","response is null");
                        _rippleBtnController.showErrorHint(R.string.str_error);
                    }

                }

                @Override
                public void onErrorResponse(int statusCode, String exceptionMessage) {
                    _rippleBtnController.showErrorHint(R.string.network_error);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the handler and label are dropped. Everything runs on the main
        // thread, so a queued tick that runs later sees the flag and returns early.
        _isFinish = true;
        _handlerCountDown = null;
        _textView_CountDownTime = null;
        _rippleBtnController.onDestroy();
    }
}
