package kr.co.sysavan;

import android.app.Application;

import app.files.OneThreadExecutor;
import app.files.SsAsyncTask;
import app.push.LocalPushItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONObject;

/**
 * Schedules local pushes identified by a string key. setApplication must run before any other
 * call.
 */
public class SSGameLocalPush {

	public static Application mApp;

	public static final OneThreadExecutor gExecutor = new OneThreadExecutor("SSGameLocalPush");

	public static void setApplication(Application app)
	{
		mApp = app;
	}

	/**
	 * The timestamp uses the 14-digit yyyyMMddHHmmss form. A time in another form or earlier than
	 * now is dropped before anything is removed, so an existing push with that key stays.
	 * Otherwise the old push is removed and the new one is registered on the single-thread
	 * executor, which also runs removals in the order they are asked for.
	 */
	public static void addLocalPush(final String key, final String timestamp, final String message, final int badge, final String callback)
	{
		Calendar now_cal = Calendar.getInstance();
		final Calendar cal;
		SimpleDateFormat df_timestamp = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			df_timestamp.parse(timestamp);
		} catch (ParseException e) {
			return;
		}
		// the parsed time is read back from the format's calendar
		cal = df_timestamp.getCalendar();
		if (cal.before(now_cal)) {
			return;
		}

		removeLocalPush(key);

		new SsAsyncTask<Long, Long, Long>() {
		@Override
		public Long doInBackground(Long... params) {
			// The action sent is always "{}".
			String action = "{}";

			JSONObject action_json;
			try {
				action_json = new JSONObject();
				action = action_json.toString();
			} catch (Exception e) {
			}

			//-- 알람 입력
			int reqcode = convertKeyToReqCode(key);
			LocalPushItem pushitem = new LocalPushItem(reqcode, cal, message, action, callback, false);
			SSLocalPush.registerLocalPush(mApp, pushitem);

			return null;
		}
		}.execute(gExecutor);
	}

	/**
	 * The same key always gives the same request code, which lets removeLocalPush find what
	 * addLocalPush registered.
	 */
	public static int convertKeyToReqCode(String key) {
		return key.hashCode();
	}

	public static void removeAllLocalPushes()
	{
		gExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (LocalPushItem item : SSLocalPush.getRegisteredLocalPushes(mApp)) {
					SSLocalPush.unregisterLocalPush(mApp, item.reqcode);
				}
			}
		});
	}

	public static void removeLocalPush(String key) {
		final int reqcode = convertKeyToReqCode(key);

		//-- 알람 해제
		gExecutor.execute(new Runnable() {
			@Override
			public void run() {
				SSLocalPush.unregisterLocalPush(mApp, reqcode);
			}
		});
	}

}
