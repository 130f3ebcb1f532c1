/*
 * Runs an app-start update check and an event-popup system from one shared singleton. startPatch
 * resets state and calls commandDispatcher, which posts each step to the main-thread Handler. Each
 * step picks the next: network check, version download, list download, list diff, file download,
 * end. Any failure jumps straight to the end step, which falls back to the cached version.json and
 * list file, then shows a fatal or update dialog or calls the completion listener. checkEvents
 * shows the first parsed event that passes its filters and its SQLite exposure history.
 * setApplication must run first, because preferences and the event database come from it.
 */
package app.files;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.launch.ResourceIds;
import app.ui.popup.ImagePopupView;

public class CmsConfig {

    /**
     * Doubles as the log tag and as the name of the private SharedPreferences file that
     * getPreferences opens.
     */
    public final static String TAG = "sspatcher";
    /**
     * App property keys for a pending linked popup. The first holds an event id prefix. The second
     * holds an expiry in milliseconds, which getLinkedPopupEvent compares with
     * System.currentTimeMillis(). clearLinkedPopupProperties resets both together.
     */
    public final static String APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX = "sspatcher_linked_popup_event_id_prefix";
    public final static String APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME = "sspatcher_linked_popup_expired_time";
    /**
     * Preference keys. The first stores the first-launch time in milliseconds, written once by
     * initFirstLaunchedTime. The second stores the local path of the last list data file, so a
     * later run can load that older list as the previous one for diffing.
     */
    final static public String firstLaunchedTimeKey = "info_first_launched_time_millis";
    final static public String latestListDataFileKey = "info_latest_list_data_file";
    /**
     * Cached copy of the last version document that downloaded and parsed. Its parent directory is
     * also the root that isInPrivateFolder checks every local path against.
     */
    final private static String versionFileName = "version.json";
    /**
     * Set by setConfigWithVariant or setVersionUrl. startPatch refuses to run while it is null.
     */
    private String versionUrl = null;
    private String cmsId;
    private String variant;

    /**
     * Steps of the update flow in the order commandDispatcher normally runs them. StateEnd is
     * reached from any step that fails, and also after the last file download.
     */
    public enum State {
        StateNone,
        StateBegin,
        StateCheckAirplainMode,
        StateCheckNetwork,
        StateDownloadVersion,
        StateDownloadList,
        StateDiffList,
        StateCheckFileAndDownload,
        StateEnd
    }

    /**
     * Last command passed to commandDispatcher. It is written as soon as the step is posted,
     * before the posted work actually runs.
     */
    private State state = State.StateNone;
    private Application application = null;
    private Activity parentActivity = null;
    /**
     * Bound to the main looper, so every posted step, splash dialog change and the file download
     * task run on the UI thread, in the order they were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wraps a JSONObject so that every lookup first tries a language-suffixed key and then falls
     * back to the plain one. With language "ko", getString("title") returns the value of
     * "title.ko" when that key exists, otherwise the value of "title". Nested objects obtained
     * through getJSONObject or optJSONObject carry the same language, so their keys resolve the
     * same way.
     */
    public class JsonWrapper {
        public JSONObject json;
        public String language;

        public JsonWrapper(JSONObject json, String language) {
            this.json = json;
            this.language = language;
        }

        public int getInt(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.getInt(key);
        }

        public int optInt(String key, int def) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.optInt(key, def);
        }

        public long getLong(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.getLong(key);
        }

        public long optLong(String key, long def) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.optLong(key, def);
        }

        public double getDouble(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.getDouble(key);
        }

        public double optDouble(String key, double def) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.optDouble(key, def);
        }

        public boolean getBoolean(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.getBoolean(key);
        }

        public boolean optBoolean(String key, boolean def) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }
            return json.optBoolean(key, def);
        }

        public String getString(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return json.getString(key);
        }

        /**
         * Returns def only when the chosen key is missing. A present localized key wins even when
         * the plain key also exists.
         */
        public String optString(String key, String def) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return json.optString(key, def);
        }

        public Object opt(String key) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return json.opt(key);
        }

        public Object get(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return json.get(key);
        }

        public JSONArray getJSONArray(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return json.getJSONArray(key);
        }

        public JSONArray optJSONArray(String key) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return json.optJSONArray(key);
        }

        /**
         * Throws JSONException when neither key exists, so callers get an exception rather than
         * null for a missing object.
         */
        public JsonWrapper getJSONObject(String key) throws JSONException {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            }

            return new JsonWrapper(json.getJSONObject(key), language);
        }

        /**
         * Unlike the other opt methods, this returns null outright when neither the localized key
         * nor the plain key exists, so callers can test the result for null.
         */
        public JsonWrapper optJSONObject(String key) {
            String localizedKey = String.format("%s.%s", key, language);
            if (json.has(localizedKey)) {
                key = localizedKey;
            } else if (!json.has(key)) {
                return null;
            }

            return new JsonWrapper(json.optJSONObject(key), language);
        }

    }

    public enum DialogType {
        Alert,
        Image
    }

    /**
     * How often an event may be shown. Times counts down the remaining shows, Period blocks until
     * a stored time stamp passes, and UntilOk repeats until the OK action is taken. recordExposure
     * writes the value and isAvailable reads it.
     */
    public enum ExposeType {
        Times,
        Period,
        UntilOk
    }

    /**
     * Parsed dialog content. Alert events fill title, message and the button labels. Image events
     * fill the image url, its checksum, its private local path, and the OK and close rectangles
     * that checkEventsInternal passes to ImagePopupView.addClickArea.
     */
    public class EventDialog {
        public DialogType type;
        public String title;
        public String message;
        public String okBtn;
        public String closeBtn;
        public String imageUrl;
        public String imageChecksum;
        public String imageLocalPath;
        public Rect imageOk;
        public Rect imageClose;
    }

    /**
     * Result of parseVersionConfig. It holds where the list data lives and its MD5, the server app
     * version used for update prompts, and the events that already passed the time zone, language
     * and country filters.
     */
    public class VersionConfig {
        public final static String FieldListData = "listdata";
        public final static String FieldUrl = "url";
        public final static String FieldChecksum = "checksum";
        public final static String FieldLocalPath = "localpath";
        public final static String FieldEvent = "event";
        public final static String FieldAppInfo = "app_info";
        public final static String FieldVersion = "version";
        public final static String FieldNotice = "notice";
        public final static String FieldForceUpdate = "force_update";

        public String listDataUrl = "";
        public String listDataHash = "";
        public String listDataLocalPath = "";
        /**
         * Defaults to -1.0 when the server omits a version, so any non-negative app version
         * compares as up to date (-1000 after scaling).
         */
        public double appInfoVer = -1.0;
        public Boolean appInfoforceUpdate = false;
        public String appInfoNotice = "";

        /**
         * Stays null when the document has no event array, and checkEventsInternal then returns
         * false at once.
         */
        public ArrayList<EventConfig> eventList;
    }

    /**
     * One popup event. The Field constants name the JSON keys that parseVersionConfig reads, and
     * the instance fields hold the parsed values. isAvailable decides whether the event may show
     * now, while recordExposure and onClickOk write its row in the event history table, keyed by
     * eventId. The on* methods are called from the dialogs built in checkEventsInternal and
     * createTextPopupDialog.
     */
    public static class EventConfig {
        public final static String FieldEventId = "event_id";
        public final static String FieldStartDate = "start_date";
        public final static String FieldEndDate = "end_date";
        public final static String FieldUrl = "url";
        public final static String FieldUrlInApp = "url_in_app";
        public final static String FieldTimeZone = "timezone";
        public final static String FieldLanguage = "language";

        public final static String FieldCondition = "condition";
        public final static String FieldCondition_CheckScheme = "check_scheme";
        public final static String FieldCondition_CheckSchemeInstalled = "installed";
        public final static String FieldCondition_AllowedCountry = "allowed_country";
        public final static String FieldCondition_RestrictedCountry = "restricted_country";
        public final static String FieldCondition_RunInstalledApp = "run_installed_app";
        public final static String FieldCondition_Paid = "paid";

        public final static String FieldTitle = "title";
        public final static String FieldMessage = "message";
        public final static String FieldokBtn = "ok_btn";
        public final static String FieldCloseBtn = "close_btn";

        public final static String FieldDialog = "dialog";
        public final static String FieldDialogType = "type";
        public final static String FieldDialogTypeAlert = "alert";
        public final static String FieldDialogTypeImage = "image";
        public final static String FieldDialogOkBtn = "ok_btn";
        public final static String FieldDialogCloseBtn = "close_btn";
        public final static String FieldDialogOkRect = "ok_rect";
        public final static String FieldDialogCloseRect = "close_rect";

        public final static String FieldExpose = "expose";
        public final static String FieldExposeType = "type";
        public final static String FieldExposeTypePeriod = "period";
        public final static String FieldExposeTypeTimes = "times";
        public final static String FieldExposeTypeUntilOk = "until_ok";
        public final static String FieldExposeValue = "value";

        public String eventId;
        /**
         * isAvailable parses both dates as longs and compares them with local time written as
         * yyyyMMddHHmmss, so they must use that same 14-digit layout.
         */
        public String startDate;
        public String endDate;
        public String url;
        public Boolean urlInApp;
        /**
         * Scheme url probed with queryIntentActivities. The Installed field sets what the event
         * needs: the handler present ("installed"), the handler absent (any other value, "not" by
         * default), or either state ("both").
         */
        public String conditionCheckScheme;
        public String conditionCheckSchemeInstalled;
        /**
         * "paid" requires a paid user, "both" skips the check, and any other value requires a user
         * who has not paid.
         */
        public String conditionPaid;
        /**
         * When true and the scheme resolves, isAvailable replaces url with the scheme, so the OK
         * action opens the installed app instead.
         */
        public boolean conditionRunInstalledApp;
        public ExposeType exposeType;
        public int exposeValue;
        public EventDialog dialog;

        public EventConfig() {
        }

        /**
         * Copies every field. The dialog field is assigned by reference, so the copy and the
         * source share one EventDialog.
         */
        public EventConfig(EventConfig src) {
            eventId = src.eventId;
            startDate = src.startDate;
            endDate = src.endDate;
            url = src.url;
            exposeType = src.exposeType;
            exposeValue = src.exposeValue;
            urlInApp = src.urlInApp;
            dialog = src.dialog;
            conditionCheckScheme = src.conditionCheckScheme;
            conditionCheckSchemeInstalled = src.conditionCheckSchemeInstalled;
            conditionPaid = src.conditionPaid;
            conditionRunInstalledApp = src.conditionRunInstalledApp;
        }

        /**
         * Builds a VIEW intent for url, limited to this app's package, and returns true if any
         * resolved activity belongs to that package. Any exception, including one from an
         * unparsable url, is logged and reported as false.
         */
        public static boolean isUrlHandledByApp(String url) {
            try {
                @SuppressLint("StaticFieldLeak") Context context = AppContext.sharedInstance();
                String packageName = context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage(packageName);
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo info : list) {
                    String activityPackageName = info.activityInfo.packageName;
                    if (packageName.equals(activityPackageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "", e);
            }
            return false;
        }

        /**
         * Upserts this event's history row. A lookup by _event_id decides between UPDATE and
         * INSERT. _attime always receives the current time in milliseconds, which isAvailable uses
         * for its one-hour wait. The _data value depends on the expose type and is supplied by the
         * caller.
         */
        private void saveExposeHistory(String data) {
            long now = System.currentTimeMillis();

            // check if already exists.
            String qry = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
                    EventDatabase.getEventHistoryDBName()
            );

            // Opened writable because this method writes. It is closed at the end, so each call
            // opens its own connection.
            SQLiteDatabase db = CmsConfig.inst().getEventDatabase(false);
            Cursor cursor = db.rawQuery(qry, new String[]{eventId});
            boolean alreadyExists = cursor.getCount() != 0;
            cursor.close();

            Object[] args;
            if (alreadyExists) {
                qry = String.format(Locale.US,
                        "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?",
                        EventDatabase.getEventHistoryDBName());
                args = new Object[]{data, String.valueOf(now), eventId};
            } else {
                qry = String.format(Locale.US,
                        "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
                        EventDatabase.getEventHistoryDBName());
                args = new Object[]{eventId, data, String.valueOf(now)};
            }
            db.execSQL(qry, args);
            db.close();
        }

        /**
         * Writes the history value that isAvailable later reads. Period stores when the event
         * becomes showable again: now plus exposeValue hours, in the 14-digit yyyyMMddHHmmss form.
         * UntilOk stores "0", meaning not yet accepted. Times stores the remaining count: with
         * exposeValue 3 the shows store "2", then "1", then "0", after which isAvailable returns
         * false. A call with false records nothing, which is how linked popups skip history.
         */
        public void recordExposure(boolean alreadyShown) {
            if (!alreadyShown) {
                return;
            }

            String data = null, adjustedData;

            switch (exposeType) {
                case Period:
                    // Calendar.add carries into day, month and year, so a value such as 30 hours
                    // lands correctly on the next day.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.HOUR_OF_DAY, exposeValue);
                    data = String.format(Locale.US,
                            "%04d%02d%02d%02d%02d%02d",
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE),
                            cal.get(Calendar.SECOND)
                    );
                    break;
                case UntilOk:
                    data = "0";
                    break;
                case Times:
                    // Reads the current remaining count over a read-only connection, which is
                    // closed again before saveExposeHistory opens its own writable one.
                    String qry = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
                            EventDatabase.getEventHistoryDBName());

                    SQLiteDatabase eventDb = CmsConfig.inst().getEventDatabase(true);
                    Cursor cursor = eventDb.rawQuery(qry, new String[]{eventId});

                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        data = cursor.getString(1);
                    }
                    cursor.close();

                    eventDb.close();

                    // No row yet means this is the first show, so the count starts from
                    // exposeValue minus one.
                    if (data == null) {
                        adjustedData = String.valueOf(exposeValue - 1);
                    } else {
                        long times = Long.parseLong(data);
                        adjustedData = String.valueOf(times - 1);
                    }
                    data = adjustedData;
                    break;
            }

            saveExposeHistory(data);
        }

        /**
         * Decides whether this event may be shown at time now. It checks, in order: the
         * installed-app scheme, the paid state, the start/end window, and then, unless forcedShow
         * is set, the family filter and the stored history. Forced shows, used for linked popups,
         * bypass only those last two checks. When run_installed_app applies, it changes url as a
         * side effect.
         */
        public boolean isAvailable(long now, boolean forcedShow) {
            @SuppressLint("StaticFieldLeak") Context context = AppContext.sharedInstance();

            // check app installed or not.
            if (!TextUtils.isEmpty(conditionCheckScheme) && context != null) {
                // A failure while probing the scheme is logged, and the event stays eligible as if
                // no scheme condition existed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(conditionCheckScheme));
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

                    // Any activity on the device that can handle the scheme counts as the app
                    // being installed.
                    boolean isInstalled = !list.isEmpty();

                    DebugLog.d(TAG, "CheckUrlScheme : " + conditionCheckScheme + " -> installed : " + isInstalled);
                    // With "installed", a missing handler returns false. With "not" or any other
                    // value, a present handler returns false. "both" accepts either state.
                    if (!"both".equalsIgnoreCase(conditionCheckSchemeInstalled)) {
                        if ("installed".equalsIgnoreCase(conditionCheckSchemeInstalled) != isInstalled) {
                            return false;
                        }
                    }

                    // if app is installed and option has run_installed_app, replace the url with scheme and run the app.
                    if (isInstalled && conditionRunInstalledApp) {
                        // Overwrites url on this EventConfig, so the OK handling, the referrer
                        // step and the ok log all see the scheme.
                        url = conditionCheckScheme;
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "CheckUrlScheme Exception", e);
                }
            }

            // check paid
            if (!TextUtils.isEmpty(conditionPaid)) {
                if (!"both".equalsIgnoreCase(conditionPaid)) {
                    if ("paid".equalsIgnoreCase(conditionPaid) != AppProperties.isPaidUser(context)) {
                        return false;
                    }
                }
            }

            // date check
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1. As 14-digit numbers, later times are
            // always larger, so a plain long comparison orders them.
            String nowStr = String.format(Locale.US,
                    "%04d%02d%02d%02d%02d%02d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND)
            );
            long nowNum = Long.parseLong(nowStr);
            // Both bounds are inclusive. A non-numeric date throws NumberFormatException out of
            // this method.
            if (nowNum < Long.parseLong(startDate) || Long.parseLong(endDate) < nowNum) {
                return false;
            }

            // Forced shows skip the family filter and the history checks, including the one-hour
            // wait.
            if (forcedShow) {
                return true;
            }

            // kids for family filter
            if (CmsConfig.inst().isKidsForFamilyMode()) {
                // In family mode, for 6 hours (21,600,000 ms) after first launch, events that
                // would open an outside url are hidden. Events with no url, or with a url this app
                // handles, still pass.
                long delta = System.currentTimeMillis() - CmsConfig.inst().getFirstLaunchedTime();
                if (!TextUtils.isEmpty(url) && !isUrlHandledByApp(url) && (delta < 1000 * 60 * 60 * 6L)) {
                    return false;
                }
            }

            String qry = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
                    EventDatabase.getEventHistoryDBName());

            // Read-only connection, closed before the decision below.
            SQLiteDatabase db = CmsConfig.inst().getEventDatabase(true);
            Cursor cursor = db.rawQuery(qry, new String[]{eventId});

            String data = null;
            String atTimesStr = null;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                data = cursor.getString(1);
                atTimesStr = cursor.getString(2);
            }
            cursor.close();
            db.close();

            // If _data is missing or non-numeric, the exception also skips parsing _attime, so
            // both stay at 0.
            long dataNum = 0;
            long atTimesNum = 0;
            try {
                dataNum = Long.parseLong(data);
                atTimesNum = Long.parseLong(atTimesStr);
            } catch (NumberFormatException e) {
                dataNum = 0;
            }

            // A row exists when either column is non-null. With no row, the event has never been
            // shown and passes.
            if (data != null || atTimesStr != null) {
                // wait a 1hour after showing dialog.
                final long waitForMillis = 1000 * 60 * 60;
                if (atTimesNum + waitForMillis >= now) {
                    return false;
                }

                // Period compares now, as yyyyMMddHHmmss, against the stored next-show stamp.
                // Times needs a positive remaining count. UntilOk shows again while the stored
                // value is still 0, and stops once onClickOk writes "1".
                switch (exposeType) {
                    case Period:
                        return nowNum > dataNum;
                    case Times:
                        return dataNum > 0;
                    case UntilOk:
                        return dataNum == 0;
                }
                return false;
            }

            // no history
            return true;
        }

        /**
         * Only UntilOk writes history here, marking the event accepted. The second log records
         * whether OK opens the scheme that isAvailable copied into url, or an ordinary url.
         */
        public void onClickOk() {
            if (exposeType == ExposeType.UntilOk) {
                saveExposeHistory("1");
            }

            WebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok");
            if (url.equalsIgnoreCase(conditionCheckScheme)) {
                WebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "scheme");
            } else {
                WebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "url");
            }
        }

        public void onClose() {
            WebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");
        }

        /**
         * Called once the popup is on screen. Passing true makes recordExposure actually write
         * history.
         */
        public void onShow() {
            recordExposure(true);
        }

    }

    /**
     * Wraps an event chosen through the linked-popup properties. It is shown with forcedShow set,
     * and its onShow records nothing, so displaying it leaves the event's own history and display
     * limits untouched.
     */
    public static class LinkedPopupEvent extends EventConfig {
        public LinkedPopupEvent(EventConfig src) {
            super(src);
        }

        /**
         * Resets the id to empty and the expiry to "0". With an empty id, getLinkedPopupEvent
         * returns null at once.
         */
        public static void clearLinkedPopupProperties() {
            Application clearApplication = CmsConfig.inst().getApplication();
            AppProperties.setAppProperty(clearApplication, CmsConfig.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "");
            AppProperties.setAppProperty(clearApplication, CmsConfig.APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0");
        }

        @Override
        public void onShow() {
            super.recordExposure(false);
        }
    }

    public enum NetworkMode {
        None,
        Airplane,
        Wifi,
        ThreeG
    }

    public enum SplashWindowType {
        ProgressBarType,
        SpinType
    }

    /**
     * Holds only the "data" string of a list file. The flow passes it unread to the file-check
     * listeners, which fill the download list from it.
     */
    public class ListConfig {
        public final static String FieldData = "data";
        public String data = "";
    }

    private Handler getHandler() {
        return handler;
    }

    /**
     * Parsed server config. The flow sets it, the end step reloads it from version.json when it is
     * null, and every event method reads it.
     */
    private VersionConfig versionConfig = null;
    /**
     * Previous and latest list data handed to the check listeners for diffing. Both point at the
     * same object unless an older list file is recorded.
     */
    private ListConfig prevListConfig = null;
    private ListConfig latestListConfig = null;
    private PatchCompleteListener patchCompleteListener = null;
    private CheckToBeUpdatedFileListener checkToBeUpdatedFileListener = null;
    private FirstTimeListener firstTimeListener = null;
    private DownloadStatusListener downloadStatusListener = null;
    private CustomCheckEventListener customCheckEventListener = null;
    private EventPopupClosedListener eventPopupClosedListener = null;

    private CheckToBeUpdatedFileByGLThreadListener checkToBeUpdatedFileByGLThreadListener = null;

    /**
     * Recreated by startPatch and filled during the DiffList step. Its downloadCnt is shared with
     * the download helpers to detect when all files are done.
     */
    private DownloadList downloadList = null;
    private boolean checksumEnabled = true;
    private boolean showSplashWindow = true;
    /**
     * Created in StateBegin only when the splash window is enabled, and dismissed and cleared in
     * StateEnd.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Installed version parsed from versionName by setConfigWithVariant. It is compared with the
     * server version after both are multiplied by 1000 and truncated to int.
     */
    private double versionNumber = 0;
    private EventDatabase eventDatabaseHelper = null;
    /**
     * When true, StateEnd skips the fatal retry dialog even if no version config could be loaded.
     */
    private boolean startableWithoutVersionInfo = false;
    /**
     * When false, StateEnd skips processDefaultOnPatchComplete and always calls the completion
     * listener.
     */
    private boolean processDefaultOnPatchComplete = true;
    /**
     * True after the forced update dialog is shown, false after the optional one; startPatch
     * resets it.
     */
    private boolean shownPopup = false;
    private SplashWindowType splashWindowType = SplashWindowType.ProgressBarType;
    private boolean boostDownloadMode = true;

    private UnityCheckListener unityCheckListener = null;
    private boolean unityMode = false;
    /**
     * Loaded or created by initFirstLaunchedTime during startPatch, and 0 before that.
     */
    private long firstLaunchedTimeMillis = 0;
    private boolean kidsForFamilyMode = false;
    private long startTimeMillis = System.currentTimeMillis();

    /**
     * Static bridges that let ListDownloadTask and FileDownloadListener reach private members of a
     * given instance.
     */
    public static void updateProgress(CmsConfig config, int current, int max) {
        config.updateProgress(current, max);
    }

    public static DownloadStatusListener getDownloadStatusListener(CmsConfig config) {
        return config.getDownloadStatusListener();
    }

    public static boolean isBoostDownloadMode(CmsConfig config) {
        return config.isBoostDownloadMode();
    }

    public static Handler getHandler(CmsConfig config) {
        return config.getHandler();
    }

    public long getFirstLaunchedTime() {
        return firstLaunchedTimeMillis;
    }

    /**
     * Requires setApplication to have created the helper first. Callers close the returned
     * database themselves after each use.
     */
    public SQLiteDatabase getEventDatabase(boolean readonly) {
        if (readonly) {
            return eventDatabaseHelper.getReadableDatabase();
        } else {
            return eventDatabaseHelper.getWritableDatabase();
        }
    }

    /**
     * Posts the given step to the main Handler and returns. The work runs later, so a step that
     * dispatches the next one does not nest on the stack. StateNone hits the default case and only
     * records the state.
     */
    public void commandDispatcher(State command) {
        switch (command) {
            case StateBegin: {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowSplashWindow()) {
                            if (getSplashWindowType() == SplashWindowType.SpinType) {
                                // The spinner variant keeps ProgressDialog's default style; only
                                // the bar variant shows counts.
                                progressDialog = new ProgressDialog(getParentActivity());
                                progressDialog.setMessage(getApplication()
                                        .getString(ResourceIds.StringRes.sspatcher_check_update));
                            } else if (getSplashWindowType() == SplashWindowType.ProgressBarType) {
                                progressDialog = new ProgressDialog(getParentActivity());
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // A max of 1 lets the DiffList step fill the bar with
                                // setProgress(1). File downloads later set real counts through
                                // updateProgress.
                                progressDialog.setMax(1);
                                progressDialog.setProgress(0);
                                progressDialog.setMessage(getApplication()
                                        .getString(ResourceIds.StringRes.sspatcher_check_update));
                            }

                            // Touching outside the splash does not dismiss it.
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }

                        commandDispatcher(State.StateCheckAirplainMode);
                    }
                });
                break;
            }
            case StateCheckAirplainMode: {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The airplane-mode step only forwards to the network check.
                        commandDispatcher(State.StateCheckNetwork);
                    }
                });
                break;
            }
            case StateCheckNetwork: {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a connection the flow skips every download and goes straight to
                        // the end step, which then relies on cached files.
                        commandDispatcher(
                                isNetworkAvailable() ? State.StateDownloadVersion : State.StateEnd);
                    }
                });
                break;
            }
            case StateDownloadVersion: {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        // Loads the cached config first so it is set while the download is in
                        // flight. An empty or missing cache signals a first install and notifies
                        // the listener.
                        String content = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(versionFileName));
                        VersionConfig cfg;
                        if (!TextUtils.isEmpty(content)) {
                            cfg = parseVersionConfig(content);
                        } else {
                            // no version.json in local storage. it means first install
                            if (getFirstTimeListener() != null) {
                                getFirstTimeListener().onFirstTime();
                            }

                            cfg = null;
                        }

                        setVersionConfig(cfg);

                        // download latest version information
                        final HttpDownloader downloader = new HttpDownloader(getVersionUrl());
                        DebugLog.d(TAG, String.format("StateDownLoadVersion:%s", getVersionUrl()));
                        downloader.setOnDownloadCompleteListener(new HttpDownloader.DownloadCompleteListener() {
                            @Override
                            public void onComplete(int resultCode, Boolean success, Boolean complete) {
                                // On failure the config is cleared, and StateEnd reloads it from
                                // the cached version.json.
                                if (complete || !success) {
                                    setVersionConfig(null);
                                    commandDispatcher(State.StateEnd);
                                } else if (success && resultCode == 200) {
                                    String json = downloader.getHttpText();
                                    VersionConfig config = parseVersionConfig(json);
                                    if (config == null) {
                                        commandDispatcher(State.StateEnd);
                                    } else {
                                        setVersionConfig(config);
                                        // The raw text is cached only after it parses, so a
                                        // download that does not parse never replaces the cache.
                                        FileUtils.writeTextToFile(FileUtils.getPrivateLocalFile(versionFileName), json);
                                        // Versions are compared as truncated thousandths. App 1.2
                                        // gives 1200 and server 1.25 gives 1250, so the list step
                                        // is skipped and StateEnd offers an update. Only an app at
                                        // or above the server version continues to the list
                                        // download.
                                        if ((int) (getVersionNumber() * 1000) >= (int) (config.appInfoVer * 1000)) {
                                            commandDispatcher(State.StateDownloadList);
                                        } else {
                                            commandDispatcher(State.StateEnd);
                                        }

                                    }
                                }
                            }
                        });

                        downloader.execute(NetworkThreadExecutor.inst());
                    }
                });
                break;
            }
            case StateDownloadList: {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // StateDownloadVersion dispatches this step only after setting a non-null
                        // config.
                        if (getVersionConfig() != null) {
                            final String listDataLocalPath = getVersionConfig().listDataLocalPath;
                            // The hash is trimmed and lowercased, and the comparison below also
                            // ignores case.
                            final String listDataHash = getVersionConfig().listDataHash.trim().toLowerCase(Locale.US);

                            // The cached list file counts as current only if it exists and, with
                            // checksums enabled, its MD5 equals the expected hash.
                            File listDataLocalFile = FileUtils.getPrivateLocalFile(listDataLocalPath);
                            boolean exist = false;
                            if (listDataLocalFile.exists()) {
                                if (!isChecksumEnabled()) {
                                    exist = true;
                                } else {
                                    String downloadData = listDataHash;
                                    String chksum = FileUtils.getMD5(listDataLocalFile);
                                    exist = downloadData.equalsIgnoreCase(chksum);
                                }
                            }

                            ListConfig listCfg = new ListConfig();

                            // json parsing test
                            boolean listJsonParseSuccess = false;
                            if (exist) {

                                // A null argument makes readListDataFromFile read the cached file
                                // at listDataLocalPath.
                                String listDataStr = readListDataFromFile(null);
                                if (!TextUtils.isEmpty(listDataStr)) {
                                    try {
                                        JSONObject rootObject = new JSONObject(listDataStr);
                                        listCfg.data = rootObject.optString(ListConfig.FieldData, "");
                                        listJsonParseSuccess = true;
                                    } catch (JSONException e) {
                                        // Error
                                        DebugLog.d(TAG, e.toString());
                                    }
                                }
                            }

                            // Both start as the same object. prev is replaced below only when an
                            // older list file is recorded.
                            setPrevListConfig(listCfg);
                            setLatestListConfig(listCfg);

                            if (exist && listJsonParseSuccess) {
                                // run directly to next step
                                String latestListDataFileName = getLatestListDataFileName();
                                // A recorded file name that differs from the current path means
                                // the server moved to a new list file. The old file is loaded as
                                // prev so the listener can diff old against new, and the current
                                // path is then recorded for the next run.
                                if (latestListDataFileName.length() > 0 &&
                                        !latestListDataFileName.equalsIgnoreCase(getVersionConfig().listDataLocalPath)) {
                                    ListConfig prevListCfg = new ListConfig();

                                    String listDataStr = readListDataFromLocalFile(latestListDataFileName);
                                    if (!TextUtils.isEmpty(listDataStr)) {
                                        try {
                                            JSONObject rootObject = new JSONObject(listDataStr);
                                            prevListCfg.data = rootObject.optString(ListConfig.FieldData, "");
                                            setPrevListConfig(prevListCfg);
                                        } catch (JSONException e) {
                                            // Error
                                            DebugLog.d(TAG, e.toString());
                                        }
                                    }
                                }

                                saveLatestListDataFile(getVersionConfig().listDataLocalPath);
                                commandDispatcher(State.StateDiffList);
                            } else {
                                // No list url means nothing to download, so the diff runs with the
                                // empty configs set above.
                                if (TextUtils.isEmpty(getVersionConfig().listDataUrl)) {
                                    commandDispatcher(State.StateDiffList);
                                } else {
                                    final HttpDownloader downloader = new HttpDownloader(getVersionConfig().listDataUrl);
                                    // Asks the downloader for 3 retries before it reports a
                                    // result.
                                    downloader.setRetryCount(3);
                                    downloader.setOnDownloadCompleteListener(new HttpDownloader.DownloadCompleteListener() {
                                        @Override
                                        public void onComplete(int resultCode, Boolean success, Boolean complete) {
                                            if (complete || !success) {
                                                commandDispatcher(State.StateEnd);
                                            } else if (success && resultCode == 200) {

                                                boolean listParsed = false;
                                                ListConfig listCfg = new ListConfig();

                                                // Downloaded bytes go through the same decoding and
                                                // BOM stripping as the cached file.
                                                String listDataStr = readListDataFromFile(downloader.getHttpByte());
                                                try {
                                                    JSONObject rootObject = new JSONObject(listDataStr);
                                                    listCfg.data = rootObject.optString(ListConfig.FieldData, "");
                                                    listParsed = true;
                                                } catch (JSONException e) {
                                                    // Error
                                                    DebugLog.d(TAG, e.toString());
                                                }

                                                if (!listParsed) {
                                                    Log.d(TAG, "Update files are not found.");
                                                    commandDispatcher(State.StateEnd);
                                                    return;
                                                }

                                                // An empty data field ends the flow without touching
                                                // the cache. A non-empty one is recorded in
                                                // preferences, kept in memory and written to the
                                                // local path (BOM already stripped) before diffing.
                                                // prev stays the object set above, whose data is
                                                // empty when no valid cached file existed.
                                                if (!listCfg.data.isEmpty()) {
                                                    saveLatestListDataFile(getVersionConfig().listDataLocalPath);
                                                    setLatestListConfig(listCfg);
                                                    FileUtils.writeTextToFile(FileUtils.getPrivateLocalFile(getVersionConfig().listDataLocalPath), listDataStr);
                                                    commandDispatcher(State.StateDiffList);
                                                } else {
                                                    // skip
                                                    commandDispatcher(State.StateEnd);
                                                }
                                            }
                                        }
                                    });
                                    downloader.execute(NetworkThreadExecutor.inst());
                                }
                            }
                        }
                    }
                });
                break;
            }
            case StateDiffList: {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears counts and lists left from any earlier pass, since the same
                        // DownloadList is refilled here.
                        downloadList.downloadCnt = 0;
                        downloadList.list.clear();
                        downloadList.listDelete.clear();

                        // There are three modes. The Unity and GL-thread listeners take over, and
                        // this step dispatches nothing further; the GL path resumes through
                        // resumeOnCheckToBeUpdatedFileByGLThread. The plain listener path runs
                        // synchronously, then queues event images and moves on to the file
                        // download step.
                        if (isUnityMode()) {
                            if (getUnityCheckListener() != null) {
                                if (getProgressDialog() != null && getSplashWindowType() == SplashWindowType.ProgressBarType) {
                                    getProgressDialog().setProgress(1);
                                }

                                getUnityCheckListener().onCheck(getLatestListConfig().data, getPrevListConfig().data);
                            }
                        } else {
                            if (getCheckToBeUpdatedFileByGLThreadListener() != null) {
                                if (getProgressDialog() != null && getSplashWindowType() == SplashWindowType.ProgressBarType) {
                                    getProgressDialog().setProgress(1);
                                }

                                getCheckToBeUpdatedFileByGLThreadListener().onCheck(getLatestListConfig().data, getPrevListConfig().data, getDownloadList());
                            } else {
                                // The listener fills the download list. With no listener the step
                                // still continues and downloads only event images.
                                if (getCheckToBeUpdatedFileListener() != null && getLatestListConfig() != null && getPrevListConfig() != null) {

                                    DebugLog.d(TAG, "mLatestListConfig != null && mPrevListConfig != null");

                                    if (getProgressDialog() != null && getSplashWindowType() == SplashWindowType.ProgressBarType) {
                                        getProgressDialog().setProgress(1);
                                    }

                                    getCheckToBeUpdatedFileListener().onCheck(getLatestListConfig().data, getPrevListConfig().data, getDownloadList());
                                }

                                if (getVersionConfig() != null && getVersionConfig().eventList != null) {
                                    for (EventConfig cfg : getVersionConfig().eventList) {
                                        // Each image event's picture is queued with
                                        // deleteLocalFileIfInvalid set to true. addDownloadElement
                                        // drops paths outside the private folder and repeated
                                        // url-and-path pairs.
                                        if (cfg.dialog.type == DialogType.Image) {
                                            if (cfg.dialog.imageUrl != null && cfg.dialog.imageLocalPath != null && cfg.dialog.imageChecksum != null) {
                                                getDownloadList().addDownloadElement(cfg.dialog.imageUrl, cfg.dialog.imageChecksum, cfg.dialog.imageLocalPath, true);
                                            }
                                        }

                                    }
                                }

                                commandDispatcher(State.StateCheckFileAndDownload);
                            }
                        }
                    }
                });
                break;
            }
            case StateCheckFileAndDownload: {
                // ListDownloadTask runs on the main thread. It deletes the queued removals, starts
                // downloads, and dispatches StateEnd once the count is reached.
                handler.post(new ListDownloadTask(this));
                break;
            }
            case StateEnd: {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Load version config.
                        if (getVersionConfig() == null) {
                            // Fallback when there was no network or a download failed: the cached
                            // version.json and list file let the app run offline.
                            String content = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(versionFileName));
                            if (!TextUtils.isEmpty(content)) {
                                setVersionConfig(parseVersionConfig(content));
                            }
                        }
                        if (getVersionConfig() != null && getLatestListConfig() == null) {
                            // parse list data
                            setLatestListConfig(new ListConfig());

                            String listDataStr = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(getVersionConfig().listDataLocalPath));
                            if (!TextUtils.isEmpty(listDataStr)) {
                                try {
                                    JSONObject rootObject = new JSONObject(listDataStr);
                                    getLatestListConfig().data = rootObject.optString(ListConfig.FieldData, "");

                                } catch (JSONException e) {
                                    // Error
                                    DebugLog.d(TAG, e.toString());
                                }
                            }
                        }

                        // Any exception from dismiss is logged, and the field is cleared anyway.
                        if (getProgressDialog() != null) {
                            try {
                                getProgressDialog().dismiss();
                            } catch (Exception e) {
                                DebugLog.e(TAG, "", e);
                            }
                            setProgressDialog(null);
                        }

                        // The app cannot start without version info, or with a list url but no
                        // list loaded, unless startableWithoutVersionInfo is set. The dialog
                        // offers retry, which reruns startPatch, or exit; cancelling the dialog
                        // also exits.
                        if (!isStartableWithoutVersionInfo() && (getVersionConfig() == null ||
                                (!TextUtils.isEmpty(getVersionConfig().listDataUrl) && getLatestListConfig() == null))) {

                            int errorMessage = ResourceIds.StringRes.sspatcher_fatal_failed_to_connect_to_server;

                            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getParentActivity());
                            dlgBuilder.setMessage(errorMessage);
                            dlgBuilder.setTitle(ResourceIds.StringRes.sspatcher_fatal_dlg_title);

                            dlgBuilder.setPositiveButton(ResourceIds.StringRes.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startPatch();
                                }
                            });

                            dlgBuilder.setNegativeButton(ResourceIds.StringRes.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestKillProcess(getParentActivity());
                                }
                            });

                            dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    requestKillProcess(getParentActivity());
                                }
                            });

                            WebLog.inst().addEventLog("patcher_error", "msg", "first_connection_failed");
                            dlgBuilder.show();
                        } else if (getVersionConfig() != null) {
                            boolean isPaid = AppProperties.isPaidUser(getApplication());
                            WebLog.inst().addEventLog("start_app", "pu", isPaid ? "y" : "n");
                            WebLog.inst().sendUBID();
                            WebLog.inst().setActionLogCntPerOnce(1);

                            // This local shadows the field of the same name; it holds the result
                            // of the default handling, not the setting.
                            boolean processDefaultOnPatchComplete = true;
                            if (isProcessDefaultOnPatchComplete()) {
                                processDefaultOnPatchComplete = CmsConfig.this.processDefaultOnPatchComplete(getParentActivity());
                            }

                            // processDefaultOnPatchComplete returns false only for the forced
                            // update case, and then the completion listener is not called.
                            if (getPatchCompleteListener() != null) {
                                if (processDefaultOnPatchComplete) {
                                    getPatchCompleteListener().onComplete();
                                }
                            }
                        }
                    }
                });
                break;
            }
            default:
                break;
        }

        // Set right after posting, so state names the step queued most recently, not the one
        // running.
        this.state = command;
    }

    private static CmsConfig instance;

    /**
     * Lazily created on first use, without synchronization.
     */
    public static CmsConfig inst() {
        if (instance == null) {
            instance = new CmsConfig();
        }
        return instance;
    }

    public CmsConfig() {
    }

    private Application getApplication() {
        return application;
    }

    /**
     * Must be called before anything else. It initialises the shared AppContext used by event
     * checks and creates the event database helper.
     */
    public void setApplication(Application application) {
        this.application = application;
        AppContext.initialize(application);

        this.eventDatabaseHelper = new EventDatabase(application);
    }

    private Activity getParentActivity() {
        return parentActivity;
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public void setChecksumEnabled(Boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    public void setConfig(String cmsId, String variant) {
        setConfigWithVariant(cmsId, variant, null);
    }

    /**
     * Stores the ids, passes them to WebLog, parses the installed version number and builds the
     * version url. It reads getApplication(), so setApplication must come first.
     */
    public void setConfigWithVariant(String cmsId, String variant, String logVariant) {
        DebugLog.d(TAG, String.format("CMSID:%s", cmsId));
        this.cmsId = cmsId;
        this.variant = variant;

        WebLog.inst().setDefaultInfo(getApplication(), cmsId, variant, logVariant);

        // Stays "0.0" if the package lookup fails.
        String versionName = "0.0";
        try {
            PackageManager pm = getApplication().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getApplication().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, e.getMessage());
        }

        try {
            versionNumber = Double.valueOf(versionName);
        } catch (NumberFormatException e) {
            versionNumber = 0.0;
        }

        // Fallback for versions with several dots. "1.2.3" fails Double.valueOf, so everything
        // after the first dot loses its dots: "1.23", giving 1.23. Commas are read as dots, but a
        // single separator such as "1,5" has first equal to last, so the value stays 0.0.
        if (versionNumber == 0.0) {
            try {
                String vn = versionName.replace(",", ".");
                int first = vn.indexOf(".");
                int last = vn.lastIndexOf(".");
                if (first > 0 && last > 0 && first != last) {
                    String fn = vn.substring(0, first) + "." + vn.substring(first).replace(".", "");
                    versionNumber = Double.valueOf(fn);
                }
            } catch (Exception e) {

            }
        }

        // test code start
        if (!ActivationState.isActivated(getApplication())) {
            this.versionUrl = String.format("https://cdn.vendor.example/app/version/%s_%s",
                    cmsId, WebLog.inst().getVariant("unknown")
            );
        } else {
            this.versionUrl = String.format("https://staging.vendor.example/version/%s_%s",
                    cmsId, WebLog.inst().getVariant("unknown")
            );
        }
        // test code end
    }

    public String getCMSID() {
        return cmsId;
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before the
     * prefix test. A path counts as inside when it equals the folder holding version.json, or
     * starts with that folder plus a separator; the separator keeps a sibling folder whose name
     * merely begins with the same text from passing. Null input or an IOException gives false.
     */
    private static boolean isInPrivateFolder(String localPath) {
        if (localPath == null) {
            return false;
        }
        try {
            File base = FileUtils.getPrivateLocalFile(versionFileName).getAbsoluteFile().getParentFile();
            String basePath = base.getCanonicalPath();
            String path = FileUtils.getPrivateLocalFile(localPath).getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final String getVersionUrl() {
        return versionUrl;
    }

    public void setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
    }

    public NetworkMode getNetworkMode() {
        return getNetworkMode(getApplication());
    }

    /**
     * Wi-Fi maps to Wifi, a mobile network with a known subtype maps to ThreeG, and everything
     * else, including no active network, maps to None. Airplane is not returned here.
     */
    public static NetworkMode getNetworkMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NetworkMode.None;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return NetworkMode.None;
        }
        int type = ni.getType();
        int subType = ni.getSubtype();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return NetworkMode.Wifi;
        }

        if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return NetworkMode.ThreeG;
        }

        return NetworkMode.None;
    }

    /**
     * Only an active network that reports itself connected counts.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ai = cm.getActiveNetworkInfo();
        if (ai == null) {
            return false;
        }
        return ai.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(getApplication());
    }

    /**
     * Finishes the activity and drops the reference, then kills this process, so code after the
     * call does not run.
     */
    public void requestKillProcess(Context context) {

        if (parentActivity != null) {
            parentActivity.moveTaskToBack(true);
            parentActivity.finish();

            parentActivity = null;
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Deletes every history row, so every event becomes eligible again. Does nothing before
     * setApplication.
     */
    public void resetEventHistory() {
        if (this.eventDatabaseHelper == null) {
            return;
        }
        SQLiteDatabase db = this.eventDatabaseHelper.getWritableDatabase();
        db.delete(EventDatabase.getEventHistoryDBName(), null, null);
        db.close();
    }

    public String readListDataFromLocalFile(String localPath) {
        String listDataStr = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(localPath));
        return listDataStr;
    }

    /**
     * Null data reads the cached list file of the current version config, which must then be set.
     * Bytes are decoded with the platform default charset. A leading U+FEFF is dropped so
     * JSONObject sees the opening brace first.
     */
    public String readListDataFromFile(byte[] data) {

        String listDataStr;
        if (data != null) {
            listDataStr = new String(data);
        } else {
            listDataStr = readListDataFromLocalFile(getVersionConfig().listDataLocalPath);
        }

        if (!TextUtils.isEmpty(listDataStr)) {
            if (listDataStr.charAt(0) == 0xFEFF) {
                listDataStr = listDataStr.substring(1);    // strip the byte order mark
            }
        }

        return listDataStr;
    }


    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so
     * getLatestListDataFileName sees the new value immediately.
     */
    private void saveLatestListDataFile(String fileName) {
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(latestListDataFileKey, fileName);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing is recorded, which the list step treats as having no
     * previous file.
     */
    private String getLatestListDataFileName() {
        return getPreferences().getString(latestListDataFileKey, "");
    }

    private SharedPreferences getPreferences() {
        return getApplication().getSharedPreferences(TAG, Activity.MODE_PRIVATE);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
     * context rather than an Activity. Empty urls are ignored, and a launch failure is only
     * logged.
     */
    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * True only when the cached version.json parses and the list file it names has content.
     */
    public boolean hasLatestDownloadedVersionConfigAndListData() {
        String content = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(versionFileName));
        if (!TextUtils.isEmpty(content)) {
            VersionConfig config = parseVersionConfig(content);
            if (config != null) {
                String listDataLocalPath = config.listDataLocalPath;
                String listDataContent = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(listDataLocalPath));
                if (!TextUtils.isEmpty(listDataContent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Seeds bundled data for a first start without network, only when no usable cache exists, so
     * downloaded data is not overwritten. versionJson must parse, because its list path decides
     * where listDataJson is written.
     */
    public void writeVersionConfigAndListDataForFirstWithoutNetwork(String versionJson, String listDataJson) {
        boolean hasLatest = hasLatestDownloadedVersionConfigAndListData();
        if (hasLatest) {
            return;
        }
        FileUtils.writeTextToFile(FileUtils.getPrivateLocalFile(versionFileName), versionJson);
        VersionConfig config = parseVersionConfig(versionJson);
        FileUtils.writeTextToFile(FileUtils.getPrivateLocalFile(config.listDataLocalPath), listDataJson);
    }

    /**
     * Synchronous version of the StateEnd fallback for callers outside the flow. Unlike StateEnd,
     * it also reloads when the loaded list data is empty.
     */
    public void loadLatestVerConfigsAndListConfigForSafe() {
        if (versionConfig == null) {
            String content = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(versionFileName));
            if (!TextUtils.isEmpty(content)) {
                versionConfig = parseVersionConfig(content);
            }
        }

        if (versionConfig != null && (latestListConfig == null || TextUtils.isEmpty(latestListConfig.data))) {
            latestListConfig = new ListConfig();

            String listDataStr = FileUtils.readTextFromFile(FileUtils.getPrivateLocalFile(getVersionConfig().listDataLocalPath));
            if (!TextUtils.isEmpty(listDataStr)) {
                try {
                    JSONObject rootObject = new JSONObject(listDataStr);
                    latestListConfig.data = rootObject.optString(ListConfig.FieldData, "");
                } catch (JSONException e) {
                    DebugLog.d(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Builds a VersionConfig from the version document, using the device language for localized
     * keys. Any JSONException discards the whole document and returns null: a missing required
     * key, an invalid list path or a malformed event. Events that fail the time zone, language or
     * country filters, or whose image path is outside the private folder, are left out.
     */
    private VersionConfig parseVersionConfig(String raw) {
        // location setting
        VersionConfig versionConfig = new VersionConfig();

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry().toUpperCase(Locale.US);

        // Java's Locale reports Hebrew and Indonesian with the legacy codes iw and in. They are
        // mapped to he and id, so keys such as "title.he" match.
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }

        TimeZone timeZone = TimeZone.getDefault();
        // Raw offset in seconds, without daylight saving. UTC+9 gives 32400, and an event's
        // timezone array must list 32400 exactly to match.
        int currentTimeZone = timeZone.getRawOffset() / 1000;

        try {
            JSONObject json = new JSONObject(raw);
            JsonWrapper r = new JsonWrapper(json, language);

            // parse list data
            JsonWrapper listDataObj = r.getJSONObject(VersionConfig.FieldListData);
            // getJSONObject throws when the key is missing, so a document without listdata fails
            // as a whole.
            if (listDataObj != null) {
                versionConfig.listDataUrl = listDataObj.optString(VersionConfig.FieldUrl, "");
                versionConfig.listDataHash = listDataObj.optString(VersionConfig.FieldChecksum, "");
                versionConfig.listDataLocalPath = listDataObj.optString(VersionConfig.FieldLocalPath, "");
                // A list path outside the private folder rejects the entire document, not only the
                // list.
                if (!TextUtils.isEmpty(versionConfig.listDataLocalPath) && !isInPrivateFolder(versionConfig.listDataLocalPath)) {
                    throw new JSONException("invalid localpath: " + versionConfig.listDataLocalPath);
                }
            }

            // parse app info
            JsonWrapper appInfoObj = r.getJSONObject(VersionConfig.FieldAppInfo);
            versionConfig.appInfoNotice = appInfoObj.optString(VersionConfig.FieldNotice, "");
            versionConfig.appInfoVer = appInfoObj.optDouble(VersionConfig.FieldVersion, -1.0);
            // force_update must be the integer 1; any other value, or no value, means the update
            // is optional.
            versionConfig.appInfoforceUpdate = appInfoObj.optInt(VersionConfig.FieldForceUpdate, 0) == 1 ? true : false;

            // Optional: without an event array, eventList stays null.
            JSONArray eventJsonArray = r.optJSONArray(VersionConfig.FieldEvent);
            versionConfig.eventList = null;
            if (eventJsonArray != null) {
                ArrayList<EventConfig> eventConfigList = new ArrayList<EventConfig>();

                for (int i = 0; i < eventJsonArray.length(); i++) {
                    JSONObject tmp = eventJsonArray.getJSONObject(i);
                    JsonWrapper eventJson = new JsonWrapper(tmp, language);
                    EventConfig newEvent = new EventConfig();

                    // An event is kept only if all three checks pass. A missing timezone or
                    // language array counts as a pass.
                    boolean timezoneOk = false, languageOk = false, countryOk = false;

                    // time zone check
                    {
                        JSONArray timezoneJson = eventJson.optJSONArray(EventConfig.FieldTimeZone);
                        if (timezoneJson != null) {
                            for (int idx = 0; idx < timezoneJson.length(); idx++) {
                                int timezoneValue = timezoneJson.getInt(idx);
                                if (timezoneValue == currentTimeZone) {
                                    timezoneOk = true;
                                    break;
                                }
                            }
                        } else {
                            timezoneOk = true;
                        }
                    }

                    // language check
                    {
                        JSONArray languageJson = eventJson.optJSONArray(EventConfig.FieldLanguage);
                        if (languageJson != null) {
                            for (int idx = 0; idx < languageJson.length(); idx++) {
                                String langValue = languageJson.getString(idx);
                                // Compared without regard to case against the mapped device
                                // language, so "KO" matches "ko".
                                if (langValue.compareToIgnoreCase(language) == 0) {
                                    languageOk = true;
                                    break;
                                }
                            }
                        } else {
                            languageOk = true;
                        }
                    }

                    // country check
                    if (isCountryAllowed(eventJson, country)) {
                        countryOk = true;
                    }

                    if (timezoneOk && languageOk && countryOk) {
                    } else {
                        continue;
                    }

                    EventConfig eventDst = new EventConfig();

                    // event_id, start_date and end_date are required, and a missing one fails the
                    // whole document. url defaults to empty.
                    eventDst.eventId = eventJson.getString(EventConfig.FieldEventId);
                    eventDst.startDate = eventJson.getString(EventConfig.FieldStartDate);
                    eventDst.endDate = eventJson.getString(EventConfig.FieldEndDate);
                    eventDst.url = eventJson.optString(EventConfig.FieldUrl, "");
                    eventDst.urlInApp = eventJson.optBoolean(EventConfig.FieldUrlInApp, false);
                    // Defaults used when there is no condition object: no scheme probe, and the
                    // paid state is ignored.
                    eventDst.conditionCheckScheme = null;
                    eventDst.conditionCheckSchemeInstalled = "not";
                    eventDst.conditionRunInstalledApp = false;
                    eventDst.conditionPaid = "both";

                    JsonWrapper conditionInfo = eventJson.optJSONObject(EventConfig.FieldCondition);
                    if (conditionInfo != null) {
                        eventDst.conditionCheckScheme = conditionInfo.optString(EventConfig.FieldCondition_CheckScheme, null);
                        eventDst.conditionCheckSchemeInstalled = conditionInfo.optString(EventConfig.FieldCondition_CheckSchemeInstalled, "not");
                        eventDst.conditionRunInstalledApp = conditionInfo.optBoolean(EventConfig.FieldCondition_RunInstalledApp, false);
                        eventDst.conditionPaid = conditionInfo.optString(EventConfig.FieldCondition_Paid, "both");
                    }

                    // The dialog and expose objects are required for every event.
                    JsonWrapper dialogInfo = eventJson.getJSONObject(EventConfig.FieldDialog);
                    String dialogType = dialogInfo.getString(EventConfig.FieldDialogType);

                    eventDst.dialog = new EventDialog();
                    // Any type other than "image", compared without regard to case, is treated as
                    // an alert.
                    if (dialogType.compareToIgnoreCase(EventConfig.FieldDialogTypeImage) == 0) {
                        eventDst.dialog.type = DialogType.Image;

                        JsonWrapper image = dialogInfo.getJSONObject("image");

                        eventDst.dialog.imageLocalPath = image.getString(VersionConfig.FieldLocalPath);
                        // A bad image path skips only this event, whereas a bad list path fails
                        // the whole document.
                        if (!isInPrivateFolder(eventDst.dialog.imageLocalPath)) {
                            DebugLog.d(TAG, "invalid localpath: " + eventDst.dialog.imageLocalPath);
                            continue;
                        }
                        eventDst.dialog.imageChecksum = image.getString(VersionConfig.FieldChecksum);
                        eventDst.dialog.imageUrl = image.getString(VersionConfig.FieldUrl);

                        // Rectangles are [x, y, width, height] arrays turned into edge form: [10,
                        // 20, 100, 50] becomes left 10, top 20, right 110, bottom 70. ok_rect is
                        // optional; close_rect is required.
                        JSONArray okRectJson = dialogInfo.optJSONArray(EventConfig.FieldDialogOkRect);
                        JSONArray closeRectJson = dialogInfo.getJSONArray(EventConfig.FieldDialogCloseRect);

                        if (okRectJson != null) {
                            eventDst.dialog.imageOk = new Rect(
                                    okRectJson.getInt(0), okRectJson.getInt(1),
                                    okRectJson.getInt(0) + okRectJson.getInt(2),
                                    okRectJson.getInt(1) + okRectJson.getInt(3)
                            );
                        }

                        eventDst.dialog.imageClose = new Rect(
                                closeRectJson.getInt(0), closeRectJson.getInt(1),
                                closeRectJson.getInt(0) + closeRectJson.getInt(2),
                                closeRectJson.getInt(1) + closeRectJson.getInt(3)
                        );

                    } else {
                        eventDst.dialog.type = DialogType.Alert;

                        eventDst.dialog.title = dialogInfo.getString(EventConfig.FieldTitle);
                        eventDst.dialog.message = dialogInfo.getString(EventConfig.FieldMessage);
                        eventDst.dialog.okBtn = dialogInfo.optString(EventConfig.FieldDialogOkBtn, "");
                        eventDst.dialog.closeBtn = dialogInfo.getString(EventConfig.FieldDialogCloseBtn);
                    }

                    JsonWrapper exposeInfo = eventJson.getJSONObject(EventConfig.FieldExpose);
                    String exposeTypeStr = exposeInfo.getString(EventConfig.FieldExposeType);

                    // Compared without regard to case. An unrecognised type leaves exposeType
                    // null.
                    if (exposeTypeStr.compareToIgnoreCase(EventConfig.FieldExposeTypePeriod) == 0) {
                        eventDst.exposeType = ExposeType.Period;
                    } else if (exposeTypeStr.compareToIgnoreCase(EventConfig.FieldExposeTypeTimes) == 0) {
                        eventDst.exposeType = ExposeType.Times;
                    } else if (exposeTypeStr.compareToIgnoreCase(EventConfig.FieldExposeTypeUntilOk) == 0) {
                        eventDst.exposeType = ExposeType.UntilOk;
                    }
                    // Hours for Period and the starting count for Times; the key is required for
                    // every event.
                    eventDst.exposeValue = exposeInfo.getInt(EventConfig.FieldExposeValue);
                    eventConfigList.add(eventDst);
                }

                versionConfig.eventList = eventConfigList;
            }
        } catch (JSONException e) {
            versionConfig = null;
        }

        return versionConfig;
    }

    /**
     * The restricted list is checked first and wins. Then an allowed list, if present, must
     * contain the country, and an empty allowed list rejects every country. Without a condition
     * object or either list, every country passes. Entries are uppercased to match the uppercased
     * device country.
     */
    private boolean isCountryAllowed(JsonWrapper eventJson, String country) throws JSONException {

        JsonWrapper conditionJson = eventJson.optJSONObject(EventConfig.FieldCondition);
        if (conditionJson != null) {
            // check if the country is in restricted country.
            {
                JSONArray countryJson = conditionJson.optJSONArray(EventConfig.FieldCondition_RestrictedCountry);
                if (countryJson != null && countryJson.length() != 0) {
                    List<String> countries = new ArrayList<>();
                    for (int idx = 0; idx < countryJson.length(); idx++) {
                        String str = countryJson.getString(idx).toUpperCase(Locale.US);
                        countries.add(str);
                    }

                    if (countries.contains(country)) {
                        return false;
                    }
                }
            }

            // check if the country is in allowed country.
            {
                JSONArray countryJson = conditionJson.optJSONArray(EventConfig.FieldCondition_AllowedCountry);
                if (countryJson != null) {
                    if (countryJson.length() == 0) {
                        return false;
                    }

                    List<String> countries = new ArrayList<>();
                    for (int idx = 0; idx < countryJson.length(); idx++) {
                        String str = countryJson.getString(idx).toUpperCase(Locale.US);
                        countries.add(str);
                    }

                    return countries.contains(country);
                }
            }
        }

        return true;
    }

    /**
     * Finds the event named by the linked-popup properties. The stored expiry defaults to "0", so
     * an id saved without an expiry is cleared on the first check; an unparsable expiry means it
     * never expires. Matching is by prefix and the first event whose id starts with the stored
     * value wins. A match clears the properties, so it shows only once.
     */
    private EventConfig getLinkedPopupEvent(long now) {
        // check linked popup
        final String linkedEventId = AppProperties.getAppProperty(getApplication(), APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "").trim();

        // there is no linked popup event id
        if (TextUtils.isEmpty(linkedEventId)) {
            return null;
        }

        // check expired time
        final String expiredTimeStr = AppProperties.getAppProperty(getApplication(), APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0").trim();
        long expiredTime = Long.MAX_VALUE;
        try {
            expiredTime = Long.parseLong(expiredTimeStr);
        } catch (NumberFormatException e) {
            DebugLog.e(TAG, "", e);
        }

        // now is in milliseconds, so the stored expiry must be in milliseconds too.
        if (now > expiredTime) {
            LinkedPopupEvent.clearLinkedPopupProperties();
            return null;
        }

        // check first, if there is linked event id.
        ArrayList<EventConfig> eventList = versionConfig.eventList;
        // Only events that passed the parse-time filters are searched.
        int count = eventList.size();

        for (int i = 0; i < count; i++) {
            EventConfig eventConfig = eventList.get(i);
            if (eventConfig == null || eventConfig.eventId == null || !eventConfig.eventId.startsWith(linkedEventId)) {
                continue;
            }

            // linked event found, clear the stored linked popup properties
            LinkedPopupEvent.clearLinkedPopupProperties();

            return new LinkedPopupEvent(eventConfig);
        }

        return null;
    }

    /**
     * Returns the first event, in document order, that isAvailable accepts, or null if none does.
     * A pending linked popup replaces the whole list and forces the show, so it takes precedence
     * over every other event. Requires a loaded version config.
     */
    public EventConfig getEventToShow(boolean forcedShow) {
        long now = System.currentTimeMillis();
        ArrayList<EventConfig> eventList = versionConfig.eventList;

        {
            // check linked popup
            EventConfig linked = getLinkedPopupEvent(now);
            if (linked != null) {
                eventList = new ArrayList<>(1);
                eventList.add(linked);
                forcedShow = true;
            }
        }

        int count = eventList.size();
        for (int i = 0; i < count; i++) {
            EventConfig eventConfig = eventList.get(i);

            if (eventConfig.isAvailable(now, forcedShow) == false) {
                continue;
            }

            return eventConfig;
        }
        return null;
    }

    public static String addReferrerToUrl(Context inContext, final String inUrl, EventConfig inEventConfig) {
        String url = inUrl;
        if ((url.contains("referrer=") == false) && url.startsWith("market://details?id=")) {
            MarketLauncher.MarketReferrer referrer = new MarketLauncher.MarketReferrer();
            referrer.utmSource = MarketLauncher.MarketReferrer.getUtmSourceFromPackageName(inContext);
            referrer.utmMedium = "evtpopup";
            referrer.utmCampaign = inEventConfig.eventId;

            String referrerValue = MarketLauncher.MarketReferrer.getAsReferrerValue(inContext, referrer);
            url += "&referrer=" + Uri.encode(referrerValue);
        }

        return url;
    }

    public boolean checkEvents() {
        return checkEvents(null);
    }

    public boolean checkEvents(ViewGroup dialogParentLayout) {
        return checkEventsInternal(dialogParentLayout, false);
    }

    /**
     * Closes any previous overlay and lets a custom listener take over. Otherwise it shows the
     * chosen event as an AlertDialog, or as a full-screen overlay on dialogParentLayout, which
     * defaults to the window's root view. Returns true when something was shown and history
     * recorded. Returns false when there is no config, no events, no eligible event, or no image
     * file.
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean checkEventsInternal(ViewGroup dialogParentLayout, boolean forcedShow) {
        if (versionConfig == null) {
            return false;
        }

        if (versionConfig.eventList == null) {
            return false;
        }

        // set default popup parent
        if (dialogParentLayout == null) {
            dialogParentLayout = (ViewGroup) getParentActivity().getWindow().getDecorView().getRootView();
        }

        // if event dialog is already shown, close it first.
        hideEventDialog(dialogParentLayout);

        if (customCheckEventListener != null) {
            try {
                CustomCheckEventData customCheckEventData = new CustomCheckEventData();
                customCheckEventData.inActivity = getParentActivity();
                customCheckEventData.inRootLayout = dialogParentLayout;

                customCheckEventListener.onCustomCheckEvent(customCheckEventData);

                // A listener that sets outSkipSSPatcherEvent replaces the built-in popup and
                // supplies the return value. If the listener throws, the error is logged and the
                // built-in check proceeds.
                if (customCheckEventData.outSkipSSPatcherEvent) {
                    return customCheckEventData.outCheckEventReturnValueIfSkipped;
                }
            } catch (Throwable e) {
                DebugLog.e(TAG, "", e);
            }
        }

        final EventConfig eventConfigShown = getEventToShow(forcedShow);
        final long now = System.currentTimeMillis();

        if (eventConfigShown == null || eventConfigShown.isAvailable(now, forcedShow) == false) {
            return false;
        }

        if (eventConfigShown.dialog.type == DialogType.Alert) {
            // Show open url dialog
            Dialog dlg = createTextPopupDialog(eventConfigShown);
            dlg.show();
        } else {
            final ImagePopupView imagePopupView = createImagePopupView(eventConfigShown);
            if (imagePopupView == null) {
                return false;
            }

            final ViewGroup rootlayout = dialogParentLayout;

            // The OK and close areas each report to the event, remove the overlay and notify the
            // closed listener; OK then opens the event url with a referrer added. Without an
            // ok_rect the image has only the close area.
            if (eventConfigShown.dialog.imageOk != null) {
                final String url = eventConfigShown.url;
                imagePopupView.addClickArea(eventConfigShown.dialog.imageOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventConfigShown.onClickOk();
                        hideEventDialog(rootlayout);

                        if (getEventPopupClosedListener() != null) {
                            getEventPopupClosedListener().onClosed(true);
                        }

                        String openUrl = addReferrerToUrl(getApplication(), url, eventConfigShown);
                        openUrl(openUrl);
                    }
                });
            }

            if (eventConfigShown.dialog.imageClose != null) {
                imagePopupView.addClickArea(eventConfigShown.dialog.imageClose, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventConfigShown.onClose();
                        hideEventDialog(rootlayout);

                        if (getEventPopupClosedListener() != null) {
                            getEventPopupClosedListener().onClosed(false);
                        }
                    }
                });
            }

            Activity activity = getParentActivity();

            // The previously focused view is saved as the overlay's tag, and hideEventDialog
            // focuses it again.
            View oldFocus = activity.getCurrentFocus();

            eventDialogLayout = new RelativeLayout(getParentActivity());
            // Alpha 175 of 255, about 69% opaque black, dims the screen behind the image.
            eventDialogLayout.setBackgroundColor(Color.argb(175, 0, 0, 0));

            // The cast requires the popup view to carry RelativeLayout.LayoutParams.
            // CENTER_IN_PARENT then centres it in the overlay.
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imagePopupView.getLayoutParams();
            layout.addRule(RelativeLayout.CENTER_IN_PARENT);
            eventDialogLayout.addView(imagePopupView, layout);

            RelativeLayout.LayoutParams fullScreen = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Added last, so it covers the existing views of the root layout.
            rootlayout.addView(eventDialogLayout, fullScreen);

            // Set focus on current dialog.
            eventDialogLayout.setFocusableInTouchMode(true);
            // Taking focus lets the overlay receive the back key through the key listener below.
            eventDialogLayout.setFocusable(true);
            eventDialogLayout.requestFocus();
            eventDialogLayout.setTag(oldFocus);

            // consume clicks so they do not reach the views below
            eventDialogLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            eventDialogLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed on both down and up so it does not reach the activity, but
                    // the close runs only once, on ACTION_UP.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // close dialog also
                            eventConfigShown.onClose();
                            hideEventDialog(rootlayout);

                            if (getEventPopupClosedListener() != null) {
                                getEventPopupClosedListener().onClosed(false);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        {
            // Record event history
            eventConfigShown.onShow();
        }

        return true;
    }

    private RelativeLayout eventDialogLayout = null;

    /**
     * Restores the saved focus, hides and empties the overlay, and detaches it from its actual
     * parent, falling back to the given layout. With no overlay shown, it only clears the field.
     */
    public void hideEventDialog(ViewGroup dialogParentLayout) {
        if (eventDialogLayout != null) {
            Object data = eventDialogLayout.getTag();
            if (data != null && data instanceof View) {
                View oldFocusView = (View) data;
                try {
                    oldFocusView.requestFocus();
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                }
            }
            eventDialogLayout.setVisibility(View.GONE);
            eventDialogLayout.removeAllViews();
            ViewGroup parent = (ViewGroup) eventDialogLayout.getParent();
            if (parent != null) {
                parent.removeView(eventDialogLayout);
            } else {
                dialogParentLayout.removeView(eventDialogLayout);
            }
        }
        eventDialogLayout = null;
    }

    /**
     * Returns null when the cached image file is missing or decoding throws, and
     * checkEventsInternal then shows nothing. The file comes from the download step.
     */
    public ImagePopupView createImagePopupView(EventConfig eventConfig) {
        File imagefile = FileUtils.getPrivateLocalFile(eventConfig.dialog.imageLocalPath);
        if (!imagefile.exists()) {
            return null;
        }

        // create bitmap image.
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(imagefile.getAbsolutePath());
        } catch (Throwable e) {
            DebugLog.e(TAG, "", e);
            return null;
        }

        return new ImagePopupView(getParentActivity(), bitmap);
    }

    /**
     * Buttons are added only when their labels are non-empty. Dismissing with back or an outside
     * touch goes through the cancel listener and counts as a close. OK opens the event url with a
     * referrer added.
     */
    public Dialog createTextPopupDialog(final EventConfig eventConfig) {

        final String url = eventConfig.url;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);
        dlgBuilder.setMessage(eventConfig.dialog.message);
        dlgBuilder.setTitle(eventConfig.dialog.title);

        if (!TextUtils.isEmpty(eventConfig.dialog.okBtn)) {
            dlgBuilder.setPositiveButton(eventConfig.dialog.okBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    eventConfig.onClickOk();

                    if (getEventPopupClosedListener() != null) {
                        getEventPopupClosedListener().onClosed(true);
                    }

                    String openUrl = addReferrerToUrl(getApplication(), url, eventConfig);
                    openUrl(openUrl);
                }
            });
        }

        if (!TextUtils.isEmpty(eventConfig.dialog.closeBtn)) {
            dlgBuilder.setNegativeButton(eventConfig.dialog.closeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DebugLog.d(TAG, "close");
                    eventConfig.onClose();

                    if (getEventPopupClosedListener() != null) {
                        getEventPopupClosedListener().onClosed(false);
                    }
                }
            });
        }

        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DebugLog.d(TAG, "cancel");
                eventConfig.onClose();

                if (getEventPopupClosedListener() != null) {
                    getEventPopupClosedListener().onClosed(false);
                }
            }
        });

        return dlgBuilder.create();
    }

    private EventPopupClosedListener getEventPopupClosedListener() {
        return eventPopupClosedListener;
    }

    public DownloadList getDownloadList() {
        return downloadList;
    }

    private PatchCompleteListener getPatchCompleteListener() {
        return this.patchCompleteListener;
    }

    private FirstTimeListener getFirstTimeListener() {
        return this.firstTimeListener;
    }

    private DownloadStatusListener getDownloadStatusListener() {
        return this.downloadStatusListener;
    }

    private CheckToBeUpdatedFileListener getCheckToBeUpdatedFileListener() {
        return this.checkToBeUpdatedFileListener;
    }

    private CheckToBeUpdatedFileByGLThreadListener getCheckToBeUpdatedFileByGLThreadListener() {
        return this.checkToBeUpdatedFileByGLThreadListener;
    }

    private UnityCheckListener getUnityCheckListener() {
        return this.unityCheckListener;
    }

    private boolean isUnityMode() {
        return this.unityMode;
    }

    private boolean isShowSplashWindow() {
        return this.showSplashWindow;
    }

    private SplashWindowType getSplashWindowType() {
        return splashWindowType;
    }

    private boolean isStartableWithoutVersionInfo() {
        return this.startableWithoutVersionInfo;
    }

    private boolean isProcessDefaultOnPatchComplete() {
        return this.processDefaultOnPatchComplete;
    }

    private boolean isBoostDownloadMode() {
        return this.boostDownloadMode;
    }

    private boolean isChecksumEnabled() {
        return this.checksumEnabled;
    }

    public boolean isShownPopup() {
        return this.shownPopup;
    }

    /**
     * Continuation for the GL-thread listener. After that listener fills the download list, this
     * queues the event images and starts the file download step, as the plain DiffList path does.
     * Requires a loaded version config.
     */
    public void resumeOnCheckToBeUpdatedFileByGLThread() {
        ArrayList<EventConfig> eventList = versionConfig.eventList;
        if (eventList != null) {
            for (EventConfig event : eventList) {
                if (event.dialog.type == DialogType.Image) {
                    if (event.dialog.imageUrl != null && event.dialog.imageLocalPath != null && event.dialog.imageChecksum != null) {
                        downloadList.addDownloadElement(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
                    }
                }
            }
        }
        commandDispatcher(State.StateCheckFileAndDownload);
    }

    public final VersionConfig getVersionConfig() {
        return versionConfig;
    }

    private ListConfig getPrevListConfig() {
        return prevListConfig;
    }

    private void setPrevListConfig(ListConfig config) {
        prevListConfig = config;
    }

    /**
     * Public read access to the latest list data, which is null until the flow or
     * loadLatestVerConfigsAndListConfigForSafe sets it.
     */
    public final ListConfig getListConfig() {
        return latestListConfig;
    }

    private ListConfig getLatestListConfig() {
        return latestListConfig;
    }

    private void setLatestListConfig(ListConfig config) {
        latestListConfig = config;
    }

    private void setVersionConfig(VersionConfig config) {
        versionConfig = config;
    }

    private void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    /**
     * Switches the splash message to the updating text and shows current of max. Has no effect for
     * the spinner type or when no dialog exists.
     */
    private void updateProgress(final int current, final int max) {
        if (progressDialog != null) {
            if (splashWindowType == SplashWindowType.ProgressBarType) {
                String message = getApplication().getString(ResourceIds.StringRes.sspatcher_patcher_updating_now);
                progressDialog.setMessage(message);
                progressDialog.setMax(max);
                progressDialog.setProgress(current);
            }
        }
    }

    private double getVersionNumber() {
        return versionNumber;
    }

    public void setOnCustomCheckEventListener(CustomCheckEventListener listener) {
        customCheckEventListener = listener;
    }

    public void setOnEventPopupClosedListener(EventPopupClosedListener listener) {
        eventPopupClosedListener = listener;
    }

    public void setOnCheckToBeUpdatedFileListener(CheckToBeUpdatedFileListener listener) {
        this.checkToBeUpdatedFileListener = listener;
    }

    public void setOnCheckToBeUpdatedFileByGLThreadListener(CheckToBeUpdatedFileByGLThreadListener listener) {
        this.checkToBeUpdatedFileByGLThreadListener = listener;
    }

    public void setOnPatchCompleteListener(PatchCompleteListener listener) {
        this.patchCompleteListener = listener;
    }

    public void setOnFirstTimeAppInstallListener(FirstTimeListener listener) {
        this.firstTimeListener = listener;
    }

    public void setOnDownloadStatusListener(DownloadStatusListener listener) {
        this.downloadStatusListener = listener;
    }

    public void setOnCheckToBeUpdatedFileUnityListener(UnityCheckListener listener) {
        this.unityCheckListener = listener;
    }

    public void setShowSplashWindow(Boolean showSplashWindow) {
        this.showSplashWindow = showSplashWindow;
    }

    public void setSplashWindowType(SplashWindowType type) {
        this.splashWindowType = type;
    }

    public void setStartableWithoutVersionInfo(boolean startableWithoutVersionInfo) {
        this.startableWithoutVersionInfo = startableWithoutVersionInfo;
    }

    public void setProcessDefaultOnPatchComplete(boolean processDefaultOnPatchComplete) {
        this.processDefaultOnPatchComplete = processDefaultOnPatchComplete;
    }

    public void setBoostDownloadMode(boolean boostDownloadMode) {
        this.boostDownloadMode = boostDownloadMode;
    }

    public void setUnityMode(boolean unityMode) {
        this.unityMode = unityMode;
    }

    public void setKidsForFamilyMode(boolean set) {
        kidsForFamilyMode = set;
    }

    public boolean isKidsForFamilyMode() {
        return kidsForFamilyMode;
    }

    /**
     * Preconditions: setApplication has run and a version url is set. The new DownloadList must
     * exist before the DiffList step uses it, and the first-launch time must be loaded before any
     * family-mode check in isAvailable.
     */
    public void startPatch() {
        if (this.getApplication() == null) {
            DebugLog.d(TAG, "application not set");
            return;
        } else if (this.getVersionUrl() == null) {
            DebugLog.d(TAG, "url not set");
            return;
        }

        // test code start
        if (ActivationState.isActivated(getApplication())) {
            Toast.makeText(getApplication(), "TestMode Activated", Toast.LENGTH_SHORT).show();
        }
        // test code end

        shownPopup = false;
        downloadList = new DownloadList();
        startTimeMillis = System.currentTimeMillis();
        initFirstLaunchedTime();

        commandDispatcher(State.StateBegin);
    }


    /**
     * Stored once per install. If the flag preference exists, the time is backdated 24 hours
     * (86,400,000 ms), which already exceeds the 6-hour family-mode window in isAvailable.
     */
    private void initFirstLaunchedTime() {
        SharedPreferences preferences = getPreferences();
        if (!preferences.contains(firstLaunchedTimeKey)) {
            firstLaunchedTimeMillis = System.currentTimeMillis();

            // if skipped first check event, set firstLaunchedTime as yesterday.
            if (preferences.contains("flag_skipped_first_check_event")) {
                firstLaunchedTimeMillis -= 1000 * 60 * 60 * 24;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(firstLaunchedTimeKey, firstLaunchedTimeMillis);
            editor.apply();
        } else {
            firstLaunchedTimeMillis = preferences.getLong(firstLaunchedTimeKey, System.currentTimeMillis());
        }
    }

    /**
     * Resolves the store from cmsId. The three markets listed get the package name, and any other
     * market gets variant. A null market or a failed launch is logged as
     * update_method_unsupported.
     */
    public void moveToAppStore() {
        boolean success;
        String p = getApplication().getPackageName();
        MarketLauncher.Market letter = MarketLauncher.findMarketFromCMSID(cmsId);
        if (letter == null) {
            Log.e(TAG, "moveToAppStore findMarketFromCMSID return null");
            success = false;
        } else {
            switch (letter) {
                case GOOGLEPLAY:
                case SAMSUNG:
                case AMAZON:
                    success = MarketLauncher.launchMarket(getApplication(), letter, p, true, false);
                    break;
                default:
                    success = MarketLauncher.launchMarket(getApplication(), letter, variant, true, false);
                    break;
            }
        }
        if (!success) {
            WebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported");
        }
    }

    /**
     * Compares app and server versions as truncated thousandths (1.05 gives 1050, 1.1 gives 1100).
     * A forced update, or a list url with no list loaded, shows a dialog whose dismissal kills the
     * process, and the method returns false. An optional update shows an update-or-cancel dialog
     * and returns true, so the caller carries on while it is open.
     */
    public boolean processDefaultOnPatchComplete(final Activity activity) {
        if (versionConfig != null) {
            int apkVersion = (int) (getVersionNumber() * 1000);
            int serverVersion = (int) (versionConfig.appInfoVer * 1000);
            if ((apkVersion < serverVersion) &&
                    (versionConfig.appInfoforceUpdate == true || (!TextUtils.isEmpty(versionConfig.listDataUrl) && latestListConfig == null))) {
                AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(ResourceIds.StringRes.sspatcher_notice_dlg_title)
                        .setMessage(versionConfig.appInfoNotice)
                        .setPositiveButton(ResourceIds.StringRes.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebLog.inst().addEventLog("patcher_update", "button", "ok");
                                moveToAppStore();
                            }
                        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                WebLog.inst().addEventLog("patcher_update", "button", "cancel");
                            }
                        }).create();

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestKillProcess(activity);
                    }
                });

                dlg.show();
                shownPopup = true;
                return false;
            } else if ((apkVersion < serverVersion) &&
                    (versionConfig.appInfoforceUpdate == false)) {
                new AlertDialog.Builder(activity).setTitle(ResourceIds.StringRes.sspatcher_notice_dlg_title)
                        .setMessage(versionConfig.appInfoNotice)
                        .setPositiveButton(ResourceIds.StringRes.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebLog.inst().addEventLog("patcher_update", "button", "ok");
                                moveToAppStore();
                            }
                        }).setNegativeButton(ResourceIds.StringRes.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebLog.inst().addEventLog("patcher_update", "button", "cancel");
                    }
                }).setCancelable(true).show();
                shownPopup = false;
            }
        }

        return true;
    }

    /**
     * Passed to CustomCheckEventListener. The in fields give the activity and the overlay parent.
     * The out fields let the listener replace the built-in popup and choose what checkEvents
     * returns.
     */
    public static class CustomCheckEventData {
        public boolean outSkipSSPatcherEvent = false;
        public boolean outCheckEventReturnValueIfSkipped = true;
        public Activity inActivity;
        public ViewGroup inRootLayout;
    }

    public interface CustomCheckEventListener {
        void onCustomCheckEvent(CustomCheckEventData eventData);
    }

    /**
     * positive is true only for the OK action; close, back and cancel pass false.
     */
    public interface EventPopupClosedListener {
        void onClosed(boolean positive);
    }

    /**
     * Receives the new list data, then the old. The flow ignores the returned value.
     */
    public interface UnityCheckListener {
        boolean onCheck(String newListData, String oldListData);
    }

    /**
     * Must fill the given DownloadList and then call resumeOnCheckToBeUpdatedFileByGLThread, since
     * the DiffList step does not continue on this path. The return value is ignored.
     */
    public interface CheckToBeUpdatedFileByGLThreadListener {
        boolean onCheck(String newListData, String oldListData, DownloadList downloadList);
    }

    /**
     * Fills the given DownloadList from the new and old list data. The DiffList step continues on
     * its own afterwards and ignores the return value.
     */
    public interface CheckToBeUpdatedFileListener {
        Boolean onCheck(String newListData, String oldListData, DownloadList downloadList);
    }

    public interface PatchCompleteListener {
        void onComplete();
    }

    public interface FirstTimeListener {
        void onFirstTime();
    }

    /**
     * Receives the count of files finished or skipped and the total, starting with 0 of the total.
     */
    public interface DownloadStatusListener {
        void onDownloadStatus(int current, int total);
    }

    /**
     * deleteLocalFileIfInvalid lets ListDownloadTask delete a cached file whose MD5 does not match
     * before downloading it again.
     */
    public class DownloadElement {
        public String url = "";
        public String hash = "";
        public String localPath = "";
        public Boolean deleteLocalFileIfInvalid = true;
    }

    /**
     * Work list for one patch pass. list holds the files to fetch, listDelete holds local paths to
     * remove first, and downloadCnt counts files finished or skipped; it is compared with
     * list.size() to detect the end.
     */
    public class DownloadList {
        public int downloadCnt = 0;
        public ArrayList<DownloadElement> list = new ArrayList<DownloadElement>();
        public ArrayList<String> listDelete = new ArrayList<String>();

        public HashSet<String> download_url_localpath_set = new HashSet<>();

        /**
         * An empty localPath falls back to the url. Paths outside the private folder are dropped.
         * The same url-and-path pair added twice is kept once, as when two events share an image.
         */
        public void addDownloadElement(String url, String hash, String localPath, Boolean deleteLocalFileIfInvalid) {
            if (TextUtils.isEmpty(localPath)) {
                localPath = url;
            }

            if (!isInPrivateFolder(localPath)) {
                DebugLog.d(TAG, "invalid localpath: " + localPath);
                return;
            }

            String key = url + localPath;
            if (download_url_localpath_set.contains(key)) {
                return;
            }
            download_url_localpath_set.add(key);

            DownloadElement newDl = new DownloadElement();
            newDl.url = url;
            newDl.hash = hash;
            newDl.localPath = localPath;
            newDl.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid;
            list.add(newDl);
        }

        /**
         * Accepts only private-folder paths. ListDownloadTask deletes them before any download
         * starts.
         */
        public void addRemoveElement(String localpath) {
            if (!isInPrivateFolder(localpath)) {
                DebugLog.d(TAG, "invalid localpath: " + localpath);
                return;
            }
            listDelete.add(localpath);
        }
    }

}
