/*
 * Keeps process-wide static state for the service API layer: the application context, an executor,
 * the shared OkHttp client and a preference table of named version numbers. initialize must run
 * first; it stores the application context once and then initializes Player, EventApi, CounterApi
 * and VidApi in that order. getVersion and saveVersion read appContext directly, so they need
 * initialize to have run. createHttpRequestTask falls back to appContext when given no Context.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.files.DebugLog;
import app.files.HttpClientHolder;
import app.files.OneThreadExecutor;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class ServiceApi {

    public static final String TAG = "sssapi";
    public static Context appContext = null;

    public static ThreadPoolExecutor threadPool = new OneThreadExecutor("SSServiceApi");

    public static OkHttpClient httpClient = HttpClientHolder.getSharedHttpClient();

    public static int getVersion(String name) {
        // Names are lowercased with Locale.US, so "Foo" and "foo" share one entry; a name never
        // saved reads as 0.
        SharedPreferences sp = appContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
        return sp.getInt(name.toLowerCase(Locale.US), 0);
    }

    public static void saveVersion(String name, int version) {
        SharedPreferences sp = appContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp_editor = sp.edit();
        sp_editor.putInt(name.toLowerCase(Locale.US), version);
        // apply writes to disk in the background, but getVersion sees the new value at once.
        sp_editor.apply();
        DebugLog.debug(TAG, String.format(Locale.US, "version saved [%s] : %d", name, version));
    }


    public static boolean config_UseSeperateThreadPool = false;

    public static CounterApi counterInstance() {
        return CounterApi.inst();
    }

    public static HttpRequestTask createHttpRequestTask(Context ctx, String url, RequestBody body, HttpRequestTask.ResponseHandler handler) {
        // A given Context is reduced to its application context. A null Context falls back to
        // appContext, which is itself null before initialize.
        HttpRequestTask task = new HttpRequestTask(ctx != null ? ctx.getApplicationContext() : appContext, httpClient);
        task.setParam(url, body, handler);
        return task;
    }

    public static EventApi eventInstance() {
        return EventApi.inst();
    }

    public static void initialize(Context context) {
        // Only the first call takes effect; later calls, even with another Context, change
        // nothing.
        if(appContext==null) {
            appContext = context.getApplicationContext();
            Player.initialize(appContext);
            EventApi.initialize(appContext);
            CounterApi.initialize(appContext);
            VidApi.initialize(appContext);
        }
    }

    public static Player playerInstance(String renewFullnameId) {
        return Player.inst(renewFullnameId);
    }

    public static VidApi vidInstance() {
        return VidApi.inst();
    }
}
