/*
 * Fills the shared Constants with the app's ids, store and ad keys and turns off debug logging
 * before the framework's onCreate runs, then initializes Firebase and starts push handling with
 * badges enabled.
 */
package kr.co.sysavan.jellyking.googlemarket;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import app.push.PushConfig;
import lib.common.sdk.push.PushManager;
import app.store.PurchaseManager;
import app.files.DebugLog;

import kr.co.sysavan.jellyking.base.Constants;

public class JellyKingApplication extends Application {

    @Override
    public void onCreate()
    {
        // Every Constants field is assigned before super.onCreate(), so mCmsId already holds this
        // value when the push config below reads it.
        Constants.mCmsId = "YOUR_CMS_ID";
        Constants.mAppId = this.getPackageName();
        Constants.mStore = "googlemarket";
        Constants.mPublishingStore = PurchaseManager.StoreType.GoogleStoreV3;
        Constants.mADMOB_KEY = "YOUR_ADMOB_KEY";
        Constants.mADMOB_INTERSTITIAL_KEY = "YOUR_ADMOB_INTERSTITIAL_KEY";
        Constants.mCAULY_KEY = "YOUR_CAULY_KEY";
        Constants.mINMOBI_KEY = "YOUR_INMOBI_KEY";
        Constants.mINMOBI_INTERSTITAL_KEY = "YOUR_INMOBI_INTERSTITIAL_KEY";
        Constants.mAMAZON_KEY = "";
        Constants.mADLIB_KEY = "YOUR_ADLIB_KEY";
        DebugLog.DEBUG = false;
        super.onCreate();

        // Firebase is initialized before the push config is created and registered.
        FirebaseApp.initializeApp(this);

        //push
        PushConfig pushConfig = PushConfig.createDefaultConfig_FCM(this, Constants.mCmsId);
        // The badge flag must be set before the config is passed to initializeSSPush.
        pushConfig.badgeEnable = true;
        PushManager.initializeSSPush(pushConfig);
    }
}
