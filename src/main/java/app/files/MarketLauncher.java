/*
 * Opens an app's detail page in a chosen store, works out which store this build belongs to, and
 * builds referrer strings for GOOGLEPLAY. launchMarket dispatches on Market to a per-store opener,
 * which starts a VIEW-style intent and reports false on any exception. It can then fall back to
 * openWebMarket, which builds a web URL only for GOOGLEPLAY and AMAZON. findMarket tries manifest
 * meta-data, then the CMS id, then the package name, and defaults to GOOGLEPLAY. Each Market's
 * cmsName is the key that all lookups match against.
 */
package app.files;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import app.text.LogMessageBuilder;

public class MarketLauncher {
    public static final String LOG_TAG = "ssmarket";

    public static final String MarketCmsName_UNKNOWN = "unknown";

    /**
     * Each constant carries the lowercase name matched against meta-data, CMS ids and package
     * names. Declaration order decides which constant wins when several names occur in one string.
     */
    public enum Market {
        GOOGLEPLAY("googlemarket"),
        SAMSUNG("ssapps"),
        AMAZON("amazon"),
        XIAOMI("xiaomi"),
        BAIDU("baidusoft"),
        QIHOO360("qihoo360");

        public final String cmsName;
        Market(String cmsName) {
            this.cmsName = cmsName;
        }

        public String getMarketCmsName() {
            return cmsName;
        }
    }

    /**
     * Optional UTM values. Any that is null or empty is left out of the referrer, except
     * utm_source, which falls back to a value derived from the package name.
     */
    public static class MarketReferrer {
        public String utmSource;
        public String utmMedium;
        public String utmCampaign;

        /**
         * Builds utm_source as "app_" plus the package name without the vendor prefix
         * and without the "_android_googlemarket" suffix.
         * */
        public static String getUtmSourceFromPackageName(Context context) {
            String packageName = context.getPackageName();

            // Both checks are case-sensitive. For example, a package made of this prefix followed
            // by puzzle_android_googlemarket becomes app_puzzle, while a package with neither part
            // keeps its full dotted name after app_.
            final String banObject = "kr.co.sysavan.";
            if (packageName.startsWith(banObject)) {
                packageName = packageName.substring(banObject.length());
            }

            final String banExistingUtmSource = "_android_googlemarket";
            if (packageName.endsWith(banExistingUtmSource)) {
                packageName = packageName.substring(0, packageName.length()-banExistingUtmSource.length());
            }

            packageName = LogMessageBuilder.join("app_", packageName);
            return packageName;
        }

        public static String getAsReferrerValue(Context context, MarketReferrer referrer) {
            String utmSource;

            if (referrer == null || TextUtils.isEmpty(referrer.utmSource)) {
                utmSource = getUtmSourceFromPackageName(context);
            } else {
                utmSource = referrer.utmSource;
            }

            // Each value is percent-encoded on its own, so an & or = inside a value cannot split
            // the query. For example, no utmSource, utmMedium banner and utmCampaign spring sale
            // give utm_source=app_puzzle&utm_medium=banner&utm_campaign=spring%20sale.
            utmSource = Uri.encode(utmSource);
            String referrerValue = LogMessageBuilder.begin("utm_source=").append(utmSource).toString();

            // A null referrer yields only the utm_source pair.
            if (referrer != null) {
                if (!TextUtils.isEmpty(referrer.utmMedium)) {
                    referrerValue = LogMessageBuilder.extend(referrerValue, "&utm_medium=").append(Uri.encode(referrer.utmMedium)).toString();
                }
                if (!TextUtils.isEmpty(referrer.utmCampaign)) {
                    referrerValue = LogMessageBuilder.extend(referrerValue, "&utm_campaign=").append(Uri.encode(referrer.utmCampaign)).toString();
                }
            }
            return referrerValue;
        }
    }


    /**
     * NEW_TASK lets startActivity succeed from a non-Activity context such as the application
     * context. SINGLE_TOP reuses the target activity if it is already on top of its task.
     */
    public static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    /**
     * Returns true only if an intent for a web URL was started. A null market returns false, and
     * SAMSUNG, XIAOMI, BAIDU and QIHOO360 build no URL, so they return false too.
     */
    public static boolean openWebMarket(Context context, Market market, String targetPackage) {
        if (market == null) {
            return false;
        }

        String url = null;
        switch (market) {
            case GOOGLEPLAY:
                url = LogMessageBuilder.join("https://market.android.com/details?id=", targetPackage);
                break;
            case SAMSUNG:
                break;
            case AMAZON:
                StringBuilder builder = new StringBuilder();
                // A targetPackage containing a dot is sent as p=, otherwise as asin=.
                // targetPackage must be non-null here, because this line runs before the try
                // block.
                String prefix = targetPackage.contains(".") ? "https://www.amazon.com/gp/mas/dl/android?p=" : "https://www.amazon.com/gp/mas/dl/android?asin=";
                url = LogMessageBuilder.appendAndBuild(builder, prefix, targetPackage);
                break;
            case XIAOMI:
                break;
            case BAIDU:
                break;
            case QIHOO360:
                break;
            default:
                throw new IllegalStateException("Not implemented");
        }

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Any failure to start the intent, such as no app handling the URL, is logged and reported
        // as false rather than thrown.
        try {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(INTENT_FLAGS);
            context.startActivity(i);
        } catch (Exception e) {
            DebugLog.error(LOG_TAG, "", e);
            return false;
        }
        return true;
    }

    public static boolean openAmazonApp(Context context, String targetPackage, boolean sharedActivityStack) {
        try {
            Intent i = new Intent();
            // The intent has data but no action. The dot test picks p= or asin= as in
            // openWebMarket, and a null targetPackage throws inside the try, which returns false.
            i.setData(targetPackage.contains(".") ? Uri.parse("amzn://apps/android?p="+targetPackage) : Uri.parse("amzn://apps/android?asin="+ targetPackage));
            i.addFlags(INTENT_FLAGS);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean openGooglePlay(Context context, String targetPackage, boolean sharedActivityStack, MarketReferrer referrer) {
        try {
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.addFlags(INTENT_FLAGS);
            // The whole referrer string is encoded a second time, so its own & and = become %26
            // and %3D and the store sees a single referrer parameter. Values that were already
            // encoded, such as %20, become %2520.
            marketIntent.setData(Uri.parse("market://details?id=" + targetPackage + "&referrer="+ Uri.encode(MarketReferrer.getAsReferrerValue(context, referrer))));

            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean openSamsungApps(Context context, String targetPackage, boolean sharedActivityStack) {
        try {
            Intent i = new Intent();
            // The package is appended as a path segment. If no app handles this scheme,
            // startActivity throws and the method returns false.
            i.setData(Uri.parse("samsungapps://ProductDetail/"+ targetPackage));
            i.addFlags(INTENT_FLAGS);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean openXiaomiMarket(Context context, String targetPackage, boolean sharedActivityStack) {
        try {
            Intent i = new Intent();
            // The explicit component resolves only if that store app is installed. Otherwise
            // startActivity throws, the method returns false, and launchMarket may fall back to
            // the web.
            i.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            i.setData(Uri.parse("market://details?id="+ targetPackage));
            i.addFlags(INTENT_FLAGS);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean openBaiduMarket(Context context, String targetPackage, boolean sharedActivityStack) {
        try {
            Intent i = new Intent();
            i.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
            i.setData(Uri.parse("market://details?id="+ targetPackage));
            i.addFlags(INTENT_FLAGS);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean openQihooMarket(Context context, String targetPackage, boolean sharedActivityStack) {
        try {
            Intent i = new Intent();
            // Same explicit-component pattern as openXiaomiMarket, so a missing app yields false.
            i.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
            i.setData(Uri.parse("market://details?id="+ targetPackage));
            i.addFlags(INTENT_FLAGS);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public static boolean launchMarket(Context context, Market market, String targetPackage, boolean sharedActivityStack, boolean openWebPageIfFailed) {
        // Overload without a referrer, so a GOOGLEPLAY launch uses the package-derived utm_source.
        return launchMarket(context, market, targetPackage, sharedActivityStack, openWebPageIfFailed, null);
    }

    public static boolean launchMarket(Context context, Market market, String targetPackage, boolean sharedActivityStack, boolean openWebPageIfFailed, MarketReferrer referrer) {
        if (market == null) {
            return false;
        }

        boolean opened = false;
        switch (market) {
            case GOOGLEPLAY:
                opened = openGooglePlay(context, targetPackage, sharedActivityStack, referrer);
                break;
            case SAMSUNG:
                opened = openSamsungApps(context, targetPackage, sharedActivityStack);
                break;
            case AMAZON:
                opened = openAmazonApp(context, targetPackage, sharedActivityStack);
                break;
            case XIAOMI:
                opened = openXiaomiMarket(context, targetPackage, sharedActivityStack);
                break;
            case BAIDU:
                opened = openBaiduMarket(context, targetPackage, sharedActivityStack);
                break;
            case QIHOO360:
                opened = openQihooMarket(context, targetPackage, sharedActivityStack);
                break;
            // Every constant has a case above, so this only fires if a constant is added to Market
            // without a matching case.
            default:
                throw new IllegalStateException("Not Implemented");
        }

        // The web fallback only helps GOOGLEPLAY and AMAZON. For the other markets openWebMarket
        // returns false, so the result stays false.
        if (!opened && openWebPageIfFailed) {
            opened = openWebMarket(context, market, targetPackage);
        }
        return opened;
    }

    public static String getMarketCmsName(Market market) {
        // A null market maps to unknown, which no lookup string is expected to contain as a market
        // name.
        return market != null ? market.getMarketCmsName() : MarketCmsName_UNKNOWN;
    }

    public static Market findMarket(Context context) {
        // Check 'market' meta-data in AndroidManifest.xml
        try {
            // Without GET_META_DATA the metaData bundle is not filled in. The value is compared
            // with each cmsName ignoring case, and any exception, such as an unknown package, is
            // swallowed so the search moves on.
            final Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String findMarketName = metaData.getString("market", "");
                for (Market m : Market.values()) {
                    if (findMarketName.equalsIgnoreCase(getMarketCmsName(m))) {
                        return m;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        //
        // CMS ID
        //
        final String cmsId = CmsConfig.inst().getCMSID();
        // An empty CMS id, or one naming no market, falls through to the package-name check.
        if (!TextUtils.isEmpty(cmsId)) {
            Market market = findMarketFromCMSID(cmsId);
            if (market != null) {
                return market;
            }
        }

        // From pakcageName
        Market foundMarket = findMarketFromPackageName(context);
        if (foundMarket != null) {
            return foundMarket;
        }

        // With no signal from meta-data, the CMS id or the package name, GOOGLEPLAY is assumed.
        return Market.GOOGLEPLAY;
    }

    public static Market findMarketFromCMSID(String cmsId) {
        // Lowercasing with the US locale makes matching case-insensitive. cmsId must be non-null.
        cmsId = cmsId.toLowerCase(Locale.US);

        // The first pass wants the name preceded by an underscore, so a delimited token beats a
        // bare substring of an earlier constant. For example, xgooglemarket_amazon has no
        // _googlemarket but does have _amazon, so it yields AMAZON, where the second pass alone
        // would return GOOGLEPLAY.
        for(Market m : Market.values()) {
            if (cmsId.contains(LogMessageBuilder.begin("_").append(getMarketCmsName(m)).toString())) {
                return m;
            }
        }
        // The second pass accepts the name anywhere, in enum order. For example, amazonstore
        // yields AMAZON. Null means no name occurs at all.
        for(Market m : Market.values()) {
            if (cmsId.contains(getMarketCmsName(m))) {
                return m;
            }
        }
        return null;
    }

    public static Market findMarketFromPackageName(Context context) {
        return findMarketFromPackageName(context.getPackageName());
    }

    public static Market findMarketFromPackageName(String packageName) {
        // Package names go through the same substring matcher as CMS ids, so a package ending in
        // _android_googlemarket maps to GOOGLEPLAY.
        return findMarketFromCMSID(packageName);
    }

}
