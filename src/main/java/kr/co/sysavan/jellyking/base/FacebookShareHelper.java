/*
 * Posts a photo and message to "me/photos" through a shared static session and request object. The
 * first instance builds the session and registers SessionListener; later instances reuse them.
 * shareFacebook restores stored session data. If the session is valid it uploads at once;
 * otherwise it authorizes, and LoginDialogListener uploads on success. The activity must forward
 * onActivityResult here so authorization can complete. WallPostRequestListener closes the progress
 * dialog shown by uploadPhoto and logs the response.
 */
package kr.co.sysavan.jellyking.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import e.c.a.d_2;
import e.c.a.e.a;
import e.c.a.e.b_2;
import e.c.a.e.c_2;
import e.c.a.e.f_2;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShareHelper {
	/**
	 * Answers the POST sent by uploadPhoto and expects uploadPhoto to have created progressDialog.
	 */
	public class WallPostRequestListener extends e.c.a.b_2	{
		@Override
		public void onComplete(final String response, final Object state) {
			JSONObject jsonObject;
			Log.d("FacebookShareHelper", "Got response: " + response);
			String message = "<empty>";
			// Dismissed before parsing, so the dialog closes whether the response parses or not.
			if(progressDialog.isShowing()) progressDialog.dismiss();  

			// The weak reference may be empty by now. If so, neither error branch posts anything
			// to the UI thread.
			final Activity activity = activityRef.get();
			try {
				jsonObject = f_2.parseJson(response);
				message = jsonObject.getString("message");

			} catch (JSONException e) {               
				message = "JSON Error in response";
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});				
				}
				Log.w("FacebookShareHelper", message);
			}
			catch (e.c.a.e.d_2 e) {
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							d_2.clear(activity);
						}
					});				
				}
				Log.w("FacebookShareHelper", "Facebook Error: " + e.getMessage());
			}
		}
	}	

	public ProgressDialog progressDialog;
	public WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	public String message = "";
	public String photoPath = "";

	/**
	 * Only a successful login leads to an upload. A Facebook error, another error or a cancel each
	 * pass a message to c_2.onLoginError; a cancel passes "Action Canceled".
	 */
	public class LoginDialogListener implements c_2.b_2 {
		@Override
		public void onComplete(Bundle values) {
			e.c.a.c_2.onLoginSuccess();

			uploadPhoto();
		}

		@Override
		public void onFacebookError(e.c.a.e.d_2 error) {
			e.c.a.c_2.onLoginError(error.getMessage());
		}

		@Override
		public void onError(b_2 error) {
			e.c.a.c_2.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			e.c.a.c_2.onLoginError("Action Canceled");
		}
	}

	/**
	 * Does nothing until an instance has created the session.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(FacebookShareHelper.session != null) {
			FacebookShareHelper.session.authorizeCallback(requestCode, resultCode, data);
		}
	}
	/**
	 * Encodes the decoded file as JPEG at quality 100 and sends the bytes with the message.
	 * decodeFile returns null for an unreadable file; the resulting exception is caught below.
	 */
	private void uploadPhoto() {
		progressDialog = new ProgressDialog(activityRef.get());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(activityRef.get());
		progressDialog.show();
		
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
			byte[] data = bos.toByteArray();

			Bundle params = new Bundle();
			params.putString("message", message);
			params.putByteArray("picture", data);
			request.request("me/photos", params, "POST", new WallPostRequestListener(), null);
			// Recycled right after request() returns, since the JPEG bytes are already copied into
			// the bundle.
			bitmap.recycle();

		} catch (Exception e) {
			// No request was sent, so no response will close the dialog.
			if(progressDialog.isShowing()) progressDialog.dismiss();
			e.printStackTrace();
		}
	}

	/**
	 * Static, so every instance shares one session, one request object and one listener.
	 */
	public static c_2 session = null;
	public static a request = null;
	public static Context appContext;
	public static SessionListener sessionListener;
	/**
	 * Registered as both auth listener and logout listener by the first constructor call.
	 */
	public static class SessionListener implements e.c.a.c_2.a, e.c.a.c_2.b_2 {

		@Override
		public void onAuthSucceed() {
			d_2.save(session, appContext);		
	
		}

		@Override
		public void onAuthFail(String error) {
		}

		@Override
		public void onLogoutBegin() {
			
		}

		@Override
		public void onLogoutFinish() {
			d_2.clear(appContext);
		}
	}
	/**
	 * Only the first call takes the application context and builds the session from
	 * Constants.FACEBOOK_APP_ID.
	 */
	public FacebookShareHelper(Activity activity, String message, String photoPath) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.message = message;
		this.photoPath = photoPath;
		if(FacebookShareHelper.session == null) {
			appContext = activity.getApplicationContext();
			FacebookShareHelper.session = new c_2(Constants.FACEBOOK_APP_ID);
			request = new a(session);
			sessionListener = new SessionListener();
			e.c.a.c_2.addAuthListener(sessionListener);
			e.c.a.c_2.addLogoutListener(sessionListener);
		}
	}

	/**
	 * Requires the constructor to have run, since session and appContext are used without checks.
	 */
	public void shareFacebook() {

		d_2.restore(session, appContext);      
		if (session.isSessionValid()) {
			uploadPhoto();
		}
		else {
			String[] permissions = new String[]{"publish_actions", "publish_stream"};
			session.authorize(activityRef.get(), permissions, new LoginDialogListener());
		}
	}


}
