/*
 * Supplies PurchaseManager with the Google Play store type, the store activity class and the
 * purchase database. It also copies stored purchase history into PurchaseManager's app receipt,
 * both at application start and after each billing result in GoogleStore.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.store.PurchaseManager;
import app.store.StoreHost;
import app.store.UnifiedStoreLocator;
import app.store.db.GooglePurchaseStore;
import app.store.db.PurchaseStore;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreImpl_Main extends Activity implements StoreHost {

  /**
   * Key under which the receipt array is registered with PurchaseManager.
   */
  public static final String STORE_KEY = "googleplay_iab_v3";

  @Override
  public PurchaseManager.StoreType getPublishingStore() {
    return PurchaseManager.StoreType.GoogleStoreV3;
  }

  @Override
  public Class<?> getStoreActivityClass(Context context) {
    // A class found by UnifiedStoreLocator takes precedence; GoogleStore is the fallback.
    Class<?> storeClass = UnifiedStoreLocator.loadStoreClass(context);
    if (storeClass != null) {
      return storeClass;
    }
    return GoogleStore.class;
  }

  public static void syncPurchaseHistory(Context context) {
    JSONArray purchasedArray = new JSONArray();
    // History is read from a new GooglePurchaseStore on the application context, so any context
    // can be passed.
    Collection<PurchaseManager.PurchaseRecord> list = new GooglePurchaseStore(context.getApplicationContext()).getPurchasedHistoryList();
    // Each record becomes an object with INAPP_DATA_SIGNATURE and INAPP_PURCHASE_DATA; a record
    // that fails is logged and left out, and the array is set under STORE_KEY.
    for (PurchaseManager.PurchaseRecord r : list) {
      JSONObject object = new JSONObject();
      try {
        object.put("INAPP_DATA_SIGNATURE", r.signature_data);
        object.put("INAPP_PURCHASE_DATA", r.market_payload_data);
        purchasedArray.put(object);
      } catch (Exception ex) {
        Log.e("PurchaseManager", "", ex);
      }
    }

    PurchaseManager.inst().setAppReceipt(STORE_KEY, purchasedArray);
  }

  @Override
  public PurchaseStore createDB(Context context) {
    return new GooglePurchaseStore(context.getApplicationContext());
  }

  @Override
  public void onInitializeFromApplicationStart(Context applicationContext) {
    syncPurchaseHistory(applicationContext);
  }

}
