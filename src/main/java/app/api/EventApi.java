/*
 * Calls an event service on behalf of one Player: listing events, applying to an event for oneself
 * or for another user, and checking an event's application count. All calls share the singleton's
 * base URL and executor. Each builds its URL or form from the player's keys and the device's
 * timezone offset, runs it as an HttpRequestTask, and passes the parsed reply to a listener. Apply
 * and check calls count as successful only when the reply's own success field is true. The list
 * call filters the returned array on the device.
 */
package app.api;

import android.content.Context;

import app.files.OneThreadExecutor;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* EventApi is a class for using api related to event.
<p>
	GET /event : available events list
	GET, POST /event/apply : apply event.
	GET /event/check : check apply state if already participation
	<p>
*/

public class EventApi {
    @SuppressWarnings("unused")
    public static final String TAG = "sssapi_event";
    @SuppressWarnings("unused")
    public static final int VERSION = 1;
    @SuppressWarnings({ "FieldCanBeLocal", "unused" })
    public static final String SSSAPI_EVENT_URL = "https://api.example";

    public static EventApi instance = null;
    public static Context appContext = null;
    public ThreadPoolExecutor executor = null;
    public String baseUrl = SSSAPI_EVENT_URL;

    public EventApi ()
    {
        // Picks either a private single-thread executor named after TAG or the executor shared
        // through ServiceApi, depending on ServiceApi's flag.
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(TAG) : ServiceApi.defaultExecutor);
    }
	
	 /**
	  * Set active a new Executor
	  * @param new_executor : (Optional) A specific Executor you want to be used in sending requests. 
	  *                        If you don't assign new executor, ServiceApi uses default one.
	  *                        W/ this param, etc can use Executor as you want.
	  */
    public synchronized void setExecutor (ThreadPoolExecutor new_executor)
    {
        executor = new_executor;
    }
    
	/**
	 * Set active a new base URL for api
	 * @param new_url : (Optional) A base URL what you want to use in sending request
	 */
    public synchronized void setUrl(String new_url) {
        this.baseUrl = new_url;
    }

    public static synchronized EventApi inst ()
    {
        if (instance == null)
            instance = new EventApi();
        return instance;
    }

    /**
     * Only the first call stores the application context and initializes ServiceApi; the saved
     * version under "event" is raised to VERSION when lower.
     */
    public static void initialize(Context context)
    {
        if (appContext == null)
        {
            appContext = context.getApplicationContext();
            ServiceApi.initialize(appContext);
            if (ServiceApi.getVersion("event") < VERSION)
            {
                ServiceApi.saveVersion("event", VERSION);
            }
        }
    }

    /**
     *   GET /event/?public_key=<user_public_key>&realm=<realm>&tz_offset=<tz_offset>&all=<all_flag>

     Unless includeUsedEvents is set, only events that allow multiple applications
     or have not been applied yet are passed to the listener.
     */

    public interface OnEventListListener
    {
        void onSSSApiEventList (boolean success, JSONArray jarr);
    }
    public void eventList (Player player, final boolean includeUsedEvents, final OnEventListListener listener)
    {
        // getRawOffset is in milliseconds and ignores daylight saving, so dividing by 1000 gives
        // seconds: a UTC+9 zone gives 32400.
        int _timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
        // The %+d format always writes a sign, so 32400 becomes "+32400" and a UTC-5 zone gives
        // "-18000".
        String timeOffset = String.format(Locale.US, "%+d", _timeOffset);

        // The player's keys, realm and offset are inserted as given; includeUsedEvents is sent as
        // the text "true" or "false" in the all parameter.
        String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", baseUrl, player.getPublicKey(), player.getRealm(), timeOffset, String.valueOf(includeUsedEvents));
        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                if (success && json != null)
                {
                    try {
                        JSONArray jarr = new JSONArray(json);
                        // Despite its name, this keeps the server's order and only collects the
                        // entries that pass the filter.
                        JSONArray sorted = new JSONArray();
                        for (int n = 0; n < jarr.length(); n++)
                        {
                            JSONObject jobj = jarr.optJSONObject(n);
                            // Entries that are not JSON objects are dropped. An event is kept when
                            // includeUsedEvents is set, when allow_multiple is true, or when
                            // applied_count is missing or 0. For example {applied_count: 2,
                            // allow_multiple: false} is skipped unless includeUsedEvents is set.
                            if (null != jobj)
                            {
                                if (includeUsedEvents || jobj.optBoolean("allow_multiple", false) || jobj.optInt("applied_count", 0) == 0)
                                {
                                    sorted.put(jobj);
                                }
                            }
                        }
                        listener.onSSSApiEventList(true, sorted);
                        return;
                    }
                    catch (JSONException ignored) {
                    }
                }
                // Reached on transport failure, a null body or a reply that is not a JSON array;
                // the listener then gets a null array rather than an empty one.
                listener.onSSSApiEventList(false, null);
            }
        });
        task.execute(executor, new Long[0]);
    }

    /**
     *   POST /event/apply/ with private_key=<user_private_key>, event_id=<event_id>, tz_offset=<tz_offset>
     */
    public interface OnEventAppliedListener
    {
        void onSSSApiEventApplied (boolean success, int count);
    }
    /**
     * Posts the player's private key, the event id and the timezone offset as a form, and reports
     * the reply's count field.
     */
    public void eventApplyByEventId (Player player, int event_id, final OnEventAppliedListener listener)
    {
        int _timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
        String timeOffset = String.format(Locale.US, "%+d", _timeOffset);

        String url = String.format("%s/event/apply/", baseUrl);

        FormBody.Builder params = new FormBody.Builder();
        params.add("private_key", player.getPrivateKey());
        params.add("event_id", String.format(Locale.US, "%d", event_id));
        params.add("tz_offset", timeOffset);

        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                if (success && json != null)
                {
                    try {
                        JSONObject json_obj = new JSONObject(json);
                        // An HTTP success alone is not enough; a reply without success set to true
                        // ends in the failure call below with count 0.
                        boolean is_success = json_obj.optBoolean("success", false);
                        if (is_success) 
                        {
                            // optInt without a fallback yields 0 when count is missing or not
                            // numeric, so a successful reply may still report 0.
                            int count = json_obj.optInt("count");
                            listener.onSSSApiEventApplied (true, count);
                            return;
                        }
                    }
                    catch (JSONException ignored) {
                    }
                }
                listener.onSSSApiEventApplied (false, 0);
            }
        });
        task.execute(executor, new Long[0]);
    }

    /**
     * Uses the same endpoint and reply handling as eventApplyByEventId, plus optional
     * for_public_key and for_name_key fields. Null values are left out, so with both null the form
     * carries the same fields as eventApplyByEventId.
     */
    public void recommendEventApply(Player player, int event_id, String for_public_key, String for_name_key, final OnEventAppliedListener listener)
    {
        String url = String.format("%s/event/apply/", baseUrl);

        int _timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
        String timeOffset = String.format(Locale.US, "%+d", _timeOffset);

        FormBody.Builder params = new FormBody.Builder();
        params.add("tz_offset", timeOffset);
        params.add("private_key", player.getPrivateKey());
        params.add("event_id", String.format(Locale.US, "%d", event_id));
        if (for_public_key != null) params.add("for_public_key", for_public_key);
        if (for_name_key != null) params.add("for_name_key", for_name_key);
        
        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, params.build(), new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                if (success && json != null)
                {
                    try {

                        JSONObject json_obj = new JSONObject(json);
                        boolean is_success = json_obj.optBoolean("success", false);

                        if (is_success) {
                            int count = json_obj.optInt("count");
                            listener.onSSSApiEventApplied(true, count);
                            return;
                        }

                    }
                    catch (JSONException ignored) {
                    }
                }
                listener.onSSSApiEventApplied (false, 0);
            }
        });
        task.execute(executor, new Long[0]);
    }
	
	 /**
	 *   GET /event/check/<event_id>/?public_key=<user_public_key> 
	 */

	  public interface OnEventCheckListener
    {
        void onSSSApiEventCheck (boolean success, int count);
    }

    /**
     * A reply without success set to true gives false with count 0, the same as a network failure,
     * so the listener cannot tell the two apart.
     */
    public void eventCheck (Player player, int event_id, final OnEventCheckListener listener)
    {
        String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", baseUrl, event_id, player.getPublicKey());
        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                if (success && json != null)
                {
                    try {
                        JSONObject json_obj = new JSONObject(json);
                        boolean is_success = json_obj.optBoolean("success", false);
                        if (is_success)
                        {
                            int count = json_obj.optInt("count");
                            listener.onSSSApiEventCheck(true, count);
                            return;
                        }
                    }
                    catch (JSONException ignored) {
                    }
                }
                listener.onSSSApiEventCheck(false, 0);
            }
        });
        task.execute(executor, new Long[0]);
    }
}
