/*
 * Implemented by the push clients that PushConfig.createRegistrar loads by class name; switching
 * push on or off calls registerPushService or unregisterPushService.
 */
package app.push;

import android.content.Context;

/**
 * A push service client: gets the device token, keeps it registered with the push server.
 */
public interface PushRegistrar {
    void initialize_sspush(Context context, PushConfig config);

    void registerPushService(Context context);

    void registerToSSPushServer(Context context);

    void unregisterPushService(Context context);
}
