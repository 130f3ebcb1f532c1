package kr.co.sysavan.ssboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import lib.common.sdk.board.BoardConfig;
import lib.common.sdk.board.BoardSettings;
import lib.common.sdk.board.BuildConfig;
import lib.common.sdk.board.R;
import app.files.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SSBoardWebView extends RelativeLayout {

    public CommandListener m_listener = null;
    public static Handler handler = new Handler();

    public SSBoardWebView(Context context) {
        this(context, null);
    }
    public SSBoardWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Both shorter constructors chain here, so the layout is inflated and the buttons are wired
     * however the view is created.
     */
    public SSBoardWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // initialize layout part
        View inflatedView = View.inflate(context, R.layout.ssboard_webview, null);
        // The inflated layout is added as a child so the findViewById calls below can find its
        // views.
        this.addView(inflatedView);

        webView = findViewById(R.id.wv_main);
        webView.setBackgroundColor(Color.BLACK);

        loadingFailPage = findViewById(R.id.rl_loading_failed);
        // Before initializeWebView sets m_listener, tapping OK does nothing.
        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_listener != null)
                    m_listener.onCommandClose();
            }
        });
        findViewById(R.id.btn_retry).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadUrl();
            }
        });
        // The failure page starts hidden; onReceivedError shows it.
        setLoadingFailPageVisible(false);
    }

    public static String TAG = "ssboard";
    public WebView webView = null;
    public RelativeLayout loadingFailPage = null;
    /**
     * Set by loadUrl and reloadUrl, and cleared by onPageFinished or onReceivedError. Only
     * onPageFinished hides the failure page, and only while this flag is still true.
     */
    public boolean loadingNow = false;
    /**
     * Sent with every loadUrl call; it stays empty unless a caller fills it.
     */
    public HashMap<String, String> extraHeaders = new HashMap<String, String>();
    /**
     * Set by loadUrl when bOnNextPage is true, so onPageFinished clears history again once the new
     * page is in. That second clear also drops the page that was current when the first clear ran.
     */
    public boolean clearHistoryPending = false;

    public ProgressDialog progressDialog = null;

    public interface CommandListener {
        public void onCommandEnableBackButton(boolean bEnable);
        public void onCommandClose();
    }


    /**
     * Safe to call with no dialog open; the field is always left null.
     */
    public void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Any open dialog is dismissed first, so at most one exists. It cannot be cancelled by the
     * user and stays until dismissProgress.
     */
    public void showProgress(String text) {
        dismissProgress();

        progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * The field is nulled after destroy, so a second call does nothing.
     */
    public synchronized void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The soft keyboard is hidden using this view's window token while it is still attached, then
     * the WebView is destroyed.
     */
    @Override
    public void onDetachedFromWindow() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
        destroyWebView();
        super.onDetachedFromWindow();
    }



    /**
     * An inner class, so it reads and writes the outer view's fields and calls its loadUrl and
     * listener.
     */
    public class BoardWebViewClient extends WebViewClient {
        public static final String LOG_TAG = "webclient";

        /**
         * Together with lastUrl, this records the previous intercepted navigation for the 2-second
         * repeat check.
         */
        public long lastLoadTime = 0;
        public String lastUrl = "";


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bNeedLoad = true;
            long currentTime = System.currentTimeMillis();
            // the same url requested again within 2 seconds is loaded without command handling; a
            // repeated board command is dropped
            if (url.equalsIgnoreCase(lastUrl) == true && currentTime < lastLoadTime + 2000)
                bNeedLoad = false;
            // Both values are updated on every call, repeats included. For example, the same URL
            // at 0, 1500 and 3000 ms counts as a repeat twice, because each call is checked
            // against the one just before it, not the first.
            lastLoadTime = currentTime;
            lastUrl = url;

            if (bNeedLoad == false) {
                if (!url.startsWith("ssboard://"))
                    loadUrl(url, false); // on same page
            } else {
                DebugLog.i(LOG_TAG, "urlLoading: " + url);
                if(url.startsWith("ssboard://")) {
                    processBoardCommand(url);
                } else {
                    loadUrl(url, false);
                }
            }

            // Returning true means the WebView never navigates by itself: every page load goes
            // through loadUrl with extraHeaders, and ssboard URLs are never loaded.
            CookieSyncManager.getInstance().sync();
            return true;
        }

        public void processBoardCommand(String url) {
            Uri uri = Uri.parse(url);

            // Debug builds also show the raw query in a toast.
            if (BuildConfig.DEBUG) {
                DebugLog.d(LOG_TAG, "processBoardCommand  host: " + uri.getHost() + " query: " + uri.getQuery());
                Toast.makeText(SSBoardWebView.this.getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show();
            }

            String action = getQueryParam(uri, "action");

            if (action.equalsIgnoreCase("close")) {
                if (m_listener != null) m_listener.onCommandClose();
            }
        }

        /**
         * A missing parameter becomes "", so callers can use equalsIgnoreCase without a null
         * check.
         */
        public String getQueryParam(Uri uri, String param)
        {
            String result = uri.getQueryParameter(param);
            if (result == null) result = "";
            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.d(LOG_TAG, "onPageStarted url: " + url + " " + favicon);
            setLoadingNowPageVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            DebugLog.d(LOG_TAG, "onPageFinished url: " + url);
            CookieSyncManager.getInstance().sync();
            // onReceivedError clears loadingNow, so a page that finishes after an error leaves the
            // failure page showing.
            if (loadingNow) {
                loadingNow = false;
                setLoadingFailPageVisible(false);
            }
            // The pending clear is used once, on the first finish after a next-page load.
            if (clearHistoryPending) view.clearHistory();
            clearHistoryPending = false;
            setLoadingNowPageVisible(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DebugLog.i(LOG_TAG, "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());
            // Marks the load as ended and shows the failure page, where retry calls reloadUrl.
            loadingNow = false;
            setLoadingFailPageVisible(true);
        }
    }


    /**
     * When there is no back entry, this only stops the current load and does not leave the page.
     * That is the case on the start page, because initializeWebView clears its history.
     */
    public void goBack() {
        WebBackForwardList history = webView.copyBackForwardList();
        Log.d("btn_back","historySize : " + history.getCurrentIndex() + " " + history.getSize());

        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            stopLoad();
        }
    }

    public void stopLoad() {
        webView.stopLoading();
    }

    /**
     * bOnNextPage true clears history now and again in onPageFinished, so back cannot return to
     * earlier pages.
     */
    public void loadUrl(String url, boolean bOnNextPage) {
        if (bOnNextPage) {
            webView.clearHistory();
            clearHistoryPending = true;
        }
        loadingNow = true;
        setLoadingNowPageVisible(loadingNow);

        if (isEmptyString(url) == false && url.equals(webView.getUrl()) == true)
            url = webView.getUrl();
        webView.loadUrl(url, extraHeaders);
    }

    /**
     * The current URL is read before goBack, then requested again without clearing history.
     */
    public void reloadUrl() {
        loadingNow = true;
        setLoadingNowPageVisible(loadingNow);

        String brokenUrl = webView.getUrl();
        webView.goBack();
        loadUrl(brokenUrl, false);
    }

    /**
     * Holds the settings part of the BoardConfig passed to initializeWebView.
     */
    public BoardSettings config = null;
    public void initializeWebView(BoardConfig config_, CommandListener listener) {
        // An option is on only when its value is "true", in any case; a missing key or any other
        // value leaves it off.
        boolean bOverview = "true".equalsIgnoreCase(config_.get("overview"));
        boolean overwriteUserAgent = "true".equalsIgnoreCase(config_.get("overwriteuseragent"));

        webView.getSettings().setJavaScriptEnabled(true);
        // From here on, every navigation passes through shouldOverrideUrlLoading.
        webView.setWebViewClient(new BoardWebViewClient());
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(bOverview); // overview
        webView.getSettings().setUseWideViewPort(bOverview); // overview
        // Pages are never served from the cache, so each load goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        if (overwriteUserAgent) {
            // Replaces the whole user agent instead of adding to it.
            webView.getSettings().setUserAgentString("SSBoard_aos");
        }

        webView.requestFocus(View.FOCUS_DOWN);
        // Focus is taken back on touch down or up; returning false lets the WebView still handle
        // the event.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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
        // Replaces the black background set in the constructor.
        webView.setBackgroundColor(Color.DKGRAY);
        // WebView timers are shared across the process, so this resumes JavaScript timers for all
        // WebViews.
        webView.resumeTimers();

        m_listener = listener;
        config = config_.settings;

        // The start page loads with bOnNextPage true, so it begins with no back history.
        loadUrl(config_.buildUrl(this.getContext()), true);

    }


    public String getCurrentUrl() {
        return webView.getUrl();
    }


    /**
     * The script runs in the current page through a javascript: URL, so function must be a
     * complete expression such as runCommand({...}).
     */
    public void executeJSFunction(String function) {
        webView.loadUrl("javascript:" + function);
    }

    /**
     * For example, a map {"cmd":"open"} runs runCommand({"cmd":"open"}).
     */
    public void executeComicoJSFunction(Map<?,?> map) {
        JSONObject object = makeJSonObjectFromMap(map);
        String cmdString = "runCommand(" + object.toString() + ")";
        DebugLog.d("executeComicoJSFunction", cmdString);
        executeJSFunction(cmdString);
    }

    /**
     * The overlay is looked up by id on every call instead of being kept in a field.
     */
    public void setLoadingNowPageVisible(boolean visible) {
        findViewById(R.id.rl_loading_now).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoadingFailPageVisible(boolean visible) {
        loadingFailPage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null and whitespace-only strings such as "  " count as empty.
     */
    public static boolean isEmptyString(String str) {
        return (str == null || str.trim().length() == 0);
    }

    /**
     * Keys are cast to String. A non-String or null key stops the loop, and the error is only
     * logged, so the object keeps just the entries added before it, in the map's iteration order.
     */
    public static JSONObject makeJSonObjectFromMap(Map<?,?> map) {
        JSONObject json = new JSONObject();
        try {
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                json.put((String) entry.getKey(), entry.getValue());

            }
        } catch (Exception e) {
            DebugLog.d("Utils", "error makeJSonObjectFromMap");
        }
        return json;
    }

    /**
     * Arguments alternate key and value, so ("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws, and a repeated key keeps its last value.
     */
    public static Map<Object,Object> makeKeyValueMap(Object... keyValues) {
        if ((keyValues.length % 2) != 0) {
            throw new IllegalStateException("parameter count must be even!");
        }
        Map<Object,Object> map = new HashMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Sends a blocking HEAD request and returns true only for status 200. Any other code, a
     * malformed URL or an I/O error gives false. On Android's main thread the network call throws,
     * and because the exception is caught, the method returns false there too.
     */
    public static boolean precheckUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("HEAD");
            boolean bConnected = ( conn.getResponseCode() == 200 );
            conn.disconnect();
            return bConnected;
        } catch(Exception e) {
        }
        return false;
    }


}
