/*
 * Schedules one-shot local notifications with AlarmManager and stores each item as JSON in private
 * SharedPreferences, keyed by its reqcode. registerLocalPush saves the item and sets an alarm
 * whose broadcast returns to this receiver with the reqcode as the intent action. onReceive parses
 * that action, reloads the item, builds a PushMessage for PushNotifier and deletes the entry.
 * unregisterLocalPush cancels the matching alarm and deletes the entry. The static lock serializes
 * registering, cancelling and listing.
 */
package kr.co.sysavan.sspush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.files.DebugLog;
import app.push.LocalPushItem;
import app.push.PushMessage;
import app.push.PushNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로컬 푸쉬를 출력/관리한다
 * @see LocalPushItem
 * @see BroadcastReceiver
 */
public class SSLocalPush extends BroadcastReceiver {
	/**
	 * Keys are the reqcode as a decimal string, for example "7" for reqcode 7, and values are item
	 * JSON.
	 */
	public static final String PrefName = "localpushdb";
	public static final Object lock = new Object();
	public static final String TAG = "SSLocalPush";

	/**
	 * Carries the item JSON both in the alarm intent and in the bundle given to PushNotifier.
	 */
	public static final String INTENT_EXTRA_DATA_KEY = "localpushinfo";

	// 저장된 로컬 푸쉬를 읽고, 파싱에 실패하면 지운다
	public static LocalPushItem getFromDb(Context context, int reqcode) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		String jstring = pref.getString(reqcode + "", null);
		if (jstring != null) {
			try {
				JSONObject jobj = new JSONObject(jstring);
				return new LocalPushItem(jobj);
			} catch (Exception e) {
				DebugLog.e(TAG, "getFromDb parsing error");
				removeFromDb(context, reqcode);
			}
		}
		return null;
	}

	public static void addToDb(Context context, LocalPushItem item) {
		if (item == null)
			return;

		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(item.reqcode + "", item.toJsonObject().toString());
			// commit writes synchronously, and saving an existing reqcode replaces its entry.
			editor.commit();
		} catch (Exception e) {
			DebugLog.e(TAG, "addToDb error", e);
		}
	}

	public static void removeFromDb(Context context, int reqcode) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(reqcode + "");
			editor.commit();
		} catch (Exception e) {
			DebugLog.e(TAG, "removeFromDb error", e);
		}
	}

	/**
	 * 로컬 푸쉬 리스트
	 */
	public static ArrayList<LocalPushItem> getRegisteredLocalPushes(Context context) {
		ArrayList<LocalPushItem> pushes = new ArrayList<LocalPushItem>();

		synchronized (lock) {
			SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
			Map<String, ?> map = pref.getAll();

			Iterator<?> itr = map.entrySet().iterator();
			while (itr.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> me = (Entry<String, String>) itr.next();
				try {
					JSONObject json = new JSONObject(me.getValue());
					pushes.add(new LocalPushItem(json));
				} catch (Exception e) {
					DebugLog.e(TAG, "Parsing error", e);
				}
			}
		}

		return pushes;
	}

	/**
	 * 로컬 푸쉬 저장
	 * @param context 콘텍스트
	 * @param reqcode 푸쉬 아이템 구분자
	 * @param f 알림 시간
	 * @param title 제목
	 * @param msg 메시지
	 */
	public static void registerLocalPush(Context context, int reqcode, Calendar f, String title, String msg) {
		registerLocalPush(context, reqcode, f, title, msg, false);
	}

	/**
	 * 로컬 푸쉬 저장
	 * @param context 콘텍스트
	 * @param reqcode 푸쉬 아이템 구분자
	 * @param f 알림 시간
	 * @param title 제목
	 * @param msg 메시지
	 * @param isRepeated 알림 반복
	 */
	public static void registerLocalPush(Context context, int reqcode, Calendar f, String title, String msg, boolean isRepeated) {
		registerLocalPush(context, new LocalPushItem(reqcode, f, title, msg, isRepeated));
	}

	@SuppressLint("NewApi")
	public static void registerLocalPush(Context context, LocalPushItem lp) {
		synchronized (lock) {
			Intent intent = new Intent(context, SSLocalPush.class);
			intent.putExtra(INTENT_EXTRA_DATA_KEY, lp.toJsonObject().toString());
			// Using the reqcode as the action keeps intents for different items distinct, since
			// PendingIntent matching ignores extras, and lets onReceive recover the key.
			// FLAG_UPDATE_CURRENT swaps in new extras when a reqcode is registered again.
			intent.setAction(lp.reqcode + "");
			PendingIntent p_intent = PendingIntent.getBroadcast(context, lp.reqcode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			addToDb(context, lp);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// From Android M on, setAndAllowWhileIdle lets the alarm fire while the device is idle
			// in Doze.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				am.set(AlarmManager.RTC_WAKEUP, lp.firetime.getTimeInMillis(), p_intent);
			} else do {
				am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lp.firetime.getTimeInMillis(), p_intent);

			} while (false);
		}
	}

	/**
	 * 푸쉬 해제
	 * @param context 콘텍스트
	 * @param reqcode 푸쉬 아이템 구분자
	 */
	public static void unregisterLocalPush(Context context, int reqcode) {
		synchronized (lock) {
			// Only items present in the store are cancelled.
			LocalPushItem lp = getFromDb(context, reqcode);
			if (lp != null) {
				Intent intent = new Intent(context, SSLocalPush.class);
				intent.setAction(reqcode + "");
				// Same component, action and request code as at registration, so cancel matches
				// that alarm.
				PendingIntent p_intent = PendingIntent.getBroadcast(context, reqcode, intent, PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(p_intent);

				removeFromDb(context, reqcode);
			}
		}
	}

	// 원본 메시지와 첨부 그림 URL을 통해서 client message를 생성한다.
	public static PushMessage buildNotification(Context context, LocalPushItem lp) {
		JSONObject clientObj = new JSONObject();
		try {
			if (!TextUtils.isEmpty(lp.pictureUri)) {
				String uri = lp.pictureUri;
				// A bare path such as "/sdcard/a.png" becomes "file:/sdcard/a.png"; other URIs
				// pass unchanged.
				if (uri.startsWith("/")) {
					uri = new File(lp.pictureUri).toURI().toString();
				}

				clientObj.put("img_url", uri);
			}
		} catch (JSONException e) {
			DebugLog.e(TAG, "", e);
		}

		// The message id is empty, and the client JSON is "{}" when there is no picture.
		return PushMessage.create(context, "", lp.title, lp.msg, clientObj.toString());
	}

	@Override
	public void onReceive(Context context, Intent _intent) {
		String action = _intent.getAction();
		// That broadcast is about the exact-alarm permission, not an alarm, so it is ignored.
		if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
			return;
		}

		// A non-numeric action leaves -1, so the lookup finds nothing unless key "-1" exists.
		int reqcode = -1;
		try {
			reqcode = Integer.parseInt(action);
		} catch (Exception e) {
		}

		LocalPushItem lp = getFromDb(context, reqcode);

		if (lp != null) {
			Log.i(TAG, "onReceive " + lp.toJsonObject().toString());
			PushMessage pushMsg = buildNotification(context, lp);

			Bundle bundle = new Bundle();
			bundle.putString(INTENT_EXTRA_DATA_KEY, lp.toJsonObject().toString());

			PushNotifier.handleMessage(context, pushMsg, lp.noti_id, bundle, "localpush");
		} else {
			Log.i(TAG, "onReceive item = null");
		}

		// 더이상 리마인드 하지 않는다. 1회성!
		removeFromDb(context, reqcode);
	}
}
