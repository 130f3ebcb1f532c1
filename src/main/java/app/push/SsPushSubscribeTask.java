/*
 * Registers this device with a push server by POSTing device and preference values to
 * PUSH_SERVER_URL/appid/subscribe/. sendToSSPushServer reads the token and app id from
 * PushPreferences and builds the form with buildParams. It then schedules the task on
 * PushConfig.handler after 100 ms, and a newer call within that window cancels the older pending
 * one, so bursts send only the last request. The task posts the form with the shared OkHttpClient
 * and reports to a SubscribeCallback, which clears the dirty preference on success.
 */
package app.push;

import android.content.Context;
import android.text.TextUtils;

import app.files.DebugLog;
import app.files.HttpClientHolder;
import app.files.SsAsyncTask;

import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SsPushSubscribeTask extends SsAsyncTask<Long, Long, Long> {
	@SuppressWarnings("unused")
	public static final String TAG = PushConfig.LOG_TAG;
	@SuppressWarnings("unused")
	public static String PUSH_SERVER_URL = "http://push.example";
	public HashMap<String, String> params = null;
	public String url = "";
	public SubscribeCallback callback = null;
	
	/**
	 * Shared across calls so the next call can cancel a runnable that has not yet run; read and
	 * replaced only inside the synchronized sendToSSPushServer.
	 */
	public static Runnable pendingRunnable = null;
	
	/**
	 * Builds the form parameters sent to the push server.
	 * @param method : request method sent to the server
	 * @param context
	 */
	public static HashMap<String, String> buildParams (Context context, String method, String deviceToken)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", method);
		params.put("language", PushPreferences.getStringPref(context, "langugage"));
		params.put("country", PushPreferences.getStringPref(context, "country"));
		params.put("timezone", PushPreferences.getStringPref(context, "timezone"));
		
		params.put("devicetoken", deviceToken);
		params.put("deviceuid", PushPreferences.getStringPref(context, "device_uid"));
		params.put("appversion", PushPreferences.getStringPref(context, "app_version"));
		params.put("devicename", PushPreferences.getStringPref(context, "device_name"));
		params.put("devicemodel", PushPreferences.getStringPref(context, "device_model"));
		params.put("deviceversion", PushPreferences.getStringPref(context, "device_version"));

		// Reflects the notification setting at the moment the form is built, so the same form is
		// sent whether notifications are on or off.
		params.put("status", PushConfig.isRemotePushNotiEnabled(context) ? "active" : "uninstalled");

		return params;
	}
	
	public interface SubscribeCallback
	{
		void handleResponse(boolean success, Response response);
	}
	
	public static synchronized void sendToSSPushServer(final Context context, String method, final String tokenKey)
	{
		final String deviceToken = PushPreferences.getStringPref(context, tokenKey);
		String appid = PushPreferences.getStringPref(context, "appid_old_cmsid");
		
		// Nothing is sent without both a stored token and an app id, and the dirty flag then keeps
		// its old value.
		if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(appid)) 
		{
			DebugLog.error(TAG, "sendToSSPushServer : deviceToken or appid is empty");
			return;
		}
		
		HashMap<String, String> params = buildParams(context, method, deviceToken);
		String url = PUSH_SERVER_URL + "/" + appid + "/subscribe/";
		
		final SsPushSubscribeTask task = new SsPushSubscribeTask();
		
		task.setParam(url, params, new SubscribeCallback() {
			@Override
			public void handleResponse(boolean success, Response response) 
			{
				if (success)
				{
					DebugLog.error(TAG, "sendToSSPushServer request success");
					// On success dirty is cleared. When notifications are off, the stored token is
					// also blanked, so later calls stop at the empty-token check.
					PushPreferences.setBooleanPref(context, "dirty", false);
					if(!PushConfig.isRemotePushNotiEnabled(context)) {
						PushPreferences.setStringPref(context, tokenKey, "");
					}
				}
				else if (response != null)
				{
					DebugLog.error(TAG, "sendToSSPushServer request error: errorCode = " + response.code());
				}
			}
		});
		{
			PushConfig.handler.removeCallbacks(pendingRunnable);
			pendingRunnable = new Runnable() {				
				@Override
				public void run() {
					task.execute(PushConfig.executor, new Long[0]);
				}
			};
			// Runs the task after 100 ms on the handler's thread; the task itself then runs on
			// PushConfig.executor.
			PushConfig.handler.postDelayed(pendingRunnable, 100);
		}
	}
	
	@Override
	public Long doInBackground(Long... params) {
		// Without setParam the task does nothing and never calls the callback.
		if (this.params == null) return null;
		
		try {
			FormBody.Builder requestParams = new FormBody.Builder();
			
			for (String key : this.params.keySet())
				requestParams.add(key, this.params.get(key));
			
			OkHttpClient client = HttpClientHolder.getSharedHttpClient();
			Request.Builder requestBuilder = new Request.Builder().url(url);
			requestBuilder.post(requestParams.build());
			Request request = requestBuilder.build();
			
			try (Response response = client.newCall(request).execute()) {
				// Any HTTP status reaches the callback together with the response, and success
				// mirrors isSuccessful. The response is closed once the callback returns, so it
				// must be read there.
				callback.handleResponse(response.isSuccessful(), response);
			}
		}
		catch (Exception e) {
			DebugLog.error(TAG, "", e);
			try {
				// Build and network failures report false with a null response, for which the
				// callback above logs nothing.
				callback.handleResponse(false, null);
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	public void setParam(String url, HashMap<String, String> params, SubscribeCallback callback) 
	{
		this.params = params;
		this.url = url;
		this.callback = callback;
	}
	
	
}
