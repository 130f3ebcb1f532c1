/*
 * Keeps an in-memory map of coupons backed by SharedPreferences and, when enabled, by one file per
 * coupon on shared external storage; both hold each coupon's JSON text encrypted with the device
 * identifier. initialize must run first: it sets prefs, the external directory, appId and ssudid,
 * then loads the map through syncCoupons. Every public entry point calls syncCoupons before it
 * reads or writes. The same key, "sscpn1_" plus the normalized coupon number, names the map entry,
 * the preference entry and the external file.
 */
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
    /**
     * Null until initialize runs; a reload in syncCoupons dereferences it, so calling any entry
     * point earlier throws NullPointerException.
     */
    public static SharedPreferences prefs = null;
    public static File externalDir = null;
    public static final ConcurrentHashMap<String, Coupon> coupons = new ConcurrentHashMap<>();

    public static String appId = null;
    /**
     * Encryption key for stored coupon text; while it is null, text is written and read without
     * encryption.
     */
    public static String ssudid = null;

    public static boolean needsSync = true;
    /**
     * Set by initialize when an external path is given. The first reload that finds external
     * storage available clears it, so the external files are merged at most once per initialize.
     */
    public static boolean externalEnabled = false;
    public static SsCrypto cryptor = new SsCrypto();

    /**
     * Strips all whitespace and hyphens and upper-cases with Locale.US; for example " ab-12 cd "
     * becomes "AB12CD", and null becomes an empty string.
     */
    public static String normalizeCode(String code) {
        if (code == null) {
            return "";
        }
        return code.replaceAll("\\s", "").replace("-", "").toUpperCase(Locale.US);
    }

    public static String normalizeCouponNumber(String couponNumber) {
        return normalizeCode(couponNumber);
    }

    public static synchronized void saveCoupon(Coupon coupon) {
        // When syncCoupons itself calls this during write-back, needsSync and externalEnabled are
        // already false, so this nested call returns at once.
        syncCoupons();

        if (coupon != null) {
            // A null coupon is ignored entirely, and nothing is written.
            String key = "sscpn1_" + normalizeCode(coupon.couponNumber);

            coupons.put(key, coupon);
            String encrypted = encryptText(coupon.toString());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, encrypted);
            editor.commit();

            // A failed external write is only logged; the coupon stays in the map and in
            // preferences.
            if ((externalDir != null) && (FileUtils.checkSharedExternalStorageAvailable()) ) {
                if (!externalDir.exists()) {
                    externalDir.mkdirs();
                }
                try {
                    FileUtils.writeTextToFile(new File(externalDir, key), encrypted);
                } catch (Exception e) {
                    Log.e("sscoupon", "", e);
                }
            }
        }
    }

    /**
     * Returns the input unchanged when ssudid is null, or after logging when encryption throws.
     */
    public static String encryptText(String text) {
        String encrypted = text;
        if (ssudid != null) {
            try {
                encrypted = cryptor.encryptText(ssudid, text);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
            }
        }
        return encrypted;
    }

    /**
     * Uses the same fallback as encryptText, so the caller's JSON parse decides whether the
     * returned text is usable.
     */
    public static String decryptText(String text) {
        String decrypted = text;
        if (ssudid != null) {
            try {
                decrypted = cryptor.decryptText(ssudid, text);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
            }
        }
        return decrypted;
    }

    public static Coupon getCoupon(String couponNumber) {
        syncCoupons();
        String key = "sscpn1_" + normalizeCode(couponNumber);
        return coupons.get(key);
    }

    /**
     * Returns a config only for an intent whose data Uri has act=coupon, matched ignoring case.
     * All query parameters, act included, are copied in, and a url that does not point at the
     * coupon server is replaced with DEFAULT_URL. Any other intent gives null.
     */
    public static CouponRequestConfig getCouponRequestConfigFromIntent(Intent intent) {
        syncCoupons();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String act = uri.getQueryParameter("act");
                if ((act != null) && ("coupon".equalsIgnoreCase(act))) {
                    CouponRequestConfig config = new CouponRequestConfig();
                    config.put(uri);
                    if (!isCouponServerUrl(config.get(CouponRequestConfig.URL_KEY))) {
                        config.setUrl(CouponRequestConfig.DEFAULT_URL);
                    }
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Compares only scheme, host and port with DEFAULT_URL and ignores the path. For example, an
     * http url on the same host fails the scheme test, and a null url fails at once.
     */
    private static boolean isCouponServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri defaultUri = Uri.parse(CouponRequestConfig.DEFAULT_URL);
        return defaultUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && defaultUri.getHost().equalsIgnoreCase(uri.getHost())
                && defaultUri.getPort() == uri.getPort();
    }

    public static synchronized List<Coupon> getCoupons() {
        syncCoupons();
        return new ArrayList<>(coupons.values());
    }

    public static synchronized boolean hasCoupon(String couponNumber) {
        return getCoupon(couponNumber) != null;
    }

    public static void initialize(Context context, String cmsId, String externalPath) {
        AppContext.initialize(context);

        prefs = sharedConfig.getSharedPreferences("sscoupondb", Context.MODE_PRIVATE);
        if (externalPath != null) {
            externalDir = FileUtils.getSharedExternalFile(FileUtils.safeMergePath("sysavan/.sscoupon", externalPath));
            externalEnabled = true;
        }
        appId = cmsId;
        ssudid = DeviceIdentifier.getSSUDID(context);
        syncCoupons();
    }

    public static void startSSCouponActivity(Activity activity, int requestCode, CouponRequestConfig config) {
        syncCoupons();
        Intent intent = new Intent(activity, SSCouponActivity.class);
        // The config crosses into the activity as JSON, so only its map entries arrive there, not
        // its listeners.
        intent.putExtra("config", config.toJSONString());
        activity.startActivityForResult(intent, requestCode);
    }

    public static CouponDialog startSSCouponDialog(Context context, CouponRequestConfig config) {
        syncCoupons();
        CouponDialog dialog = new CouponDialog(context, config);
        dialog.show();
        return dialog;
    }

    /**
     * Rebuilds the map from preferences. If external storage is reachable, it then merges the
     * external files and writes back every preference coupon that has no external copy.
     */
    public static void syncCoupons() {
        boolean reload;

        // Reload on first use, or once the shared external storage becomes available
        if ((!needsSync) && ((!externalEnabled) || (!FileUtils.checkSharedExternalStorageAvailable()))){
            reload = false;
        }else{
            reload = true;
        }

        if (!reload) {
            return;
        }
        needsSync = false;

        coupons.clear();

        // Starts as every valid preference coupon; each one that is also found on external storage
        // is removed, leaving the ones to write back.
        Map<String, Coupon> missingExternally = new HashMap<>();

        Iterator<String> iterator = new HashSet<>(prefs.getAll().keySet()).iterator();
        String key;
        Coupon coupon;
        while (iterator.hasNext()) {
            key = iterator.next();
            String stored;
            if (key.startsWith("sscpn1_")) {
                stored = prefs.getString(key, null);
                if (stored != null) {
                    try {
                        JSONObject json = new JSONObject(decryptText(stored));
                        coupon = new Coupon(json);
                        // Coupons lacking an item ID or a number are dropped. The key is rebuilt
                        // from the number, so an entry stored under a differently spelled key is
                        // indexed by its normalized form.
                        if ((!TextUtils.isEmpty(coupon.itemID)) && (!TextUtils.isEmpty(coupon.couponNumber))) {
                            key = "sscpn1_" + normalizeCode(coupon.couponNumber);
                            coupons.put(key, coupon);
                            missingExternally.put(key, coupon);
                        }
                    } catch (Exception e) {
                        // Undecryptable or malformed entries, including JSON missing one of the
                        // three fields, are logged and skipped without stopping the loop.
                        DebugLog.error("sscoupon", "", e);
                    }
                }
            }
        }
        // Merge coupons stored on shared external storage; those missing there are written back
        if ((externalDir != null) && (FileUtils.checkSharedExternalStorageAvailable())) {
            externalEnabled = false;
            File[] files = externalDir.listFiles();
            // listFiles gives null when the path is not a readable directory; nothing is merged
            // then, but the write-back below still runs.
            if (files != null) {
                int count = files.length;
                for (int j = 0; j < count; j++) {
                    File file = files[j];
                    if (file.canRead() && file.isFile()) {
                        try {
                            // Files of 1,048,576 bytes or more are skipped without being read.
                            if (file.length() < 1048576L) {
                                String stored = FileUtils.readTextFromFile(file);
                                JSONObject json = new JSONObject(decryptText(stored));
                                Coupon externalCoupon = new Coupon(json);
                                if ((!TextUtils.isEmpty(externalCoupon.itemID)) && (!TextUtils.isEmpty(externalCoupon.couponNumber))) {
                                    key = "sscpn1_" + normalizeCode(externalCoupon.couponNumber);
                                    // On a key clash the preference copy wins.
                                    if (!coupons.containsKey(key)) {
                                        coupons.put(key, externalCoupon);
                                    }
                                    missingExternally.remove(key);
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.error("sscoupon", "", e);
                        }
                    }
                }
            }
            // Each coupon left in this map goes through saveCoupon, which rewrites its preference
            // entry and creates its external file.
            Iterator<Coupon> missing = missingExternally.values().iterator();
            while (missing.hasNext()) {
                saveCoupon(missing.next());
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

        public Coupon(String couponNumber, String itemID, long addedTime) {
            this.couponNumber = normalizeCouponNumber(couponNumber);
            this.itemID = itemID;
            this.addedTime = addedTime;
        }

        /**
         * getString and getLong throw JSONException when coupon_code, item_id or addedtime is
         * missing; syncCoupons catches this for each entry.
         */
        public Coupon(JSONObject json)
                throws JSONException {
            this.couponNumber = normalizeCouponNumber(json.getString("coupon_code"));
            this.itemID = json.getString("item_id");
            this.addedTime = json.getLong("addedtime");
        }

        /**
         * Produces the JSON text that saveCoupon encrypts. Its keys match the ones the JSON
         * constructor reads, so the two must change together.
         */
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("coupon_code", normalizeCouponNumber(this.couponNumber));
                json.put("item_id", this.itemID);
                json.put("addedtime", this.addedTime);
            } catch (JSONException e) {
            }
            return json.toString();
        }
    }
}
