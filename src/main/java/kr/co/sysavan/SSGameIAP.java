/*
 * Wraps PurchaseManager so native game code can set up a store, fetch product info, make purchases
 * and restore purchases. Each outcome goes back to a native callback inside a task handed to
 * mQueueMessage. Call setApplication and setActivity before initializeSSGameIAP, which passes both
 * to PurchaseManager. Call setQueueMessage before any request, because every result, failures
 * included, goes through that queue. A null store leaves mPublishingStore null: purchases and
 * restores then report failure, and product requests do nothing. Each purchase first passes
 * through doAfterConsumeAll, which consumes pending items on Google or Amazon before the request
 * starts.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.store.PurchaseManager;
import app.store.PurchaseManager.ConsumableItem;
import app.store.PurchaseManager.StoreItem;
import app.store.PurchaseManager.StoreItemInfo;
import app.store.PurchaseManager.StoreItemInfoListener;
import app.store.PurchaseManager.StoreResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSGameIAP {
	/**
	 * Native code receives these as ordinals (None 0, Purchased 1, Restored 2, Failed 3,
	 * FailedByHack 4), so reordering or inserting constants changes the numbers it sees.
	 */
	public enum PurchaseType {
		PurchaseTypeNone,
		PurchaseTypePurchased,
		PurchaseTypeRestored,
		PurchaseTypeFailed,
		PurchaseTypeFailedByHack,
	};
	/**
	 * Callers pass the ordinal as itemType: 1 means consumable and 2 means non-consumable.
	 * purchaseItemInternal rejects 0 and any other value.
	 */
	public enum ItemType {
		SSGameIAPItemTypeNone,
		SSGameIAPItemTypeConsumable,
		SSGameIAPItemTypeNonConsumable,
	}
	
	/** 원격함수 */
	public static native void SSGameIAP_ProductInfoResult(String productid, String productname, String productprice, String productpriceamount, String productpriceunit, String countrycode);
	/**
	 * In this class each of these natives is called only inside a Runnable given to
	 * mQueueMessage.run, never straight from a store listener.
	 */
	public static native void SSGameIAP_PurchaseProductResult(String productid, int result);
	public static native void SSGameIAP_RestoreProductResult(String purchasedItems, int result);

	public static void consumePrevItems(String itemId, String productName, String productPrice, int itemType) {
	}
	
	/**
	 * The same object is passed to every PurchaseManager.purchaseItem call, and
	 * getPurchaseValidationJson reads it.
	 */
	public static JSONObject mExtraData = new JSONObject();
	/**
	 * Bound to the main looper, so the pending-item check in doAfterConsumeAll always starts on
	 * the UI thread, whatever thread called it.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());
	
	// 미소비 구매 아이템이 있으면 먼저 소비한 뒤 callback을 실행한다.
	public static void doAfterConsumeAll(final Runnable callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only Google V3 and Amazon are checked for unconsumed purchases; every other
				// store, or a null store, runs the callback straight away.
				boolean runNow = false;
				if (SSGameIAP.mPublishingStore == PurchaseManager.StoreType.GoogleStoreV3
						|| SSGameIAP.mPublishingStore == PurchaseManager.StoreType.AmazonStore) {
					ArrayList<ConsumableItem> unconsumedPurchased = PurchaseManager.inst().getUnconsumedPurchaseItem();
					if (unconsumedPurchased.isEmpty()) {
						runNow = true;
					} else {
						
						PurchaseManager.inst().consumeItems(unconsumedPurchased, new PurchaseManager.ConsumeListener() {
							@Override
							public boolean OnCompleteConsumeItem(boolean result, Collection<ConsumableItem> consumed,
									Collection<ConsumableItem> fail) {
								// Runs whether consumption succeeded or not, so a failed consume
								// never blocks the purchase that follows.
								callback.run();
								return true;
							}
						});
					}
				} else {
					runNow = true;
				}
				
				if (runNow) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Stays null until initIAP gets a non-null store; every request method checks it first.
	 */
	public static PurchaseManager.StoreType	mPublishingStore;
	public static Activity						mAct;
	public static Application					mApp;
	public static CommonGLQueueMessage			mQueueMessage;
	
	/**
	 * The factory methods write store credentials into PurchaseManager.Config as a side effect, so
	 * building a Config sets them before initializeSSGameIAP runs.
	 */
	public static class Config {
		public PurchaseManager.StoreType iapLibrary = null;
		public Config(PurchaseManager.StoreType iapLibrary) {
			this.iapLibrary = iapLibrary;
		}
		
		public static Config createForGoogle(String GoogleVendorPublicKey) {
			Config ret = new Config(PurchaseManager.StoreType.GoogleStoreV3);
			PurchaseManager.Config.GoogleVendorPublicKey = GoogleVendorPublicKey;
			
			return ret;
		}
		
		public static Config createForAmazon() {
			Config ret = new Config(PurchaseManager.StoreType.AmazonStore);
			return ret;
		}
		
		public static Config createForXiaomi(String Xiaomi_AppId, String Xiaomi_AppKey) {
			Config ret = new Config(PurchaseManager.StoreType.Xiaomi);
			PurchaseManager.Config.Xiaomi_AppId = Xiaomi_AppId;
			PurchaseManager.Config.Xiaomi_AppKey = Xiaomi_AppKey;
			return ret;
		}
		
		public static Config createForAlipay() {
			return new Config(PurchaseManager.StoreType.Alipay);
		}
	}
	
	public static void initializeSSGameIAP(Config config) {
		if (config == null) {
			// Passes a null key so that initIAP keeps any Google key already set by
			// createForGoogle.
			SSGameIAP.initIAP(null, null);
		} else {
			SSGameIAP.initIAP(null, config.iapLibrary);
		}
	}
	
	@Deprecated
	public static void initIAP(String vendorPublicKey) {
		initIAP(vendorPublicKey, PurchaseManager.StoreType.GoogleStoreV3);
	}	
	
	@Deprecated
	public static void initIAP(String vendorPublicKey, PurchaseManager.StoreType iapLibrary) {
		// iap 초기화.
		
		PurchaseManager.Config.ConfirmBeforePurchase = false;
		PurchaseManager.Config.TryRestoreWhenFirstPurchase = false;
		

		// An empty or null key keeps the key already in PurchaseManager.Config instead of clearing
		// it.
		if(!TextUtils.isEmpty(vendorPublicKey)) {
			PurchaseManager.Config.GoogleVendorPublicKey = vendorPublicKey;
		} 
		mPublishingStore = iapLibrary;
		if (null != mPublishingStore) {
			// Reads mApp and mAct as they are now, so setApplication and setActivity must already
			// have run.
			PurchaseManager.initialize(mApp, mPublishingStore);
			PurchaseManager.inst().setCurrentActivity(mAct);
			// Clears items registered earlier; each purchase registers its own item again.
			PurchaseManager.inst().clearRegisteredStoreItems();
		}
	}
	
	public static void setActivity(Activity act) {
		mAct = act;
	}	
	
	public static void setApplication(Application app) {
		mApp = app;
	}

	public static void setQueueMessage(CommonGLQueueMessage queues) {
		mQueueMessage = queues;
	}
	
	//인앱 구매 Request
	public static boolean purchaseItem(final String productId, final String productName, final String productPrice, final int itemType) {
		doAfterConsumeAll(new Runnable(){
			@Override
			public void run() {
				SSGameIAP.purchaseItemInternal(productId, productName, productPrice, itemType);
			}
		});
		// Always true because the purchase runs later on the main thread; the real outcome arrives
		// through SSGameIAP_PurchaseProductResult.
		return true;
	}
	
	public static boolean purchaseItemInternal(final String productId, final String productName, final String productPrice, final int itemType) {
		// Without a store, failure (ordinal 3) is still sent to native through the queue, so the
		// caller always gets an answer.
		if (null == mPublishingStore) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypeFailed.ordinal());
				}
			};
			mQueueMessage.run(task);
			
			return false;
		}
		
		// Maps the itemType ordinal to the store's item kind. For example, 1 becomes
		// COUNTABLE_ITEM and 2 becomes SINGLE_PERMANENCY_ITEM.
		Hashtable<Integer, PurchaseManager.ItemType> fromSSGameItemType = new Hashtable<Integer, PurchaseManager.ItemType>();
		fromSSGameItemType.put(ItemType.SSGameIAPItemTypeConsumable.ordinal(), PurchaseManager.ItemType.COUNTABLE_ITEM);
		fromSSGameItemType.put(ItemType.SSGameIAPItemTypeNonConsumable.ordinal(), PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);
		// 영구, 일회 구매.
		
		PurchaseManager.ItemType itemObject = fromSSGameItemType.get(itemType);
		if (itemObject == null) {
			// An unknown itemType returns here without any native callback, so the game hears
			// nothing back for this purchase.
			return false;
		}

		// The product id is used both as the item's id and as its store id.
		StoreItem item = new StoreItem(productId, productId, productName, productPrice, itemObject);

		PurchaseManager.inst().registerStoreItem(item);
		PurchaseManager.inst().purchaseItem(productId,
		
		new PurchaseManager.StoreProcessListener() {
			@Override
			public boolean OnCompleteStoreProcess(final StoreResult result) {
				// Closes the store screen before the result is queued, whatever the result.
				PurchaseManager.inst().closeStoreActivity();
				
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// An already-owned non-consumable counts as purchased. Success goes
						// through doAfterConsumeAll, so a consumable just bought is consumed
						// before native code hears of it through the queue.
						if (result == StoreResult.SUCCESS || (itemType == ItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == StoreResult.ERROR_PURCHASED_ALREADY)) {
							doAfterConsumeAll(new Runnable() {
								@Override
								public void run() {
									mQueueMessage.run(new Runnable() {
										@Override
										public void run() {
											SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypePurchased.ordinal());
										}
									});
								}
							});
						} else if (result == StoreResult.ERROR_PURCHASE_CANCEL) {
							// A cancel reports PurchaseTypeNone (0), not a failure.
							SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypeNone.ordinal());
						} else {
							SSGameIAP_PurchaseProductResult(productId, PurchaseType.PurchaseTypeFailed.ordinal());
						} 
					}
				};
				mQueueMessage.run(task);
				
				return false;
			}
		}
		, null, mExtraData);
		
		return true;
	}

	public static void requestProducts(final String idJSons) {
		if (null == mPublishingStore) {
			return;
		}
		try {
			// idJSons must be a JSON array of strings. Bad input is caught and logged below, and
			// native code gets no callback.
			JSONArray itemIds = new JSONArray(idJSons);
			ArrayList<String> itemIdStrings = new ArrayList<String>(0);
			for(int i =0 ;i< itemIds.length(); i++){
				itemIdStrings.add(itemIds.getString(i));
			}
			final StoreItemInfoListener listener_query = new StoreItemInfoListener(){
				@Override
				public void OnCompleteQueryStoreItemInfo(final boolean result, final Map<String, StoreItemInfo> itemInfo) {
					Runnable task = new Runnable() {
						@Override
						public void run() {
							// When the query fails, nothing is sent to native.
							if (result && itemInfo != null) {
								Set<String> keys = itemInfo.keySet();
								for (String productid : keys) {
									StoreItemInfo info = itemInfo.get(productid);
									
									String ProductPrice = "";
									if (TextUtils.isEmpty(info.itemPriceAmountMicros) == false) {
										try {
											double price = Double.parseDouble(info.itemPriceAmountMicros);
											// Micros become a two-decimal amount. For example,
											// "1990000" becomes 1.99, which is formatted as
											// "1.99"; Locale.US keeps the dot as the decimal mark.
											price /= 1000000.0;
											ProductPrice = String.format(Locale.US, "%.2f", price);
										} catch (NumberFormatException e) {
											// On a parse failure the formatted price stays "",
											// while the store's own price text still goes through.
											Log.e("SSGameIAP", "", e);
										}
									}
									
									String ProductPriceAmount = TextUtils.isEmpty(info.itemPriceCurrencyCode) ? "" : info.itemPriceCurrencyCode;
									// The country comes from the device's default locale, not from
									// the store account.
									String countryline = Locale.getDefault().getCountry();
									
									// The formatted decimal fills productpriceamount, and the
									// currency code fills productpriceunit.
									SSGameIAP_ProductInfoResult(productid, info.itemName, info.itemPrice, ProductPrice, ProductPriceAmount, countryline);
								}
							}
						}
					};
					mQueueMessage.run(task);
				}
			};
			PurchaseManager.inst().queryStoreItemProductInfo(itemIdStrings, listener_query);
		} catch(Exception ex) {
			Log.e("SSGameIAP", "", ex);
		}
	}
	
	public static void restoreNonConsumableItems() {
		if (null == mPublishingStore) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					SSGameIAP_RestoreProductResult("[]", PurchaseType.PurchaseTypeFailed.ordinal());
				}
			};
			mQueueMessage.run(task);
			return;
		}
		PurchaseManager.inst().restoreAllItems(new PurchaseManager.StoreProcessListener(){
			@Override
			public boolean OnCompleteStoreProcess(final StoreResult result) {
				PurchaseManager.inst().closeStoreActivity();
				final JSONArray IDs = new JSONArray();
				// The id list is built on the listener's thread before queuing.
				// SUCCESS_BUT_NO_PURCHASED_ITEM still reads the set, which may give "[]".
				if (result == StoreResult.SUCCESS || result == StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
					Set<String> purchaseIds = PurchaseManager.inst().getPurchasedStoreItemIds();
					for (String id : purchaseIds) {
						IDs.put(id);
					}
				}

				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (result == StoreResult.SUCCESS || result == StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
							// Both success results report Restored (2) with a JSON array of ids,
							// for example ["a","b"].
							SSGameIAP_RestoreProductResult(IDs.toString(), PurchaseType.PurchaseTypeRestored.ordinal());
						} else {
							SSGameIAP_RestoreProductResult("[]", PurchaseType.PurchaseTypeFailed.ordinal());
						}
					}
				};
				mQueueMessage.run(task);
				return false;
			}
		});
	}
	
	public static String getPurchaseValidationJson() {
		// Returns "" when mExtraData has no keys; otherwise it returns its JSON text.
		if (mExtraData == null || mExtraData.length() == 0) {
			return "";
		}
		return mExtraData.toString();
	}
}
