/*
 * Runs Google Play in-app billing through an Activity that StoreManager sets as its current store,
 * answering purchase, restore, consume and price queries with result codes back to StoreManager.
 * onCreate builds an IabHelper, and onResume starts its setup once. Purchase, restore and consume
 * each refuse to run until setup finished successfully. Purchases and restored inventory are
 * written to the shared PurchaseDatabase and reported to StoreImpl_Main and EventLogger. A timer
 * armed when the activity returns after being stopped ends the session with ERROR_TIMEOUT unless
 * release() cancels it first.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.ssiap.StoreManager.ConsumeItem;
import kr.co.sysavan.ssiap.StoreManager.ItemDetails;
import kr.co.sysavan.ssiap.StoreManager.MessageType;
import kr.co.sysavan.ssiap.StoreManager.PurchaseRequest;
import kr.co.sysavan.ssiap.StoreManager.ResultCode;
import kr.co.sysavan.ssiap.StoreManager.StoreCallback;
import kr.co.sysavan.ssiap.StoreManager.StoreInfoCallback;
import kr.co.sysavan.ssiap.StoreManager.StoreItemInfo;
import kr.co.sysavan.ssiap.billing.BillingConstants;
import kr.co.sysavan.ssiap.billing.IabException;
import kr.co.sysavan.ssiap.billing.IabHelper;
import kr.co.sysavan.ssiap.billing.IabHelper.ConsumeFinishedListener;
import kr.co.sysavan.ssiap.billing.IabHelper.PurchaseFinishedListener;
import kr.co.sysavan.ssiap.billing.IabHelper.QueryInventoryFinishedListener;
import kr.co.sysavan.ssiap.billing.IabResult;
import kr.co.sysavan.ssiap.billing.Inventory;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.billing.SkuDetails;
import kr.co.sysavan.ssiap.database.PurchaseDatabase;
import kr.co.sysavan.sspatcher.EventLogger;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StoreCallback by keeping one IabHelper per activity instance; queryStoreItemInfo
 * builds its own short-lived helper instead.
 */
public class GoogleStoreV3 extends Activity implements StoreCallback {

    /**
     * 600 * 1000 = 600000 ms, ten minutes, which the timeout log reports as 600 seconds.
     */
    public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 600 * 1000L;

    /**
     * Owns the progress dialog state and is saved and restored with the instance state so it
     * survives recreation.
     */
    ProgressBarHelper progressBarHelper;

    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands results to iabHelper, which
     * is expected to match this code.
     */
    static final int REQUEST_CODE_PURCHASE = 10001;

    private static final String LOG_TAG = "GoogleStoreV3";
    /**
     * Created in onCreate, disposed and set to null in onDestroy; purchase, consume and restore
     * use it only after setup is done.
     */
    IabHelper iabHelper;
    /**
     * Shared purchase store taken from StoreManager; this class writes purchased entries and
     * deletes consumed ones.
     */
    PurchaseDatabase purchaseDatabase;

    /**
     * Set by onStop and read by onStart to tell a return to the foreground from the first start;
     * it is kept across recreation in the saved state.
     */
    boolean wasStopped = false;

    /**
     * Int constants rather than an enum so the state can be stored in a Bundle as an int.
     */
    static final class SetupState {
        public static final int Ready = 1;
        public static final int StartSetup = 2;
        public static final int Done = 3;

        /**
         * Indexed by value minus one: onSaveInstanceState stores setupState - 1 and onCreate reads
         * this array at that index, so Done (3) is saved as 2 and restored as STATE_VALUES[2].
         */
        private static final int[] STATE_VALUES = new int[] {Ready, StartSetup, Done};

        private SetupState() {
        }
    }

    /**
     * Moves Ready to StartSetup in onResume and to Done in the setup callback; it never goes back
     * to Ready in this class.
     */
    int setupState = SetupState.Ready;

    /**
     * Both parts are needed: Done alone also covers a setup that finished with failure.
     */
    private boolean isSetupDone() {
        return setupState == SetupState.Done && setupSuccess;
    }

    /**
     * Result of the setup callback; false until the callback runs and after a failed setup.
     */
    boolean setupSuccess = false;

    /**
     * Bound to the main looper so timeouts and early error results run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires only if release() has not removed it first; it logs the timeout, releases StoreManager
     * and reports ERROR_TIMEOUT with no data.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject();
                json.put("event", "err");
                json.put("type", "timeout");
                // Divides by 1000 so the log shows seconds, here timeout=600.
                json.put("msg1", String.format(Locale.US, "timeout=%d", TIMEOUT_RETURN_ACTIVITY_FROM_MARKET / 1000));
                json.put("time", EventLogger.getStringTime());
                EventLogger.inst().addLog(json.toString());
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "", e);
            }

            // Release comes before the result so StoreManager is already released when listeners
            // see ERROR_TIMEOUT.
            StoreManager.inst().release();
            StoreManager.inst().notifyResult(ResultCode.ERROR_TIMEOUT, null);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.i(LOG_TAG, "onConfigurationChanged " + newConfig.toString());
    }

    /**
     * Restores flags from the saved Bundle after building helpers, so a recreated activity does
     * not repeat setup it already finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(LOG_TAG, "onCreate " + savedInstanceState);
        {
            Window window = getWindow();
            if (window != null) {
                // Window features must be requested before content is added, so this runs before
                // super.onCreate and any layout work.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(null);
            }
        }

        super.onCreate(savedInstanceState);

        // Registers this instance so StoreManager routes its calls here.
        StoreManager.inst().currentStore = this;

        String base64EncodedPublicKey = StoreManager.StoreConfig.GoogleVendorPublicKey;
        // The saved Bundle is passed so the helper can restore its own state written by saveState.
        iabHelper = new IabHelper(this, base64EncodedPublicKey, savedInstanceState);
        iabHelper.setOnIabPurchaseFinishedListener(purchaseListener);
        iabHelper.enableDebugLogging(Logger.DEBUG);

        // Cast assumes StoreManager's database is a PurchaseDatabase; any other type throws
        // ClassCastException here.
        purchaseDatabase = (PurchaseDatabase)StoreManager.inst().getDatabase();

        wasStopped = false;

        progressBarHelper = new ProgressBarHelper();
        progressBarHelper.handleOnCreate(this, savedInstanceState);

        if (savedInstanceState != null) {
            wasStopped = savedInstanceState.getBoolean("mFlagOnStop", false);
            // A missing key yields index 0, which maps to Ready, so setup runs again in onResume.
            setupState = SetupState.STATE_VALUES[savedInstanceState.getInt("mSetupState", 0)];
            setupSuccess = savedInstanceState.getBoolean("mSetupSuccess", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.i(LOG_TAG, "onDestory");

        // Dispose before nulling so the billing connection is closed; release() then runs unless
        // onPause already ran it.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;

        release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.i(LOG_TAG, "onPause " + isFinishing());
        // Releasing in onPause when finishing cancels the timeout early; the released flag makes
        // the later onDestroy call do nothing.
        if (isFinishing()) release();
    }

    private boolean released = false;

    /**
     * Guarded by the released flag so the timeout is removed and StoreManager is told only once
     * per activity.
     */
    private void release() {
        if (!released) {
            released = true;

            mainHandler.removeCallbacks(timeoutRunnable);

            StoreManager.inst().onStoreActivityReleased();
        }
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the Ready state starts setup, so later resumes or a restored StartSetup or Done
        // state do not start it again.
        if (setupState == SetupState.Ready) {
            setupState = SetupState.StartSetup;

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Logger.d(LOG_TAG, "Setup finished.");

                    // StoreManager is told setup finished whether it succeeded or not; on failure
                    // the cause is also written to the event log.
                    setupState = SetupState.Done;
                    StoreManager.inst().onSetupFinished();

                    setupSuccess = result.isSuccess();

                    if (!setupSuccess) {
                        Logger.e(LOG_TAG, "Problem setting up in-app billing: " + result);

                        try {
                            JSONObject logObj = new JSONObject();
                            logObj.put("event", "err");
                            logObj.put("type", "failed_setting up");
                            logObj.put("msg1", result.getMessage());
                            logObj.put("msg2", result.getResponse());
                            logObj.put("time", EventLogger.getStringTime());
                            EventLogger.inst().addLog(logObj.toString());
                        } catch (JSONException e) {
                            Logger.e(LOG_TAG, "", e);
                        }

                        return;
                    }
                }
            });
        }
    }

    /**
     * Shows the restore message, then queries owned purchases without item details;
     * inventoryListener handles the result.
     */
    private void processCheckQueue() {
        StoreManager.inst().showMessage(MessageType.MSG_check_bought_history);

        iabHelper.queryInventoryAsync(false, null, inventoryListener);
    }

    /**
     * Replaces the whole table with the inventory's purchases whose state is 0, which are stored
     * as PURCHASED; other states are dropped.
     */
    private int savePurchases(Inventory inventory) {
        purchaseDatabase.deleteAll();

        List<Purchase> purchases = inventory.getAllPurchases();
        for (Purchase purchase : purchases) {
            Logger.d(LOG_TAG, "  - " + purchase.getSku() + " " + purchase.getPackageName() + " " + purchase.getPurchaseState());
            if (purchase.getPurchaseState() == 0) {
                purchaseDatabase.updatePurchase(purchase.getOrderId(),
                        purchase.getSku(),
                        BillingConstants.PurchaseState.PURCHASED,
                        purchase.getPurchaseTime(),
                        purchase.getDeveloperPayload(),
                        purchase.getOriginalJson(),
                        purchase.getSignature());
            }
        }

        // Counts every purchase in the inventory, including ones not stored because their state is
        // not 0.
        return purchases.size();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Logger.i(LOG_TAG, "onSaveInstanceState");

        progressBarHelper.handleOnSaveInstanceState(outState);

        outState.putBoolean("mFlagOnStop", wasStopped);
        // Stored as an index into STATE_VALUES, e.g. StartSetup (2) is saved as 1.
        outState.putInt("mSetupState", setupState - 1);
        outState.putBoolean("mSetupSuccess", setupSuccess);

        // Lets the helper write its own state so the constructor in onCreate can restore it.
        iabHelper.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a start that follows onStop arms the timer, such as returning from the Play
        // purchase screen; the first start does not.
        if (wasStopped) {
            Logger.i(LOG_TAG, "onStart");

            // onStart Timeout
            mainHandler.postDelayed(timeoutRunnable, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the stop so the next onStart arms the timeout.
        wasStopped = true;
    }

    @Override
    public Activity getOwnActivity() {
        return this;
    }

    @Override
    public void queryStoreItemInfo(final Context context, final Collection<String> store_item_id_list, final StoreInfoCallback callback) {
        // Uses its own helper on the application context, so price queries do not need this
        // activity's setup and do not touch iabHelper.
        final IabHelper helper = new IabHelper(context.getApplicationContext(), StoreManager.StoreConfig.GoogleVendorPublicKey, null);
        helper.enableDebugLogging(Logger.DEBUG);

        // Each path below ends by running this once, after the callback, to close the temporary
        // helper; an IllegalArgumentException from dispose is printed and ignored.
        final Runnable disposeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    helper.dispose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.d(LOG_TAG, "Setup finished. " + result.isSuccess());

                if (result.isSuccess()) {
                    // Copies the ids so the query gets a list and the loop below reads the same
                    // ids that were queried.
                    final ArrayList<String> list = new ArrayList<String>(store_item_id_list);
                    helper.queryInventoryAsync(true, list, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            Logger.e(LOG_TAG, "onQueryInventoryFinished: " + result.toString());

                            // Stays null when the query fails, so the callback receives false and
                            // a null map.
                            HashMap<String, ItemDetails> itemDetails = null;

                            if (result.isSuccess()) {
                                itemDetails = new HashMap<String, StoreManager.ItemDetails>();

                                for (String item : list) {
                                    SkuDetails skuDetails = inventory.getSkuDetails(item);

                                    if (skuDetails != null) {
                                        Logger.i(LOG_TAG, item + " : " + skuDetails.getTitle() + " " + skuDetails.getPrice());
                                        // Ids without details are logged and left out, so the map
                                        // can hold fewer entries than were asked for.
                                        itemDetails.put(item, new ItemDetails(skuDetails.getTitle(), skuDetails.getPrice(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode()));
                                    } else {
                                        Logger.e(LOG_TAG, item + " : no info");
                                    }
                                }
                            }

                            // A null callback is allowed; the helper is still disposed.
                            if (callback != null) {
                                callback.OnCompleteQueryStoreItemInfo(result.isSuccess(), itemDetails);
                            }

                            disposeRunnable.run();
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.OnCompleteQueryStoreItemInfo(false, null);
                    }
                    disposeRunnable.run();
                }
            }
        });
    }

    @Override
    public void showProgressBar(String message) {
        progressBarHelper.handleShowProgressBar(this, message);
    }

    @Override
    public void hideProgressBar() {
        progressBarHelper.handleHideProgressBar();
    }

    @Override
    public boolean isShownProgressBar() {
        return progressBarHelper.handleIsShownProgressBar();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results the helper does not handle are passed to the Activity and reported as ERROR_ETC.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            StoreManager.inst().notifyResult(ResultCode.ERROR_ETC, null);
        }
        else {
            Logger.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void restoreAll() {
        // Before setup succeeds the error is posted to the main handler, so it arrives after this
        // method returns rather than inside it.
        if (isSetupDone() == false) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    StoreManager.inst().notifyResult(ResultCode.ERROR_ETC, null);
                }
            });
            return;
        }

        processCheckQueue();
    }

    /**
     * Handles restore results: on success the database is rebuilt from the inventory, and in every
     * case listeners are told the data changed before the result is sent.
     */
    QueryInventoryFinishedListener inventoryListener = new QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Logger.d(LOG_TAG, "Query inventory finished.");

            ResultCode resultCode = ResultCode.ERROR_ETC;

            if (result.isFailure()) {
                Logger.e(LOG_TAG, "Failed to query inventory: " + result);

                try {
                    JSONObject logObj = new JSONObject();
                    logObj.put("event", "err");
                    logObj.put("type", "failed_to_query_inventory");
                    logObj.put("msg1", result.getMessage());
                    logObj.put("msg2", result.getResponse());
                    logObj.put("time", EventLogger.getStringTime());
                    EventLogger.inst().addLog(logObj.toString());
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "", e);
                }
            } else {
                Logger.d(LOG_TAG, "Query inventory was successful.");

                // With savePurchases' count, an inventory with no purchases gives
                // SUCCESS_BUT_NO_PURCHASED_ITEM, e.g. 0 purchases, while 2 purchases give SUCCESS.
                int achive_num = savePurchases(inventory);
                if (achive_num == 0) {
                    resultCode = ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM;
                }
                else {
                    resultCode = ResultCode.SUCCESS;
                }
            }

            StoreImpl_Main.onPurchaseDataChanged(getApplicationContext());

            // onTaskSucceeded runs for both success codes but not for a failed query.
            if (resultCode != ResultCode.ERROR_ETC) {
                StoreManager.inst().onTaskSucceeded();
            }

            StoreManager.inst().notifyResult(resultCode, null);
        }
    };

    /**
     * Maps the purchase flow result to a ResultCode, updates the database, writes event logs, then
     * notifies StoreManager.
     */
    PurchaseFinishedListener purchaseListener = new PurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            ResultCode resultCode = ResultCode.ERROR_ETC;

            Logger.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Logger.e(LOG_TAG, "Error purchasing: " + result);

                // The response code decides the result; any code not listed here gives ERROR_ETC.
                switch (result.getResponse()) {
                    // purchase cancelled by the user
                    case -1005:
                    // Response -1005 and response 1 are both handled as a cancelled purchase,
                    // logged with the uid of the request being processed.
                    case 1:
                        resultCode = ResultCode.ERROR_PURCHASE_CANCEL;

                        try {
                            JSONObject json = new JSONObject();
                            json.put("event", "lb_btn");
                            PurchaseRequest storeitem = StoreManager.inst().getProcessingStoreItem();
                            json.put("uid", storeitem.item_uid);
                            json.put("time", EventLogger.getStringTime());
                            EventLogger.inst().addLog(json.toString());
                        } catch (JSONException e) {
                            Logger.e(LOG_TAG, "", e);
                        }
                        break;

                    // item already owned
                    case 7:
                        // Already owned: the item is looked up again so the database records it as
                        // purchased even though this flow bought nothing.
                        resultCode = ResultCode.ERROR_PURCHASED_ALREADY;

                        // 이미 구매된 아이템인 경우 구매 완료 상태로 DB를 업데이트한다
                        try {
                            ArrayList<String> list = new ArrayList<String>();
                            PurchaseRequest storeItemInfo = StoreManager.inst().getProcessingStoreItem();
                            String store_item_id = storeItemInfo.store_item_id;

                            list.add(store_item_id);
                            // Synchronous query with details for the single requested id; an
                            // IabException only prints its trace and the result stays
                            // ERROR_PURCHASED_ALREADY.
                            Inventory inventory = iabHelper.queryInventory(true, list);

                            Purchase found_purchase = inventory.getPurchase(store_item_id);

                            // Only a found purchase in state 0 is written; otherwise the database
                            // is left unchanged.
                            if (found_purchase != null && found_purchase.getPurchaseState() == 0) {
                                purchaseDatabase.updatePurchase(found_purchase.getOrderId(),
                                        found_purchase.getSku(),
                                        BillingConstants.PurchaseState.PURCHASED,
                                        found_purchase.getPurchaseTime(), found_purchase.getDeveloperPayload(),
                                        found_purchase.getOriginalJson(),
                                        found_purchase.getSignature());
                            }
                        }
                        catch (IabException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        resultCode = ResultCode.ERROR_ETC;
                        break;
                }
            } else {
                // Success records the purchase as PURCHASED before filling the extra output data
                // and logging.
                resultCode = ResultCode.SUCCESS;

                purchaseDatabase.updatePurchase(purchase.getOrderId(),
                        purchase.getSku(),
                        BillingConstants.PurchaseState.PURCHASED,
                        purchase.getPurchaseTime(),
                        purchase.getDeveloperPayload(),
                        purchase.getOriginalJson(),
                        purchase.getSignature());


                // Fills StoreManager's extra output object, when one exists, with the purchase
                // fields; any exception is logged and the purchase still counts as a success.
                JSONObject etcdata = StoreManager.inst().getProcessingExtraOutputData();
                if (etcdata != null) {
                    try {
                        etcdata.put("protocol", "googleplay_v3");
                        etcdata.put("store_item_id", purchase.getSku());
                        etcdata.put("tid", purchase.getOrderId());
                        etcdata.put("pkg_name", purchase.getPackageName());
                        etcdata.put("item_type", purchase.getItemType());
                        etcdata.put("token", purchase.getToken());
                        etcdata.put("original_json", purchase.getOriginalJson());
                        etcdata.put("signature", purchase.getSignature());
                        etcdata.put("purchase_time", purchase.getPurchaseTime());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }

                PurchaseRequest request = StoreManager.inst().getProcessingStoreItem();

                // Stores the order id on the request being processed so later steps can use it as
                // its transaction id.
                request.transaction_id = purchase.getOrderId();

                try {
                    JSONObject json = new JSONObject();
                    json.put("event", "rb_btn");
                    json.put("uid", request.item_uid);
                    json.put("tid", purchase.getOrderId());
                    json.put("sid", request.store_item_id);
                    json.put("time", EventLogger.getStringTime());
                    EventLogger.inst().addLog(json.toString());
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "", e);
                }
            }

            StoreImpl_Main.onPurchaseDataChanged(getApplicationContext());

            // The result is sent before onTaskSucceeded, which runs for every code except
            // ERROR_ETC, cancel and already-owned included.
            StoreManager.inst().notifyResult(resultCode, null);

            if (resultCode != ResultCode.ERROR_ETC) {
                StoreManager.inst().onTaskSucceeded();
            }

        }
    };

    @Override
    public void purchase(final PurchaseRequest request, JSONObject etcdata) {
        // Same guard as restoreAll: before setup succeeds ERROR_ETC is posted and no purchase flow
        // starts.
        if (isSetupDone() == false) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    StoreManager.inst().notifyResult(ResultCode.ERROR_ETC, null);
                }
            });
            return;
        }

        // The payload is JSON with uid, store and the caller's etcdata, e.g.
        // {"uid":...,"store":"googlemarketv3","etcdata":{...}}; a failing put leaves the fields
        // added so far.
        JSONObject internal_etcdata = new JSONObject();
        try {
            internal_etcdata.put("uid", request.item_uid);

            internal_etcdata.put("store", "googlemarketv3");

            internal_etcdata.put("etcdata", etcdata);
        } catch (Exception e) {
        }

        // Saved on the request and sent as the developer payload of the purchase.
        request.developer_payload = internal_etcdata.toString();

        StoreManager.inst().showMessage(MessageType.MSG_processing_purchase);

        // The result comes back through onActivityResult to purchaseListener.
        iabHelper.launchPurchaseFlow(this, request.store_item_id, REQUEST_CODE_PURCHASE,
                purchaseListener, request.developer_payload);
    }

    @Override
    public void consume(final Collection<ConsumeItem> items) {
        if (isSetupDone() == false) {
            mainHandler.post(new Runnable() {
                public void run() {
                    StoreManager.inst().notifyResult(ResultCode.ERROR_ETC, null);
                }
            });

            return;
        }

        StoreManager.inst().showMessage(MessageType.MSG_processing_consume);

        // Collects the store item ids to query; duplicates are kept and passed to the query as
        // they are.
        final ArrayList<String> checkList = new ArrayList<String>();

        for (ConsumeItem i : items) {
            checkList.add(i.store_item_id);
        }

        // With no items nothing is queried: consumedItems is cleared and SUCCESS is posted.
        if (checkList.isEmpty()) {
            Logger.d(LOG_TAG, "consume -> checkList is empty skip");

            mainHandler.post(new Runnable() {
                public void run() {
                    StoreManager.inst().consumedItems.clear();
                    StoreManager.inst().notifyResult(ResultCode.SUCCESS, null);
                }
            });

            return;
        }

        Logger.d(LOG_TAG, "consume -> queryInventoryAsync start");

        // Queries with details only the requested ids, then consumes every purchase the inventory
        // returns for them.
        iabHelper.queryInventoryAsync(true, checkList,
                new QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        Logger.d(LOG_TAG, "QueryInventory for consume finished.  result: " + result);
                        if (result.isSuccess()) {
                            iabHelper.consumeAsync(inventory.getAllPurchases(),
                                    new ConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeMultiFinished(
                                                List<Purchase> purchases,
                                                List<IabResult> results) {
                                            // Holds the order ids that consumed successfully;
                                            // results is read at the same index as purchases.
                                            HashSet<String> temp_checkList = new HashSet<String>();

                                            for (int i = 0; i < purchases.size(); i++) {
                                                Purchase purchase = purchases.get(i);
                                                IabResult result = results.get(i);
                                                Logger.d(LOG_TAG, "Consume Result: " + "orderid: " + purchase.getOrderId() + " name:" + purchase.getPackageName() + " result:" + result);

                                                if (result.isSuccess()) {
                                                    // A successful consume also deletes the purchase
                                                    // from the database by order id and sku.
                                                    temp_checkList.add(purchase.getOrderId());
                                                    purchaseDatabase.deletePurchase(purchase.getOrderId(), purchase.getSku());
                                                }
                                            }

                                            // Rebuilt on each run: a requested item is kept only
                                            // if its transaction_id is a successfully consumed
                                            // order id, e.g. items A and B with only A consumed
                                            // leave just A.
                                            StoreManager.inst().consumedItems.clear();
                                            for (ConsumeItem cons : items) {
                                                if (temp_checkList.contains(cons.transaction_id)) {
                                                    StoreManager.inst().consumedItems.add(cons);

                                                    try {
                                                        StoreItemInfo storeItemInfo = StoreManager.inst().getStoreItem(cons.store_item_id);

                                                        JSONObject json = new JSONObject();
                                                        json.put("event", "cb_btn");
                                                        json.put("tid", cons.transaction_id);
                                                        json.put("sid", cons.store_item_id);
                                                        // The uid is logged only when StoreManager knows the
                                                        // item.
                                                        if (storeItemInfo != null) {
                                                            json.put("uid", storeItemInfo.item_uid);
                                                        }
                                                        json.put("time", EventLogger.getStringTime());

                                                        EventLogger.inst().addLog(json.toString());
                                                    } catch (JSONException e) {
                                                        Logger.e(LOG_TAG, "", e);
                                                    }
                                                }
                                            }

                                            // SUCCESS is sent even if some or all consumes failed;
                                            // callers see which succeeded through consumedItems.
                                            StoreManager.inst().notifyResult(ResultCode.SUCCESS, null);
                                        }
                                    });
                        } else {
                            // A failed inventory query consumes nothing and leaves consumedItems
                            // unchanged.
                            StoreManager.inst().notifyResult(ResultCode.ERROR_ETC, null);
                        }
                    }
                });
    }
}
