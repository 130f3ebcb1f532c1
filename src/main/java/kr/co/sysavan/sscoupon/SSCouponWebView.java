package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.coupon.ui.CheckAlreadyUsedListener;
import app.coupon.ui.CouponManager;
import app.coupon.ui.CouponRequestConfig;
import app.coupon.ui.RegisterResultListener;
import app.coupon.ui.ResourceIds.LayoutIds;
import app.coupon.ui.ResourceIds.ViewIds;
import app.files.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SSCouponWebView extends RelativeLayout {

    public static String TAG = "sscoupon";

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that first loads
     * this class. Runnables posted by the client run on that thread.
     */
    public static Handler mainHandler = new Handler();

    /**
     * Returns true for null, "" and whitespace-only strings such as "  ".
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Each key is cast to String. The first failure, such as a non-String or null key, ends the
     * loop, and the entries already copied are still returned.
     */
    public static JSONObject makeJSonObjectFromMap(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                json.put((String) entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            DebugLog.d("Utils", "error makeJSonObjectFromMap");
        }
        return json;
    }

    /**
     * Pairs the arguments in order as key, value. For example ("a", 1, "b", 2) gives {a=1, b=2}. A
     * repeated key keeps the later value.
     */
    public static Map<Object, Object> makeKeyValueMap(Object... params) {
        if (params.length % 2 != 0) {
            throw new IllegalStateException("parameter count must be even!");
        }
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return map;
    }

    /**
     * Sends a blocking HEAD request and returns true only for status 200. Any exception, including
     * a malformed URL or being called on the main thread, returns false. The connection is always
     * disconnected.
     */
    public static boolean precheckUrl(String url) {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("HEAD");

            int code = connection.getResponseCode();

            return code == 200;
        } catch (Exception e) {

        } finally {
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    /**
     * Set to null by destroyWebView. The methods below dereference it without a check, so they
     * must not run after destruction.
     */
    public WebView webView = null;

    public RelativeLayout loadingFailPage = null;

    /**
     * Set by loadUrl and reloadUrl. It is cleared by onPageFinished, which also hides the failure
     * page, or by onReceivedError, which shows it.
     */
    public boolean loading = false;
    /**
     * Sent with every load made through loadUrl. It stays empty unless a caller fills it.
     */
    public HashMap<String, String> extraHeaders = new HashMap<>();
    /**
     * Makes onPageFinished clear history once more after the new page is committed. Clearing only
     * before the load would leave the page being replaced in the back list.
     */
    public boolean clearHistoryOnLoad = false;
    public ProgressDialog progressDialog = null;

    public CommandListener commandListener = null;
    public RegisterResultListener registerListener = null;
    public CheckAlreadyUsedListener checkAlreadyUsedListener = null;

    /**
     * An inner class, so it reads and writes the outer view's loading flags and listeners
     * directly.
     */
    public class CouponWebViewClient extends WebViewClient {
        public static final String logTag = "webclient";
        /**
         * lastClickTime and lastUrl hold the previous navigation, which shouldOverrideUrlLoading
         * uses to spot repeats.
         */
        public long lastClickTime = 0;
        public String lastUrl = "";

        public String getQueryParameterOrEmpty(Uri uri, String key) {
            String value = uri.getQueryParameter(key);
            return value == null ? "" : value;
        }

        /**
         * Dispatches on the "action" query parameter, compared without case. A missing or unknown
         * action does nothing. Only register and set-with-load_url defer their work to
         * mainHandler; close and check_alreadyused act immediately.
         */
        public void processCouponCommand(String url) {
            Uri uri = Uri.parse(url);

            if (CouponManager.DEBUG) {
                DebugLog.d(logTag, "processCouponCommand  host: " + uri.getHost() + " query: " + uri.getQuery());
                Toast.makeText(getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show();
            }

            String action = getQueryParameterOrEmpty(uri, "action");

            if (action.equalsIgnoreCase("register")) {
                final String status = getQueryParameterOrEmpty(uri, "status");
                final String nextUrl = getQueryParameterOrEmpty(uri, "next_url");
                final String itemId = getQueryParameterOrEmpty(uri, "item_id");
                final String couponCode = getQueryParameterOrEmpty(uri, "coupon_code");


                // The query values are copied into final locals first, so this runnable can use
                // them after shouldOverrideUrlLoading has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean handled = false;

                        // Only "success" in any case counts as success. Any other status,
                        // including an empty one, takes the failure path. The coupon is saved with
                        // the current time before the listener sees it.
                        if ("success".equalsIgnoreCase(status)) {
                            CouponManager.Coupon coupon = new CouponManager.Coupon(couponCode, itemId, Calendar.getInstance().getTimeInMillis());
                            CouponManager.saveCoupon(coupon);

                            if (registerListener != null) {
                                handled = registerListener.onRegisterResultSuccess(SSCouponWebView.this, coupon, nextUrl);
                            }
                        } else {
                            if (registerListener != null) {
                                handled = registerListener.onRegisterResultFailed(SSCouponWebView.this, status, nextUrl);
                            }
                        }

                        // A listener returning true takes over navigation. Otherwise next_url is
                        // loaded without clearing history.
                        if (!handled) {
                            loadUrl(nextUrl, false);
                        }

                    }
                });


            } else if (action.equalsIgnoreCase("close")) {
                if (commandListener != null) {
                    commandListener.onCommandClose();
                }
            } else if (action.equalsIgnoreCase("set")) {
                String enableBackButton = getQueryParameterOrEmpty(uri, "enable_backbutton");
                final String loadUrl = getQueryParameterOrEmpty(uri, "load_url");

                if (commandListener != null) {
                    // Every value except "false" enables the button. A missing parameter gives ""
                    // and therefore true.
                    commandListener.onCommandEnableBackButton(!"false".equalsIgnoreCase(enableBackButton));
                }

                // load_url is optional. A blank value leaves the current page in place.
                if (!isEmptyString(loadUrl)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl(loadUrl, false);
                        }
                    });
                }

            } else if (action.equalsIgnoreCase("check_alreadyused")) {
                String couponCode = getQueryParameterOrEmpty(uri, "coupon_code");
                String itemId = getQueryParameterOrEmpty(uri, "item_id");
                String yesNextUrl = getQueryParameterOrEmpty(uri, "yes_next_url");
                String noNextUrl = getQueryParameterOrEmpty(uri, "no_next_url");

                // The stored-coupon lookup happens first and its result drives the fallback. A
                // listener receives the codes and both URLs, but not this result.
                boolean hasCoupon = CouponManager.hasCoupon(couponCode);

                if (CouponManager.DEBUG) {
                    Toast.makeText(getContext(), "hasCoupon : " + hasCoupon, Toast.LENGTH_SHORT).show();
                }

                boolean handled = false;

                if (checkAlreadyUsedListener != null) {
                    handled = checkAlreadyUsedListener.onCheckAlreadyUsedResult(
                            SSCouponWebView.this, couponCode, itemId, yesNextUrl, noNextUrl);
                }

                // When no listener handled it, yes_next_url is loaded if the coupon code is stored
                // and no_next_url otherwise.
                if (!handled) {
                    if (hasCoupon) {
                        loadUrl(yesNextUrl, false);
                    } else {
                        loadUrl(noNextUrl, false);
                    }
                }
            }
        }

        // 웹에서 reaction 처리
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL equal to the previous one, ignoring case, within 2000 ms counts as a repeat.
            // lastClickTime is updated on every call, so rapid taps keep extending the window. For
            // example, taps at t=1000 and t=2500 on the same URL are 1500 ms apart, so the second
            // is a repeat.
            long curTime = System.currentTimeMillis();
            boolean overTwoMSec = curTime >= lastClickTime + 2000;
            boolean processCommand = !url.equalsIgnoreCase(lastUrl) || overTwoMSec;
            lastClickTime = curTime;
            lastUrl = url;

            if (processCommand) {
                DebugLog.i(logTag, "urlLoading: " + url);
                // The scheme check is case-sensitive, while the repeat check above ignores case.
                if (url.startsWith("sscoupon://")) {
                    processCouponCommand(url);
                } else {
                    loadUrl(url, false);
                }
            } else if (!url.startsWith("sscoupon://")) {
                // A repeated coupon command is dropped.
                loadUrl(url, false);
            }

            CookieSyncManager.getInstance().sync();

            // Returning true stops the WebView from navigating by itself. Every page load goes
            // through loadUrl, so the loading flags and extraHeaders always apply.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DebugLog.d(logTag, "onPageFinished url: " + url);
            CookieSyncManager.getInstance().sync();
            // onReceivedError has already set loading to false, so a finish callback for a failed
            // load leaves the failure page showing.
            if (loading) {
                loading = false;
                setLoadingFailPageVisible(false);
            }
            if (clearHistoryOnLoad) {
                view.clearHistory();
            }
            clearHistoryOnLoad = false;
            // The loading overlay is hidden on every finish, whether or not the load failed.
            setLoadingNowPageVisible(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.d(logTag, "onPageStarted url: " + url + " " + favicon);

            setLoadingNowPageVisible(true);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DebugLog.i(logTag,
                    "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
            // Clearing loading here keeps the following onPageFinished from hiding the failure
            // page just shown.
            loading = false;
            setLoadingFailPageVisible(true);
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Any previous dialog is dismissed first, so at most one is shown. It cannot be cancelled by
     * the user, so dismissProgressDialog must be called.
     */
    public void showProgressDialog(String msg) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Both shorter constructors delegate to the three-argument one, so the view inflates the same
     * way from code or XML.
     */
    public SSCouponWebView(Context context) {
        this(context, null);
    }

    public SSCouponWebView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSCouponWebView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The inflated layout must contain wv_main, rl_loading_failed, rl_loading_now, btn_ok and
        // btn_retry. The lookups below and the overlay methods depend on them.
        this.addView(View.inflate(context, LayoutIds.sscoupon_webview, null));

        webView = this.findViewById(ViewIds.wv_main);
        webView.setBackgroundColor(0xff000000);

        loadingFailPage = this.findViewById(ViewIds.rl_loading_failed);


        // Until initializeWebView sets commandListener, pressing OK does nothing.
        this.findViewById(ViewIds.btn_ok).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (commandListener != null) {
                    commandListener.onCommandClose();
                }

            }
        });

        this.findViewById(ViewIds.btn_retry).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadUrl();
            }
        });

        // The failure page starts hidden. Only onReceivedError shows it.
        setLoadingFailPageVisible(false);
    }

    /**
     * This is safe to call twice: the second call finds null and returns.
     */
    public synchronized void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * For example, a map {cmd=open} runs "javascript:runCommand({"cmd":"open"})". JSON encoding
     * quotes and escapes the string values.
     */
    public void executeComicoJSFunction(Map<?, ?> map) {
        JSONObject obj = makeJSonObjectFromMap(map);
        String jsFunctionName = "runCommand(" + obj.toString() + ")";
        DebugLog.d("executeComicoJSFunction", jsFunctionName);
        executeJSFunction(jsFunctionName);
    }

    /**
     * This calls WebView.loadUrl directly, so it does not touch the loading flags or the overlays.
     */
    public void executeJSFunction(String function) {
        webView.loadUrl("javascript:" + function);
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    /**
     * With no back history, this stops any load in progress instead of navigating.
     */
    public void goBack() {
        WebBackForwardList list = webView.copyBackForwardList();
        Log.d("btn_back", "historySize : " + list.getCurrentIndex() + " " + list.getSize());
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.stopLoading();
        }
    }

    /**
     * Must be called once before any navigation, because it installs the client and listeners.
     * "overview" and "overwriteuseragent" count as true only when the value is "true" in any case.
     */
    public void initializeWebView(CouponRequestConfig config, CommandListener commandListener) {
        boolean overview = "true".equalsIgnoreCase(config.get("overview"));
        boolean overwriteUserAgent = "true".equalsIgnoreCase(config.get("overwriteuseragent"));

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new CouponWebViewClient());

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(overview);
        webView.getSettings().setUseWideViewPort(overview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        if (overwriteUserAgent) {
            // This replaces the whole user-agent string, not just a suffix.
            webView.getSettings().setUserAgentString("SSCoupon_aos");
        }


        webView.requestFocus(View.FOCUS_DOWN);
        // Focus is requested on touch down and up so page inputs can receive the soft keyboard.
        // Returning false lets the WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.setBackgroundColor(0xff444444);

        // WebView timers are process-wide, so this resumes timers for all WebViews.
        webView.resumeTimers();

        // The listeners are stored before the first load so that commands from the start page find
        // them.
        this.commandListener = commandListener;
        this.registerListener = config.registerListener;
        this.checkAlreadyUsedListener = config.checkAlreadyUsedListener;

        loadUrl(config.get("url") + "?" + config.buildQueryString(getContext()), true);
    }


    public void loadUrl(String url, boolean clearHistory) {
        if (clearHistory) {
            webView.clearHistory();
            clearHistoryOnLoad = true;
        }

        loading = true;
        setLoadingNowPageVisible(loading);

        if (!isEmptyString(url) && url.equals(webView.getUrl())) {
            url = webView.getUrl();
        }
        // extraHeaders is passed on every load, including a blank URL.
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onDetachedFromWindow() {
        // The keyboard is hidden while the window token is still valid, before the WebView is
        // destroyed.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        destroyWebView();
        super.onDetachedFromWindow();
    }

    /**
     * The current URL is read before goBack and then loaded again through loadUrl. The overlay
     * shows at once, even before any page callback.
     */
    public void reloadUrl() {
        loading = true;
        setLoadingNowPageVisible(loading);

        String currentUrl = webView.getUrl();
        webView.goBack();
        loadUrl(currentUrl, false);
    }

    public void setLoadingFailPageVisible(boolean show) {
        // GONE rather than INVISIBLE, so the hidden page takes no layout space.
        loadingFailPage.setVisibility(show ? VISIBLE : GONE);
    }

    public void setLoadingNowPageVisible(boolean show) {
        // The overlay is looked up on every call rather than kept in a field.
        this.findViewById(ViewIds.rl_loading_now).setVisibility(show ? VISIBLE : GONE);
    }

    public void stopLoad() {
        webView.stopLoading();
    }

    /**
     * The host's callbacks for the close action, the OK button and the set action's back-button
     * flag.
     */
    public static interface CommandListener {
        public void onCommandClose();

        public void onCommandEnableBackButton(boolean enable);
    }

}
