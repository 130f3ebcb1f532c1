/*
 * Receives Firebase Cloud Messaging messages, turns them into a PushMessage and hands it to
 * PushNotifier with every data field in a bundle; on a new token it re-registers with FCM.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.files.DebugLog;
import app.push.PushConfig;
import app.push.PushMessage;
import app.push.PushNotifier;
import app.push.PushRegistrar;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class SSPushService_FCM extends FirebaseMessagingService {
	public static final String logTag = PushConfig.TAG + "_Service_Google";

	@Override
	public void onMessageReceived(RemoteMessage msg) {
		Map<String, String> data = msg.getData();
		RemoteMessage.Notification noti = msg.getNotification();

		PushMessage tmp_message = null;

		if (noti != null) {
			tmp_message = PushMessage.create(getApplicationContext(), msg.getMessageId(), noti.getTitle(), noti.getBody(),
					null);
		}

		// A non-empty sspush_json replaces the message built from the notification block. If it
		// fails to parse, no message is shown at all.
		String s_json = data.get("sspush_json");
		if (!TextUtils.isEmpty(s_json)) {
			tmp_message = new PushMessage();
			Bundle tmp_bundle = new Bundle();
			tmp_bundle.putString("msg_id", msg.getMessageId());
			tmp_bundle.putString("sspush_json", s_json);
			if (tmp_message.parse(getApplicationContext(), tmp_bundle) == false) {
				tmp_message = null;
			}
		}

		Bundle bundle = new Bundle();
		for (Entry<String, String> e : data.entrySet()) {
			bundle.putString(e.getKey(), e.getValue());
		}

		if (tmp_message != null) {
			// A random notification id per message, so separate messages usually do not replace
			// one another.
			PushNotifier.handleMessage(getApplicationContext(), tmp_message, new Random().nextInt(), bundle, "fcm");
		}
	}

	// Called when a new FCM token is issued; re-registers the FCM push service
	@Override
	public void onNewToken(String s) {
		DebugLog.d(logTag, "onNewToken()");

		// Runs on PushConfig.handler and re-registers only when the configured registrar is
		// exactly SSPush_FCM, subclasses excluded.
		PushConfig.handler.post(new Runnable() {
			@Override
			public void run() {
				PushRegistrar rg = PushConfig.createRegistrar(PushConfig.getClientType(SSPushService_FCM.this));
				if (rg != null && rg.getClass().equals(SSPush_FCM.class)) {
					rg.registerPushService(SSPushService_FCM.this);
				}
			}
		});
	}

}
