/*
 * Lets apps on the same device share string key-value pairs and registered files through a content
 * provider whose authority is the package name plus ".ssipdp". Each app stores its own values in
 * private SharedPreferences with setSharedValue, or registers a file with setSharedFile, and the
 * nested SSContentProviderImpl serves them back through query and openFile. On the client side,
 * findProviderApps discovers other packages by an intent action and can filter them with
 * isTrustedPackage. queryProvider, queryAll, queryByKey, getUdid and isTestMode then query each
 * discovered provider and gather the rows. The synchronized static accessors serialize this
 * process's reads and writes of the preferences.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import app.support.common.util.R;
import app.files.FileUtils;
import app.files.DebugLog;
import app.files.DeviceIdentifier;
import app.text.LogMessageBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 외부 앱과 데이터를 공유할 수 있도록 중개하는 content provider <br>
 * GET : content://<패키지명>.ssipdp/ss_keyvalue_v1/{key} <br>
 * SET : shared preference로 현재 패키지안에 설정
 */
public class SSInterProcessDataProvider
{
    public static final String LOG_TAG = "sspatcher_ssipdp";
    public static final String ACTION_SSIPDP = "kr.co.sysavan.action.SSIPDP";
    public static final String ACTION_TEST_MODE = "kr.co.sysavan.action.SSTESTMODE";

    /**
     * Path prefixes recognised by matchUri: the key-value prefix is followed by an optional key
     * segment, the shared-file prefix by the file's absolute path.
     */
    public static final String KEY_VALUE_PATH = "ss_keyvalue_v1";
    public static final String SHARED_FILE_PATH = "ss_sharedfile_v1";
    /**
     * Preference files read by the provider: the first holds the shared key-value strings, the
     * second maps canonical file paths to registration info.
     */
    public static final String PREFS_NAME = "ssipdataprovider";
    public static final String SHARED_FILE_PREFS_NAME = "ssipdataprovider_sharedfile";
    /**
     * Column names of every cursor built by query; clients read column 0 as the key and column 1
     * as the value by position.
     */
    public static final String[] COLUMNS = { "k", "v" };
    /**
     * Colon-separated uppercase hex digests accepted by isTrustedPackage; entries are upper-cased
     * on insertion so that case in the hex letters does not matter.
     */
    public static final HashSet<String> SIGNATURE_HASHES = new HashSet<String>();
    /**
     * Fills the trusted set once at class load; each entry has the same 16-byte colon-separated
     * form that isTrustedPackage builds from an MD5 digest of a signer certificate.
     */
    static
    {
        addSignatureHash("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
        addSignatureHash("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
        addSignatureHash("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
        addSignatureHash("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
        addSignatureHash("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
        addSignatureHash("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
        addSignatureHash("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
        addSignatureHash("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
        addSignatureHash("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
        addSignatureHash("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B");
        addSignatureHash("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D");
        addSignatureHash("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57");
    }

    public static Cursor queryProvider(Context context,
                                       String packageName,
                                       String path,
                                       String[] projection,
                                       String selection,
                                       String[] selectionArgs,
                                       String sortOrder)
    {
        final StringBuilder lmBuilder = LogMessageBuilder.begin("content://", getAuthority(packageName));

        if (!TextUtils.isEmpty(path)) {
           lmBuilder.append(LogMessageBuilder.join("/", path));
        }

        Uri uri = Uri.parse(lmBuilder.toString());
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static List<ResolveInfo> getProviderApps(Context context)
    {
        return findProviderApps(context, ACTION_SSIPDP);
    }

    /**
     * Lists the activities that handle the action, skipping this app itself with a
     * case-insensitive name compare. When the sspatcher_ssipdp_use_check_signature boolean
     * resource is true, it also skips any package that isTrustedPackage rejects. One entry is kept
     * per matching activity, so a package with two such activities appears twice and is queried
     * twice by callers.
     */
    public static List<ResolveInfo> findProviderApps(Context context, String action)
    {
        final ArrayList<ResolveInfo> resolves = new ArrayList<ResolveInfo>();
        final Intent intent = new Intent(action);
        final List<ResolveInfo> ris = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);

        final boolean bUseCheckSignature = context.getResources().getBoolean(R.bool.sspatcher_ssipdp_use_check_signature);
        DebugLog.info(LOG_TAG, "Use check signature : " + bUseCheckSignature);

        final String ownPkgName = context.getPackageName();
        for (final ResolveInfo ri : ris) {
            final String pkgName = ri.activityInfo.packageName;
            if (ownPkgName.equalsIgnoreCase(pkgName))
                continue;

            if (bUseCheckSignature && !isTrustedPackage(context, pkgName)) {
                DebugLog.error(LOG_TAG, "Not certificated unknown package : " + pkgName);
                continue;
            }

            resolves.add(ri);
        }

        return resolves;
    }

    /**
     * One row read from another app's provider, tagged with the package it came from.
     */
    public static class PackageKeyValue
    {
        public final String pkgName;
        public final String key;
        public final String value;

        public PackageKeyValue(String pkgName, String key, String value)
        {
            this.pkgName = pkgName;
            this.key = key;
            this.value = value;
        }
    }

    public static class KeyValueList extends ArrayList<PackageKeyValue>
    {
        /**
         * Flattens rows from all packages into a key-to-value map. When several packages return
         * the same key, the row later in the list wins, so the order of the provider apps decides
         * which value survives.
         */
        public Map<String, String> toMap()
        {
            final HashMap<String, String> map = new HashMap<String, String>();

            for (final PackageKeyValue kv : this) {
                map.put(kv.key, kv.value);
            }

            return map;
        }
    }

    /**
     * Appends every remaining row, reading columns by position (0 key, 1 value), then closes the
     * cursor. A null cursor, as returned for an unreachable provider, adds nothing.
     */
    public static void collectRows(Cursor c, String pkgName, KeyValueList kvs)
    {
        if (c == null)
            return;

        while (c.moveToNext()) {
            kvs.add(new PackageKeyValue(pkgName, c.getString(0), c.getString(1)));
        }
        c.close();
    }

    /**
     * Upper-cases with a fixed locale so that lowercase input still matches the uppercase digests
     * built in isTrustedPackage.
     */
    public static void addSignatureHash(String sigHash)
    {
        SIGNATURE_HASHES.add(sigHash.toUpperCase(Locale.US));
    }

    /**
     * The provider and its clients both derive the authority here, the package name followed by
     * ".ssipdp", so the two sides agree.
     */
    public static String getAuthority(String pkgName)
    {
        return LogMessageBuilder.join(pkgName, ".ssipdp");
    }

    /**
     * Serves this app's data. Key lookups and full listings come from the PREFS_NAME preferences,
     * and files are served only if they are registered in SHARED_FILE_PREFS_NAME. Insert, update
     * and delete do nothing, so values change only through the static setters inside the owning
     * app.
     */
    public static final class SSContentProviderImpl extends ContentProvider
    {
        public static final int MATCH_ALL_KEYS = 1;
        public static final int MATCH_KEY = 2;
        public static final int MATCH_SHARED_FILE = 3;

        /**
         * Classifies a uri by prefix after dropping one leading slash. With a matching authority,
         * /ss_keyvalue_v1/K gives MATCH_KEY, while /ss_keyvalue_v1 or /ss_keyvalue_v1/ gives
         * MATCH_ALL_KEYS because the length check rejects an empty key. /ss_sharedfile_v1/...
         * gives MATCH_SHARED_FILE, and anything else gives NO_MATCH. The key branch must be tested
         * first, since the all-keys test would also accept it.
         */
        private int matchUri(Uri uri)
        {
            if (getAuthority().equalsIgnoreCase(uri.getAuthority())) {
                String path = uri.getPath();

                if (!TextUtils.isEmpty(path) && path.charAt(0) == '/') {
                    path = path.substring(1);
                }

                if (path.startsWith(KEY_VALUE_PATH + "/") && path.length() > KEY_VALUE_PATH.length() + 1) {
                    return MATCH_KEY;
                }
                else if (path.startsWith(KEY_VALUE_PATH)) {
                    return MATCH_ALL_KEYS;
                }
                else if (path.startsWith(SHARED_FILE_PATH)) {
                    return MATCH_SHARED_FILE;
                }
            }

            return UriMatcher.NO_MATCH;
        }

        private String getAuthority()
        {
            return SSInterProcessDataProvider.getAuthority(getContext().getPackageName());
        }

        /**
         * Canonicalizes the requested file, resolving "." and ".." segments and symbolic links. It
         * returns that path only if setSharedFile stored the same canonical path as a key;
         * otherwise, or if canonicalization throws, it returns null.
         */
        private String getRegisteredSharedPath(File file)
        {
            try {
                final String canonicalPath = file.getCanonicalPath();
                final SharedPreferences sp = getContext().getSharedPreferences(SHARED_FILE_PREFS_NAME, Context.MODE_PRIVATE);
                return sp.contains(canonicalPath) ? canonicalPath : null;
            }
            catch (IOException e) {
                return null;
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public String getType(Uri uri)
        {
            // Only shared-file uris have a type, guessed from the path with a generic binary
            // fallback; key-value uris and unmatched uris return null.
            switch (matchUri(uri)) {
            case MATCH_SHARED_FILE:
                final String mime = FileUtils.getMimeTypeFromPath(uri.getPath());
                return mime != null ? mime : "application/octet-stream";
            }

            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public boolean onCreate()
        {
            // Runs each time the provider is created; returning true reports the provider as
            // successfully loaded.
            DeviceIdentifier.migrateUdid(getContext());
            return true;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri,
                                                        String mode) throws FileNotFoundException
        {
            // For path /ss_sharedfile_v1/data/x.txt, the 18-character prefix is cut, leaving
            // data/x.txt. The file is then opened read-only whatever mode the caller asked for,
            // and only when its canonical form is registered. Other uris fall through to
            // ContentProvider.openFile.
            switch (matchUri(uri)) {
            case MATCH_SHARED_FILE:
                // strip the leading "/ss_sharedfile_v1/" from the uri path
                String strPath = uri.getPath().substring(("/" + SHARED_FILE_PATH + "/").length());
                // setSharedFile drops the leading slash before appending the file path, so it is
                // restored here to get an absolute path again.
                if (!strPath.startsWith("/")) {
                    strPath = LogMessageBuilder.join("/", strPath);
                }

                final String sharedPath = getRegisteredSharedPath(new File(strPath));
                if (sharedPath == null) {
                    throw new FileNotFoundException(strPath);
                }

                return ParcelFileDescriptor.open(new File(sharedPath), ParcelFileDescriptor.MODE_READ_ONLY);
            }

            return super.openFile(uri, mode);
        }

        /**
         * Projection, selection and sort order are ignored. A single key, taken from the last path
         * segment, yields zero or one row, while the listing yields every stored string entry in
         * HashMap order. Any other uri gives a null cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            Cursor cursor = null;
            switch (matchUri(uri)) {
            case MATCH_KEY:
                String key = uri.getLastPathSegment();
                MatrixCursor matrixCursor = new MatrixCursor(COLUMNS);
                String value = getSharedValue(getContext(), key);
                if (value != null) {
                    matrixCursor.addRow(new Object[] { key, value });
                }

                cursor = matrixCursor;
                break;
            case MATCH_ALL_KEYS:
                matrixCursor = new MatrixCursor(COLUMNS);
                Map<String, String> map = getAllSharedValues(getContext());
                for (String k : map.keySet()) {
                    matrixCursor.addRow(new Object[] { k, map.get(k) });
                }

                cursor = matrixCursor;
                break;
            }

            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /**
     * Copies every preference entry, casting each value to String. An entry stored with another
     * type throws ClassCastException, which is logged, and the entry is left out, so the result
     * holds only string values.
     */
    public static synchronized Map<String, String> getAllSharedValues(Context context)
    {
        Map<String, String> map = new HashMap<String, String>();

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            Map<String, ?> allPrefs = sp.getAll();
            for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                try {
                    map.put(entry.getKey(), (String) entry.getValue());
                }
                catch (Exception e) {
                    DebugLog.error(LOG_TAG, "", e);
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return map;
    }

    /**
     * On API 28 and above this returns the current APK signers from SigningInfo; below that it
     * returns the legacy signatures array. Any failure, such as an unknown package, is logged and
     * leaves the empty array, so callers see that package as having no signers.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static Signature[] getSignatures(Context context, String pkgName)
    {
        Signature[] signatures = {};
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;

                signatures = signingInfo.getApkContentsSigners();
            }
            else {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
        return signatures;
    }

    /**
     * Asks each discovered provider in turn for the SSUDID.ssudid key and returns the first value
     * that DeviceIdentifier.isValidUdid accepts. The finally block closes each cursor, even on the
     * early return. An error on one cursor is logged and the loop moves on to the next app; if no
     * value is usable, the result is an empty string rather than null.
     */
    public static String getUdid(Context context)
    {
        try {
            final List<ResolveInfo> apps = getProviderApps(context);
            final KeyValueList kvs = new KeyValueList();

            for (final ResolveInfo app : apps) {
                Cursor cursor = queryProvider(context, app.activityInfo.packageName, KEY_VALUE_PATH + "/SSUDID.ssudid", null, null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String key = cursor.getString(0);
                            String value = cursor.getString(1);

                            if ("SSUDID.ssudid".equals(key) && DeviceIdentifier.isValidUdid(value)) {
                                return value;
                            }
                        }
                    }
                    catch (Exception e) {
                        DebugLog.error(LOG_TAG, "", e);
                    }
                    finally {
                        cursor.close();
                    }
                }
            }
        }
        catch (Exception e) {
            DebugLog.error(LOG_TAG, "", e);
        }

        return "";
    }

    /**
     * Accepts a package on either of two tests. The first passes if the package has exactly one
     * signer and it equals this app's first signer. Otherwise each of its signer certificates is
     * hashed with MD5 and formatted as colon-joined uppercase hex bytes, and one match in
     * SIGNATURE_HASHES is enough. Errors are logged and count as untrusted.
     */
    public static boolean isTrustedPackage(Context context, String pkgName)
    {
        try {
            Signature[] signatures = getSignatures(context, pkgName);
            Signature[] ownSignatures = getSignatures(context, context.getPackageName());

            if (signatures != null && ownSignatures != null && signatures.length == 1 && signatures[0].equals(ownSignatures[0])) {
                return true;
            }

            if (signatures != null) {
                for (Signature signature : signatures) {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(signature.toByteArray());
                    byte[] bytes = md.digest();

                    String sigHash = "";

                    for (int i = 0; i < bytes.length; i++) {
                        if (i != 0)
                            sigHash += ":";
                        // Masking with 0xFF turns a negative byte such as -1 into 255, so
                        // toHexString gives "ff" instead of a sign-extended "ffffffff". A
                        // single-digit result gets a leading zero, so 0x0b prints as "0b".
                        String str = Integer.toHexString(bytes[i] & 0xFF);
                        if (str.length() == 1)
                            sigHash += "0";
                        sigHash += str;
                    }

                    String currentSignature = sigHash.toUpperCase(Locale.US);

                    if (SIGNATURE_HASHES.contains(currentSignature)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean isTestMode(Context context)
    {
        boolean isTestMode = false;

        try {
            // Uses the test-mode action with the same self-exclusion and optional signature filter
            // as provider discovery.
            List<ResolveInfo> testApps = findProviderApps(context, ACTION_TEST_MODE);
            for (ResolveInfo app : testApps) {
                final String pkgName = app.activityInfo.packageName;

                Cursor cursor = queryProvider(context, pkgName, KEY_VALUE_PATH + "/TESTMODE.testmode", null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final String key = cursor.getString(0);
                        final String strValue = cursor.getString(1);
                        // Boolean.parseBoolean gives true only for "true" in any letter case; null
                        // or any other text gives false. Every app is read and each match
                        // overwrites the flag, so the last app in resolve order decides the
                        // result.
                        boolean value = Boolean.parseBoolean(strValue);

                        if ("TESTMODE.testmode".equals(key)) {
                            isTestMode = value;
                            break;
                        }
                    }
                    cursor.close();
                }
            }
        }
        catch (Exception e) {
            DebugLog.error(LOG_TAG, "", e);
        }

        return isTestMode;
    }

    /**
     * A missing key returns null, which query turns into an empty cursor.
     */
    public static synchronized String getSharedValue(Context context, String key)
    {
        return getSharedValue(context, key, null);
    }

    /**
     * Uses the application context so every caller, the provider included, reads the same
     * preference file. defValue comes back when the key is absent, and a non-string value stored
     * under the key makes getString throw ClassCastException.
     */
    public static synchronized String getSharedValue(Context context, String key, String defValue)
    {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = sp.getString(key, defValue);
        return value;
    }

    /**
     * Requests the full key listing, path ss_keyvalue_v1, from every discovered provider and
     * collects the rows tagged by package; unreachable providers add nothing.
     */
    public static KeyValueList queryAll(Context context)
    {
        final List<ResolveInfo> providerApps = getProviderApps(context);
        final KeyValueList kvs = new KeyValueList();
        for (final ResolveInfo app : providerApps) {
            final String pkgName = app.activityInfo.packageName;
            final Cursor c = queryProvider(context, pkgName, KEY_VALUE_PATH, null, null, null, null);

            collectRows(c, pkgName, kvs);
        }

        return kvs;
    }

    /**
     * Same as queryAll, but asks each provider for one key, so each package adds at most one row.
     */
    public static KeyValueList queryByKey(Context context, String key)
    {
        final List<ResolveInfo> providerApps = getProviderApps(context);
        final KeyValueList kvs = new KeyValueList();
        for (final ResolveInfo app : providerApps) {
            final String pkgName = app.activityInfo.packageName;

            final Cursor c = queryProvider(context, pkgName, LogMessageBuilder.join(KEY_VALUE_PATH + "/", key), null, null, null, null);

            collectRows(c, pkgName, kvs);
        }

        return kvs;
    }

    public static final class FilterActivity extends Activity
    {
    }

    /**
     * Registers an existing regular file and returns the content uri that other apps pass to
     * openFile. The key is the canonical path and the value is a JSON object holding the
     * registration time in milliseconds, so registering the same file again only overwrites that
     * time. A missing file, a directory or any exception gives null.
     */
    public static synchronized Uri setSharedFile(Context context, File sharedFile)
    {
        if (sharedFile.exists() && !sharedFile.isDirectory()) {
            try {
                String canonicalPath = sharedFile.getCanonicalPath();
                final SharedPreferences sp = context.getSharedPreferences(SHARED_FILE_PREFS_NAME, Context.MODE_PRIVATE);
                final SharedPreferences.Editor ed = sp.edit();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("reg_time", System.currentTimeMillis());
                ed.putString(canonicalPath, jsonObject.toString());

                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
                uriBuilder.authority(getAuthority(context.getPackageName()));
                uriBuilder.appendPath(SHARED_FILE_PATH);
                String encodedPath = Uri.encode(canonicalPath, "/");
                if (encodedPath.startsWith("/")) {
                    encodedPath = encodedPath.substring(1);
                }

                uriBuilder.appendEncodedPath(encodedPath);

                Uri uri = uriBuilder.build();
                // commit writes synchronously, unlike the apply used by setSharedValue, so the
                // registration is stored before the uri is returned.
                ed.commit();

                return uri;
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }
        }

        return null;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * provider query in this process sees the new value immediately. Passing a null value removes
     * the key.
     */
    public static synchronized void setSharedValue(Context context, String key, String value)
    {
        SharedPreferences.Editor ed = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString(key, value);
        ed.apply();
    }
}
