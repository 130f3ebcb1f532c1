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
    public RegisterResultListener registerListener=null;
    public CheckAlreadyUsedListener checkAlreadyUsedListener=null;

    public CouponRequestConfig() {
        setUrl(DEFAULT_URL);
    }

    public static Set<String> parseQueryKeys(Uri uri) {//Set里不能有重复数据，拿出“&”中“=”前面的值，作为键
        LinkedHashSet localLinkedHashSet = new LinkedHashSet();

        if (uri.isOpaque())
            return localLinkedHashSet;

        String str1 = uri.getEncodedQuery();//请求键值字符串
        if (str1 == null)
            return localLinkedHashSet;

        LinkedHashSet localObject1 = new LinkedHashSet();
        int j=0,k,m;
        do {

            String str2;
            k = str1.indexOf('&', j);
            if (k == -1)
                k = str1.length();
            m = str1.indexOf('=', j);
            if ((m > k) || (m == -1))
                m = k;

            str2 = str1.substring(j, m);
            try {

                localObject1.add(URLDecoder.decode(str2, "utf-8"));//转成本地字符
            } catch (UnsupportedEncodingException localEncodingException) {
                localEncodingException.printStackTrace();
            }

            j = k + 1;
        }
        while (j < str1.length());

        localLinkedHashSet.addAll(localObject1);


        return localLinkedHashSet;
    }

    private void requireKey(String paramString) {
        if (!containsKey(paramString)) {
            throw new IllegalStateException(LogMessageBuilder.concat("", paramString, " is not set"));
        }
    }

    public String buildQueryString(Context paramContext) {
        Object localObject = new HashMap(this);

        ((HashMap) localObject).put("os", "android");
        ((HashMap) localObject).put("os_ver", SDK_VERSION);
        String str1;
        if (!((HashMap) localObject).containsKey("app_ver")) {
            try {
                str1 = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0).versionName;

                ((HashMap) localObject).put("app_ver", str1);
            } catch (Exception localException) {
                Log.e("sscoupon", "", localException);
            }
        }
        if (!((HashMap) localObject).containsKey("device_id")) {
            ((HashMap) localObject).put("device_id", DeviceIdentifier.getSSUDID(paramContext));
        }
        if (!((HashMap) localObject).containsKey("app_id")) {
            ((HashMap) localObject).put("app_id", CouponManager.appId);
        }
        StringBuilder localStringBuilder = new StringBuilder();

        Iterator localIterator = ((HashMap) localObject).entrySet().iterator();
        while (localIterator.hasNext()) {
            Map.Entry localEntry = (Map.Entry) localIterator.next();
            if ((!"url".equalsIgnoreCase((String) localEntry.getKey())) && (!"overview".equalsIgnoreCase((String) localEntry.getKey())) && (!"overwriteuseragent".equalsIgnoreCase((String) localEntry.getKey()))) {
                try {
                    String localPair = String.format("%s=%s", new Object[]{URLEncoder.encode((String) localEntry.getKey(), "utf-8"), URLEncoder.encode((String) localEntry.getValue(), "utf-8")});
                    localStringBuilder.append("&");
                    localStringBuilder.append(localPair);
                } catch (Exception localException1) {
                    Log.e("sscoupon", "", localException1);
                }
            }
        }
        String str2 = localStringBuilder.toString();
        if (str2.startsWith("&")) {
            return str2.substring(1);
        }
        return str2;
    }

    public String put(String paramString1, String paramString2) {
        paramString1 = paramString1.trim();
        if (paramString2 != null) {
            paramString2 = paramString2.trim();
        }
        return super.put(paramString1, paramString2);
    }

    public void put(Uri paramUri) {
        if (paramUri == null)return;
        Iterator localIterator = paramUri.getQueryParameterNames().iterator();
        while (localIterator.hasNext()) {
            String str1 = (String) localIterator.next();
            String str2 = paramUri.getQueryParameter(str1);
            if (str2 != null) {
                put(str1, str2);
            }
        }

    }

    public void put(JSONObject paramJSONObject) {
        for (Iterator localIterator = paramJSONObject.keys(); localIterator.hasNext(); ) {
            String str1 = (String) localIterator.next();
            String str2 = paramJSONObject.optString(str1, null);
            if (str2 != null) {
                put(str1, str2);
            }
        }
    }

    public void putAll(Map<? extends String, ? extends String> paramMap) {
        Iterator localIterator = paramMap.entrySet().iterator();
        while (localIterator.hasNext()) {
            Map.Entry localEntry = (Map.Entry) localIterator.next();
            put((String) localEntry.getKey(), (String) localEntry.getValue());
        }
    }

    public CouponRequestConfig setAppId(String paramString) {
        put("app_id", paramString);

        return this;
    }

    public CouponRequestConfig setAppVer(String paramString) {
        put("app_ver", paramString);

        return this;
    }

    public CouponRequestConfig setAutoRegister(boolean paramBoolean) {
        put("auto", paramBoolean ? "true" : "false");

        return this;
    }

    public CouponRequestConfig setCheckAlreadyUsedResultListener(CheckAlreadyUsedListener paramCheckAlreadyUsedListener) {
        this.checkAlreadyUsedListener = paramCheckAlreadyUsedListener;

        return this;
    }

    public CouponRequestConfig setCouponNumber(String paramString) {
        put("coupon_code", paramString);

        return this;
    }

    public CouponRequestConfig setDeviceId(String paramString) {
        put("device_id", paramString);

        return this;
    }

    public CouponRequestConfig setPlayerKey(String paramString) {
        put("player_key", paramString);

        return this;
    }

    public CouponRequestConfig setPublisher(String paramString) {
        put("partner", paramString);

        return this;
    }

    public CouponRequestConfig setRegisterResultListener(RegisterResultListener paramRegisterResultListener) {
        this.registerListener = paramRegisterResultListener;

        return this;
    }

    public CouponRequestConfig setUrl(String paramString) {
        put("url", paramString);

        return this;
    }

    public String toJSONString() {
        return new JSONObject(this).toString();
    }
}
