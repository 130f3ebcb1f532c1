/*
 * Runs Google Play in-app billing as an Activity that PurchaseManager drives through the
 * StoreActivity interface. onCreate registers the activity with PurchaseManager and takes its
 * purchase database; onResume either connects the BillingClient or, once connected, re-checks
 * owned purchases. purchase, consume and restoreAll all need a finished, successful setup;
 * otherwise they post ERROR_ETC and start a connection. New purchases arrive in onPurchasesUpdated
 * and are recorded in the database, while queryOwnedPurchases consumes each purchased item and
 * deletes its row, with every path reporting through PurchaseManager.handleStoreResult and
 * mirroring history into the receipt via StoreImpl_Main.syncPurchaseHistory.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import billing.BillingResult;
import billing.ConsumeParams;
import billing.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.store.ProgressHelper;
import app.store.PurchaseManager;
import app.store.db.GooglePurchaseStore;
import app.store.model.PurchaseStates;
import app.files.DebugLog;
import app.files.WebLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글마켓 인앱결제 관련 처리 클래스
 */
@SuppressWarnings("CanBeFinal")
public class GoogleStore extends Activity implements PurchaseManager.StoreActivity, PurchasesUpdatedListener {
  @SuppressWarnings("unused")
  public static final String TAG = "GoogleStore";

  /**
   * Set once the activity has stopped, for example while the Play billing screen covers it; the
   * next onStart then arms the return timeout. Saved and restored across recreation.
   */
  public boolean mFlagOnStop = false;

  public static final int REQUEST_CODE = 10001;
  /**
   * Ten minutes in milliseconds (10 * 60 * 1000 = 600000); the timeout log reports it as
   * timeout=600.
   */
  public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 10 * 60 * 1000;

  /**
   * Main-thread handler shared by all instances; it posts results asynchronously and schedules
   * mTimeoutRunnable.
   */
  public static Handler mMainHandler = new Handler(Looper.getMainLooper());

  public ProgressHelper mHelper;

  /**
   * Saved by ordinal in onSaveInstanceState and read back with values()[...], so reordering these
   * constants changes what a recreated activity restores.
   */
  public enum SetupState {
    Ready,
    StartSetup,
    Done
  }

  public BillingClient mBillingClient;
  /**
   * Caches the first SkuDetails seen for each product id; replaced with an empty map whenever a
   * new BillingClient is built.
   */
  public HashMap<String, SkuDetails> mSkuDetailsMap = null;
  public SetupState mSetupState = SetupState.Ready;
  /**
   * Only meaningful once mSetupState is Done; isSetupDone needs both.
   */
  public boolean mSetupSuccess = false;

  public GooglePurchaseStore mDatabase;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    DebugLog.i(TAG, "onCreate " + savedInstanceState);
    final Window window = getWindow();
    // requestWindowFeature must be called before any content is added, so the title is removed
    // first in onCreate.
    if (window != null) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      window.setBackgroundDrawable(null);
    }
    super.onCreate(savedInstanceState);

    PurchaseManager.inst().setStoreActivity(this);
    mDatabase = (GooglePurchaseStore) PurchaseManager.inst().getDatabase();


    mFlagOnStop = false;

    mHelper = new ProgressHelper();
    mHelper.handleOnCreate(this, savedInstanceState);

    // Restores setup progress after recreation; the defaults, ordinal 0 (Ready) and false, make
    // onResume start a fresh connection.
    if (savedInstanceState != null) {
      mFlagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false);
      mSetupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
      mSetupSuccess = savedInstanceState.getBoolean("mSetupSuccess", false);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    DebugLog.i(TAG, "onDestory");
    // Cancels a pending return timeout and resets PurchaseManager's processing data, at most once
    // per instance.
    stopTimeout();

    // 결제 Service를 정리한다.
    mBillingClient.endConnection();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The timeout is armed only when returning from a stop; unless stopTimeout runs first,
    // mTimeoutRunnable reports ERROR_TIMEOUT after ten minutes.
    if (mFlagOnStop) {
      DebugLog.i(TAG, "onStart");
      mMainHandler.postDelayed(mTimeoutRunnable, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
    }
  }

  public void onStop() {
    super.onStop();

    mFlagOnStop = true;
  }

  @Override
  public void onPause() {
    super.onPause();

    DebugLog.i(TAG, "onPause " + isFinishing());
    // The timeout stops only when the activity is leaving for good; an ordinary pause, such as
    // opening the billing screen, keeps it armed.
    if (isFinishing()) {
      stopTimeout();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    DebugLog.i(TAG, "onResume");
    // The first resume connects to billing; each later resume re-reads owned purchases, which
    // consumes them and reports the result.
    if (!isSetupDone()) {
      initialize();
    } else {
      restoreAll();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    DebugLog.i(TAG, "onSaveInstanceState");

    mHelper.saveState(outState);

    // Saved with the setup state so a recreated activity still arms the timeout on its next
    // onStart.
    outState.putBoolean("mFlagOnStop", mFlagOnStop);

    outState.putInt("mSetupState", mSetupState.ordinal());
    outState.putBoolean("mSetupSuccess", mSetupSuccess);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    DebugLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
  }


  /**
   * Logs a timeout event to WebLog, then hides the progress UI and reports ERROR_TIMEOUT; a JSON
   * failure skips only the log, never the report.
   */
  public Runnable mTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        JSONObject info = new JSONObject();
        info.put("event", "err");
        info.put("type", "timeout");
        info.put("msg1", String.format(Locale.US, "timeout=%d", TIMEOUT_RETURN_ACTIVITY_FROM_MARKET / 1000));
        info.put("time", WebLog.getStringTime());

        WebLog.inst().addLog(info.toString());
      } catch (JSONException e) {
        DebugLog.e(TAG, "", e);
      }

      PurchaseManager.inst().hideProgress();
      PurchaseManager.inst().handleStoreResult(PurchaseManager.StoreResult.ERROR_TIMEOUT, null);
    }

  };

  /**
   * Guards stopTimeout so the callback removal and PurchaseManager reset happen once, even though
   * both onPause and onDestroy call it.
   */
  public boolean mTimeoutHandled = false;

  private void stopTimeout() {
    if (!mTimeoutHandled) {
      mTimeoutHandled = true;
      mMainHandler.removeCallbacks(mTimeoutRunnable);
      // 처리 데이터 정리.
      PurchaseManager.inst().reset();
    }
  }

  public void initialize() {
    // Only the Ready state starts a connection, so repeated calls while connecting or after setup
    // do nothing.
    if (mSetupState == SetupState.Ready) {
      mSetupState = SetupState.StartSetup;

      // The activity itself receives purchase updates, and pending purchases are enabled when the
      // client is built.
      mBillingClient = BillingClient.newBuilder(getOwnActivity()).setListener(this).enablePendingPurchases().build();
      mSkuDetailsMap = new HashMap<>();

      mBillingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          // Setup is marked Done whatever the response code, and mSetupSuccess tells the two
          // outcomes apart; PurchaseManager starts its purchase flow in both cases.
          mSetupSuccess = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
          mSetupState = SetupState.Done;
          PurchaseManager.inst().startPurchaseFlow();
          DebugLog.d(TAG, "start connection." + result.getResponseCode());

          if (!mSetupSuccess) {
            DebugLog.e(TAG, "Problem setting up in-app billing: " + result.getResponseCode());
            try {
              JSONObject info = new JSONObject();
              info.put("event", "err");
              info.put("type", "failed_setting up");
              info.put("msg1", result.getDebugMessage());
              info.put("msg2", String.valueOf(result.getResponseCode()));
              info.put("time", WebLog.getStringTime());

              WebLog.inst().addLog(info.toString());
            } catch (JSONException e) {
              DebugLog.e(TAG, "", e);
            }
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Returning to Ready lets the next initialize call, from onResume or a guarded
          // operation, build a new client and reconnect.
          mSetupState = SetupState.Ready;
          mSetupSuccess = false;

          DebugLog.d(TAG, "disconnected");
        }
      });
    }
  }

  @Override
  public void restoreAll() {
    if (!isSetupDone()) {
      // Posted rather than called directly, so PurchaseManager gets the error after this call
      // returns while the connection attempt starts.
      mMainHandler.post(new Runnable() {
        public void run() {
          PurchaseManager.inst().handleStoreResult(PurchaseManager.StoreResult.ERROR_ETC, null);
        }
      });

      initialize();
      return;
    }

    PurchaseManager.inst().showProgress(PurchaseManager.Messages.MSG_check_bought_history);

    // The result arrives later through queryOwnedPurchases, which consumes purchased items and
    // reports to PurchaseManager.
    queryOwnedPurchases();
  }

  @Override
  public void purchase(PurchaseManager.ProcessingItem item, JSONObject output) {
    if (!isSetupDone()) {
      mMainHandler.post(new Runnable() {
        public void run() {
          PurchaseManager.inst().handleStoreResult(PurchaseManager.StoreResult.ERROR_ETC, null);
        }
      });

      initialize();
      return;
    }

    // The payload holds the item uid, the store name "googlemarket" and the caller's output under
    // etcdata. A failure while building it is ignored and leaves a partial object. It is stored
    // only on the item; the billing flow below is built from SkuDetails alone.
    JSONObject developerPayloadObj = new JSONObject();
    try {
      developerPayloadObj.put("uid", item.item_uid);
      developerPayloadObj.put("store", "googlemarket");
      developerPayloadObj.put("etcdata", output);
    } catch (Exception e) {
    }

    item.developer_payload = developerPayloadObj.toString();

    PurchaseManager.inst().showProgress(PurchaseManager.Messages.MSG_processing_purchase);
    List<String> ids = new ArrayList<>();
    ids.add(item.store_item_id);
    // Details are fetched first because launchBillingFlow needs SkuDetails; the purchase outcome
    // comes back later through onPurchasesUpdated.
    queryProductDetail(ids, new QueryProductDetailCallback() {
      @Override
      public void onCompleteQueryProductDetail(BillingResult result, List<SkuDetails> skuDetailsList) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
          // One flow is launched for each non-null detail returned; with a single id queried, this
          // is normally one.
          for(SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails != null) {
              BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

              mBillingClient.launchBillingFlow(getOwnActivity(), flowParams);
            }
          }
        } else {
          // The store does not sell the item: the purchase ends here.
          PurchaseManager.inst().handleStoreResult(PurchaseManager.StoreResult.ERROR_ETC, null);
        }
      }
    });

  }

  @Override
  public void consume(Collection<PurchaseManager.ConsumableItem> consumables) {
    if (!isSetupDone()) {
      mMainHandler.post(new Runnable() {
        public void run() {
          PurchaseManager.inst().handleStoreResult(PurchaseManager.StoreResult.ERROR_ETC, null);
        }
      });

      initialize();
      return;
    }

    PurchaseManager.inst().showProgress(PurchaseManager.Messages.MSG_processing_consume);

    List<String> checkList = new ArrayList<>();

    // Only the store item ids are collected, and they decide between the empty shortcut and a full
    // owned-purchase query.
    for (PurchaseManager.ConsumableItem c : consumables) {
      checkList.add(c.store_item_id);
    }

    // With nothing to consume, the run reports SUCCESS after clearing PurchaseManager's
    // consumedItems, posted so it arrives after consume returns.
    if (checkList.isEmpty()) {
      DebugLog.d(TAG, "consume -> checkList is empty skip");
      mMainHandler.post(new Runnable() {
        public void run() {
          PurchaseManager.inst().consumedItems.clear();
          PurchaseManager.inst().handleStoreResult(PurchaseManager.StoreResult.SUCCESS, null);
        }
      });
    } else {
      // The query consumes every purchased item that Play reports, not only those passed in.
      queryOwnedPurchases();
    }
  }

  @Override
  public Activity getOwnActivity() {
    return GoogleStore.this;
  }

  @Override
  public void close() {
    finish();
  }

  @Override
  public void showProgressBar(String message) {
    mHelper.handleShowProgressBar(this, message);
  }

  @Override
  public void hideProgressBar() {
    mHelper.handleHideProgressBar();
  }

  @Override
  public boolean isShownProgressBar() {
    return mHelper.handleIsShownProgressBar();
  }

  @Override
  public void queryStoreItemInfo(final Context context, final Collection<String> getInfoItems, final PurchaseManager.StoreItemInfoListener listener) {
    // No client means this instance never connected, so one is built from the given context and
    // the query is retried from onBillingSetupFinished.
    if (mBillingClient == null) {
      // PurchaseManager makes a bare instance just for the query: connect it first.
      mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
      mSkuDetailsMap = new HashMap<>();
      mBillingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // On the retry mBillingClient is set, so this call goes straight to the product query.
            queryStoreItemInfo(context, getInfoItems, listener);
          } else {
            listener.OnCompleteQueryStoreItemInfo(false, null);
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
        }
      });
      return;
    }

    queryProductDetail(new ArrayList<>(getInfoItems), new QueryProductDetailCallback() {

      @Override
      public void onCompleteQueryProductDetail(BillingResult result, List<SkuDetails> skuDetailsList) {
        DebugLog.e(TAG, "onQueryInventoryFinished: " + result.getResponseCode());
        // Maps product id to StoreItemInfo with title, display price, price in micros as a decimal
        // string, and currency code; for example, 1200000000 micros is passed as "1200000000".
        HashMap<String, PurchaseManager.StoreItemInfo> st = new HashMap<>();

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          for(SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails != null) {
              DebugLog.i(TAG, skuDetails.getSku() + " : " + skuDetails.getTitle() + " " + skuDetails.getPrice());
              PurchaseManager.StoreItemInfo info = new PurchaseManager.StoreItemInfo(skuDetails.getTitle(), skuDetails.getPrice(),
                      Long.toString(skuDetails.getPriceAmountMicros()), skuDetails.getPriceCurrencyCode());
              st.put(skuDetails.getSku(), info);

            }
          }

          if (listener != null) {
            listener.OnCompleteQueryStoreItemInfo(result.getResponseCode() == BillingClient.BillingResponseCode.OK, st);
          }
        } else {
          listener.OnCompleteQueryStoreItemInfo(false, null);
        }
      }
    });
  }

  /**
   * Queries in-app product details asynchronously. The callback always runs with the raw result
   * and list, even when the response code is an error.
   */
  public void queryProductDetail(List<String> skuList, final QueryProductDetailCallback callback) {
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    mBillingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
              @Override
              public void onSkuDetailsResponse(BillingResult result,
                                               List<SkuDetails> skuDetailsList) {
                DebugLog.d(TAG, "queryProductDetail finished. " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                  for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails != null) {
                      DebugLog.i(TAG, skuDetails.getSku() + " : " + skuDetails.getTitle() + " " + skuDetails.getPrice());
                      // An id already in the cache keeps its first SkuDetails; later queries do
                      // not replace it.
                      if (!mSkuDetailsMap.containsKey(skuDetails.getSku())) {
                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                      }
                    }
                  }
                }

                if (callback != null) {
                  callback.onCompleteQueryProductDetail(result, skuDetailsList);
                }
              }
            });
  }

  // 저장된 구매 리스트를 체크합니다. 구글에서 소모처리를 내려주기 때문에
  // 소모처리 read/consume두단계 모두 이 코드에서 처리합니다.
  private void queryOwnedPurchases() {
    // Reports ERROR_ETC when the query fails, SUCCESS when Play returns any purchase, and
    // SUCCESS_BUT_NO_PURCHASED_ITEM when the list is empty.
    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
            new PurchasesResponseListener() {
              @Override
              public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                PurchaseManager.StoreResult purchaseResult = PurchaseManager.StoreResult.ERROR_ETC;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                  for (int i = 0; i < purchases.size(); i++) {
                    // State 1 is Purchase.PurchaseState.PURCHASED; pending purchases still count
                    // toward SUCCESS but are not consumed.
                    if (purchases.get(i).getPurchaseState() == 1) {
                      // Consumption runs asynchronously, so each consumePurchase reports its own
                      // result after the summary reported below.
                      consumePurchase(purchases.get(i));
                    }
                  }

                  purchaseResult = purchases.size() > 0 ? PurchaseManager.StoreResult.SUCCESS : PurchaseManager.StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM;
                }

                // The receipt sync runs on every outcome, before the purchased-item refresh and
                // the result report.
                StoreImpl_Main.syncPurchaseHistory(getApplicationContext());
                if (purchaseResult != PurchaseManager.StoreResult.ERROR_ETC) {
                  PurchaseManager.inst().refreshPurchasedItems();
                }
                PurchaseManager.inst().handleStoreResult(purchaseResult, null);
              }
            }
    );
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
    // Any response other than OK with a list, or USER_CANCELED, ends as ERROR_ETC.
    PurchaseManager.StoreResult purchaseResult = PurchaseManager.StoreResult.ERROR_ETC;
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      purchaseResult = PurchaseManager.StoreResult.SUCCESS;

      for(Purchase purchase : purchases) {
        // Purchases are only recorded here; they are consumed when queryOwnedPurchases next runs.
        handlePurchase(purchase);
      }
    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      purchaseResult = PurchaseManager.StoreResult.ERROR_PURCHASE_CANCEL;

      try {
        JSONObject info = new JSONObject();
        info.put("event", "lb_btn");
        // Logs the cancel against the uid of the item PurchaseManager is processing.
        info.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
        info.put("time", WebLog.getStringTime());

        WebLog.inst().addLog(info.toString());
      } catch (JSONException e) {
        DebugLog.e(TAG, "", e);
      }
    } else {
      DebugLog.d(TAG, "결제가 취소 되었습니다. 종료코드: " + result.getResponseCode());

      // 이미 보유한 아이템 오류인 경우, 결제 완료 상태인 구매는
      // purchase state를 결제 성공으로 저장해 둡니다.
      if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
        for (Purchase purchase : purchases) {
          // Only purchases in the PURCHASED state are saved, so a later owned-purchase query can
          // consume them.
          if (purchase.getPurchaseState() == 1) {
            mDatabase.updatePurchase(purchase.getOrderId(), purchase.getSkus().get(0), PurchaseStates.PurchaseState.PURCHASED,
                    purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
          }
        }
      }
    }

    StoreImpl_Main.syncPurchaseHistory(getApplicationContext());
    // Here the result is reported before refreshPurchasedItems, the reverse of the order in
    // queryOwnedPurchases.
    PurchaseManager.inst().handleStoreResult(purchaseResult, null);
    if (purchaseResult != PurchaseManager.StoreResult.ERROR_ETC) {
      PurchaseManager.inst().refreshPurchasedItems();
    }
  }

  /**
   * Saves the purchase as PURCHASED, keyed by order id and first product id. When PurchaseManager
   * has extra output data, adds the token, signature and details to it. Then sets the order id on
   * the processing item and logs the event.
   */
  private void handlePurchase(Purchase purchase) {
    DebugLog.d(TAG, "Purchase finished: " + purchase);

    //db업데이트
    mDatabase.updatePurchase(purchase.getOrderId(), purchase.getSkus().get(0), PurchaseStates.PurchaseState.PURCHASED,
            purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());


    JSONObject etcData = PurchaseManager.inst().getProcessingExtraOutputData();


    if (etcData != null) {
      try {
        etcData.put("protocol", "googleplay_v3");
        etcData.put("store_item_id", purchase.getSkus().get(0));
        etcData.put("tid", purchase.getOrderId());
        etcData.put("pkg_name", purchase.getPackageName());
        etcData.put("token", purchase.getPurchaseToken());

        etcData.put("original_json", purchase.getOriginalJson());
        etcData.put("signature", purchase.getSignature());
        etcData.put("purchase_time", purchase.getPurchaseTime());
      } catch (Exception e) {
        Log.e(TAG, "", e);
      }
    }

    PurchaseManager.ProcessingItem item = PurchaseManager.inst().getProcessingStoreItem();
    item.transaction_id = purchase.getOrderId();

    try {
      JSONObject info = new JSONObject();
      info.put("event", "rb_btn");
      info.put("uid", item.item_uid);
      info.put("tid", purchase.getOrderId());
      info.put("sid", item.store_item_id);
      info.put("time", WebLog.getStringTime());

      WebLog.inst().addLog(info.toString());
    } catch (JSONException e) {
      DebugLog.e(TAG, "", e);
    }
  }

  private boolean isSetupDone() {
    // Both conditions are needed because a connection that finished with an error is also Done.
    return (mSetupState == SetupState.Done && mSetupSuccess);
  }

  /**
   * Consumes one purchase by its token. On success, deletes its database row and logs it against
   * the matching unconsumed item; then reports SUCCESS or ERROR_ETC to PurchaseManager.
   */
  private void consumePurchase(final Purchase purchase) {
    ConsumeParams cParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
    mBillingClient.consumeAsync(cParams, new ConsumeResponseListener() {
              @Override
              public void onConsumeResponse(BillingResult result, String purchaseToken) {
                DebugLog.d(TAG, "Consume Result: orderid: " + purchase.getOrderId() + " name:" + purchase.getPackageName() + " result:" + result.getResponseCode());
                PurchaseManager.StoreResult purchaseResult = PurchaseManager.StoreResult.ERROR_ETC;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                  purchaseResult = PurchaseManager.StoreResult.SUCCESS;

                  PurchaseManager.ConsumableItem consume = null;


                  for (PurchaseManager.ConsumableItem c : PurchaseManager.inst().getUnconsumedPurchaseItem()) {
                    // Matching is by substring: the first unconsumed item whose transaction id
                    // appears within the order id is taken.
                    if (purchase.getOrderId().contains(c.transaction_id)) {
                      consume = c;
                      break;
                    }
                  }

                  // The row is deleted whether or not a matching unconsumed item was found.
                  mDatabase.deletePurchase(purchase.getOrderId(), purchase.getSkus().get(0));

                  if (consume != null) {
                    try {
                      PurchaseManager.StoreItem storeItem = PurchaseManager.inst().getStoreItem(consume.store_item_id);

                      JSONObject info = new JSONObject();
                      info.put("event", "cb_btn");
                      info.put("tid", consume.transaction_id);
                      info.put("sid", consume.store_item_id);
                      if (storeItem != null) {
                        info.put("uid", storeItem.item_uid);
                      }
                      info.put("time", WebLog.getStringTime());

                      WebLog.inst().addLog(info.toString());
                    } catch (JSONException e) {
                      DebugLog.e(TAG, "", e);
                    }
                  }
                } else {
                  purchaseResult = PurchaseManager.StoreResult.ERROR_ETC;
                }

                PurchaseManager.inst().handleStoreResult(purchaseResult, null);
              }
            });

  }


  /**
   * Gets the raw billing result and product list from queryProductDetail; purchase checks both the
   * response code and the list before using it.
   */
  public interface QueryProductDetailCallback {
    void onCompleteQueryProductDetail(BillingResult result, List<SkuDetails> skuDetailsList);
  }

}
