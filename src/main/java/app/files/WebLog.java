/*
 * Queues JSON event records in a local SQLite table and uploads them in batches, along with device
 * and app attributes captured once by setDefaultInfo. addLog only buffers an INSERT statement in
 * memory. sendLogToServer first writes that buffer to the database. Then, if no batch is in flight
 * and enough rows wait, it marks up to 50 of the oldest rows 'sending' and posts them on a
 * single-thread executor, which deletes them on success or returns them to 'queueing'. Until
 * setDefaultInfo runs, nothing reaches the database. A separate TTS timer sums speaking time into
 * "tts" events.
 */
package app.files;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLog {
    public static final String LOG_TAG = "ssweblog";

    /**
     * Singleton returned by inst(). The upload callback locks on inst(), so that lock only
     * excludes the synchronized methods when they are called on this same object.
     */
    public static WebLog instance = null;

    public static String pendingTableContent = null;

    public static WebLog inst() {
        if (instance == null) {
            instance = new WebLog();
        }
        return instance;
    }

    /**
     * Static buffer of ready-made INSERT statements, shared by every instance. addLog appends to
     * it, and processPendingLogs drains it, keeping only the statements that failed.
     */
    public static List<String> pendingLogs = new ArrayList<>();

    public Application application = null;

    public String cmsId = "";
    public String appId = "";
    public String serverUrl = "http://weblog.example/q.php";
    /**
     * Minimum number of rows that must be fetched before a batch is sent. A value of 0 stops
     * uploads entirely.
     */
    public int actionLogCntPerOnce = 1;
    public String appVer = "";
    public WebLogDbHelper webLogDbHelper = null;
    public String udid = "";
    public String lang = "";
    public String timeZone = "";
    public String os = "";
    public String osVer = "";
    public String device = "";
    public String deviceModel = "";
    public String variant = "";
    public String country = "";
    public boolean hasVariant = false;

    /**
     * Filled from the fields by setDefaultInfo. A later setAppVer changes appVer but not
     * appInfo.appVer.
     */
    public AppInfo appInfo = new AppInfo();

    public synchronized void setDefaultInfo(Application app, String cmsId, String appId) {
        setDefaultInfo(app, cmsId, appId, null);
    }

    /**
     * Captures identity values and creates the database helper, which sendLogToServer needs before
     * it does anything. A non-empty variantOpt is used as given. Otherwise the variant comes from
     * screen size: "galtab" when isPad holds, else "gals".
     */
    public synchronized void setDefaultInfo(Application app, String cmsId, String appId, String variantOpt) {
        application = app;

        this.cmsId = cmsId;
        this.appId = appId;
        appVer = getVersionName(application);
        AppContext.initialize(application);
        webLogDbHelper = new WebLogDbHelper(application);
        udid = DeviceIdentifier.getSSUDID(app);

        Locale locale = Locale.getDefault();
        lang = locale.getLanguage().toLowerCase(Locale.US);
        if ("iw".equals(lang)) {
            lang = "he";   // fix hebrew
        } else if ("in".equals(lang)) {
            lang = "id";   // fix indonesian
        }
        country = locale.getCountry().toLowerCase(Locale.US);
        // The raw offset is in milliseconds and leaves out daylight saving. For UTC+9 it is
        // 32400000, stored as "32400".
        timeZone = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        os = "android";
        osVer = String.valueOf(android.os.Build.VERSION.RELEASE);
        device = Build.DEVICE;
        deviceModel = android.os.Build.MODEL;

        if (variantOpt != null && !variantOpt.equals("")) {
            variant = variantOpt;
        } else {
            String v = (isPad(application) ? "galtab" : "gals");
            // Only a repeat call with an earlier non-empty variant can trigger this warning.
            if (variant != null && !variant.equals("") && !variant.equals(v)) {
                DebugLog.warn(LOG_TAG, String.format("Previous Variant is %s and new Variant is %s. Check it!", variant, v));
            }
            variant = v;
        }

        appInfo.appVer = appVer;
        appInfo.countryCode = country;
        appInfo.langCode = lang;
        appInfo.os = os;
        appInfo.osVer = osVer;
        appInfo.timeZone = timeZone;
        appInfo.device = device;
        appInfo.deviceModel = deviceModel;
    }

    public synchronized void setActionLogCntPerOnce(int count) {
        this.actionLogCntPerOnce = count;

        // Tries a send right away, so a lowered threshold can take effect without waiting for the
        // next addLog.
        sendLogToServer();
    }

    public synchronized void setServerUrl(String url) {
        serverUrl = url;
    }

    public synchronized void setAppVer(String name) {
        appVer = name;
    }

    /**
     * Stays true from the moment rows are chosen for a batch until that batch's result is written,
     * so batches never overlap. Every exit path resets it.
     */
    public boolean sending = false;

    public synchronized void addLog(String jsonString) {
        // escape single quotes so the data stays inside the SQL string literal
        String escaped = jsonString == null ? null : jsonString.replace("'", "''");
        // The statement is not run here. processPendingLogs executes it later inside
        // sendLogToServer, so logs added before setDefaultInfo wait in memory.
        String query = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
                WebLogDbHelper.getTableName(), escaped);

        pendingLogs.add(query);

        sendLogToServer();
    }

    /**
     * Queues the "ubid" event at most once per install. The preference flag is set as soon as the
     * event is queued, not once it is uploaded.
     */
    public synchronized void sendUBID() {
        SharedPreferences pref = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE);
        boolean sent_ubid = pref.getBoolean("sent_ubid", false);
        if (sent_ubid == false) {
            addEventLog("ubid");

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("sent_ubid", true);
            editor.apply();
        }
    }

    /**
     * Opens and closes the writable database for each statement. Statements that throw are kept in
     * their original order for the next call.
     */
    public synchronized void processPendingLogs() {
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < pendingLogs.size(); i++) {
            String query = pendingLogs.get(i);
            DebugLog.debug(LOG_TAG, String.format("insert :%s", query));

            SQLiteDatabase db = null;
            try {
                db = webLogDbHelper.getWritableDatabase();
                db.execSQL(query);

            } catch (SQLiteException ex) {
                failed.add(query);

                DebugLog.debug(LOG_TAG, String.format("addLog - SQLiteException : %s", ex.getMessage()));
            } catch (Exception ex) {
                failed.add(query);

                DebugLog.debug(LOG_TAG, String.format("addLog - Exception : %s", ex.getMessage()));
            } finally {
                if (db != null) db.close();
            }
        }

        // Clearing and then re-adding leaves only the failed statements in the buffer.
        pendingLogs.clear();

        pendingLogs.addAll(failed);
    }

    public ThreadPoolExecutor executor = new OneThreadExecutor("SSWebLog");
    public OkHttpClient httpClient = HttpClientHolder.getSharedHttpClient();

    /**
     * Called after every addLog and after threshold changes. It flushes the buffer, then starts a
     * batch only when all three conditions below hold.
     */
    public synchronized void sendLogToServer() {
        if (webLogDbHelper == null)
            return;

        processPendingLogs();

        boolean isNetworkAvailable = CmsConfig.isNetworkAvailable(application);

        if (actionLogCntPerOnce != 0 && isNetworkAvailable && !sending) {
            sending = true;
            // Reads the oldest rows by rowid, at most 50 per batch, whatever their _status.
            String fetchQuery = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", WebLogDbHelper.getTableName());
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = webLogDbHelper.getReadableDatabase();
                c = db.rawQuery(fetchQuery, null);

                // With a threshold of 5 and 3 rows waiting, nothing is sent: the flag is cleared
                // and the rows wait for a later call.
                if (c.getCount() >= actionLogCntPerOnce) {
                    c.moveToFirst();

                    try {
                        final JSONObject payload = new JSONObject();
                        payload.putOpt("id", udid);
                        payload.putOpt("cms_id", cmsId);
                        payload.putOpt("app_id", appId);
                        payload.putOpt("lang", lang);
                        payload.putOpt("timezone", timeZone);
                        payload.putOpt("os", os);
                        payload.putOpt("device", device);
                        payload.putOpt("model", deviceModel);
                        payload.putOpt("os_ver", osVer);
                        payload.putOpt("app_ver", appVer);
                        payload.putOpt("country", country);
                        payload.putOpt("variant", variant);

                        JSONArray array = new JSONArray();

                        // The rowids of the first and last fetched rows bound the range that the
                        // updates and the delete below act on.
                        int startRowId = 0;
                        int endRowId = 0;
                        for (int i = 0; i < c.getCount(); i++) {
                            String data = c.getString(1);

                            if (i == 0) {
                                startRowId = c.getInt(0);
                            }
                            if (i == c.getCount() - 1) {
                                endRowId = c.getInt(0);
                            }

                            // Each _data value must parse as a JSON object. If one fails,
                            // JSONException abandons the whole batch before any row is marked.
                            array.put(new JSONObject(data));

                            c.moveToNext();
                        }

                        payload.putOpt("log", array);

                        final int startId = startRowId;
                        final int endId = endRowId;

                        // Marks the batch before the request is queued, and the callback later
                        // rewrites exactly this rowid range.
                        String query = String.format(Locale.US, "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d", WebLogDbHelper.getTableName(), startId, endId);
                        SQLiteDatabase writableDb = webLogDbHelper.getWritableDatabase();
                        writableDb.execSQL(query);
                        writableDb.close();

                        final String payloadStr = payload.toString();
                        // The network call runs on the single-thread executor, so this
                        // synchronized method returns without waiting on it.
                        new SsAsyncTask.SimpleTask() {
                            @Override
                            public void runInBackground() {
                                FormBody params = new FormBody.Builder()
                                        .add("data", payloadStr)
                                        .build();

                                Request httpReq = new Request.Builder().url(serverUrl)
                                        .post(params)
                                        .build();
                                boolean success = false;
                                // Try-with-resources closes the response. Any throwable, like a
                                // non-2xx status, counts as failure.
                                try (Response response = httpClient.newCall(httpReq).execute()) {
                                    success = response.isSuccessful();
                                } catch (Throwable th) {
                                    DebugLog.error(LOG_TAG, "", th);
                                }

                                // By default the rows go back to 'queueing' for a later retry.
                                // They are deleted only when the server answered successfully.
                                String query = String.format(Locale.US, "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d", WebLogDbHelper.getTableName(), startId, endId);
                                if (success) {
                                    query = String.format(Locale.US, "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d", WebLogDbHelper.getTableName(), startId, endId);
                                }

                                // This takes the same monitor as the synchronized methods, so the
                                // row update and the flag reset cannot interleave with a new
                                // sendLogToServer. The flag is reset even if the update throws.
                                synchronized (WebLog.inst()) {
                                    try {
                                        SQLiteDatabase db = webLogDbHelper.getWritableDatabase();
                                        db.execSQL(query);
                                        db.close();
                                    } finally {
                                        sending = false;
                                    }
                                }
                            }
                        }.execute(executor);
                    } catch (JSONException e) {
                        // The JSON failed before any task was queued, so no callback will clear
                        // the flag and it is cleared here.
                        sending = false;
                    }
                } else {
                    sending = false;
                }
            } catch (SQLiteException ex) {
                DebugLog.debug(LOG_TAG, String.format("sqliteexception in sendLogToServer : %s", ex.getMessage()));
                // Any SQLite failure while reading or marking rows ends the attempt. The finally
                // block closes the cursor and the database either way.
                sending = false;
            } finally {
                if (c != null) c.close();
                if (db != null) db.close();
            }
        }
    }

    /**
     * A null key maps to the shared ttsLock. The start time is taken only when the first key is
     * added, so overlapping sessions count as one span.
     */
    public void logTTSBegin(Object key) {
        if (key == null)
            key = ttsLock;

        synchronized (ttsPending) {
            if (ttsPending.isEmpty())
                ttsStartTime = System.currentTimeMillis();

            ttsPending.put(key, null);
        }
    }

    /**
     * Elapsed time is measured from ttsStartTime before taking the lock. It only counts when this
     * call removes the last pending key, and ending an unknown key does nothing.
     */
    public void logTTSEnd(Object key) {
        long now = System.currentTimeMillis();
        long elapsedTime = now - ttsStartTime;
        boolean sendLog = false;

        if (key == null)
            key = ttsLock;

        synchronized (ttsPending) {
            if (ttsPending.containsKey(key)) {
                ttsPending.remove(key);
                sendLog = ttsPending.isEmpty();
            }

            if (sendLog) {
                ttsStartTime = now;

                // ttsNextReportTime starts at 0, so the first completed span is reported at once.
                // For example, 40 s gives stime 40 and a next deadline 15 minutes later. Spans
                // ending before then are added to ttsAccumulatedTime and folded into the next
                // report.
                if (ttsNextReportTime < now) {
                    final long after15min = 15 * 60 * 1000;
                    ttsNextReportTime = now + after15min;

                    long sec = (elapsedTime + ttsAccumulatedTime) / 1000;
                    // Totals of 0 seconds, or of one day or more, are dropped, but the accumulator
                    // is still reset.
                    if (0 < sec && sec < 86400) { // less than one day
                        addEventLog("tts", "stime", sec);
                    }
                    ttsAccumulatedTime = 0;
                } else {
                    ttsAccumulatedTime += elapsedTime;
                }
            }
        }
    }

    /**
     * Weak keys let a session object that is never ended be garbage-collected and drop out. Only
     * the keys matter; the values are always null.
     */
    public final WeakHashMap<Object, Object> ttsPending = new WeakHashMap<>();

    public long ttsStartTime = 0;
    public Object ttsLock = new Object();

    public long ttsNextReportTime = 0;
    public long ttsAccumulatedTime = 0;

    /**
     * Each addEventLog overload builds a JSON object with the event name and local time, adds any
     * extra pairs and passes it to addLog. If put rejects a value, the event is logged and
     * dropped.
     */
    public void addEventLog(String event_id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event_id);
            jsonObject.put("time", getStringTime());

            addLog(jsonObject.toString());
        } catch (JSONException e) {
            DebugLog.debug(LOG_TAG, String.format("invalid json : event_id(%s)", event_id));
        }
    }

    public void addEventLog(String event_id, String key, Object value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event_id);
            jsonObject.put("time", getStringTime());
            jsonObject.put(key, value);

            addLog(jsonObject.toString());
        } catch (JSONException e) {
            DebugLog.debug(LOG_TAG, String.format("invalid json : event_id(%s)", event_id));
        }
    }

    public void addEventLog(String event_id, String key1, Object value1, String key2, Object value2) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event_id);
            jsonObject.put("time", getStringTime());
            jsonObject.put(key1, value1);
            jsonObject.put(key2, value2);

            addLog(jsonObject.toString());
        } catch (JSONException e) {
            DebugLog.debug(LOG_TAG, String.format("invalid json : event_id(%s)", event_id));
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * When hasVariant is set, the caller's name is returned unchanged. Otherwise the variant
     * chosen in setDefaultInfo is returned.
     */
    public synchronized String getVariant(String variantName) {
        if (hasVariant) {
            return variantName;
        }
        return variant;
    }

    /**
     * Formats local time as zero-padded year-month-day hour:minute:second. One is added to the
     * month because Calendar months start at 0. Returns an empty string if formatting throws.
     */
    public static String getStringTime() {
        String stringTime = "";

        try {
            Calendar calendar = Calendar.getInstance();
            stringTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return stringTime;
    }

    /**
     * *
     * Deprecated. Use {@link app.files.DeviceIdentifier#getSSUDID(android.content.Context)} instead
     *
     * @param context
     * @return UDID
     */
    @Deprecated
    public static synchronized String getUDID(Context context) {
        return DeviceIdentifier.getSSUDID(context);
    }

    /**
     * A diagonal of 6.9 inches or more counts as a tablet. For example, 1200x1920 px at xdpi and ydpi 240
     * gives 5 and 8 inches, so about 9.43.
     */
    public static boolean isPad(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float x, y;

        x = dm.widthPixels / dm.xdpi;
        y = dm.heightPixels / dm.ydpi;

        float screenInches = (float) Math.sqrt(x * x + y * y);
        return screenInches >= 6.9F;
    }

    /**
     * Returns "0.0" when the package lookup fails for any reason.
     */
    public static synchronized String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * Inner class, so each instance is tied to the WebLog that created it. getAppInfo hands out
     * that shared object.
     */
    public class AppInfo {
        public String appVer = "";
        public String langCode = "";
        public String timeZone = "";
        public String os = "";
        public String osVer = "";
        public String countryCode = "";
        public String device = "";
        public String deviceModel = "";
    }
}
