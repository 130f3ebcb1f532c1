/* Stand-in for Google Mobile Ads (no ad service here): see MobileAds. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
