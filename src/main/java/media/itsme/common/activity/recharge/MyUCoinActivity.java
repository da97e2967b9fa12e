/*
 * Shows the user's coin balance and lets them pick a payment channel (the Google row, the linepay
 * row or a cash-card panel) and start a recharge through RechargeController. The activity is the
 * controller's RechargeView. The controller reports product lists per platform through
 * initProductLists, which stores them and selects a channel row by calling onClick. It also drives
 * feedback through showProgressDialog, dismissDialog and showToast. Event-bus events refresh the
 * balance or reveal extra payment layouts, and saveProtocolDatas records a page-show entry at most
 * once per activity instance.
 */
package media.itsme.common.activity.recharge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.itsme.common.AppResources.Color2;
import media.itsme.common.AppResources.DrawableRes;
import media.itsme.common.AppResources.IdRes;
import media.itsme.common.AppResources.LayoutRes;
import media.itsme.common.AppResources.StringRes;
import media.itsme.common.activity.base.SlidingBaseUIActivity;
import media.itsme.common.adapter.recharge.MyUCoinListAdapter;
import media.itsme.common.api.ApiToken;
import media.itsme.common.controllers.MainActivityController;
import media.itsme.common.controllers.pay.RechargeController;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.model.RecyclerAdapterModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.utils.AnalyticsTracker;
import media.itsme.common.utils.ToastUtil;

public class MyUCoinActivity extends SlidingBaseUIActivity implements View.OnClickListener ,RechargeController.RechargeView{
    /**
     * Request code for the READ_PHONE_STATE prompt; onRequestPermissionsResult only acts on this
     * code.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Both lists start empty and are replaced in initProductLists, so selecting a channel before
     * its list arrives shows an empty RecyclerView.
     */
    private List<RecyclerAdapterModel> googlepayDatas = new ArrayList<>();
    private List<RecyclerAdapterModel> bluepayDatas = new ArrayList<>();
    /**
     * Intent extra key read in onCreate into from, which defaults to 0 and is reported as "from"
     * by saveProtocolDatas.
     */
    public static String KEY_FROM="KEY_FROM";
    private int from=0;

    private TextView _textView_recharge_hint;

    private View _recharge_google;
    private View _recharge_linepay;
    private View _recharge_cashcard;

    private View _cashcard_truemoney;
    private View _cashcard_12call;
    private View _cashcard_happy;
    private View _cashcard_Vinaphone;
    private View _cashcard_mobifone;
    private View _cashcard_fpt;
    private View _cashcard_Viettel;
    private View _cashcard_Megacard;
    private View _cashcard_Zing;
    private View _cashcard_Oncash;

    /**
     * Cash-card panel plus the check marks of the three channel rows; onClick shows exactly one
     * check mark for whichever channel row was tapped.
     */
    private View _layout_cashcard;
    private View _image_select_google;
    private View _image_select_linepay;
    private View _image_select_cashcard;

    private RecyclerView recyclerView;
    private MyUCoinListAdapter adapter;

    RechargeController rechargeController;

    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.layout_my_u_momey);
        // Registration must happen here so onEventMainThread receives balance and layout events
        // for the life of the page.
        registerEventBus();
        findViewById(IdRes.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _recharge_google = viewById(IdRes.recharge_google);
        _recharge_linepay = viewById(IdRes.recharge_linepay);
        _recharge_cashcard = viewById(IdRes.recharge_cashcard);

        _cashcard_truemoney = viewById(IdRes.cashcard_truemoney);
        _cashcard_12call = viewById(IdRes.cashcard_12call);
        _cashcard_happy = viewById(IdRes.cashcard_happy);
        _cashcard_Vinaphone = viewById(IdRes.cashcard_vinaphone);
        _cashcard_mobifone = viewById(IdRes.cashcard_mobifone);
        _cashcard_fpt = viewById(IdRes.cashcard_fpt_gate);
        _cashcard_Viettel = viewById(IdRes.cashcard_viettel);
        _cashcard_Megacard = viewById(IdRes.cashcard_megacard);
        _cashcard_Zing = viewById(IdRes.cashcard_zing);
        _cashcard_Oncash = viewById(IdRes.cashcard_oncash);

        _layout_cashcard = viewById(IdRes.layout_other_recharge);
        _image_select_google = viewById(IdRes.image_select1);
        _image_select_linepay = viewById(IdRes.image_select2);
        _image_select_cashcard = viewById(IdRes.image_select3);

        _textView_recharge_hint = viewById(IdRes.recharge_selected_hint);

        recyclerView = (RecyclerView) findViewById(IdRes.recyclerView);
        adapter = new MyUCoinListAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        initUI();

        List<RecyclerAdapterModel> datas = new ArrayList<RecyclerAdapterModel>();
        // The adapter starts with an empty list; real products arrive later through
        // initProductLists.
        adapter.setDataSource(datas);

        // The activity is passed as both context and RechargeView; initData runs here and runs
        // again after the phone-state permission is granted.
        rechargeController = new RechargeController(this,this);
        rechargeController.initData();
        adapter.setRechargeController(rechargeController);

        _recharge_google.setOnClickListener(this);
        _recharge_linepay.setOnClickListener(this);
        _recharge_cashcard.setOnClickListener(this);

        _cashcard_truemoney.setOnClickListener(this);
        _cashcard_12call.setOnClickListener(this);
        _cashcard_happy.setOnClickListener(this);
        _cashcard_Vinaphone.setOnClickListener(this);
        _cashcard_mobifone.setOnClickListener(this);
        _cashcard_fpt.setOnClickListener(this);
        _cashcard_Viettel.setOnClickListener(this);
        _cashcard_Megacard.setOnClickListener(this);
        _cashcard_Zing.setOnClickListener(this);
        _cashcard_Oncash.setOnClickListener(this);

        // This branch runs only when the package name equals the package_name_th string. It asks
        // for READ_PHONE_STATE on API 23+ when the controller needs it and it is not yet granted.
        // When the controller does not need it, the Google-only layout is shown instead. Below API
        // 23, or in other packages, nothing here happens.
        if (getPackageName().equals(getResources().getString(StringRes.package_name_th))) {
            if(rechargeController.isNeedPermission()){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
                    }
                }
            }else{
                ((View)viewById(IdRes.layout_only_google_recharge)).setVisibility(View.VISIBLE);
            }
        }

        AnalyticsTracker.getInstance().sendEvent("充值界面","充值页面","PV/UUID",1L);

        // Millisecond timestamp shared with ProtocolUtils.pageSessionId; saveProtocolDatas reports
        // "time" as ProtocolUtils.getSessionId() minus this value.
        sessionId=System.currentTimeMillis();
        ProtocolUtils.pageSessionId=sessionId;
        from=getIntent().getIntExtra(KEY_FROM,0);
        ProtocolBehavior.addPageShow(ProtocolBehavior.PAGE_RECHARGE_SHOW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one straight after onCreate.
        rechargeController.checkLinePayCallBack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // An empty grantResults array is treated like a denial and shows the
                // permission_deny toast; only a grant reruns initData.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rechargeController.initData();
                } else {
                    showToast(StringRes.permission_deny);
                }
                return;
            }
        }
    }

    /**
     * Shows the ApiToken balance as text; called at creation and again when event type 107
     * arrives.
     */
    private void initUI() {
        TextView t = (TextView) viewById(IdRes.txt_balance);
        t.setText("" + ApiToken.getInstance().getBalance());
    }

    @Override
    public void onClick(View v) {
        // Channel rows only change highlight, panels, hint and, for Google and linepay, the
        // recharge type and list. Cash-card rows call changeRechargeType with 102 or 103 and then
        // recharge with an index. For example, tapping cashcard_viettel calls
        // changeRechargeType(103) then recharge(4).
        int id = v.getId();
        if (id == IdRes.recharge_google) {
            _recharge_google.setBackgroundResource(DrawableRes.payment_method_selected);
            _recharge_cashcard.setBackgroundResource(Color2.white);
            _recharge_linepay.setBackgroundResource(Color2.white);

            _image_select_google.setVisibility(View.VISIBLE);
            _image_select_linepay.setVisibility(View.GONE);
            _image_select_cashcard.setVisibility(View.GONE);

            _layout_cashcard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            _textView_recharge_hint.setText(StringRes.my_u_select_num_momey);
            // The type is changed before the list is swapped, so the new rows belong to the type
            // the controller already holds.
            rechargeController.changeRechargeType(100);
            adapter.setDataSource(googlepayDatas);

        } else if (id == IdRes.recharge_linepay) {
            _recharge_google.setBackgroundResource(Color2.white);
            _recharge_cashcard.setBackgroundResource(Color2.white);
            _recharge_linepay.setBackgroundResource(DrawableRes.payment_method_selected);

            _image_select_google.setVisibility(View.GONE);
            _image_select_linepay.setVisibility(View.VISIBLE);
            _image_select_cashcard.setVisibility(View.GONE);

            _layout_cashcard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            _textView_recharge_hint.setText(StringRes.my_u_select_num_momey);
            rechargeController.changeRechargeType(101);
            adapter.setDataSource(bluepayDatas);

        } else if (id == IdRes.recharge_cashcard) {
            _recharge_google.setBackgroundResource(Color2.white);
            _recharge_cashcard.setBackgroundResource(DrawableRes.payment_method_selected);
            _recharge_linepay.setBackgroundResource(Color2.white);

            _image_select_google.setVisibility(View.GONE);
            _image_select_linepay.setVisibility(View.GONE);
            _image_select_cashcard.setVisibility(View.VISIBLE);

            _layout_cashcard.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // Choosing the cash-card channel leaves the recharge type unchanged; a type is set
            // only when a specific card row is tapped.
            _textView_recharge_hint.setText(StringRes.charge_type_hint2);

        } else if (id == IdRes.cashcard_truemoney) {
            rechargeController.changeRechargeType(102);
            rechargeController.recharge(1);
        } else if (id == IdRes.cashcard_12call) {
            rechargeController.changeRechargeType(102);
            rechargeController.recharge(2);
        } else if (id == IdRes.cashcard_happy) {
            rechargeController.changeRechargeType(102);
            rechargeController.recharge(3);
        } else if (id == IdRes.cashcard_vinaphone) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(1);
        } else if (id == IdRes.cashcard_mobifone) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(2);
        } else if (id == IdRes.cashcard_fpt_gate) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(3);
        } else if (id == IdRes.cashcard_viettel) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(4);
        } else if (id == IdRes.cashcard_megacard) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(5);
        } else if (id == IdRes.cashcard_zing) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(6);
        } else if (id == IdRes.cashcard_oncash) {
            rechargeController.changeRechargeType(103);
            rechargeController.recharge(7);
        }
    }

    /**
     * Handles bus events on the main thread: 107 refreshes the balance, 118 calls
     * onSlidingFinished, and 901 and 902 show other_pay_layout and layout_cashcard while hiding
     * the Google-only layout. Other types are ignored.
     */
    public void onEventMainThread(BaseEvent event) {
        int eventType = event.getType();
        if (eventType == 107) {
            initUI();
        } else if (eventType == 118) {
            onSlidingFinished();
        } else if (eventType == 901) {
            ((View)viewById(IdRes.other_pay_layout)).setVisibility(View.VISIBLE);

            ((View)viewById(IdRes.other_pay_layout)).setVisibility(View.VISIBLE);
            ((View)viewById(IdRes.layout_cashcard)).setVisibility(View.VISIBLE);
            ((View)viewById(IdRes.layout_only_google_recharge)).setVisibility(View.GONE);
        } else if (eventType == 902) {
            ((View)viewById(IdRes.other_pay_layout)).setVisibility(View.VISIBLE);
            ((View)viewById(IdRes.layout_cashcard)).setVisibility(View.VISIBLE);
            ((View)viewById(IdRes.layout_only_google_recharge)).setVisibility(View.GONE);
        }
    }

    @Override
    public void showToast(String msg) {
        ToastUtil.showLong(getApplicationContext(), msg);
    }

    @Override
    public void showToast(int msgId) {
        ToastUtil.showLong(getApplicationContext(), msgId);
    }


    @Override
    public void dismissDialog() {
        // Does nothing when no dialog has been created yet.
        if(dialog!=null) {
            dialog.dismiss();
        }
    }

    @Override
    public void showProgressDialog(String msg) {
        // One ProgressDialog is created lazily and reused, and nothing is shown while the activity
        // is finishing. Exceptions from show are printed, so the caller keeps running.
        try{
            if( !isFinishing()) {
                if(dialog==null) {
                    dialog = new ProgressDialog(this);
                }
                dialog.setCancelable(false);
                dialog.setMessage(msg);
                dialog.show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void initProductLists(List<RecyclerAdapterModel> list,String platForm) {
        if(platForm.equals("google play")){
            googlepayDatas=list;
            if(rechargeController.googlepayIsUse){
                onClick(_recharge_google);
            }
        }else if(platForm.equals("th_bluepay")){
            bluepayDatas=list;
            if(!rechargeController.googlepayIsUse) {
                onClick(_recharge_linepay);
            }

            ((View)viewById(IdRes.other_pay_layout)).setVisibility(View.VISIBLE);
        }
        saveProtocolDatas("sucess");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The controller gets the result first; super only sees results it did not handle.
        if(!rechargeController.handleActivityResult(requestCode,resultCode,data)){
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Controller resources are released when the page is destroyed.
        rechargeController.release();
        ToastUtil.cancel2();
        // Stay time comes from the base class's statistics fields and is bucketed at 30, 60 and 90
        // seconds. For example, 45000 ms is above 30000 and at most 60000, so it goes to the
        // second bucket, and exactly 30000 falls in the first. The raw value is then sent as an
        // average.
        long stayTime=_endStatisticsTime-_startStatisticsTime;
        if(stayTime<=30*1000){
            AnalyticsTracker.getInstance().sendEvent("充值界面","页面停留","页面停留30s",1L);
        }else if(stayTime<=60*1000){
            AnalyticsTracker.getInstance().sendEvent("充值界面","页面停留","页面停留60s",1L);
        }else if(stayTime<=90*1000){
            AnalyticsTracker.getInstance().sendEvent("充值界面","页面停留","页面停留90s",1L);
        }else{
            AnalyticsTracker.getInstance().sendEvent("充值界面","页面停留","页面停留90s以上",1L);
        }
        AnalyticsTracker.getInstance().sendAverage("充值界面",""+ApiToken.getUserId(),"平均停留时长",stayTime);
    }

    /**
     * Guard for saveProtocolDatas: the first successful call records the entry and later calls,
     * such as initProductLists running for both platforms, do nothing.
     */
    boolean isSendProtocolDatas=false;
    long sessionId=0;
    /**
     * Builds the record from the from extra, the login type index and the time since sessionId.
     * host_id and broadcast_id default to "0" and are overwritten from
     * MainActivityController.itemModel when it is non-null. The flag is set only after the save
     * returns, so an exception leaves it false and a later call can try again.
     */
    public  void saveProtocolDatas(String result){
        try {
            if (!isSendProtocolDatas) {
                Map<String, String> datas = new HashMap<String, String>();
                datas.put("from", "" + from);
                datas.put("login_status", "" + ApiToken.LoginType.getIndex(ApiToken.getInstance().getLoginType()));
                datas.put("host_id", "" + 0);
                datas.put("broadcast_id", "" +0);
                if (MainActivityController.itemModel!=null) {
                    datas.put("host_id", "" + MainActivityController.itemModel.liveCreator.id);
                    datas.put("broadcast_id", "" + MainActivityController.itemModel.id);
                }
                datas.put("time", "" + (ProtocolUtils.getSessionId() - sessionId));
                datas.put("result", result);
                ProtocolUtils.saveCommonProtocolEventsData(sessionId, ProtocolUtils.RECHARGE_PAGESHOW, datas);
                isSendProtocolDatas = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected String getScreenName() {
        return "充值";
    }
}
