/*
 * Shows one web page in a WebView and keeps the top bar in step with where the page goes. The page
 * comes from the launching Intent, either as a key that ApiUrlManager turns into a URL or as a raw
 * URL, and common parameters are added before it loads. The field _keyUrl holds the bare address
 * of the current withdrawals page. onCreate sets it, and the right-hand button and page starts
 * rewrite it. It decides the button's label and whether Back moves through WebView history. The
 * WebViewClient takes over custom-scheme links to open a live room through EventBus or a profile
 * screen, and it reports load results for the rank page through ProtocolUtils.
 */
package media.itsme.common.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import media.itsme.common.AppResources;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.base.ActivityBase;
import media.itsme.common.activity.me.UserInfoActivity;
import media.itsme.common.api.ApiUrlBuilder;
import media.itsme.common.api.ApiUrlManager;
import media.itsme.common.config.BuildConfig;
import media.itsme.common.event.BaseEvent;
import media.itsme.common.event.EnterRoomEvent;
import media.itsme.common.model.EnumTypeModel;
import media.itsme.common.model.LiveItemModel;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.ProtocolUtils;
import media.itsme.common.utils.NetworkUtils;
import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.ToastUtil;
import com.braletro.tookkit.log.Logger;

public class WebViewActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Intent extra holding a key that ApiUrlManager turns into a URL. When present it wins over
     * KEY_OTHER_URL, which is read only if this extra is null.
     */
    public static final String KEY                   = "KEY";
    public static final String KEY_TITLE             = "KEY_TITLE";
    /**
     * Boolean extra, default false. When true, Back steps through WebView history on any page, not
     * only on the record and info pages.
     */
    public static final String KEY_CANGOBACK         = "KEY_CANGOBACK";
    public static final String KEY_OTHER_URL         = "KEY_OTHER_URL";
    public static final String KEY_ABLE_BACK         = "KEY_ABLE_BACK";

    public              String TAG                   = "WebViewActivity";

    private WebView         _webView;
    private WebSettings     _webSettings;
    private ProgressBar     _progressBar;
    private View            _errorView;

    /**
     * Current page address without the common parameters. The withdrawals logic compares it by
     * exact string equality, so it must stay bare. It starts as "", and onCreate finishes the
     * activity before any other use when the resolved URL is null.
     */
    private String          _keyUrl          = "";
    private boolean         _canGoBack       = false;
    /**
     * Right-hand top-bar button. initTopbarButton looks it up again on every call, and a click on
     * it leads to clickJumpPage.
     */
    private Button          rbutton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.webview);

        _webView = (WebView) findViewById(AppResources.IdRes.webview);
        _progressBar = (ProgressBar) findViewById(AppResources.IdRes.loading_process_dialog_progressBar);
        _errorView = findViewById(AppResources.IdRes.loading_nocontent);

        // Settings and both clients are attached before the loadUrl below, so the first page
        // already runs with JavaScript and the custom callbacks.
        initWebSettings();

        Intent arg = getIntent();

        String title = arg.getStringExtra(KEY_TITLE);
        if(!StringUtils.isBlank(title)) {
            TextView titleTV = (TextView) findViewById(AppResources.IdRes.title);
            titleTV.setText(title);
        }
        String url;

        String key = arg.getStringExtra(KEY);
        if (key != null) {
            url = ApiUrlManager.getInstance().getUrl(key);
        } else {
            url = arg.getStringExtra(KEY_OTHER_URL);
        }
        // Saved before appendCommonParams adds parameters, so later equality checks against the
        // bare withdrawals addresses can still match.
        _keyUrl = url;
        if (url != null) {
            url = ApiUrlBuilder.appendCommonParams(url);
        }

        _canGoBack = arg.getBooleanExtra(KEY_CANGOBACK, false);
        if(BuildConfig.isDebug) {
            Logger.debug(TAG, "keyUrl=" + _keyUrl);
            Logger.debug(TAG, "urlFull=" + url);
        }

        // When offline, the page is never loaded and only the error view shows. Nothing in this
        // class retries when the network comes back.
        if (url != null) {
            boolean networkConnected = NetworkUtils.isNetworkConnected(getApplicationContext());
            if(networkConnected) {
                _webView.loadUrl(url);

                _errorView.setVisibility(View.GONE);
                _webView.setVisibility(View.VISIBLE);
            } else {
                _errorView.setVisibility(View.VISIBLE);
                _webView.setVisibility(View.GONE);
            }

        } else {
            // A null URL ends the activity at once. The return skips listener, button and EventBus
            // setup for a finishing activity.
            ToastUtil.showLong(TurtleApplication.getInstance(), "urlFull is null !!!!");
            finish();
            return;
        }

        findViewById(AppResources.IdRes.back).setOnClickListener(this);
        initTopbarButton();

        // onEventMainThread below is the receiving method for events posted on the bus, and it
        // does nothing here.
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initWebSettings() {

        _webSettings = _webView.getSettings();
        _webSettings.setJavaScriptEnabled(true);
        _webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        _webSettings.setSupportZoom(true);
        _webSettings.setDomStorageEnabled(true);

        // Narrow columns together with a wide viewport and overview mode make a page fit the
        // screen width on first display.
        _webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        _webSettings.setUseWideViewPort(true);
        _webSettings.setLoadWithOverviewMode(true);

        _webView.setWebChromeClient(new MyWebChromeClient());
        _webView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == AppResources.IdRes.back) {

            // The top-bar back button first tries WebView history. The activity closes only when
            // goback declines.
            if (!goback()) {
                WebViewActivity.this.finish();
            }

        } else if (id == AppResources.IdRes.rbtn) {

            clickJumpPage();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware Back is consumed only when goback actually moved the WebView back. Otherwise
        // the default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && goback()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only after navigating back. History is used on the record and info pages, or
     * anywhere when KEY_CANGOBACK was true, and only if the WebView has an earlier entry. For
     * example, on the index page with the flag false it returns false, so the caller closes the
     * activity.
     */
    private boolean goback() {

        if ((_keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/record.php")
             || _keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/info.php")
             || _canGoBack)
            && _webView.canGoBack()) {
            _webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Right-button action. From the income index page it loads the transaction record page, and
     * from the cash page it loads the info page. On any other page url stays "" and nothing loads.
     * _keyUrl is changed before loading so the closing initTopbarButton call sees the new page.
     */
    private void clickJumpPage() {

        String url = "";
        if(_keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/index.php")) { // 从收入界面跳转到交易记录界面
            _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/record.php";
            url = ApiUrlBuilder.appendCommonParams(_keyUrl);
        } else if(_keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/cash.php")) { // 从提现界面跳转到完善信息界面
            _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/info.php";
            url = ApiUrlBuilder.appendCommonParams(_keyUrl);
        }

        if(!TextUtils.isEmpty(url)) {
            _webView.loadUrl(url);
        }
        initTopbarButton();
    }

    /**
     * Sets the right button for the current _keyUrl. On the index page it is shown with the
     * history label, on info and record it is hidden, and on cash it is shown with the settings
     * label. For any other address the button keeps whatever state the layout or an earlier call
     * gave it.
     */
    private void initTopbarButton() {

        Logger.debug(TAG, "initTopbarButton"
                       + "  keyUrl=" + _keyUrl);

        rbutton = (Button) findViewById(AppResources.IdRes.rbtn);

        if(_keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/index.php")) {
            // index 收入
            rbutton.setVisibility(View.VISIBLE);
            rbutton.setOnClickListener(this);
            rbutton.setText(getResources().getString(AppResources.StringRes.charge_withdraw_history));

        } else if(_keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/info.php")
            || _keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/record.php")) {
            // 完善信息 交易记录
            rbutton.setVisibility(View.GONE);

        } else if(_keyUrl.equals("http://www.liveapp.example/mobile/appweb/web/withdrawals/cash.php")) {
            // 提现
            rbutton.setVisibility(View.VISIBLE);
            rbutton.setOnClickListener(this);
            rbutton.setText(getResources().getString(AppResources.StringRes.action_settings));

        }
    }

    /**
     * Runs on every page start to keep _keyUrl matched to what the WebView shows. For a
     * custom-scheme URL, the text after "//" names the page, for example a name of record maps to
     * the record page, which is then loaded with common parameters. A plain URL containing
     * "withdrawals" only updates _keyUrl by substring, for example .../withdrawals/cash.php?x=1
     * selects the cash page, and nothing is reloaded.
     */
    private void transitLink(final String url) {

        if(!TextUtils.isEmpty(url) && url.startsWith("liveapp://")) {

            // 自定义 scheme 跳转
            String tmp = url.substring(url.indexOf("//") + 2);
            String urlKey = tmp.split("\\?")[0];

            if(urlKey != null) {

                if(tmp.equals("income")) {
                    _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/index.php";
                } else if(tmp.equals("record")) {
                    _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/record.php";
                } else if(tmp.equals("info")) {
                    _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/info.php";
                } else if(tmp.equals("cash")) {
                    _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/cash.php";
                }

                // If the name matched none of the four pages, _keyUrl is unchanged and the current
                // page is loaded again.
                String urlFull = ApiUrlBuilder.appendCommonParams(_keyUrl);
                if(!TextUtils.isEmpty(urlFull)) {
                    _webView.loadUrl(urlFull);
                }
                initTopbarButton();
            }

        } else if(!TextUtils.isEmpty(url) && url.contains("withdrawals")) {

            if(url.contains("withdrawals/index")) {
                _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/index.php";
            } else if(url.contains("withdrawals/record")) {
                _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/record.php";
            } else if(url.contains("withdrawals/info")) {
                _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/info.php";
            } else if(url.contains("withdrawals/cash")) {
                _keyUrl = "http://www.liveapp.example/mobile/appweb/web/withdrawals/cash.php";
            }

            initTopbarButton();
        }
    }

    /**
     * Handles custom-scheme links that leave the WebView. It returns true when it consumed the
     * link, which makes shouldOverrideUrlLoading stop the load. The URL is first percent-decoded
     * as UTF-8, and if decoding throws, the raw URL is used. The name before any '?' picks the
     * action: for example, personal builds a UserInfoModel from the URL and starts
     * UserInfoActivity. Any other name, or a non-scheme URL, returns false.
     */
    private boolean goRoomOrPersonal(final String url) {

        if(!TextUtils.isEmpty(url) && url.startsWith("liveapp://")) {

            String decodeStr = url;
            try {
                decodeStr = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String tmp = decodeStr.substring(decodeStr.indexOf("//") + 2);
            String urlKey = tmp.split("\\?")[0];

            if(urlKey.equals("live_room")) {

                Logger.debug(TAG, "KEY_LIVE_ROOM");

                LiveItemModel liveItemModel = new LiveItemModel();
                liveItemModel.updateFromWebUrl(decodeStr);
                // Entering the room is left to whoever subscribes to EnterRoomEvent. This activity
                // only posts the event and stays open.
                EventBus.getDefault().post(new EnterRoomEvent(liveItemModel, 1, EnumTypeModel.EnterRoomSourceType.UNKNOW.getIndex()));

                return true;

            } else if(urlKey.equals("personal")) {
                Logger.debug(TAG, "KEY_PERSONAL");

                UserInfoModel userInfoModel = new UserInfoModel();
                userInfoModel.updateFromWebUrl(decodeStr);
                Intent intent = new Intent(WebViewActivity.this, UserInfoActivity.class);
                intent.putExtra("UserInfoModel", userInfoModel);
                startActivity(intent);

                return true;

            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onEventMainThread(final BaseEvent event) {
    }


    // 上报页面加载结果（1 成功，0 失败）
    private void reportResult(int result) {
        Map<String, String> value = new HashMap<String, String>();

        value.put("result", "" + result);

        ProtocolUtils.saveCommonProtocolEventsData(ProtocolUtils.pageSessionId, ProtocolUtils.QUICK_INPUT, value);
    }

    /**
     * Drives the progress bar from load progress and, in debug builds, logs JavaScript alert and
     * prompt dialogs.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            _progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if(BuildConfig.isDebug) {
                Logger.debug(TAG, "onJsAlert url->" + url
                                       + "; message->" + message);
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if(BuildConfig.isDebug) {
                Logger.debug(TAG, "onJsPrompt url->" + url
                                       + "; message->" + message);
            }

            // The prompt is answered at once with no input, before the default handler runs.
            result.confirm();
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(BuildConfig.isDebug) {
                Logger.debug(TAG, "shouldOverrideUrlLoading url->" + url);
            }

            // Custom-scheme room and profile links are consumed here. Everything else, including
            // other custom-scheme names, goes to the default handling, which lets them reach
            // onPageStarted and transitLink.
            if(goRoomOrPersonal(url)) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start shows the progress bar and hides the error view, so a later
            // successful load clears an earlier error state.
            super.onPageStarted(view, url, favicon);
            _progressBar.setVisibility(View.VISIBLE);
            _errorView.setVisibility(View.GONE);
            _webView.setVisibility(View.VISIBLE);
            if(BuildConfig.isDebug) {
                Logger.debug(TAG, "onPageStarted url->" + url);
            }

            // Runs for every start, including loads that transitLink itself started. For a
            // custom-scheme URL it begins another load of the mapped page, and that new load's own
            // start then only updates _keyUrl and the button.
            transitLink(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            _progressBar.setVisibility(View.GONE);
            if(BuildConfig.isDebug) {
                Logger.debug(TAG, "onPageFinished url->" + url);
            }

            // Checks view.getUrl() rather than the callback's url. Only the rank page reports
            // success, and other pages report nothing.
            if(view.getUrl() != null && view.getUrl().startsWith("http://www.liveapp.example/mobile/appweb/web/rank/index.php")) {
                reportResult(1);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if(BuildConfig.isDebug) {
                Logger.debug(TAG, "onReceivedError");
            }

            // Only main-frame failures count, so a failing image or script leaves the page visible
            // and unreported. This overload takes a WebResourceRequest and is called by the
            // platform only from API 23 onward.
            if(request.isForMainFrame() && view.getUrl() != null && view.getUrl().startsWith("http://www.liveapp.example/mobile/appweb/web/rank/index.php")) {
                reportResult(0);
            }

            if(request.isForMainFrame()) {
                _errorView.setVisibility(View.VISIBLE);
                _webView.setVisibility(View.GONE);
            }
        }
    }

}
