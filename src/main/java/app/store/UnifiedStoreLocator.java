/*
 * Looks for the fixed store activity class among this app's registered activities and returns it
 * by reflection, or null when it is not registered or cannot be loaded.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * UnifiedStore 액티비티가 등록되어 있으면 그 클래스를 찾아주는 클래스
 *
 */
public class UnifiedStoreLocator {
    private static final String UNIFIED_STORE_CLASS_NAME = "kr.co.sysavan.ssiap.UnifiedStore";

    public static Class<?> loadStoreClass(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, UNIFIED_STORE_CLASS_NAME);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Only an exact single match is accepted; zero or several matches return null.
        if (resolveInfoList.size() == 1) {
            try {
                return Class.forName(UNIFIED_STORE_CLASS_NAME);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
