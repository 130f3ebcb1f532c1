/*
 * Keeps push settings and state in one SharedPreferences file, with typed getters and setters that
 * the push code calls by key, such as PREF_MSG_ID for the last handled message id. Every method is
 * static synchronized, so all calls share one class lock. Each setter writes only when the stored
 * value differs and returns whether it queued a write.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {
	/**
	 * Name of the single preferences file that every accessor opens in MODE_PRIVATE.
	 */
	public static final String PREFS_NAME = "kr.co.sysavan.sspush";
	
	public static final String PREF_APPVERSION = "app_version"; // app version
	public static final String PREF_DEVICEUID = "device_uid"; // device unique id
	public static final String PREF_PUSHCLIENT_CLASSNAME = "pushclient_classname"; // PushClient Class Name
	public static final String PREF_REGISTER_CNT = "register_cnt2"; //  register count
	public static final String PREF_DIRTY = "dirty";
	public static final String PREF_SSPUSH_TOPICS_FOR_APP = "ssapi_topics";
	public static final String PREF_SSPUSH_TOPICS_FOR_SYSTEM = "ssapi_topics_for_system";
	public static final String PREF_APPID = "appid_old_cmsid";
	public static final String PREF_FCM_DEVICETOKEN = "fcm_device_token";
	public static final String PREF_LANGUAGE = "langugage";
	public static final String PREF_TIMEZONE = "timezone";
	public static final String PREF_COUNTRY = "country";

	public static final String PREF_DEVICENAME = "device_name";
	public static final String PREF_DEVICEVERSION = "device_version";
	public static final String PREF_DEVICEMODEL = "device_model";
	public static final String PREF_PAUSE_PUSH = "pause_push";

	public static final String PREF_MSG_ID = "msg_id";

	public static final String PREF_NOTICENTER_ICON = "noticenter_icon";
	public static final String PREF_NOTICENTER_SMALL_ICON = "noticenter_small_icon";
	public static final String PREF_NOTICENTER_ICON_CIRCLE_COLOR = "noticenter_circle_color";
	public static final String PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON = "noticenter_use_large_and_small_icon";
	public static final String PREF_NOTICENTER_APPNAME = "noticenter_appname";
	public static final String PREF_TARGETINTENT = "target_intent";
	public static final String PREF_PUSH_ONOFF = "push_onoff";

	public static final String PREF_BADGE_ENABLED = "badge_enabled";

	static synchronized public int getIntPref(Context context, String key, int nDefValue)
	{
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return sSharedPreferences.getInt(key, nDefValue);
	}

	static synchronized public long getLongPref(Context context, String key, long nDefValue)
	{
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return sSharedPreferences.getLong(key, nDefValue);
	}

	/**
	 * A missing key reads as an empty string, which handleMessage treats as having no previous
	 * message id.
	 */
	static synchronized public String  getStringPref(Context context, String key)
	{
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return sSharedPreferences.getString(key, "");
	}

	/**
	 * The default for a missing key is NOT plus the value, which is three characters longer and so
	 * can never equal it; a missing key therefore always counts as a change. A null value compares
	 * unequal and is always written. apply updates memory at once and writes to disk later.
	 */
	static synchronized public boolean setStringPref(Context context, String key, String value)
	{
		boolean bPrefsChanged = false;
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String curV = sSharedPreferences.getString(key, "NOT" + value);
		if (!curV.equals(value) )
		{
			SharedPreferences.Editor sSharedPreferencesEditor = sSharedPreferences.edit();
			sSharedPreferencesEditor.putString(key, value);
			sSharedPreferencesEditor.apply();
			bPrefsChanged = true;
		}		
		return bPrefsChanged;
	}

	static synchronized public boolean getBooleanPref(Context context, String key, boolean bDefValue)
	{
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return sSharedPreferences.getBoolean(key, bDefValue);
	}

	/**
	 * The default nValue + 1 differs from nValue, so a missing key is written. At
	 * Integer.MAX_VALUE it wraps to Integer.MIN_VALUE, which still differs. Returns true only when
	 * a write was queued.
	 */
	static synchronized public boolean setIntPref(Context context, String key, int nValue)
	{
		boolean bPrefsChanged = false;
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sSharedPreferences.getInt(key, nValue + 1) != nValue)
		{
			SharedPreferences.Editor sSharedPreferencesEditor = sSharedPreferences.edit();
			sSharedPreferencesEditor.putInt(key, nValue);
			sSharedPreferencesEditor.apply();
			bPrefsChanged = true;
		}
		return bPrefsChanged;
	}

	/**
	 * Same scheme with a long default of nValue + 1, which wraps from Long.MAX_VALUE to
	 * Long.MIN_VALUE and still differs from nValue.
	 */
	static synchronized public boolean setLongPref(Context context, String key, long nValue)
	{
		boolean bPrefsChanged = false;
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sSharedPreferences.getLong(key, nValue + 1) != nValue) {
			SharedPreferences.Editor sSharedPreferencesEditor = sSharedPreferences.edit();
			sSharedPreferencesEditor.putLong(key, nValue);
			sSharedPreferencesEditor.apply();
			bPrefsChanged = true;
		}
		return bPrefsChanged;
	}


	/**
	 * The default !bValue makes a missing key read as the opposite value, so the first set for a
	 * key is always written and returns true.
	 */
	static synchronized public boolean setBooleanPref(Context context, String key, boolean bValue)
	{
		boolean bPrefsChanged = false;
		SharedPreferences sSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sSharedPreferences.getBoolean(key, !bValue) != bValue)
		{
			SharedPreferences.Editor sSharedPreferencesEditor = sSharedPreferences.edit();
			sSharedPreferencesEditor.putBoolean(key, bValue);
			sSharedPreferencesEditor.apply();
			bPrefsChanged = true;
		}
		return bPrefsChanged;
	}

}
