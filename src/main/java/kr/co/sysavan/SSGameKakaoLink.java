/*
 * Bridges game code to the KakaoLink and StoryLink helpers through static shared state: an
 * Activity from setActivity, a list of per-platform link metadata built by addMetaData, and story
 * info built by setStoryUrlInfo. Opening an app link merges the caller's app data into each
 * metadata entry's execute URL and stores the data key in SSGameProperty. On a later launch,
 * checkAppLaunchData reads that key back to pull the matching query parameter from the launch URL.
 * The message-box variant posts its arguments to a Handler, so the confirmation dialog is built on
 * that handler's thread before the link opens. setActivity must run before any method that reads
 * mAct.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.launch.AppContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.KakaoLink;
import kr.co.sysavan.ssgamelib.StoryLink;

public class SSGameKakaoLink {
	public interface SSGameKakaoLinkQueueMessage extends CommonGLQueueMessage {}

	/**
	 * Ordinals of these values are the message codes passed through mHandler; OpenAppLink is
	 * accepted but does nothing when handled.
	 */
	public static enum KakaoLinkAction { OpenAppLink, OpenAppLinkWithMsgBox; };

	public static Activity mAct = null;
	/**
	 * Shared by reference: getMetaDataWithAppData returns this same list when it has nothing to
	 * add, so callers may see later changes to it.
	 */
	public static ArrayList<Map<String,String>> mMetaInfoArray = new ArrayList<Map<String,String>>();

	public static Map<String, Object> mStoryUrlInfoAndroid = new Hashtable<String,Object>(1);

	/**
	 * All four arguments must be non-null, since Hashtable rejects null values and put would throw
	 * NullPointerException.
	 */
	public static void addMetaData(String os, String devicetype, String install, String execute) {
		Map <String, String> val = new Hashtable<String, String>(1);
		val.put("os", os);
		val.put("devicetype", devicetype);
		val.put("installurl", install);
		val.put("executeurl", execute);
		mMetaInfoArray.add(val);
	}

	public static void clearMetaDatas() {
		mMetaInfoArray.clear();
	}

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static boolean getIsInstalled() {
		final KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
		return link.isAvailableIntent();
	}

	public static boolean getIsStoryInstalled() {
		final StoryLink link = StoryLink.getLink(mAct.getApplicationContext());
		return link.isAvailableIntent();
	}

	public static ArrayList<Map<String,String>> getMetaDataWithAppData(String key, String val) {
		SSGameProperty.setString("ssgamekakaolink_appdata", key);
		// The key is stored before these checks, so an empty key also replaces the one that
		// checkAppLaunchData reads later.
		if ( AppContext.isEmptyString(key) ) return mMetaInfoArray;
		if (mMetaInfoArray.isEmpty()) return mMetaInfoArray;
		
		// copy each entry, appending the app data as a query parameter to the execute url
		ArrayList<Map<String,String>> ret = new ArrayList<Map<String,String>>();
		for (Map<String,String> obj : mMetaInfoArray) {
			Map <String, String> val2 = new Hashtable<String, String>(1);
			val2.put("os", obj.get("os"));
			val2.put("devicetype", obj.get("devicetype"));
			val2.put("installurl", obj.get("installurl"));
			StringBuilder sb = new StringBuilder();
			sb.append(obj.get("executeurl"));
			sb.append("?");
			sb.append(key);
			sb.append("=");
			sb.append(val);
			val2.put("executeurl", sb.toString());
			ret.add(val2);
		}
		return ret;
	}

	/**
	 * Built in a static initializer with no Looper argument, so it binds to the looper of the
	 * thread that first loads this class; that thread must have one, and every handled message
	 * runs there.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// msg.what must be a KakaoLinkAction ordinal; any other value throws
			// ArrayIndexOutOfBoundsException here.
			final KakaoLinkAction action = KakaoLinkAction.values()[msg.what];
			switch (action) {
				case OpenAppLink:
				{
				} break;

				case OpenAppLinkWithMsgBox:
				{
					final Bundle bundle = msg.getData();
					final String title = bundle.getString("title");
					final String msg2 = bundle.getString("msg");
					final String appDataKey = bundle.getString("appDataKey");
					final String appDataVal = bundle.getString("appDataVal");
					final String msgBoxTitle = bundle.getString("msgBoxTitle");
					final String msgBoxMsg = bundle.getString("msgBoxMsg");
					final String msgBoxOkBtn = bundle.getString("msgBoxOkBtn");
					final String msgBoxCancelBtn= bundle.getString("msgBoxCancelBtn");
					openAppLinkWithMsgBoxInternal(title, msg2, appDataKey, appDataVal, msgBoxTitle, msgBoxMsg, msgBoxOkBtn, msgBoxCancelBtn);
				} break;
			}
		}
	};

	public static void openAppLink(String title, String msg, String appDataKey, String appDataVal) {
		final KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
		// Returns quietly when no app can take the link intent, so callers get no sign that
		// nothing opened.
		if ( !link.isAvailableIntent() ) return;

		// This call also records appDataKey for checkAppLaunchData.
		ArrayList<Map<String,String>> metalist = getMetaDataWithAppData(appDataKey, appDataVal);
		try {
			final String packageName = mAct.getPackageName();
			// A NameNotFoundException only prints its trace and skips opening the link.
			final String versionName = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
			link.openKakaoAppLink(mAct, "http://link.kakao.com", msg, packageName, versionName, title, "UTF-8", metalist);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void openAppLinkWithMsgBox(final String title, final String msg, final String appDataKey, final String appDataVal,
																					 final String msgBoxTitle, final String msgBoxMsg, final String msgBoxOkBtn, final String msgBoxCancelBtn) {
		// Arguments travel in a Bundle under fixed keys that handleMessage reads back by the same
		// names, so the dialog is shown on the handler's thread rather than the caller's.
		Message msg2 = new Message();
		msg2.what = KakaoLinkAction.OpenAppLinkWithMsgBox.ordinal();

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("msg", msg);
		bundle.putString("appDataKey", appDataKey);
		bundle.putString("appDataVal", appDataVal);
		bundle.putString("msgBoxTitle", msgBoxTitle);
		bundle.putString("msgBoxMsg", msgBoxMsg);
		bundle.putString("msgBoxOkBtn", msgBoxOkBtn);
		bundle.putString("msgBoxCancelBtn", msgBoxCancelBtn);
		msg2.setData(bundle);
		mHandler.sendMessage(msg2);
	}
	public static void openAppLinkWithMsgBoxInternal(final String title, final String msg, final String appDataKey, final String appDataVal,
																							   final String msgBoxTitle, final String msgBoxMsg, final String msgBoxOkBtn, final String msgBoxCancelBtn) {
		final KakaoLink link = KakaoLink.getLink(mAct.getApplicationContext());
		// Checked before building the dialog so none is shown when the link cannot open;
		// openAppLink checks again when OK is pressed.
		if ( !link.isAvailableIntent() ) return;

		DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAppLink(title, msg, appDataKey, appDataVal);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mAct)
			.setTitle(msgBoxTitle)
			.setMessage(msgBoxMsg)
			.setPositiveButton(msgBoxOkBtn, positiveOnClickListener)
			.setNegativeButton(msgBoxCancelBtn, null)
			;
		builder.show();
	}

	public static void setStoryUrlInfo(String title, String desc, String imageurl, String type) {
		// Clearing first drops values from an earlier call, so only the latest info reaches
		// openStoryLink.
		mStoryUrlInfoAndroid.clear();
		mStoryUrlInfoAndroid.put("title", title);
		mStoryUrlInfoAndroid.put("desc", desc);
		// The image URL is stored as a one-element String array, unlike the other plain String
		// values; any null argument makes Hashtable throw.
		mStoryUrlInfoAndroid.put("imageurl", new String[]{imageurl});
		mStoryUrlInfoAndroid.put("type", type);
	}

	public static void openStoryLink(String content, String url) {
		final StoryLink link = StoryLink.getLink(mAct.getApplicationContext());
		if ( !link.isAvailableIntent() ) return;

		try {
			final String packageName = mAct.getPackageName();
			final String versionName = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
			link.openKakaoLink(mAct, content, packageName, versionName, url, "UTF-8", mStoryUrlInfoAndroid);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static final String LatestAppDataKey = "ssgamekakaolink_appdata";
	public static String mAppLaunchData = "";

	public static void checkAppLaunchData(String url) {
		if ( AppContext.isEmptyString(url) ) return;

		// the last stored app data key names the query parameter to read
		Uri uri = Uri.parse(url);
		String dataKey = SSGameProperty.getString(LatestAppDataKey, "");
		if ( AppContext.isEmptyString(dataKey) ) {
			mAppLaunchData = "";
			return;
		}
		// getQueryParameter gives null when the launch URL lacks that parameter, so
		// getAppLaunchData can return null rather than an empty string.
		mAppLaunchData = uri.getQueryParameter(dataKey);
	}

	public static void clearAppLaunchData() {
		// Clearing the stored key too means later launch URLs yield empty data until
		// getMetaDataWithAppData stores a new key.
		SSGameProperty.setString(LatestAppDataKey, "");
		mAppLaunchData = "";
	}

	public static String getAppLaunchData() {
		return mAppLaunchData;
	}
}
