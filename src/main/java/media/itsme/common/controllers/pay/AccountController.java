/*
 * Decides whether a withdrawal may be requested and reports the outcome to an AccountView.
 * initData shows the bound account, or a not-bound message. withdraw checks three things in order:
 * binding, at least 15 days since the last withdrawal, and income of at least 100. Only when all
 * pass does it post a BaseEvent on the default EventBus.
 */
package media.itsme.common.controllers.pay;

import android.content.Context;

import de.greenrobot.event.EventBus;

import media.itsme.common.AppResources;
import media.itsme.common.api.ApiToken;
import media.itsme.common.event.BaseEvent;

/**
 * 账号 控制器<br>
 */
public class AccountController {
    /**
     * 距上次提现的天数
     */
    private int last_withdraw_time = 14;

    /**
     * 当前有效收益
     */
    private int current_income = 99;

    /**
     * Implemented by the screen; the controller calls it directly on whatever thread invokes
     * initData or withdraw.
     */
    public static interface AccountView {
        //改变账号状态
        void changeAccountState(boolean is_bind_state, String tip);

        //显示 提示框
        void showDialog();

        void showToast(String msg);
    }

    AccountView accountView;
    Context context;

    public AccountController(Context context, AccountView accountView) {
        this.accountView = accountView;
        this.context = context;
    }

    //判断是否绑定账户
    public boolean isBindAccount() {
        // Binding is read from the ApiToken singleton; any non-null value, even an empty string,
        // counts as bound.
        return ApiToken.getInstance().bindAccount != null;
    }

    //初始化数据
    public void initData() {
        if (isBindAccount()) {
            accountView.changeAccountState(true, ApiToken.getInstance().bindAccount);
        } else {
            accountView.changeAccountState(false, context.getResources().getString(AppResources.StringRes.not_bind_account));
        }

    }

    //提现请求
    public void withdraw() {
        //未绑定账号
        if (!isBindAccount()) {
            // Binding is checked first, so an unbound user sees the dialog even if the days or
            // income checks would also fail.
            accountView.showDialog();
            //未达到 提现时间
        } else if (last_withdraw_time < 15) {
            accountView.showToast(context.getResources().getString(AppResources.StringRes.less_than_days));
            //有效收益 未达到提现条件
        } else if (current_income < 100) {
            accountView.showToast(context.getResources().getString(AppResources.StringRes.less_than_money));
        } else {
            //发送提现事件
            EventBus.getDefault().post(new BaseEvent(823));
        }
    }
}
