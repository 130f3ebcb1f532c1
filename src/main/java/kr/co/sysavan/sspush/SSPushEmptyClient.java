/*
 * Push registrar that registers nothing: initializing stores an empty push token for the
 * application context, and the other three methods do nothing.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

import app.push.PushConfig;
import app.push.PushRegistrar;

public class SSPushEmptyClient implements PushRegistrar {
	@Override
	public void initialize_sspush(Context context, PushConfig cfg) {
		PushConfig.setPushToken(context.getApplicationContext(), "");
	}

	public void registerPushService(Context context) {

	}

	public void registerToSSPushServer(Context context) {

	}

	public void unregisterPushService(Context context) {

	}
}
