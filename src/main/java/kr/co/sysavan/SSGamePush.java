/*
 * Forwards badge count and remote push on/off to PushConfig using a shared Application, which
 * setApplication must supply before any other call.
 */
package kr.co.sysavan;

import android.app.Application;

import app.push.PushConfig;

public class SSGamePush {
    public static Application mApp;

    public static void setApplication(Application app) {
        mApp = app;
    }
    public static void setBadgeCnt(int nBadge) {
        PushConfig.setBadgeCount(mApp, nBadge);
    }
    public static void registerPush() {
        PushConfig.setRemotePushNotiEnabled(mApp, true);
    }
    public static void unregisterPush() {
        PushConfig.setRemotePushNotiEnabled(mApp, false);
    }

}
