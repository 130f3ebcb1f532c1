/*
 * Produces a per-installation device id and keeps it stable across runs by storing it in a private
 * file and, when configured, in a shared external file. getSSUDID prefers a valid id from the
 * private file, then one from the external file, then one from another app through the
 * inter-process provider, and finally a random UUID. It writes back the copies that are missing,
 * caches the result and publishes it under SHARED_KEY_UDID. migrateUdid only publishes an id that
 * is already cached or on disk, and only while that shared key is empty.
 */
package app.files;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

import app.launch.ResourceIds;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

public class DeviceIdentifier {
    public static final String LOG_TAG = "sspatcher_"+"ssudid";

    // 기기별 고유 ID를 저장할 파일 경로
    public static final String COMMON_DIR = "sysavan/.common";
    public static final String UID_FILE_NAME = "sspatcheruid";
    public static final String EXTERNAL_UID_FILE_NAME = "sspatcheruidnew";

    public static final String SHARED_KEY_UDID = "SSUDID.ssudid";
    /**
     * Process-wide cache. Once getSSUDID sets it, later calls return it without touching files or
     * resources.
     */
    public static String cachedUdid;

    /**
     * 파일에 저장된 UDID를 공유 데이터에 write 한다.
     */
    public synchronized static void migrateUdid(Context context) {
        AppContext.initialize(context);

        // 공유 데이터가 이미 존재하면 할 필요가 없다.
        String shareData = SSInterProcessDataProvider.getSharedValue(context, SHARED_KEY_UDID);
        if (!TextUtils.isEmpty(shareData)) {
            return;
        }

        // Uses the in-memory id first, otherwise the private file. The external file is not
        // consulted here, and nothing is published if both are empty.
        String oldUdid = cachedUdid;
        if (TextUtils.isEmpty(oldUdid)) {
            File commonDir = FileUtils.getPrivateLocalFile(COMMON_DIR);
            File uidFile = new File(commonDir, UID_FILE_NAME);
            oldUdid = FileUtils.readTextFromFile(uidFile);
        }
        if (!TextUtils.isEmpty(oldUdid)) {
            SSInterProcessDataProvider.setSharedValue(context, SHARED_KEY_UDID, oldUdid);
        }
    }

    public synchronized static String getSSUDID(Context context) {
        AppContext.initialize(context);

        if (!TextUtils.isEmpty(cachedUdid)) {
            return cachedUdid;
        }

        boolean mirrorToExternal = false;
        try {
            // Mirroring is on if the force flag is set, or if the under-M flag is set and the
            // device runs below API 23. If a resource lookup throws, the error is logged and
            // mirroring stays off.
            mirrorToExternal = context.getResources().getBoolean(ResourceIds.AttrRes.sspatcher_ssudid_use_external_force)
                    || (context.getResources().getBoolean(ResourceIds.AttrRes.sspatcher_ssudid_use_external_under_android_m) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        } catch (Exception e) {
            DebugLog.error(LOG_TAG, "", e);
        }
        DebugLog.info(LOG_TAG, "Use external storage for saving SSUDID : " + mirrorToExternal);

        File commonDir = FileUtils.getPrivateLocalFile(COMMON_DIR);
        File uidFile = new File(commonDir, UID_FILE_NAME);
        File commonSharedDir = FileUtils.getSharedExternalFile(COMMON_DIR);
        File newUidFile = new File(commonSharedDir, EXTERNAL_UID_FILE_NAME);

        String existingUdid = FileUtils.readTextFromFile(uidFile);
        String existingUdidNew = mirrorToExternal ? FileUtils.readTextFromFile(newUidFile) : null;

        String finalUdid;

        boolean wantToWriteInternal = true;
        boolean wantToWriteExternal = mirrorToExternal;

        // Example with mirroring on: a valid private id and an empty external file return the
        // private id and write only the external copy. A missing private id with a valid external
        // one writes only the private copy. If both are invalid, a fetched or generated id is
        // written to both files.
        if (isValidUdid(existingUdid)) {
            finalUdid = existingUdid;
            wantToWriteInternal = false;
            // 외부 저장소에 이미 값이 있으면 덮어쓰지 않는다.
            if (!TextUtils.isEmpty(existingUdidNew)) {
                wantToWriteExternal = false;
            }
        } else {
            if (isValidUdid(existingUdidNew)) {
                finalUdid = existingUdidNew;
                wantToWriteExternal = false;
            } else {
                finalUdid = fetchOrGenerateUdid(context);
            }
        }

        if (wantToWriteInternal) {
            commonDir.mkdirs();
            if (!FileUtils.writeTextToFile(uidFile, finalUdid)) {
                Log.e(LOG_TAG, "It's failed to write UDID in internal storage");
            }
        }

        if (wantToWriteExternal) {
            commonSharedDir.mkdirs();
            if (!FileUtils.writeTextToFile(newUidFile, finalUdid)) {
                Log.e(LOG_TAG, "It's failed to write UDID in external storage");
            }
        }

        cachedUdid = finalUdid;
        // After this, a later migrateUdid finds the shared value and returns at once.
        SSInterProcessDataProvider.setSharedValue(context, SHARED_KEY_UDID, cachedUdid);

        DebugLog.info(LOG_TAG, "UDID : " + finalUdid + " " + existingUdid + " " + existingUdidNew);
        return finalUdid;
    }

    /**
     * 다른 앱과의 공유 데이터로 받은 UDID를 사용하고, 없으면 UUID로 생성한다.
     */
    public static String fetchOrGenerateUdid(Context context) {
        // The id from another app is taken as it is, without isValidUdid. Only an empty one is
        // replaced by a random UUID, which has 36 characters and passes the pattern.
        String udidFromGoogleApp = SSInterProcessDataProvider.getUdid(context);
        DebugLog.info(LOG_TAG, "UDID from Other app : " + udidFromGoogleApp);

        String finalUdid = udidFromGoogleApp;

        if (TextUtils.isEmpty(finalUdid)) {
            DebugLog.info(LOG_TAG, "UDID is generated by using UUID");
            finalUdid = UUID.randomUUID().toString();
        }

        return finalUdid;
    }

    /**
     * Letters, digits and hyphens, at least four of them. For example, ab-1 passes, ab1 is too
     * short, and ab_12 fails on the underscore.
     */
    public static Pattern UDID_PATTERN = Pattern.compile("^[0-9A-Za-z-]{4,}?$");
    public static boolean isValidUdid(String udid) {
        if (TextUtils.isEmpty(udid)) {
            return false;
        }

        try {
            return UDID_PATTERN.matcher(udid).matches();
        } catch (Exception e) {
            DebugLog.error(LOG_TAG, "", e);
        }

        return false;
    }
}
