/*
 * Stand-in for the TNK ad SDK's TnkSession (ad service not available here). Ads are empty: a
 * prepared ad loads at once, shows and closes; a test may make loads fail (setLoadFails). Offer
 * walls open and close. What the app reports (start, actions, purchases, user name) is kept in
 * `reported`. The user's points are kept in memory: actions earn none, purchases spend them. Results reach the listeners and callbacks on the main thread, with the value types the
 * SDK gives (Integer points and publish state, long[] {points left, transaction id}).
 */
package com.tnkfactory.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TnkSession {
    public static final int AD_TYPE_INTERSTITIAL = 1;
    public static final int AD_TYPE_VIDEO = 2;
    public static final int AD_TYPE_OFFERWALL = 3;
    /** Publish state: no offer is published for this app. */
    public static final int STATE_NOT_PUBLISHED = 0;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, TnkAdListener> preparedInterstitials = new HashMap<>();
    private static final Map<String, VideoAdListener> preparedVideos = new HashMap<>();
    private static boolean interstitialVisible = false;
    private static boolean loadFails = false;
    private static int points = 0;
    private static long transactions = 0;
    public static final List<String> reported = new CopyOnWriteArrayList<>();

    /**
     * Does nothing, whereas the SDK sets up its session here.
     */
    public static synchronized void initInstance(Activity activity) {
    }

    /** Test hook: prepared ads fail to load (true) or load (false, the default). */
    public static synchronized void setLoadFails(boolean fails) {
        loadFails = fails;
    }

    public static void setUserName(Activity activity, String name) {
        reported.add("userName:" + name);
    }

    public static void applicationStarted(Activity activity) {
        reported.add("applicationStarted");
    }

    public static void actionCompleted(Activity activity) {
        reported.add("actionCompleted");
    }

    public static void actionCompleted(Activity activity, String actionName) {
        reported.add("actionCompleted:" + actionName);
    }

    public static void buyCompleted(Activity activity, String itemName) {
        reported.add("buyCompleted:" + itemName);
    }

    public static void popupAdList(Activity activity) {
        popupAdList(activity, null, null);
    }

    public static void popupAdList(Activity activity, String title) {
        popupAdList(activity, title, null);
    }

    /**
     * The activity and title are ignored and no offer wall appears, whereas the SDK shows its ad
     * list on screen.
     */
    public static void popupAdList(Activity activity, String title, TnkAdListener listener) {
        openAndClose(listener, AD_TYPE_OFFERWALL);
    }

    public static void showAdList(Activity activity) {
        popupAdList(activity, null, null);
    }

    public static void showAdList(Activity activity, String title) {
        popupAdList(activity, title, null);
    }

    public static void showMoreApps(Activity activity) {
        popupAdList(activity, null, null);
    }

    public static void showMoreApps(Activity activity, String title) {
        popupAdList(activity, title, null);
    }

    public static void showMoreApps(Activity activity, String title, TnkAdListener listener) {
        popupAdList(activity, title, listener);
    }

    public static void prepareInterstitialAd(Activity activity, String logic) {
        prepareInterstitialAd(activity, logic, null);
    }

    public static synchronized void prepareInterstitialAd(Activity activity, String logic, final TnkAdListener listener) {
        final boolean fails = loadFails;
        if (!fails) {
            preparedInterstitials.put(logic, listener);
        }
        reportLoad(listener, fails, AD_TYPE_INTERSTITIAL);
    }

    public static void showInterstitialAd(Activity activity) {
        showInterstitialAd(activity, null);
    }

    public static void showInterstitialAd(Activity activity, String logic) {
        final TnkAdListener listener;
        final boolean prepared;
        synchronized (TnkSession.class) {
            String key = logic == null && !preparedInterstitials.isEmpty() ? preparedInterstitials.keySet().iterator().next() : logic;
            prepared = preparedInterstitials.containsKey(key);
            listener = preparedInterstitials.remove(key);
            interstitialVisible = prepared;
        }
        post(() -> {
            if (!prepared) {
                return;
            }
            if (listener != null) {
                listener.onShow();
            }
            synchronized (TnkSession.class) {
                interstitialVisible = false;
            }
            if (listener != null) {
                listener.onClose(AD_TYPE_INTERSTITIAL);
            }
        });
    }

    public static synchronized boolean isInterstitalAdVisible(Activity activity) {
        return interstitialVisible;
    }

    public static synchronized void prepareVideoAd(Activity activity, String logic, final VideoAdListener listener, boolean showProgress) {
        final boolean fails = loadFails;
        if (!fails) {
            preparedVideos.put(logic, listener);
        }
        reportLoad(listener, fails, AD_TYPE_VIDEO);
    }

    private static void reportLoad(final TnkAdListener listener, final boolean fails, final int adType) {
        post(() -> {
            if (listener != null && fails) {
                listener.onFailure(adType);
            } else if (listener != null) {
                listener.onLoad();
            }
        });
    }

    public static synchronized boolean hasVideoAd(Activity activity, String logic) {
        return preparedVideos.containsKey(logic);
    }

    public static void showVideoAd(Activity activity, String logic) {
        final VideoAdListener listener;
        synchronized (TnkSession.class) {
            listener = preparedVideos.remove(logic);
        }
        post(() -> {
            if (listener == null) {
                return;
            }
            listener.onShow();
            listener.onVideoCompleted(true);
            listener.onClose(AD_TYPE_VIDEO);
        });
    }

    public static void queryPoint(final Activity activity, boolean showProgress, final ServiceCallback callback) {
        final Integer current;
        synchronized (TnkSession.class) {
            current = points;
        }
        post(() -> callback.onReturn(activity, current));
    }

    /**
     * Spends the points when there are enough; the transaction id is -1 when there are not.
     */
    public static void purchaseItem(final Activity activity, int cost, String itemName, boolean showProgress, final ServiceCallback callback) {
        final long[] result;
        synchronized (TnkSession.class) {
            long transactionId = -1;
            if (cost >= 0 && cost <= points) {
                points -= cost;
                transactionId = ++transactions;
            }
            result = new long[] {points, transactionId};
        }
        post(() -> callback.onReturn(activity, result));
    }

    public static void queryPublishState(final Activity activity, boolean showProgress, final ServiceCallback callback) {
        post(() -> callback.onReturn(activity, Integer.valueOf(STATE_NOT_PUBLISHED)));
    }

    private static void openAndClose(final TnkAdListener listener, final int adType) {
        post(() -> {
            if (listener != null) {
                listener.onShow();
                listener.onClose(adType);
            }
        });
    }

    private static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
