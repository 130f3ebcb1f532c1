/*
 * Runs in-app purchasing as one shared manager. It registers store items, works out which items
 * count as purchased, and runs purchase, restore and consume requests one at a time through a
 * store-specific activity. purchaseItem, restoreAllItems and consumeItems store their listener and
 * working data, queue a request and call launchNextRequest. That method makes the request current
 * and either starts the store activity or dispatches at once through startPurchaseFlow. The
 * activity reports back through handleStoreResult, which runs the next queued request, notifies
 * the one-shot listener, broadcasts purchase events and shows a result dialog. Purchased state is
 * rebuilt by refreshPurchasedItems from the database, legacy restored items and forced entries.
 * initialize must run before inst or the preference-backed restore flag are used.
 */
package app.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.files.AppProperties;
import app.files.DebugLog;
import app.files.WebLog;
import app.store.db.PurchaseStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    /**
     * Tag shared by the Log and DebugLog calls in this class.
     */
    public static final String LOG_TAG = "PurchaseManager";

    /**
     * Singleton set only by initialize, and only once; inst returns null until initialize has run.
     */
    public static PurchaseManager instance = null;
    /**
     * Store host built by loadStore through reflection. It is static, so later initialize calls
     * and new managers reuse it rather than reflecting again.
     */
    public static StoreHost storeHost = null;

    /**
     * Lookup by store item id, filled by registerStoreItem and read by purchase checks and store
     * info updates.
     */
    public HashMap<String /* store_item_id */, StoreItem> registeredStoreItems = new HashMap<>();
    /**
     * Lookup keyed by the uid upper-cased with Locale.US, so refreshPurchasedItems can match
     * legacy stored uids regardless of their case.
     */
    public HashMap<String /* item_uid (upper case) */, StoreItem> registeredStoreItemsByUid = new HashMap<>();
    /**
     * Copy of the item being bought, made by purchaseItem. expandMessage, startPurchaseFlow and
     * the success or cancel broadcasts in handleStoreResult all read it.
     */
    public ProcessingItem processingItem = null;
    /**
     * Copy of the receipts given to consumeItems; it goes to StoreActivity.consume and is returned
     * to the consume listener as its receipts argument.
     */
    public Collection<ConsumableItem> consumableItems = null;
    /**
     * A new empty list for each consume request, passed to the consume listener as its items
     * argument.
     */
    public Collection<ConsumableItem> consumedItems = null;
    /**
     * Extra data handed to StoreActivity.purchase together with processingItem.
     */
    public JSONObject processingEtcData = null;
    /**
     * Data kept for the current purchase and returned unchanged by getProcessingExtraOutputData.
     */
    public JSONObject processingExtraData = null;
    /**
     * Held weakly so this long-lived manager does not keep a screen alive. launchNextRequest needs
     * it to hold a live activity whenever no store activity is attached.
     */
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Store screen attached through setStoreActivity and cleared by reset. Progress, dialogs,
     * closing and request dispatch all go through it, and most callers check it for null first.
     */
    public StoreActivity storeActivity = null;

    /**
     * Real and forced purchases merged, keeping only entries whose expiry is after the last
     * refresh. Purchase checks and the uid set are built from this map.
     */
    public HashMap<String /* store_item_id */, PurchasedItem> purchasedStoreItems = new HashMap<>();
    /**
     * Entries added in memory by the addPurchasedItemForcibly overloads. refreshPurchasedItems
     * never clears this map, so the entries last for the life of the manager.
     */
    public HashMap<String /* store_item_id */, PurchasedItem> forciblyPurchasedItems = new HashMap<>();
    /**
     * Database rows plus permanent legacy restored items. It excludes forced entries and drives
     * the stored app properties.
     */
    public HashMap<String /* store_item_id */, PurchasedItem> realPurchasedItems = new HashMap<>();

    /**
     * Uids of purchased items plus their package uids, rebuilt by updatePurchasedUids whenever
     * registrations or purchases change.
     */
    public HashSet<String /* purchased_item_uid */> purchasedItemUids = new HashSet<>();

    /**
     * Handler on the main looper, used for the 200 ms retries, deferred dispatch and closing the
     * store screen.
     */
    public Handler handler = null;
    /**
     * Current request; None means idle. handleStoreResult does not clear it, so isBusy stays true
     * until reset runs.
     */
    public RequestType requestType = RequestType.None;
    /**
     * Second half of the dequeued request pair; every request queued in this class carries null
     * here.
     */
    public Object processingData = null;
    /**
     * Makes startPurchaseFlow dispatch only once per request; launchNextRequest sets it back to
     * false.
     */
    public boolean storeProcessStarted = false;

    public Application application = null;
    public StoreType publishingStore = null;

    public PurchaseStore database = null;

    /**
     * Listener for purchase and restore requests, called once by handleStoreResult and then
     * dropped.
     */
    public StoreProcessListener storeProcessListener = null;
    /**
     * Listener for consume requests, called once by handleStoreResult and then dropped.
     */
    public ConsumeListener consumeListener = null;

    /**
     * FIFO queue of requests. A purchase can sit behind a restore queued ahead of it, and
     * handleStoreResult clears the queue once it reports a final result.
     */
    public ArrayList<Pair<RequestType, Object>> pendingRequests = new ArrayList<>();

    /**
     * Legacy items read from preferences by restorePendingItems. Each one gives a permanent
     * purchase once its uid matches a registered item.
     */
    public HashSet<RestoredItem> restoredItems = new HashSet<>();

    /**
     * Concurrent map because query callbacks may fill it off the main thread; registerStoreItem
     * and broadcastPurchaseEvent read from it.
     */
    public Map<String, StoreItemInfo> storeItemInfoCache = new ConcurrentHashMap<>();

    public PurchasedListListener invalidateListener = null;

    /**
     * Receipt type and data given to setAppReceipt and returned unchanged by the getters.
     */
    public String appReceiptType = null;
    public Object appReceiptData = null;
    /**
     * Local broadcast actions sent by broadcastPurchaseEvent on success, on cancel and when a
     * purchase starts.
     */
    public static final String ACTION_PURCHASE_SUCCESS = "kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS";
    public static final String ACTION_PURCHASE_CANCELED = "kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED";
    public static final String ACTION_PURCHASE_INITIATED_CHECKOUT = "kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT";

    /**
     * Name of the preferences file holding the restore flag and the legacy restored item list.
     */
    public static final String PREFS_NAME = "ssiap";
    public static final String RESTORE_HISTORY_KEY = "restoreHistory";
    public static final String RESTORE_FROM_SS_SERVER_HISTORY_KEY = "restoreFromSSServerHistory";

    public static final String PURCHASED_LIST_KEY = "purchasedList";
    public static final String RESTORE_ITEMS_FROM_SS_SERVER_KEY = "restoreItemsFromSSServer";

    /**
     * Placeholders that expandMessage replaces with the processing item's name and price.
     */
    public static final String ITEM_NAME_TAG = "{itemname}";
    public static final String ITEM_PRICE_TAG = "{itemprice}";


    // ----------------------------------------------------------------------------
    public enum ItemType {
        SINGLE_PERMANENCY_ITEM,         // 1회 구매시 영원히 구매 상태가 유지됨
        COUNTABLE_ITEM,                 // 복수개 구매시 한개씩 소진되어 사라짐
    }


    // ----------------------------------------------------------------------------
    public enum StoreType {
        SKTStore,
        SamsungStore,
        AmazonStore,
        GoogleStoreV3,
        NStore,
        Xiaomi,
        Alipay,
    }


    // ----------------------------------------------------------------------------
    public static class PurchasedItem {
        /**
         * Purchase state for one store item id. An entry counts only while expired_date is after
         * the time of the refresh, and permanent entries use PurchaseStore.MAX_DATE.
         */
        public String store_item_id = "";
        public int item_quantity = 0;
        public Date expired_date = null;

        public PurchasedItem(String store_item_id, int item_quantity, Date expired_date) {
            this.store_item_id = store_item_id;
            this.item_quantity = item_quantity;
            this.expired_date = expired_date;
        }
    }


    // ----------------------------------------------------------------------------
    public static class StoreItem {

        public final String store_item_id;
        public final String item_uid;
        public final String item_name;
        public final String item_price;
        public final ItemType item_type;

        /**
         * Uids covered by this item. Each of them is added to the purchased uid set when the item
         * is bought, and the item itself counts as bought once all of them are purchased.
         */
        public ArrayList<String> package_item_uids = new ArrayList<String>();

        public String item_name_from_store = "";        // filled from the store's item info

        public String item_price_from_store = "";        // filled from the store's item info

        public StoreItem(String store_item_id, String item_uid, String item_name, String item_price, ItemType item_type) {
            this.store_item_id = store_item_id;
            this.item_uid = item_uid;
            this.item_name = item_name;
            this.item_price = item_price;
            this.item_type = item_type;
        }

    }


    // ----------------------------------------------------------------------------
    public static class ProcessingItem extends StoreItem {

        public String transaction_id = null;
        public String developer_payload = null;


        /**
         * Copies only the five constructor fields, so the copy starts with an empty package list
         * and empty store-provided name and price.
         */
        public ProcessingItem(StoreItem store_item) {
            super(store_item.store_item_id, store_item.item_uid, store_item.item_name, store_item.item_price, store_item.item_type);
        }

    }


    // ----------------------------------------------------------------------------
    public static class StoreItemInfo {
        public final String itemName;
        public final String itemPrice;
        /**
         * For example, a price of 1.5 is held as "1500000", and broadcastPurchaseEvent divides it
         * back by 1,000,000.
         */
        public final String itemPriceAmountMicros;  // price x 1,000,000
        public final String itemPriceCurrencyCode;

        public StoreItemInfo(String itemName, String itemPrice, String itemPriceAmountMicros, String itemPriceCurrencyCode) {
            this.itemName = itemName;
            this.itemPrice = itemPrice;
            this.itemPriceAmountMicros = itemPriceAmountMicros;
            this.itemPriceCurrencyCode = itemPriceCurrencyCode;
        }
    }

    public enum RequestType {
        None,
        Purchase,
        RestoreAllFromMarket,
        Consume
    }

    public interface StoreProcessListener {
        /**
         * Returning false makes handleStoreResult skip its result dialog and leave the store
         * screen open.
         */
        boolean OnCompleteStoreProcess(StoreResult result);
    }

    public interface StoreItemInfoListener {
        /**
         * On failure infos may be null, as the fallback in queryStoreItemProductInfo passes null.
         */
        void OnCompleteQueryStoreItemInfo(boolean result, Map<String, StoreItemInfo> infos);
    }

    public interface PurchasedListListener {
        void onInvalidatePurchasedItemList();
    }

    public interface ConsumeListener {
        /**
         * items receives consumedItems and receipts receives consumableItems; returning false
         * skips the result dialog and the close.
         */
        boolean OnCompleteConsumeItem(boolean result, Collection<ConsumableItem> items, Collection<ConsumableItem> receipts);
    }

    // ----------------------------------------------------------------------------------------------------------------------
    public static class Config {
        /**
         * While no restore has succeeded, purchaseItem queues a restore ahead of the purchase.
         */
        public static boolean TryRestoreWhenFirstPurchase = true;
        /**
         * When true, startPurchaseFlow asks yes or no before handing the purchase to the store
         * screen.
         */
        public static boolean ConfirmBeforePurchase = true;
        public static boolean AutoSetAppProperty_Paid = true; // call AppProperties.setAppProperty("paid_user", "paid" or "free")

        public static String GoogleVendorPublicKey = null;

        @Deprecated
        public static final String GoogleVendorPublicKey_SmartBooks = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNFzWP4wFHe"
                + "WNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX8u0JTi+aohlJV9zn"
                + "ikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ5IEJTPV76nHbu+qwuxKbqT2h"
                + "QwEUfC03iAyQXkTC/CetTjYU2EE3v/9L/FJfnUboNm+ILISrGxopUqM08LyiPwig"
                + "PFSyU9oiJS6XG/tRodOEE9psI5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8"
                + "G3evP49Pn5FyruS1sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yo"
                + "OwIDAQAB";


        @Deprecated
        public static final String GoogleVendorPublicKey_Sysavan = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4QXbzXHiCA"
                + "oXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxEhx8MjzlzqeDurjiY"
                + "MDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj64piuDV/O1MqirT7ae9ezAhxl"
                + "O1lGAPlV06wvYc2il76DbPD99hzulvpJYGMFziX3zI4wxUtbEe9GrBw872395Tvb"
                + "l51q7xb1zDnMFHO3PFOf2FxUGyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpO"
                + "r9RsOEqoNjOH5EdyF4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjg"
                + "jQIDAQAB";

        @Deprecated
        public static final String GoogleVendorPublicKey_SysavanAdult = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkjtCovoAux"
                + "LRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLdLvA8ImkAqPrmFlfA"
                + "7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+GbpnHh92ZvivcdnzYcmz5RWz9ErD"
                + "oi2EYUBx/jd00fDhqpPsFPxTAaBV9NmIEWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTP"
                + "hm+62VwKWUA3z776pen7a6dYvN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zP"
                + "xOE+MFG76RcHKneqGeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xK"
                + "ewIDAQAB";


        public static String NStoreID = null;
        public static boolean NStoreTestMode = false;

        public static String Xiaomi_AppId = null;
        public static String Xiaomi_AppKey = null;

        public static String SKTAppID = null;
        public static boolean TstoreTestMode = false;

        public static String SamsungGroupID = null;
        public static boolean SamsungTestMode = false;
        public static boolean SamsungUsePurchaseVerify = false;

        @Deprecated
        public static boolean TestAlwasySuccessMode = false;

        public static String SSAPI_PURCHASE_KEY = "nstore_purchase_list";
    }


    // ----------------------------------------------------------------------------------------------------------------------
    public enum StoreResult {
        SUCCESS,

        /**
         * For a restore this still counts as success for marking the restore flag and chaining the
         * next request. When shown, it maps to the restore-failure message.
         */
        SUCCESS_BUT_NO_PURCHASED_ITEM,

        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,
        ERROR_PURCHASE_CANCEL,
        ERROR_ETC,
        ERROR_PURCHASED_ALREADY,
    }


    // ----------------------------------------------------------------------------------------------------------------------
    public static class Messages {
        /**
         * Texts shown by progress bars and dialogs. Values left null are filled by
         * initializeMessages, and the {itemname} and {itemprice} tags are expanded at display
         * time.
         */
        public static String MSG_check_bought_history = null;
        public static String MSG_processing_purchase = null;
        public static String MSG_complete_purchase = null;
        public static String MSG_canceled_purchase = null;
        public static String MSG_already_purchased = null;
        public static String MSG_succ_restore = null;
        public static String MSG_fail_restore = null;
        public static String MSG_fail_network = null;
        public static String MSG_fail_maintenance = null;
        public static String MSG_fail_etc = null;
        public static String MSG_confirm_purchase = null;
        public static String MSG_processing_consume = null;
    }


    // ----------------------------------------------------------------------------------------------------------------------
    public static class PurchaseRecord {
        /**
         * One purchase with its transaction id, raw payloads and signature; stores and the
         * database supply these values.
         */
        public String transaction_id = "";
        public String store_item_id = "";

        public String payload_data = "";
        public String market_payload_data = "";
        public String signature_data = "";

        public PurchaseRecord(String transaction_id, String store_item_id, String payload_data, String market_payload_data, String signature_data) {
            this.transaction_id = transaction_id;
            this.store_item_id = store_item_id;

            this.payload_data = payload_data;
            this.market_payload_data = market_payload_data;
            this.signature_data = signature_data;
        }
    }


    // ----------------------------------------------------------------------------------------------------------------------
    public static class ConsumableItem extends PurchaseRecord {
        public ConsumableItem(String transaction_id, String store_item_id, String payload_data, String market_payload_data, String signature_data) {
            super(transaction_id, store_item_id, payload_data, market_payload_data, signature_data);
        }

        /**
         * Copies the five fields of an existing record into a consumable one.
         */
        public ConsumableItem(PurchaseRecord purchased_item) {
            super(purchased_item.transaction_id, purchased_item.store_item_id, purchased_item.payload_data, purchased_item.market_payload_data, purchased_item.signature_data);
        }
    }

    // -------------------------------------------------------------------------
    public static class RestoredItem {
        /**
         * Legacy purchase keyed by app id and stored uid. The mapping fields are filled the first
         * time refreshPurchasedItems finds a registered item with that uid.
         */
        public String appid;
        public String storedUID;

        public String mappingUID;
        public String mappingStoreItemID;

        /**
         * Two items are equal when they are the same object or when both appid and storedUID match
         * ignoring case, so the restoredItems set keeps one entry per pair.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = super.equals(obj);
            if (!ret && obj != null && obj instanceof RestoredItem) {
                RestoredItem dest = (RestoredItem) obj;
                ret = appid.equalsIgnoreCase(dest.appid) && storedUID.equalsIgnoreCase(dest.storedUID);
            }

            return ret;
        }

        @Override
        public int hashCode() {
            return storedUID.hashCode();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    public interface StoreActivity {
        /**
         * Contract for the store-specific screen. The manager drives its progress bar, dispatches
         * purchase, restore and consume to it, and closes it after results.
         */
        void showProgressBar(String message);

        void hideProgressBar();

        boolean isShownProgressBar();

        void restoreAll();

        void close();

        void purchase(ProcessingItem item, JSONObject etcData);

        void consume(Collection<ConsumableItem> receipts);

        /**
         * Also called on a bare instance made by reflection in queryStoreItemProductInfo, so it
         * must work without the activity having started.
         */
        void queryStoreItemInfo(Context context, Collection<String> storeItemIds, StoreItemInfoListener listener);

        /**
         * Activity used as the host for the confirm and result dialogs.
         */
        Activity getOwnActivity();
    }


    // -------------------------------------------------------------------------
    public static void initializeMessages(Application application) {
        // Fills only messages still null, so texts set by the app before initialize win over the
        // string resources.
        if (PurchaseManager.Messages.MSG_check_bought_history == null) {
            PurchaseManager.Messages.MSG_check_bought_history = application.getString(R.string.ssiap_check_bought_history);
        }

        if (PurchaseManager.Messages.MSG_processing_purchase == null) {
            PurchaseManager.Messages.MSG_processing_purchase = application.getString(R.string.ssiap_processing_purchase);
        }

        if (PurchaseManager.Messages.MSG_complete_purchase == null) {
            PurchaseManager.Messages.MSG_complete_purchase = application.getString(R.string.ssiap_complete_purchase);
        }

        if (PurchaseManager.Messages.MSG_canceled_purchase == null) {
            PurchaseManager.Messages.MSG_canceled_purchase = application.getString(R.string.ssiap_canceled_purchase);
        }

        if (PurchaseManager.Messages.MSG_already_purchased == null) {
            PurchaseManager.Messages.MSG_already_purchased = application.getString(R.string.ssiap_already_purchased);
        }

        if (PurchaseManager.Messages.MSG_succ_restore == null) {
            PurchaseManager.Messages.MSG_succ_restore = application.getString(R.string.ssiap_succ_restore);
        }

        if (PurchaseManager.Messages.MSG_fail_restore == null) {
            PurchaseManager.Messages.MSG_fail_restore = application.getString(R.string.ssiap_fail_restore);
        }

        if (PurchaseManager.Messages.MSG_fail_network == null) {
            PurchaseManager.Messages.MSG_fail_network = application.getString(R.string.ssiap_fail_network);
        }

        if (PurchaseManager.Messages.MSG_fail_maintenance == null) {
            PurchaseManager.Messages.MSG_fail_maintenance = application.getString(R.string.ssiap_fail_maintenance);
        }

        if (PurchaseManager.Messages.MSG_fail_etc == null) {
            PurchaseManager.Messages.MSG_fail_etc = application.getString(R.string.ssiap_fail_etc);
        }

        if (PurchaseManager.Messages.MSG_confirm_purchase == null) {
            PurchaseManager.Messages.MSG_confirm_purchase = application.getString(R.string.ssiap_confirm_purchase);
        }

        if (PurchaseManager.Messages.MSG_processing_consume == null) {
            PurchaseManager.Messages.MSG_processing_consume = application.getString(R.string.ssiap_processing_consume);
        }
    }

    /**
     * True only when the calling thread's looper is the main looper; a thread without a looper
     * gets null and so false.
     */
    public static boolean isMainThread(){
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Sends a local broadcast naming the store item, adding name, display price, numeric price and
     * currency when cached store info exists.
     */
    private void broadcastPurchaseEvent(String action, String storeItemId) {
        DebugLog.i(LOG_TAG, "broadcastEventLocal act:" + action + " " + storeItemId);
        // No broadcast is sent for a null or empty id.
        if (TextUtils.isEmpty(storeItemId)) {
            return;
        }

        try {
            Intent intent = new Intent(action);
            intent.putExtra("store_item_id", storeItemId);
            StoreItemInfo storeItemInfo = getStoreItemInfoFromStore(storeItemId);
            if (storeItemInfo != null) {
                intent.putExtra("item_name", storeItemInfo.itemName);
                intent.putExtra("display_price", storeItemInfo.itemPrice);
                if (!TextUtils.isEmpty(storeItemInfo.itemPriceAmountMicros) && !TextUtils.isEmpty(storeItemInfo.itemPriceCurrencyCode)) {
                    try {
                        // The micros string is parsed as a long and then scaled, so "2990000000"
                        // becomes 2990.0 as price_value.
                        double itemPriceDouble = Long.valueOf(storeItemInfo.itemPriceAmountMicros);
                        itemPriceDouble = itemPriceDouble / 1000000;
                        intent.putExtra("price_value", itemPriceDouble);
                        intent.putExtra("currency_code", storeItemInfo.itemPriceCurrencyCode);
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "", e);
                        // If parsing fails, this return means no broadcast is sent for this event.
                        return;
                    }
                }
            }

            // A local broadcast reaches only receivers registered within this app process.
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    // -------------------------------------------------------------------------
    public static void initialize(Application application, StoreType publishingStore) {
        // The manager is built once. Legacy items are loaded after the constructor's refresh, so
        // they first take effect on the next refreshPurchasedItems call.
        if (instance == null) {
            instance = new PurchaseManager(application, publishingStore);

            initializeMessages(application);

            // 레거시 데이터 처리.
            instance.restorePendingItems();
        }

        // The store host is cached statically, so repeat calls reuse it.
        // onInitializeFromApplicationStart still runs on every call.
        StoreHost storeHost = instance.loadStore();
        storeHost.onInitializeFromApplicationStart(application);
        // Guards against a store library that does not match the requested store type; the message
        // names both store types.
        if (storeHost.getPublishingStore() != publishingStore) {
            throw new IllegalStateException(String.format("Invalid library! ssiap::initialize %s != %s", publishingStore.name(), storeHost.getPublishingStore().name()));
        }
    }

    /**
     * Closes the database and drops the activity reference, but leaves instance set, so a later
     * initialize reuses this manager.
     */
    public static void deinitialize() {
        if (instance != null) {
            instance.releaseResources();
        }
    }

    public static PurchaseManager inst() {
        return instance;
    }

    /**
     * The handler is bound to the main looper so that posted work runs on the UI thread from any
     * caller. The database comes from the store host, and purchased state is built at once.
     */
    public PurchaseManager(Application application, StoreType publishingStore) {
        this.application = application;
        this.publishingStore = publishingStore;
        this.handler = new Handler(Looper.getMainLooper());

        this.database = loadStore().createDB(this.application);

        refreshPurchasedItems();
    }

    /**
     * Queues a restore; its pair carries no data.
     */
    private void addRestoreAllRequest() {
        pendingRequests.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
    }

    private void releaseResources() {
        this.currentActivity.clear();

        if (this.database != null) {
            this.database.close();
        }
    }

    @Override
    public void finalize() throws Throwable {
        releaseResources();
        super.finalize();
    }

    /**
     * Returns the cached host or builds it once by reflection from a fixed class name. It throws
     * IllegalStateException when that class is missing or cannot be built.
     */
    private StoreHost loadStore() {
        if (PurchaseManager.storeHost != null) {
            return PurchaseManager.storeHost;
        }

        String storeHostClass = null;
        try {
            Class<?> sscounterBanner = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
            if (sscounterBanner != null) {
                storeHostClass = sscounterBanner.getName();
            }
        } catch (ClassNotFoundException ignored) {
        }

        if (storeHostClass == null) {
            throw new IllegalStateException("Import sub ssiap_??? library");
        }

        try {
            PurchaseManager.storeHost = (StoreHost) Class.forName(storeHostClass).getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return PurchaseManager.storeHost;
    }

    public RequestType getRequestType() {
        return this.requestType;
    }

    /**
     * For example, "Buy {itemname} for {itemprice}?" with name "Gold" and price "1.99" gives "Buy
     * Gold for 1.99?". With no processing item, both tags become empty.
     */
    public String expandMessage(String original) {
        String result = new String(original);

        String itemName = this.processingItem != null ? this.processingItem.item_name : "";
        String itemPrice = this.processingItem != null ? this.processingItem.item_price : "";

        result = result.replace("{itemname}", itemName);
        result = result.replace("{itemprice}", itemPrice);

        return result;
    }

    public void setStoreActivity(StoreActivity storeActivity) {
        this.storeActivity = storeActivity;
    }

    /**
     * Receives the store screen's outcome for the current request. A successful restore with more
     * requests queued starts the next one here. Otherwise it ends the chain: it clears the queue,
     * calls the one-shot listener, broadcasts purchase success or cancel, and then shows a message
     * or closes.
     */
    public void handleStoreResult(StoreResult result, String customMessage) {
        DebugLog.d(LOG_TAG, "onStoreActivityProcessing(): " + result);

        switch (this.requestType) {
            case RestoreAllFromMarket:
                // Both success results mark the restore as done, so later first purchases no
                // longer queue a restore.
                if (StoreResult.SUCCESS == result || StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM == result) {
                    markRestoreFromMarketHistoryFlag(true);
                    {
                        // a request queued behind the restore (e.g. a purchase) continues here
                        if (pendingRequests.size() > 0) {
                            // Runs the queued purchase without hiding the progress bar or calling
                            // listeners; the purchase's own result comes back here later.
                            launchNextRequest();
                            return;
                        }
                    }
                }
                break;

            case Purchase:
            case Consume:
                break;

            case None:
                // Results arriving while idle, for example after reset, are ignored.
                return;

            default:
                throw new IllegalStateException("not implemented for request type" + this.requestType);
        }

        hideProgress();

        boolean isOkProcessAfterFinish = true;

        // Any queued requests are dropped, so a failed restore also cancels the purchase queued
        // behind it.
        pendingRequests.clear();
        if (this.requestType == RequestType.Consume) {
            if (consumeListener != null) {
                // Consumption counts as successful only on SUCCESS; other results, including
                // SUCCESS_BUT_NO_PURCHASED_ITEM, pass false.
                boolean isSuccess = StoreResult.SUCCESS == result;
                isOkProcessAfterFinish = consumeListener.OnCompleteConsumeItem(isSuccess, consumedItems, consumableItems);
                consumeListener = null;
            }
        } else if (storeProcessListener != null) {
            isOkProcessAfterFinish = storeProcessListener.OnCompleteStoreProcess(result);
            storeProcessListener = null;
        }

        // Only purchases broadcast here, using processingItem, which purchaseItem set for this
        // request.
        if (this.requestType == RequestType.Purchase) {
            if (result == StoreResult.SUCCESS) {
                broadcastPurchaseEvent(ACTION_PURCHASE_SUCCESS, processingItem.store_item_id);
            } else if (result == StoreResult.ERROR_PURCHASE_CANCEL) {
                broadcastPurchaseEvent(ACTION_PURCHASE_CANCELED, processingItem.store_item_id);
            }
        }

        // When the listener returned false, no dialog is shown and the store screen is not closed
        // by this method.
        if (isOkProcessAfterFinish) {
            String message = customMessage;
            if (result == StoreResult.SUCCESS) {
                if (this.requestType == RequestType.Purchase) {
                    if (message == null) {
                        message = Messages.MSG_complete_purchase;
                    }
                } else if (this.requestType == RequestType.RestoreAllFromMarket) {
                    if (message == null) {
                        message = Messages.MSG_succ_restore;
                    }
                } else if (this.requestType != RequestType.Consume) {
                    // A SUCCESS while idle never reaches here because None returns early; any
                    // other request type throws.
                    throw new IllegalStateException("No implemented! bug");
                }
            } else {
                String miscMessage = "";
                switch (result) {
                    case ERROR_ETC:
                        miscMessage = Messages.MSG_fail_etc;
                        break;
                    case ERROR_PURCHASE_CANCEL:
                        miscMessage = Messages.MSG_canceled_purchase;
                        break;
                    case ERROR_MAINTENANCE:
                        miscMessage = Messages.MSG_fail_maintenance;
                        break;
                    case ERROR_TIMEOUT:
                        miscMessage = Messages.MSG_fail_network;
                        break;
                    // For example, a restore that finds nothing and has no queued purchase ends
                    // with the restore-failure message.
                    case SUCCESS_BUT_NO_PURCHASED_ITEM:
                        miscMessage = Messages.MSG_fail_restore;
                        break;
                    case ERROR_PURCHASED_ALREADY:
                        // Reloads purchased state first, so the app sees the item the store
                        // reports as already owned.
                        refreshPurchasedItems();
                        miscMessage = Messages.MSG_already_purchased;
                        break;

                    default:
                        miscMessage = Messages.MSG_fail_etc;
                        break;

                }

                // A non-null custom message always replaces the default text for the result.
                if (message == null) {
                    message = miscMessage;
                }
            }

            String execMessage = message;
            {
                // A non-empty message shows a dialog that closes the store screen when confirmed
                // or cancelled; a null or empty one closes it at once.
                if (execMessage != null && execMessage.length() > 0) {
                    showConfirmAlertDlg(execMessage, closeRunnable);
                } else {
                    closeStoreActivity();
                }
            }
        }
    }

    public void setAppReceipt(String type, Object data) {
        Log.i(LOG_TAG, "setAppReceiptForMemberID " + type);
        Log.i(LOG_TAG, "data : " + data);
        appReceiptType = type;
        appReceiptData = data;
    }

    /**
     * Marks the id as permanently purchased in memory only; nothing is written to the database.
     */
    public void addPurchasedItemForciblyByStoreItemId(String store_item_id) {
        PurchasedItem item = new PurchasedItem(store_item_id, 1, PurchaseStore.MAX_DATE);
        forciblyPurchasedItems.put(store_item_id, item);
        refreshPurchasedItems();
    }

    /**
     * Adds every id first and refreshes once at the end.
     */
    public void addPurchasedItemForciblyByStoreItemId(Collection<String> store_item_ids) {
        for (String store_item_id : store_item_ids) {
            PurchasedItem item = new PurchasedItem(store_item_id, 1, PurchaseStore.MAX_DATE);
            forciblyPurchasedItems.put(store_item_id, item);
        }
        refreshPurchasedItems();
    }

    public void hideProgress() {
        if (this.storeActivity != null) {
            this.storeActivity.hideProgressBar();
        }
    }

    /**
     * Tags in the message are expanded before display; nothing is shown when no store screen is
     * attached.
     */
    public void showProgress(String message) {
        message = expandMessage(message);

        if (this.storeActivity != null) {
            this.storeActivity.showProgressBar(message);
        }
    }

    /**
     * Stays true from launchNextRequest until reset, which is why the request methods keep
     * retrying while it holds.
     */
    public boolean isBusy() {
        return this.requestType != RequestType.None;
    }

    public boolean isProgressShown() {
        if (storeActivity != null) {
            return this.storeActivity.isShownProgressBar();
        }

        return false;
    }

    /**
     * Rebuilds the purchased maps. Permanent legacy items go in first, then database rows replace
     * entries with the same id, then forced entries win when merged. Only entries expiring after
     * now remain, after which the uid set, listener and app properties are updated.
     */
    public void refreshPurchasedItems() {
        // restore all items에 대한 구매한 아이템 변환
        this.purchasedStoreItems.clear();
        this.realPurchasedItems.clear();
        Collection<PurchasedItem> list = this.database.getPurchasedItemList();

        {
            for (RestoredItem item : this.restoredItems) {
                // The key is upper-cased to match registeredStoreItemsByUid; legacy items with
                // unregistered uids are logged and skipped.
                String key = item.storedUID.toUpperCase(Locale.US);
                StoreItem storeItem = this.registeredStoreItemsByUid.get(key);

                if (storeItem == null) {
                    Log.e(LOG_TAG, "storedUID : " + key + " is not registered.");
                    continue;
                }

                {
                    // The mapping is set only once, so a later registration with the same uid does
                    // not move an already mapped legacy item.
                    if (item.mappingUID == null) {
                        item.mappingUID = storeItem.item_uid;
                        item.mappingStoreItemID = storeItem.store_item_id;
                    }

                    // Only permanent items are granted from legacy data, using the mapped store
                    // id.
                    if (storeItem.item_type == ItemType.SINGLE_PERMANENCY_ITEM) {
                        PurchasedItem purchasedItem = new PurchasedItem(item.mappingStoreItemID, 1, PurchaseStore.MAX_DATE);
                        this.realPurchasedItems.put(purchasedItem.store_item_id, purchasedItem);
                    }
                }
            }
        }

        {
            for (PurchasedItem item : list) this.realPurchasedItems.put(item.store_item_id, item);
        }

        {
            HashMap<String /* store_item_id */, PurchasedItem> store = new HashMap<>();
            {
                store.putAll(this.realPurchasedItems);
                store.putAll(this.forciblyPurchasedItems);
            }


            Date now = new Date();
            for (PurchasedItem item : store.values()) {

                // An entry expiring exactly at the current instant is dropped, because after is
                // strict.
                if (item.expired_date.after(now)) {
                    this.purchasedStoreItems.put(item.store_item_id, item);
                }
            }
        }

        {
            // Uids are rebuilt before the listener runs, so the listener sees the current uid set.
            updatePurchasedUids();
            if (invalidateListener != null)
                invalidateListener.onInvalidatePurchasedItemList();

            updateAppProperties();
        }
    }

    /**
     * Registers one item with a non-empty store id, copying any cached store name and price onto
     * it. It then rebuilds purchased uids, because an id that was already purchased may only now
     * map to a uid.
     */
    public void registerStoreItem(StoreItem storeItem) {
        if (storeItem != null && storeItem.store_item_id != null && !storeItem.store_item_id.equals("")) {
            StoreItemInfo storeItemInfo = storeItemInfoCache.get(storeItem.store_item_id);
            if (storeItemInfo != null) {
                storeItem.item_name_from_store = storeItemInfo.itemName;
                storeItem.item_price_from_store = storeItemInfo.itemPrice;
            }
            this.registeredStoreItems.put(storeItem.store_item_id, storeItem);
            this.registeredStoreItemsByUid.put(storeItem.item_uid.toUpperCase(Locale.US), storeItem);
            DebugLog.d(LOG_TAG, "Register store_item_id: " + storeItem.store_item_id + " uid: " + storeItem.item_uid + " name: " + storeItem.item_name + " price: " + storeItem.item_price + " type: " + storeItem.item_type);

            for (int i = 0; i < storeItem.package_item_uids.size(); i++) {
                DebugLog.d(LOG_TAG, "   - item_uid: " + storeItem.package_item_uids.get(i));
            }
            this.updatePurchasedUids();

        }
    }

    /**
     * Registers each valid item under the same rules but does not copy cached store info;
     * queryStoreItemProductInfo fills that in later. Uids are rebuilt once at the end.
     */
    public void registerStoreItem(Collection<StoreItem> store_item_list) {
        for (StoreItem storeItem : store_item_list) {
            if (storeItem != null && storeItem.store_item_id != null && !storeItem.store_item_id.equals("")) {
                this.registeredStoreItems.put(storeItem.store_item_id, storeItem);
                this.registeredStoreItemsByUid.put(storeItem.item_uid.toUpperCase(Locale.US), storeItem);
                DebugLog.d(LOG_TAG, "Register store_item_id: " + storeItem.store_item_id + " item_uid: " + storeItem.item_uid);

                for (int i = 0; i < storeItem.package_item_uids.size(); i++) {
                    DebugLog.d(LOG_TAG, "   - item_uid: " + storeItem.package_item_uids.get(i));
                }
            }
        }

        this.updatePurchasedUids();
    }


    /**
     * Once the lookups are empty, purchased ids map to no uids, so the uid set becomes empty.
     */
    public void clearRegisteredStoreItems() {
        this.registeredStoreItems.clear();
        this.registeredStoreItemsByUid.clear();
        this.updatePurchasedUids();
    }

    public StoreItem getStoreItem(String store_item_id) {
        return this.registeredStoreItems.get(store_item_id);
    }

    public StoreItemInfo getStoreItemInfoFromStore(String store_item_id) {
        return storeItemInfoCache.get(store_item_id);
    }

    /**
     * Replaces the weak reference; launchNextRequest uses it to start the store screen.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Returns to idle and detaches the store screen. It throws when requests are still queued,
     * since those would then never run.
     */
    public void reset() {
        if (pendingRequests.size() > 0) {
            throw new IllegalStateException("bug");
        }

        requestType = RequestType.None;
        hideProgress();
        storeProcessStarted = false;
        storeActivity = null;
    }

    /**
     * Takes the first queued request and makes it current. An attached store screen gets it at
     * once through startPurchaseFlow; otherwise the store activity is started from currentActivity
     * with no transition animation. The queue must be non-empty and, without a store screen,
     * currentActivity must hold an activity.
     */
    public void launchNextRequest() {
        Pair<RequestType, Object> requestInfo = pendingRequests.get(0);
        pendingRequests.remove(0);

        StoreHost storeHost = loadStore();
        Intent myIntent = new Intent(currentActivity.get(), storeHost.getStoreActivityClass(application));

        this.requestType = requestInfo.first;
        this.processingData = requestInfo.second;
        this.storeProcessStarted = false;

        if (this.storeActivity != null) {
            startPurchaseFlow();
        } else {
            currentActivity.get().startActivity(myIntent);
            currentActivity.get().overridePendingTransition(0, 0);
        }
    }

    /**
     * Dispatches the current request to the store screen once, posting to the main handler so it
     * runs after the current UI work. Purchases first check ownership and may ask for
     * confirmation.
     */
    public void startPurchaseFlow() {
        if (this.requestType != RequestType.None && !storeProcessStarted) {
            storeProcessStarted = true;

            handler.post(new Runnable() {

                @Override
                public void run() {

                    switch (requestType) {
                        case Purchase:
                            hideProgress();

                            // Countable items skip the ownership check. Other items already owned
                            // end the request with ERROR_PURCHASED_ALREADY through a second post,
                            // without starting a purchase.
                            if (processingItem.item_type != ItemType.COUNTABLE_ITEM) {
                                if (PurchaseManager.this.isPurchasedItemByStoreItemID(processingItem.store_item_id)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleStoreResult(StoreResult.ERROR_PURCHASED_ALREADY, null);
                                        }
                                    });
                                    return;
                                }
                            }

                            // Cancelling or answering no logs a web event and closes the screen
                            // without calling handleStoreResult, so the listener is not called for
                            // that decline.
                            if (PurchaseManager.Config.ConfirmBeforePurchase) {
                                String message = expandMessage(Messages.MSG_confirm_purchase);
                                new AlertDialog.Builder(storeActivity.getOwnActivity()).setTitle(R.string.ssiap_popup_title_confirm).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        try {
                                            JSONObject log = new JSONObject();
                                            log.put("event", "pay_btn_cancel");
                                            log.put("uid", processingItem.item_uid);
                                            log.put("time", WebLog.getStringTime());
                                            WebLog.inst().addLog(log.toString());
                                        } catch (JSONException e) {
                                            DebugLog.e(LOG_TAG, "", e);
                                        }
                                        closeStoreActivity();
                                    }
                                }).setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            JSONObject log = new JSONObject();
                                            log.put("event", "pay_btn_cancel");
                                            log.put("uid", processingItem.item_uid);
                                            log.put("time", WebLog.getStringTime());
                                            WebLog.inst().addLog(log.toString());
                                        } catch (JSONException e) {
                                            DebugLog.e(LOG_TAG, "", e);
                                        }
                                        closeStoreActivity();
                                    }
                                }).setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            JSONObject log = new JSONObject();
                                            log.put("event", "pay_btn_ok");
                                            log.put("uid", processingItem.item_uid);
                                            log.put("time", WebLog.getStringTime());
                                            WebLog.inst().addLog(log.toString());
                                        } catch (JSONException e) {
                                            DebugLog.e(LOG_TAG, "", e);
                                        }

                                        storeActivity.purchase(processingItem, processingEtcData);
                                    }
                                }).show();
                            } else {
                                storeActivity.purchase(processingItem, processingEtcData);
                            }

                            break;

                        // Restore and consume are handed straight to the store screen with no
                        // confirmation.
                        case RestoreAllFromMarket:
                            storeActivity.restoreAll();
                            break;

                        case Consume:
                            storeActivity.consume(consumableItems);
                            break;

                        case None:
                            break;
                    }
                }
            });
        }
    }

    public void purchaseItem(String store_item_id) {
        purchaseItem(store_item_id, null, null);
    }

    public void purchaseItem(String store_item_id, StoreProcessListener onCompleteListener, JSONObject etcData) {
        purchaseItem(store_item_id, onCompleteListener, etcData, null);
    }

    /**
     * Throws at once for an unregistered id. When idle on the main thread it sets up the purchase
     * state and queues the request; otherwise it retries every 200 ms until those conditions hold.
     */
    public void purchaseItem(final String store_item_id, final StoreProcessListener onCompleteListener, final JSONObject etcData, final JSONObject extraData) {
        StoreItem storeItem = registeredStoreItems.get(store_item_id);
        if (storeItem == null) {
            throw new IllegalStateException("not registered store item");
        }

        if (!isBusy() && isMainThread()) {
            DebugLog.i(LOG_TAG, "purchaseItem() pid: " + store_item_id);
            this.storeProcessListener = onCompleteListener;
            this.processingItem = new ProcessingItem(storeItem);
            this.processingEtcData = etcData;
            this.processingExtraData = extraData;

            showProgress(Messages.MSG_processing_purchase);

            // Until a restore has succeeded once, the restore is queued first, so existing
            // purchases are known before buying.
            if (!hasRestoreAllHistory() && Config.TryRestoreWhenFirstPurchase) {
                this.addRestoreAllRequest();
            }

            broadcastPurchaseEvent(ACTION_PURCHASE_INITIATED_CHECKOUT, store_item_id);

            // Queued after any restore so that the restore runs first and chains to this purchase
            // on success.
            pendingRequests.add(new Pair<RequestType, Object>(RequestType.Purchase, null));
            launchNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    purchaseItem(store_item_id, onCompleteListener, etcData, extraData);
                }
            }, 200);
        }
    }


    public void restoreAllItems() {
        restoreAllItems(null);
    }

    /**
     * Queues a restore under the same idle and main-thread rule, retrying every 200 ms otherwise.
     */
    public void restoreAllItems(StoreProcessListener onCompleteListener) {
        if (!isBusy() && isMainThread()) {
            this.storeProcessListener = onCompleteListener;
            addRestoreAllRequest();

            launchNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreAllItems(onCompleteListener);
                }
            }, 200);
        }
    }

    /**
     * Takes a copy of the given receipts and starts a fresh consumed list, then queues a consume
     * request under the idle and main-thread rule.
     */
    public void consumeItems(final Collection<ConsumableItem> consumables, final ConsumeListener consumeListener) {
        if (!isBusy() && isMainThread()) {
            DebugLog.i(LOG_TAG, "consumeItems cnt:" + consumables.size());

            this.consumeListener = consumeListener;
            this.consumableItems = new ArrayList<>(consumables);
            this.consumedItems = new ArrayList<>();

            pendingRequests.add(new Pair<RequestType, Object>(RequestType.Consume, null));
            launchNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeItems(consumables, consumeListener);
                }
            }, 200);
        }
    }


    public PurchaseStore getDatabase() {
        return this.database;
    }

    /**
     * Returns a copy, so callers cannot change the manager's map through it.
     */
    public Set<String> getPurchasedStoreItemIds() {

        return new HashSet<String>(this.purchasedStoreItems.keySet());
    }

    public Set<PurchasedItem> getPurchasedStoreItemInfos() {

        return new HashSet<PurchasedItem>(this.purchasedStoreItems.values());
    }

    /**
     * Rebuilds the uid set from purchased ids that are registered: for each, the item's uid when
     * it is not null, plus all its package uids. Purchased ids that are not registered add
     * nothing.
     */
    public void updatePurchasedUids() {
        this.purchasedItemUids.clear();
        for (String store_item_id : this.getPurchasedStoreItemIds()) {
            StoreItem storeItem = this.registeredStoreItems.get(store_item_id);
            if (storeItem != null) {
                if (storeItem.item_uid != null) {
                    this.purchasedItemUids.add(storeItem.item_uid);
                }
                this.purchasedItemUids.addAll(storeItem.package_item_uids);
            }
        }
    }

    public Set<String> getPurchasedItemUIDs() {
        return new HashSet<String>(this.purchasedItemUids);
    }

    public Set<String> getRealPurchasedStoreItemIds() {

        return new HashSet<String>(this.realPurchasedItems.keySet());
    }

    public ArrayList<ConsumableItem> getUnconsumedPurchaseItem() {
        return this.database.getUnconsumedPurchaseItem();
    }

    @Deprecated
    public Collection<PurchaseRecord> getPurchasedHistoryItemList() {
        return this.database.getPurchasedHistoryList();
    }

    @Deprecated
    public void updateEtcDataInPurchasedHistoryItem(PurchaseRecord itemToUpdate) {
        this.database.updateEtcDataInPurchasedHistoryItem(itemToUpdate);
    }

    /**
     * Loads legacy items from a JSON array in preferences, defaulting to "[]". A parse error stops
     * the loop, and the items read before it are kept.
     */
    @Deprecated
    private void restorePendingItems() {
        this.restoredItems.clear();
        String values = this.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(RESTORE_ITEMS_FROM_SS_SERVER_KEY, "[]");
        try {
            JSONArray jsonArray = new JSONArray(values);
            for (int i = 0; i < jsonArray.length(); i++) {
                RestoredItem item = new RestoredItem();
                JSONObject json = jsonArray.getJSONObject(i);
                item.appid = json.getString("appid");
                item.storedUID = json.getString("stored_uid");

                this.restoredItems.add(item);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    public void setOnInvalidatePurchasedItemListListener(PurchasedListListener listener) {
        invalidateListener = listener;
    }

    /**
     * Stores the real purchased ids as a JSON array, and optionally "paid" when the array is
     * non-empty or "free" otherwise; for example ["gold"] gives paid. Forced entries are not
     * counted.
     */
    public void updateAppProperties() {
        try {
            JSONArray json = new JSONArray(getRealPurchasedStoreItemIds());
            AppProperties.setAppProperty(application, "purchased_item_ids", json.toString());
            if (Config.AutoSetAppProperty_Paid) {
                AppProperties.setAppProperty(application, "paid_user", (json.length() > 0) ? "paid" : "free");
            }
        } catch (Exception e) {
            DebugLog.e(LOG_TAG, "", e);
        }
    }

    /**
     * Exact, case-sensitive lookup in the purchased uid set.
     */
    public boolean isPurchasedItemByItemUID(String store_item_uid) {
        return this.purchasedItemUids.contains(store_item_uid);
    }

    /**
     * Purchased when the id is in purchasedStoreItems, or its uid is purchased, or every package
     * uid is. For example, a package with uids A and B counts only when both A and B are
     * purchased; an empty package list never qualifies on that rule.
     */
    public boolean isPurchasedItemByStoreItemID(String store_item_id) {
        boolean result = this.purchasedStoreItems.containsKey(store_item_id);
        if (!result) {
            StoreItem targetItem = this.registeredStoreItems.get(store_item_id);
            if (this.isPurchasedItemByItemUID(targetItem.item_uid)) {
                result = true;
            } else {
                int matched_index = 0;
                for (String item_uid : targetItem.package_item_uids) {
                    if (this.isPurchasedItemByItemUID(item_uid)) {
                        ++matched_index;
                    }
                }

                if (matched_index > 0 && matched_index == targetItem.package_item_uids.size()) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean hasRestoreAllHistory() {
        return this.hasRestoreFromMarketHistory();
    }

    /**
     * Writes the flag synchronously with commit, through the singleton's application.
     */
    public void markRestoreFromMarketHistoryFlag(boolean flag) {
        SharedPreferences sharedPref = instance.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(RESTORE_HISTORY_KEY, flag);
        editor.commit();
    }

    public boolean hasRestoreFromMarketHistory() {
        return instance.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(RESTORE_HISTORY_KEY, false);
    }

    /**
     * Closes the store screen; handleStoreResult passes it as the result dialog action.
     */
    public final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            closeStoreActivity();
        }
    };

    /**
     * Posted to the main handler so the screen is closed on the UI thread after the current work;
     * nothing happens if no screen is attached at that point.
     */
    public void closeStoreActivity() {
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (storeActivity != null) {
                        storeActivity.close();
                    }
                }
            });
        }
    }

    /**
     * Shows the expanded message with a single confirm button. Both confirming and cancelling run
     * onConfirm. With no store screen, nothing is shown and onConfirm never runs.
     */
    public void showConfirmAlertDlg(String message, final Runnable onConfirm) {
        message = expandMessage(message);

        if (storeActivity != null) {
            final Activity activity = storeActivity.getOwnActivity();

            new AlertDialog.Builder(activity).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onConfirm != null) onConfirm.run();
                }
            }).setTitle(activity.getString(R.string.ssiap_popup_title_confirm)).setMessage(message).setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onConfirm != null) onConfirm.run();
                }
            }).show();
        }
    }

    /**
     * Queries every registered store id.
     */
    public void queryStoreItemProductInfo(StoreItemInfoListener listener) {
        this.queryStoreItemProductInfo(this.registeredStoreItems.keySet(), listener);
    }

    public void queryStoreItemProductInfo(Collection<String> storeItemIds, StoreItemInfoListener listener) {
        this.queryStoreItemProductInfo(this.application.getApplicationContext(), storeItemIds, listener);
    }

    /**
     * On the main thread it builds a bare store activity by reflection and asks it for product
     * info. The wrapping listener caches the results and copies names and prices onto registered
     * items before calling the caller's listener. Any failure reports false with null infos.
     */
    public void queryStoreItemProductInfo(final Context context, final Collection<String> collection, final StoreItemInfoListener listener) {
        if (isMainThread()) {
            StoreItemInfoListener baseListener = new StoreItemInfoListener() {
                @Override
                public void OnCompleteQueryStoreItemInfo(boolean result, Map<String, StoreItemInfo> infos) {
                    if (result) {
                        // Only successful results are cached; on failure the cache and items are
                        // left as they were.
                        storeItemInfoCache.putAll(infos);

                        for (String key : infos.keySet()) {
                            StoreItem item = registeredStoreItems.get(key);
                            StoreItemInfo info = infos.get(key);
                            if (item != null && info != null) {
                                item.item_name_from_store = info.itemName;
                                item.item_price_from_store = info.itemPrice;
                            }
                        }
                    }

                    if (listener != null) {
                        listener.OnCompleteQueryStoreItemInfo(result, infos);
                    }
                }
            };

            try {
                Class activityClass = loadStore().getStoreActivityClass(application);
                StoreActivity activity = (StoreActivity) activityClass.newInstance();
                activity.queryStoreItemInfo(context, collection, baseListener);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Not supported yet");
                if (listener != null) {
                    listener.OnCompleteQueryStoreItemInfo(false, null);
                }
            }
        } else {
            // The retry goes through the two-argument overload, so it uses the application context
            // instead of the given one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryStoreItemProductInfo(collection, listener);
                }
            }, 200);
        }
    }

    public ProcessingItem getProcessingStoreItem() {
        return processingItem;
    }

    public JSONObject getProcessingExtraOutputData() {
        return processingExtraData;
    }

    public StoreType getPublishingStore() {
        return this.publishingStore;
    }

    /**
     * Returns the "etcdata" object of a JSON payload such as {"etcdata":{"k":1}}, or null when the
     * payload is null, is not JSON, or lacks that key.
     */
    public static JSONObject getEtcDataFromDeveloperPayload(String developerPayload) {
        JSONObject ret = null;
        if (developerPayload != null) {
            try {
                JSONObject jsonObject = new JSONObject(developerPayload);
                ret = jsonObject.getJSONObject("etcdata");
            } catch (Exception e) {
                DebugLog.e(LOG_TAG, "getEtcData - parsing error", e);
            }
        }
        return ret;
    }

    /**
     * Puts etcdata into the payload JSON and returns the new text. A null or unparseable payload
     * is returned unchanged.
     */
    public static String setEtcDataToDeveloperPayload(String developerPayload, JSONObject etcdata) {
        if (developerPayload != null) {
            try {
                JSONObject jsonObject = new JSONObject(developerPayload);
                jsonObject.put("etcdata", etcdata);
                developerPayload = jsonObject.toString();
            } catch (Exception e) {
                DebugLog.e(LOG_TAG, "setEtcDataToDeveloperPayload - parsing error", e);
            }
        }

        return developerPayload;
    }

    public Object getAppReceiptData() {
        return appReceiptData;
    }

    public String getAppReceiptType() {
        return appReceiptType;
    }
}
