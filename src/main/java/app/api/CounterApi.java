/*
 * Wraps a counter web service that reads and writes a value per key. A lazily created singleton
 * holds the base URL and the executor, and each call builds base/counter/key. The call sends it
 * through an HttpRequestTask obtained from ServiceApi and reports the parsed JSON object to a
 * listener. initialize should run before any request, because every task is built with the static
 * appContext it sets.
 */
package app.api;

import android.content.Context;

import app.files.DebugLog;
import app.files.OneThreadExecutor;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterApi {
    @SuppressWarnings("unused")
    public static final String TAG = "sssapi_counter";
    @SuppressWarnings("unused")
    public static final int VERSION = 1;
    @SuppressWarnings({ "FieldCanBeLocal", "unused" })
    public static final String SSSAPI_COUNTER_URL = "https://api.example";
    public static CounterApi instance = null;
    /**
     * Set once by initialize and passed to every request task; stays null until then.
     */
    public static Context appContext = null;
    public ThreadPoolExecutor executor = null;
    public String baseUrl = SSSAPI_COUNTER_URL;

    public CounterApi ()
    {
        // With the separate-pool flag set, each API object gets its own single-thread executor
        // named after TAG; otherwise all APIs share ServiceApi.defaultExecutor.
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(TAG) : ServiceApi.defaultExecutor);
    }

    public synchronized void setUrl(String new_url) 
    {
        baseUrl = new_url;
    }

    public synchronized void setExecutor (ThreadPoolExecutor new_executor)
    {
        executor = new_executor;
    }

    public static synchronized CounterApi inst ()
    {
        if (instance == null)
            instance = new CounterApi();
        return instance;
    }

    /**
     * Only the first call does anything; later calls, even with another context, change nothing.
     * The stored version is raised to VERSION when lower and never lowered.
     */
    public static void initialize(Context context)
    {
        if (appContext == null)
        {
            // Stores the application context rather than the given one, so a short-lived context
            // passed in is not held by the static field.
            appContext = context.getApplicationContext();
            ServiceApi.initialize(appContext);
            if (ServiceApi.getVersion("counter") < VERSION)
            {
                ServiceApi.saveVersion("counter", VERSION);
            }
        }
    }

    /**
     * /counter/<key 값> GET
     you can get counter value of the key.
     */
    public interface OnCounterGetListener
    {
        void onSSSApiCounterDetailGet (boolean success, String key, JSONObject json);
    }

    public void counterDetailGet(final String key, final OnCounterGetListener listener)
    {
        // The key goes into the path as given: with key "visits" the request targets
        // base/counter/visits.
        String url = String.format("%s/counter/%s", baseUrl, key);

        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                // A null body, a transport failure or unparseable JSON all fall through to the
                // single failure call below, so the listener hears once per request.
                if (success && json != null)
                {
                    try {
                        JSONObject jobj = new JSONObject(json);
                        listener.onSSSApiCounterDetailGet(true, key, jobj);
                        return;
                    }
                    catch (JSONException e) {
                        DebugLog.error(TAG, "", e);
                    }
                }
                listener.onSSSApiCounterDetailGet(false, key, null);
            }
        });
        task.execute(executor, new Long[0]);
    }


    /**
     * /counter/<key 값> POST
     you can set counter value of the key.
     */
    public interface OnCounterSetListener
    {
        void onSSSApiCounterDetailSet (boolean success, String key, JSONObject json);
    }

    public void counterDetailSet(final String key, final int value, final String title, final String password, final OnCounterSetListener listener)
    {
        String url = String.format("%s/counter/%s", baseUrl, key);

        FormBody.Builder params = new FormBody.Builder();
        // Locale.US keeps the digits ASCII on any device locale, so 42 is sent as "42".
        params.add("value", String.format(Locale.US, "%d", value));
        // title and password are optional; a null value is left out of the form rather than sent
        // empty.
        if (title != null) params.add("title", title);
        if (password != null) params.add("password", password);

        // Passing a form body makes this a POST, because HttpRequestTask switches to POST whenever
        // a body is set.
        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                if (success && json != null)
                {
                    try {
                        JSONObject jobj = new JSONObject(json);
                        listener.onSSSApiCounterDetailSet(true, key, jobj);
                        return;
                    }
                    catch (JSONException e) {
                        DebugLog.error(TAG, "", e);
                    }
                }
                listener.onSSSApiCounterDetailSet(false, key, null);
            }
        });
        task.execute(executor, new Long[0]);
    }
}
