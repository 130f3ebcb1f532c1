/*
 * Keeps one process-wide manager that splits the app's declared permissions into required and
 * optional lists and stores three dialog flags as booleans in SharedPreferences. setActivity must
 * run before anything else: without an activity, the preference getters return their defaults and
 * the setters do nothing. initPermissionList reads the package's requested permissions and sorts
 * each one against two string-array resources, and the dialog reads the resulting lists through
 * the getters. Language and OS-version checks are also offered here.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PermissionManager {
    /**
     * Each key serves as both the preferences file name and the entry key inside it, so every flag
     * lives in its own file.
     */
    public final static String SHOW_DIALOG_KEY = "SHOW_PERMISSION_DIALOG";
    public final static String SKIP_OPTIONAL_KEY = "SKIP_OPTIONAL_REQUEST";
    public final static String ONCE_AFTER_DIALOG_KEY = "REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG";

    public Activity activity = null;
    public static PermissionManager instance = null;

    public List<String> requestedPermissions;
    public List<String> optionalPermissions;

    /**
     * This flag lives only in memory and is not persisted, so it returns to false when the process
     * restarts.
     */
    public boolean mForceFinish = false;

    // 해당언어 일때만 개별 퍼미션 설명 표시
    public static String[] LanguageSet = {
            "ko",//korean
    };

    /**
     * Permissions keep the order in which the package declares them. One in both arrays goes only
     * to the required list, and one in neither is dropped.
     */
    public void initPermissionList(){
        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo;
        String[] permissions = null;
        try {
            packageInfo = pm.getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            if (packageInfo != null) {
                permissions = packageInfo.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package is not found, the method returns early and the lists keep their
            // earlier values, which may still be null.
            return;
        }

        String[] requiredStringArray;
        String[] optionalStringArray ;
        requiredStringArray = activity.getResources().getStringArray(ResourceIds.StringArrayIds.permission_required);
        optionalStringArray = activity.getResources().getStringArray(ResourceIds.StringArrayIds.permission_optional);

        // New lists replace the old ones on every call, so the dialog must fetch them after this
        // runs.
        requestedPermissions = new ArrayList<>();
        optionalPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (Arrays.asList(requiredStringArray).contains(permission)) {
                requestedPermissions.add(permission);
            }
            else if (Arrays.asList(optionalStringArray).contains(permission)) {
                optionalPermissions.add(permission);
            }
        }
    }

    //현재 언어 알아냄
    @TargetApi(Build.VERSION_CODES.N)
    private String currentLanguage(){
        String currentLang = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
            // The language is lowercased with Locale.US so the default locale's casing rules
            // cannot change it; in a Turkish locale, for example, "I" would otherwise become a
            // dotless "ı".
            currentLang = locale.getLanguage().toLowerCase(Locale.US);
        }else {
            Locale locale = activity.getResources().getConfiguration().locale;
            currentLang = locale.getLanguage().toLowerCase(Locale.US);
        }
        return currentLang;
    }

    /**
     * The match is on the language code only, with no region, e.g. "ko" returns true and "en"
     * returns false.
     */
    public boolean checkLanguage(){
        //현재 적용중인 언어 얻음
        String lang = currentLanguage();
        boolean cLanguage = false;

        //LanguageSet 속에 lang 이 포함되었는지
        if (Arrays.asList(LanguageSet).contains(lang)) {
            cLanguage = true;
        }

        return cLanguage;
    }

    /**
     * Returns true from API 23, the level where runtime permission requests apply.
     */
    public boolean availableOSVersion(){
        // Markshmallow 이상 버전부터 지원
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return true;
        } else{
            return false;
        }
    }

    public List<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    public List<String> getOptionalPermissions() {
        return optionalPermissions;
    }

    /**
     * The first call creates the instance and later calls return the same one, so state set by one
     * caller is seen by all.
     */
    public static PermissionManager inst() {
        if (instance == null)
            instance = new PermissionManager();

        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setForceFinishFailRequest(boolean finish){
        mForceFinish = finish;
    }
    public boolean forceFinishFailRequest(){
        return mForceFinish;
    }

    public void setShowPermissionDialog(boolean show) {
        inst().setPrefBoolean(SHOW_DIALOG_KEY, show);
        // Turning the dialog off also clears the skip-optional flag; turning it on leaves that
        // flag unchanged.
        if (show == false){
            inst().setPrefBoolean(SKIP_OPTIONAL_KEY, false);
        }
    }

    public boolean showPermissionDialog() {
        // Defaults to true when nothing has been stored or there is no activity.
        return inst().getPrefBoolean(SHOW_DIALOG_KEY, true);
    }

    public void setSkipOptionalRequest(boolean skip) {
        inst().setPrefBoolean(SKIP_OPTIONAL_KEY, skip);
    }

    public boolean skipOptionalRequest() {
        // Defaults to true, so optional requests count as skipped until false is stored.
        return inst().getPrefBoolean(SKIP_OPTIONAL_KEY, true);
    }

    public void setRequestOptionalPermissionsOnceAfterPermissionDialog(boolean should) {
        inst().setPrefBoolean(ONCE_AFTER_DIALOG_KEY, should);
    }

    public boolean shouldRequestOptionalPermissionsOnceAfterPermissionDialog() {
        return inst().getPrefBoolean(ONCE_AFTER_DIALOG_KEY, false);
    }

    /**
     * The value is read from a preferences file named after the key, and d is returned when there
     * is no activity or no stored value.
     */
    public boolean getPrefBoolean(String key, boolean d) {
        if (activity == null)
            return d;

        SharedPreferences preferences = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (preferences == null)
            return d;

        return preferences.getBoolean(key, d);
    }

    public void setPrefBoolean(String key, boolean v) {
        if (activity == null)
            return;

        SharedPreferences preferences = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(key, v);
                // apply() writes to disk in the background, but a later read in the same process
                // already sees the new value.
                editor.apply();
            }
        }
    }
}
