/*
 * Sends an image and message to one chosen app through an ACTION_SEND intent limited to that app's
 * package. checkShareTarget asks the package manager whether that app can take the intent.
 * shareImage then launches it and reports a result to native code through queueMessage.
 * setActivity and setQueueMessage must be called first. The two lifecycle hooks have empty bodies.
 */
package kr.co.sysavan.jellyking.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class ShareHelper {
	public static final int TARGET_FACEBOOK = 1;
	public static final int TARGET_TWITTER = 2;
	public static final int TARGET_INSTAGRAM = 3;
	public static final int TARGET_KAKAO = 4;
	public static final int TARGET_GOOGLE_PLUS = 5;
	
	/**
	 * Indexed directly by the TARGET_ constants 1 to 5, so index 0 is never chosen by a constant.
	 * Any other index throws.
	 */
	public static final String[] PACKAGE_NAMES = new String[] {
		"",
		"com.facebook.katana", // Facebook
		"com.twitter.android", // Twitter
		"com.instagram.android", // Instagram
		"com.kakao.story", // Kakao
		"com.google.android.apps.plus" // Google Plus
	};
	
	
	public static CommonGLQueueMessage queueMessage = null;
	public static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Weak, so both checkShareTarget and shareImage do nothing once the activity is gone.
	 */
	public static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	
	public static void onActivityResult(Activity activity, 
			int requestCode, 
			int resultCode,
			Intent data) {
	}
	
	public static void onResume(Activity activity) {	
	}
	public static native void nativeOnShareImageResult(int result); 
	
	public static void setQueueMessage(CommonGLQueueMessage msg) {
		queueMessage = msg;
	}
	

	static public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Asks for activities that take ACTION_SEND of type image/png in the target package. It
	 * returns true only if at least one matches, and false when the activity is gone.
	 */
	public static boolean checkShareTarget(int shareTarget) {
		String packageName = PACKAGE_NAMES[shareTarget];
		Activity activity = activityRef.get();
		boolean result = false;
		if(activity != null) {			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setPackage(packageName);
			shareIntent.setType("image/png"); 
			PackageManager packManager = activity.getPackageManager();

			List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(shareIntent,
			0);
			if(resolvedInfoList != null && (resolvedInfoList.isEmpty() == false)) {
				result = true;
			}
		}

		return result;
	}
	
	public static void shareImage(int shareTarget, String filepath, String message) {
		final String packageName = PACKAGE_NAMES[shareTarget];
		Activity activity = activityRef.get();
		if(activity != null) {
			try {
				Intent shareIntent = null;
				if(shareTarget == TARGET_GOOGLE_PLUS) {				
					 ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
				     	    .setType("text/plain")                                                                 
				     	    .setText(message)
				     	   .setStream(Uri.fromFile(new File(filepath)));
					 shareIntent  = builder.getIntent(); 	  
					 shareIntent.setPackage("com.google.android.apps.plus");
				}
				else {
					Log.d("path", filepath);   
					 shareIntent = new Intent(Intent.ACTION_SEND);
					 shareIntent.setPackage(packageName);
					 shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					 shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
					 shareIntent.setType("image/*");
					 // setFlags replaces any flags already set, so the read-URI grant must be
					 // added after it.
					 shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
					 shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);      
					
				}
					activity.startActivity(shareIntent);
					
					
			} catch(Exception e) {
				Log.e("ShareHelper", "", e);
			}
			// Runs after the try block, so native code receives 0 even when startActivity threw.
			// Nothing is sent when the activity is gone.
			queueMessage.run(new Runnable() {
				@Override
				public void run() {
					nativeOnShareImageResult(0);
				}
			});
		}
	}
}
