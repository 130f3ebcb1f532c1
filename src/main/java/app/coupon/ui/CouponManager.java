package app.coupon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.files.AppContext;
import app.files.DebugLog;
import app.files.DeviceIdentifier;
import app.files.FileUtils;
import app.files.SsCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.sscoupon.SSCouponActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponManager {
    public static final String TAG = "sscoupon";
    public static final String DB_NAME = "sscoupondb";
    public static boolean DEBUG = false;
    public static final String KEY_PREFIX = "sscpn1_";
    public static final String EXTERNAL_DIR_NAME = "sysavan/.sscoupon";
    public static AppContext sharedConfig = AppContext.sharedInstance();
    public static SharedPreferences prefs = null;
    public static File externalDir = null;
    public static final ConcurrentHashMap<String, Coupon> coupons = new ConcurrentHashMap();

    public static String appId = null;
    public static String ssudid = null;

    public static boolean needsSync = true;
    public static boolean externalEnabled = false;
    public static SsCrypto cryptor = new SsCrypto();

    public static String normalizeCode(String paramString) {
        if (paramString == null) {
            return "";
        }
        return paramString.replaceAll("\\s", "").replace("-", "").toUpperCase(Locale.US);
    }

    public static String normalizeCouponNumber(String paramString) {
        return normalizeCode(paramString);
    }

    public static synchronized void saveCoupon(Coupon paramCoupon) {
        syncCoupons();

        if (paramCoupon != null) {
            String str1 = "sscpn1_" + normalizeCode(paramCoupon.couponNumber);

            coupons.put(str1, paramCoupon);
            String str2 = encryptText(paramCoupon.toString());

            SharedPreferences.Editor localEditor = prefs.edit();
            localEditor.putString(str1, str2);
            localEditor.commit();

            if ((externalDir != null) && (FileUtils.checkSharedExternalStorageAvailable()) ) {
                if (!externalDir.exists()) {
                    externalDir.mkdirs();
                }
                try {
                    FileUtils.writeTextToFile(new File(externalDir, str1), str2);
                } catch (Exception localException) {
                    Log.e("sscoupon", "", localException);
                }
            }
        }
    }

    public static String encryptText(String paramString) {
        String str = paramString;
        if (ssudid != null) {
            try {
                str = cryptor.encryptText(ssudid, paramString);
            } catch (Exception localException) {
                Log.e("sscoupon", "", localException);
            }
        }
        return str;
    }

    public static String decryptText(String paramString) {
        String str = paramString;
        if (ssudid != null) {
            try {
                str = cryptor.decryptText(ssudid, paramString);
            } catch (Exception localException) {
                Log.e("sscoupon", "", localException);
            }
        }
        return str;
    }

    public static Coupon getCoupon(String paramString) {
        syncCoupons();
        String str = "sscpn1_" + normalizeCode(paramString);
        return (Coupon) coupons.get(str);
    }

    public static CouponRequestConfig getCouponRequestConfigFromIntent(Intent paramIntent) {
        syncCoupons();
        if (paramIntent != null) {
            Uri localUri = paramIntent.getData();
            if (localUri != null) {
                String str = localUri.getQueryParameter("act");
                if ((str != null) && ("coupon".equalsIgnoreCase(str))) {
                    CouponRequestConfig localCouponRequestConfig = new CouponRequestConfig();
                    localCouponRequestConfig.put(localUri);
                    if (!isCouponServerUrl(localCouponRequestConfig.get(CouponRequestConfig.URL_KEY))) {
                        localCouponRequestConfig.setUrl(CouponRequestConfig.DEFAULT_URL);
                    }
                    return localCouponRequestConfig;
                }
            }
        }
        return null;
    }

    private static boolean isCouponServerUrl(String paramString) {
        if (paramString == null) {
            return false;
        }
        Uri localUri = Uri.parse(paramString);
        Uri localDefaultUri = Uri.parse(CouponRequestConfig.DEFAULT_URL);
        return localDefaultUri.getScheme().equalsIgnoreCase(localUri.getScheme())
                && localDefaultUri.getHost().equalsIgnoreCase(localUri.getHost())
                && localDefaultUri.getPort() == localUri.getPort();
    }

    public static synchronized List<Coupon> getCoupons() {
        syncCoupons();
        return new ArrayList(coupons.values());
    }

    public static synchronized boolean hasCoupon(String paramString) {
        return getCoupon(paramString) != null;
    }

    public static void initialize(Context paramContext, String paramString1, String paramString2) {
        AppContext.initialize(paramContext);

        prefs = sharedConfig.getSharedPreferences("sscoupondb", 0);
        if (paramString2 != null) {
            externalDir = FileUtils.getSharedExternalFile(FileUtils.safeMergePath("sysavan/.sscoupon", paramString2));
            externalEnabled = true;
        }
        appId = paramString1;
        ssudid = DeviceIdentifier.getSSUDID(paramContext);
        syncCoupons();
    }

    public static void startSSCouponActivity(Activity activity, int requestCode, CouponRequestConfig config) {
        syncCoupons();
        Intent localIntent = new Intent(activity, SSCouponActivity.class);
        localIntent.putExtra("config", config.toJSONString());
        activity.startActivityForResult(localIntent, requestCode);
    }

    public static CouponDialog startSSCouponDialog(Context context, CouponRequestConfig config) {
        syncCoupons();
        CouponDialog localCouponDialog = new CouponDialog(context, config);
        localCouponDialog.show();
        return localCouponDialog;
    }

    public static void syncCoupons() {
        boolean flag2 = needsSync;
        boolean flag1;

        // Reload on first use, or once the shared external storage becomes available
        if ((!flag2) && ((!externalEnabled) || (!FileUtils.checkSharedExternalStorageAvailable()))){
            flag1 = false;
        }else{
            flag1 = true;
        }

        if (!flag1) {
            return;
        }
        needsSync = false;

        coupons.clear();

        Object localObject1 = new HashMap();

        Iterator localIterator = new HashSet(prefs.getAll().keySet()).iterator();
        String str1;
        Coupon localObject3;
        while (localIterator.hasNext()) {
            str1 = (String) localIterator.next();
            String str2;
            if (str1.startsWith("sscpn1_")) {
                str2 = prefs.getString(str1, null);
                if (str2 != null) {
                    try {
                        JSONObject localObject2 = new JSONObject(decryptText(str2));
                        localObject3 = new Coupon(localObject2);
                        if ((!TextUtils.isEmpty(((Coupon) localObject3).itemID)) && (!TextUtils.isEmpty(((Coupon) localObject3).couponNumber))) {
                            str2 = "sscpn1_" + normalizeCode(((Coupon) localObject3).couponNumber);
                            coupons.put(str2, localObject3);
                            ((Map) localObject1).put(str2, localObject3);
                        }
                    } catch (Exception localException1) {
                        DebugLog.error("sscoupon", "", localException1);
                    }
                }
            }
        }
        // Merge coupons stored on shared external storage; those missing there are written back
        if ((externalDir != null) && (FileUtils.checkSharedExternalStorageAvailable())) {
            externalEnabled = false;
            File[] arrayOfFile = externalDir.listFiles();
            if (arrayOfFile != null) {
                int i = arrayOfFile.length;
                for (int j = 0; j < i; j++) {
                    File localFile = arrayOfFile[j];
                    if (localFile.canRead() && localFile.isFile()) {
                        try {
                            if (localFile.length() < 1048576L) {
                                str1 = FileUtils.readTextFromFile(localFile);
                                JSONObject localObject4 = new JSONObject(decryptText(str1));
                                Coupon localCoupon = new Coupon(localObject4);
                                if ((!TextUtils.isEmpty(localCoupon.itemID)) && (!TextUtils.isEmpty(localCoupon.couponNumber))) {
                                    str1 = "sscpn1_" + normalizeCode(localCoupon.couponNumber);
                                    if (!coupons.containsKey(str1)) {
                                        coupons.put(str1, localCoupon);
                                    }
                                    ((Map) localObject1).remove(str1);
                                }
                            }
                        } catch (Exception localException2) {
                            DebugLog.error("sscoupon", "", localException2);
                        }
                    }
                }
            }
            Iterator localIterator2 = ((Map) localObject1).values().iterator();
            while (localIterator2.hasNext()) {
                saveCoupon((Coupon) localIterator2.next());
            }
        }
    }

    public static class Coupon {
        public final String COUPON_CODE_KEY = "coupon_code";
        public final String ITEM_ID_KEY = "item_id";
        public final String ADDED_TIME_KEY = "addedtime";
        public final String couponNumber;
        public final String itemID;
        public final long addedTime;

        public Coupon(String paramString1, String paramString2, long paramLong) {
            this.couponNumber = normalizeCouponNumber(paramString1);
            this.itemID = paramString2;
            this.addedTime = paramLong;
        }

        public Coupon(JSONObject paramJSONObject)
                throws JSONException {
            this.couponNumber = normalizeCouponNumber(paramJSONObject.getString("coupon_code"));
            this.itemID = paramJSONObject.getString("item_id");
            this.addedTime = paramJSONObject.getLong("addedtime");
        }

        public String toString() {
            JSONObject localJSONObject = new JSONObject();
            try {
                localJSONObject.put("coupon_code", normalizeCouponNumber(this.couponNumber));
                localJSONObject.put("item_id", this.itemID);
                localJSONObject.put("addedtime", this.addedTime);
            } catch (JSONException localJSONException) {
            }
            return localJSONObject.toString();
        }
    }
}
