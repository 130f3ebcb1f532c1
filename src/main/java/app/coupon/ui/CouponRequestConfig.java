/*
 * Builds the parameter set for a coupon web-view request as a string map whose keys and values are
 * trimmed on every insert. The map is filled from setters, a deep-link Uri or JSON.
 * buildQueryString turns a copy of it into the request query, adding device and app fields and
 * leaving out the url and view-option keys. toJSONString carries it between components, and the
 * two listener fields live beside the map, not in it.
 */
package app.coupon.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.files.DeviceIdentifier;

import app.text.LogMessageBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CouponRequestConfig
        extends HashMap<String, String> {
    public static final int COUPON_PROTOCOL_VER = 1;
    public static final String DEFAULT_URL = "https://api.example/webview/v1/";
    public static final String OS_VALUE = "android";
    public static final String USER_AGENT = "SSCoupon_aos";
    public static final String SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);
    public static final String OVERVIEWMODE_KEY = "overview";
    public static final String OVERWRITEUSERAGENT_KEY = "overwriteuseragent";
    public static final String APP_ID_KEY = "app_id";
    public static final String APP_VER_KEY = "app_ver";
    public static final String PARTNER_KEY = "partner";
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String OS_KEY = "os";
    public static final String OS_VER_KEY = "os_ver";
    public static final String COUPON_CODE_KEY = "coupon_code";
    public static final String URL_KEY = "url";
    public static final String AUTO_KEY = "auto";
    public static final String PLAYER_KEY = "player_key";
    /**
     * These are not map entries, so neither buildQueryString nor toJSONString includes them; they
     * reach callers only while this object itself is passed along, as with CouponDialog.
     */
    public RegisterResultListener registerListener=null;
    public CheckAlreadyUsedListener checkAlreadyUsedListener=null;

    /**
     * Every config starts with url set to DEFAULT_URL.
     */
    public CouponRequestConfig() {
        setUrl(DEFAULT_URL);
    }

    /**
     * Example: the encoded query a=1&b&a=2 yields a, then b, in first-seen order; a segment
     * without '=' counts wholly as a key.
     */
    public static Set<String> parseQueryKeys(Uri uri) {//Set里不能有重复数据，拿出“&”中“=”前面的值，作为键
        LinkedHashSet<String> keys = new LinkedHashSet<>();

        if (uri.isOpaque())
            return keys;

        String query = uri.getEncodedQuery();//请求键值字符串
        if (query == null)
            return keys;

        LinkedHashSet<String> decodedKeys = new LinkedHashSet<>();
        int start=0,end,separator;
        do {

            String key;
            end = query.indexOf('&', start);
            if (end == -1)
                end = query.length();
            // An '=' found past the current '&' belongs to a later pair, so in that case the key
            // runs to the end of the segment.
            separator = query.indexOf('=', start);
            if ((separator > end) || (separator == -1))
                separator = end;

            key = query.substring(start, separator);
            try {

                decodedKeys.add(URLDecoder.decode(key, "utf-8"));//转成本地字符
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            start = end + 1;
        }
        while (start < query.length());

        keys.addAll(decodedKeys);


        return keys;
    }

    /**
     * Throws IllegalStateException with the message "<key> is not set" when the key is absent; a
     * key that is present with a null value passes.
     */
    private void requireKey(String key) {
        if (!containsKey(key)) {
            throw new IllegalStateException(LogMessageBuilder.concat("", key, " is not set"));
        }
    }

    public String buildQueryString(Context context) {
        // Works on a copy, so the defaults added here never end up in this config.
        HashMap<String, String> params = new HashMap<>(this);

        // os and os_ver always overwrite any caller value; the defaults below only fill keys that
        // are absent.
        params.put("os", "android");
        params.put("os_ver", SDK_VERSION);
        String appVer;
        if (!params.containsKey("app_ver")) {
            try {
                appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                params.put("app_ver", appVer);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
            }
        }
        if (!params.containsKey("device_id")) {
            params.put("device_id", DeviceIdentifier.getSSUDID(context));
        }
        if (!params.containsKey("app_id")) {
            params.put("app_id", CouponManager.appId);
        }
        StringBuilder queryBuilder = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // The url, overview and overwriteuseragent keys, matched ignoring case, never reach
            // the query string.
            if ((!"url".equalsIgnoreCase(entry.getKey())) && (!"overview".equalsIgnoreCase(entry.getKey())) && (!"overwriteuseragent".equalsIgnoreCase(entry.getKey()))) {
                try {
                    // Keys and values are UTF-8 form-encoded. A pair whose encoding throws, such
                    // as one with a null value, is logged and left out. Pair order follows HashMap
                    // iteration and is not fixed.
                    String pair = String.format("%s=%s", URLEncoder.encode(entry.getKey(), "utf-8"), URLEncoder.encode(entry.getValue(), "utf-8"));
                    queryBuilder.append("&");
                    queryBuilder.append(pair);
                } catch (Exception e) {
                    Log.e("sscoupon", "", e);
                }
            }
        }
        String queryString = queryBuilder.toString();
        // Every pair was prefixed with '&', so only the leading separator is removed; with no
        // pairs the result is an empty string.
        if (queryString.startsWith("&")) {
            return queryString.substring(1);
        }
        return queryString;
    }

    /**
     * Trims the key and value before storing, so " app_id " and "app_id" are one entry. A null key
     * throws on trim, and a null value is stored as is.
     */
    public String put(String key, String value) {
        key = key.trim();
        if (value != null) {
            value = value.trim();
        }
        return super.put(key, value);
    }

    /**
     * Copies each query parameter whose value is non-null; for a repeated name, getQueryParameter
     * gives the first value.
     */
    public void put(Uri uri) {
        if (uri == null)return;
        Iterator<String> iterator = uri.getQueryParameterNames().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = uri.getQueryParameter(key);
            if (value != null) {
                put(key, value);
            }
        }

    }

    /**
     * Each value is read with optString and stored only when non-null, so numbers and booleans
     * arrive as their text form.
     */
    public void put(JSONObject json) {
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = json.optString(key, null);
            if (value != null) {
                put(key, value);
            }
        }
    }

    /**
     * Overridden so that bulk inserts also go through the trimming put.
     */
    public void putAll(Map<? extends String, ? extends String> map) {
        Iterator<? extends Map.Entry<? extends String, ? extends String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<? extends String, ? extends String> entry = iterator.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public CouponRequestConfig setAppId(String appId) {
        put("app_id", appId);

        return this;
    }

    public CouponRequestConfig setAppVer(String appVer) {
        put("app_ver", appVer);

        return this;
    }

    public CouponRequestConfig setAutoRegister(boolean autoRegister) {
        put("auto", autoRegister ? "true" : "false");

        return this;
    }

    public CouponRequestConfig setCheckAlreadyUsedResultListener(CheckAlreadyUsedListener listener) {
        this.checkAlreadyUsedListener = listener;

        return this;
    }

    public CouponRequestConfig setCouponNumber(String couponNumber) {
        put("coupon_code", couponNumber);

        return this;
    }

    public CouponRequestConfig setDeviceId(String deviceId) {
        put("device_id", deviceId);

        return this;
    }

    public CouponRequestConfig setPlayerKey(String playerKey) {
        put("player_key", playerKey);

        return this;
    }

    public CouponRequestConfig setPublisher(String publisher) {
        put("partner", publisher);

        return this;
    }

    public CouponRequestConfig setRegisterResultListener(RegisterResultListener listener) {
        this.registerListener = listener;

        return this;
    }

    public CouponRequestConfig setUrl(String url) {
        put("url", url);

        return this;
    }

    /**
     * Serializes only the map entries; CouponManager.startSSCouponActivity uses this as the
     * "config" intent extra.
     */
    public String toJSONString() {
        return new JSONObject(this).toString();
    }
}
