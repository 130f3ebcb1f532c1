/*
 * Static helpers for the game's native side: device and app info, network state, time strings in
 * the yyyyMMddHHmmss form, opening web pages, quitting and a support email. setApplication and
 * setActivity fill shared fields that several helpers read, so they must run before those calls.
 * Time helpers parse and format in the default time zone and return "" or 0 when a string can't be
 * parsed.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.files.CmsConfig;
import app.files.WebLog;
import app.launch.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SSGameUtils {
    public static Application mApp;
    public static Activity mAct;
    /**
     * Constant order matters: getNetworkState returns the ordinal, so None is 0, Airplane 1, Wifi
     * 2 and 3G 3, and reordering changes what callers receive.
     */
    public static enum SSGameNetworkState {
        SSGameNetworkStateNone,
        SSGameNetworkStateAirplane,
        SSGameNetworkStateWifi,
        SSGameNetworkState3G,
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static void setApplication(Application app) {
        mApp = app;
    }

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void terminateApp() {
        mAct.moveTaskToBack(true);
        mAct.finish();
        // The process is killed last, after the task is moved back and the activity finished,
        // because nothing after the kill runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void openWebPage(String webPageUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(webPageUrl));
        mAct.startActivity(intent);
    }

    public static int getNetworkState() {
        CmsConfig.NetworkMode networkMode = CmsConfig.inst().getNetworkMode();
        // Airplane is reported only when no network is available; ThreeG is checked next; any
        // remaining mode reports Wifi if it is Wifi or a network is available. For example,
        // Airplane mode with a network available yields 2.
        return (((networkMode == CmsConfig.NetworkMode.Airplane) && !CmsConfig.inst().isNetworkAvailable()) ?
                SSGameNetworkState.SSGameNetworkStateAirplane :
                (networkMode == CmsConfig.NetworkMode.ThreeG) ?
                        SSGameNetworkState.SSGameNetworkState3G :
                        ((networkMode == CmsConfig.NetworkMode.Wifi) || CmsConfig.inst().isNetworkAvailable()) ?
                                SSGameNetworkState.SSGameNetworkStateWifi :
                                SSGameNetworkState.SSGameNetworkStateNone).ordinal();
    }

    public static boolean getIsTVMode() {
        return AppContext.isAndroidTVMode();
    }

    public static String getUniqueDeviceId() { return WebLog.getUDID(mApp.getApplicationContext()); }
    public static String getAppVersion() {
        String version = "0.0";
        try {
            // Any lookup failure keeps "0.0".
            version = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        }
        catch(Exception e) {}
        return version;
    }
    public static String getDevice() { return android.os.Build.DEVICE; }
    public static String getOSVersion() { return String.valueOf(android.os.Build.VERSION.RELEASE); }

    public static String convertTimeFrom1970Time(double timeFrom1970)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Seconds are scaled to milliseconds and truncated to long, so 1.5 becomes 1500 ms.
        return dateFormat.format(new Date((long)(timeFrom1970 * 1000)));
    }

    public static String getLocalTimeWithDelta(int nOffsetSec) {
        // The 1000L keeps the product in long arithmetic; a negative offset gives an earlier time.
        long dTime = System.currentTimeMillis() + nOffsetSec * 1000L;
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(dTime));
    }

    public static String getTimeWithDelta(String timeStr, int nOffsetSec)
    {
        String retVal = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            long dTime = dateFormat.parse(timeStr).getTime();
            // Unparsable input skips this and leaves the empty string.
            retVal = dateFormat.format(new Date(dTime + nOffsetSec * 1000L));
        }
        catch(ParseException e) {}

        return retVal;
    }

    public static double timeFrom1970()
    {
        // Both operands are long, so the fraction is dropped before widening: 1234567 ms gives
        // 1234.0.
        return (System.currentTimeMillis() / 1000);
    }

    public static int getTimeZoneOffsetInSec() {
        TimeZone tz = TimeZone.getDefault();
        // The raw offset excludes daylight saving, so a zone nine hours ahead gives 32400 all
        // year.
        return tz.getRawOffset()/ 1000;
    }

    public static int getElapsedTimeInSec(String timeStrFrom, String timeStrTo) {
        int dSec = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            long dTimeFrom = dateFormat.parse(timeStrFrom).getTime();
            long dTimeTo = dateFormat.parse(timeStrTo).getTime();
            // Negative when timeStrTo is earlier; a parse failure in either string leaves 0, so 0
            // doesn't prove the times are equal.
            dSec = (int)((dTimeTo - dTimeFrom)/1000);
        } catch (ParseException e) {

        }
        return dSec;
    }

    public static String appNameForEmail()
    {
        String appName = "Example Co C/S";
        try {
            int nStrID = mApp.getApplicationInfo().labelRes;
            // If the label resource can't be resolved, the exception is swallowed and the fixed
            // fallback name is returned.
            appName = mApp.getString(nStrID);
        }
        catch(Exception e){ }

        return appName;
    }

    public static String deviceInfoForEmail()
    {
        String networkState = "";
        CmsConfig.NetworkMode networkMode = CmsConfig.inst().getNetworkMode();
        // Modes other than the four checked leave the network field empty in the report.
        if((networkMode == CmsConfig.NetworkMode.Airplane) || (networkMode == CmsConfig.NetworkMode.None)){
            networkState = "NoNetwork";
        }
        else if(networkMode == CmsConfig.NetworkMode.ThreeG){
            networkState = "3G/LTE";
        }
        else if(networkMode == CmsConfig.NetworkMode.Wifi){
            networkState = "WiFi";
        }

        WebLog.AppInfo appInfo = WebLog.inst().getAppInfo();
        long size = SSGameContentProxy.getFreeSpace();
        //	output
        StringBuilder sbInfo = new StringBuilder();
        // Locale.US keeps the %d digits ASCII regardless of the device locale; the store label is
        // fixed.
        sbInfo.append(String.format(Locale.US,
                "AppName: %s\n"
                        + "Version: %s\n"
                        + "Store: %s\n"
                        + "Device: %s\n"
                        + "OS: %s\n"
                        + "OS Version: %s\n"
                        + "Country: %s\n"
                        + "NetworkState: %s\n"
                        + "AvailableStorage: %d",
                appNameForEmail(),
                appInfo.appVer,
                "googlemarket",
                appInfo.device,
                appInfo.os,
                appInfo.osVer,
                appInfo.countryCode,
                networkState,
                (long)size));
        return sbInfo.toString();
    }

    public static boolean sendCSEmail(String toAddress, String subject, String body, boolean bDeviceInfo) {
        String sendAddress = toAddress;
        // Null or empty arguments fall back to a default address and, below, to the app name as
        // subject.
        if(sendAddress == null || sendAddress.length() == 0){
            sendAddress = "cs@support.example";
        }

        String sendSubject = subject;
        if(sendSubject == null || sendSubject.length() == 0){
            sendSubject = appNameForEmail();
        }

        String sendBody = body;
        if(bDeviceInfo){
            if(sendBody == null || sendBody.length() == 0){
                // Device info follows a dashed divider; an empty body gets only the divider and
                // the info.
                sendBody = String.format("\n--------\n%s", deviceInfoForEmail());
            }else{
                sendBody = String.format("%s\n\n--------\n%s", sendBody, deviceInfoForEmail());
            }
        }

        boolean bRet = false;
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sendAddress });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, sendSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendBody);
            // bRet becomes true only if startActivity doesn't throw, for instance with no app to
            // handle the send intent.
            mAct.startActivity(sendIntent);
            bRet = true;
        }
        catch(Exception e) {}
        return bRet;
    }
}
