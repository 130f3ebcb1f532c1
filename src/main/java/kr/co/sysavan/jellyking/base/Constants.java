package kr.co.sysavan.jellyking.base;

import app.store.PurchaseManager;

public class Constants {
    /**
     * These are public non-final statics, so other code may reassign them at runtime.
     */
    public static String mStore      = "googlemarket";
    public static String mAppId      = "YOUR_APP_ID";
    public static String mCmsId      = "YOUR_CMS_ID";
    /**
     * mStore and mPublishingStore are set separately; keep both describing the same store.
     */
    public static PurchaseManager.StoreType mPublishingStore = PurchaseManager.StoreType.GoogleStoreV3;

    // AdLib
    public static String mADLIB_KEY = "";  // AdLib key

    // ADMOB
    public static String mADMOB_KEY = "";  // Admob key
    public static String mADMOB_INTERSTITIAL_KEY = "";  // Admob interstial key

    // Cauly
    public static String mCAULY_KEY = "";  // Cauly key

    // AMAZON ADS
    public static String mAMAZON_KEY = "";  // amazon ads key

    // FACEBOOK
    public static String FACEBOOK_APP_ID = "";
    
    // INMOBI
    public static String mINMOBI_KEY = "";  // inmobi key
    public static String mINMOBI_INTERSTITAL_KEY = "";  // inmobi interstial key

    // online coupon path
    public static String mCouponExternalPath = "jellyking";

}
