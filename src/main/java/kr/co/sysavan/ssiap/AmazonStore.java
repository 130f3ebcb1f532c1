/*
 * An Android activity that serves as the Amazon in-app purchase back end for PurchaseManager: it
 * registers itself as the current store activity, then on its first resume fetches the Amazon user
 * and walks the purchase-update pages, mirroring each receipt into the DBForAmazon database before
 * reporting that initialization is complete. purchase, restoreAll and consume each run one request
 * through AmazonIapHelper and end in onProcessComplete, which reloads the purchased item list on
 * success-like results and hands the result back to PurchaseManager. mIsAvailable, set by the
 * user-data step, gates every request; when it is false each entry point reports ERROR_ETC at
 * once. Failures and purchase outcomes are also logged as JSON events to SSWebLog.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kr.co.sysavan.ssiap.PurchaseManager.IStoreActivity;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAmazon;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonStore extends Activity implements IStoreActivity {
	private static final String TAG = "AmazonStore";
	
	/**
	 * Holds the progress dialog state; it is wired into onCreate and onSaveInstanceState so the
	 * dialog can be restored after the activity is recreated.
	 */
	ProgressBarHelper mProgressBar = new ProgressBarHelper();
	
	/**
	 * Setup moves Ready to StartSetup on the first onResume, then to Done when the user-data
	 * response arrives; because only Ready starts setup, later resumes do not query the user
	 * again.
	 */
	enum SetupState {Ready, StartSetup, Done};
	SetupState mSetupState = SetupState.Ready; 
	
	boolean mFlagOnStop = false;
	/**
	 * Becomes true only when the user-data request succeeds, and is set back to false if the setup
	 * purchase-updates request fails.
	 */
	boolean mIsAvailable = false;
	
	/**
	 * Taken from PurchaseManager in onCreate and cast, so the manager must hold a DBForAmazon or
	 * the cast throws ClassCastException.
	 */
	private DBForAmazon mDB = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Window window   = getWindow();
		if (window != null) {
			// The title feature is requested before super.onCreate and before any content is set,
			// as Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(null);
		}		

		super.onCreate(savedInstanceState);
		
		PurchaseManager pm = PurchaseManager.inst();
		// Registers this activity so PurchaseManager can route purchase, restore and consume calls
		// to it.
		pm.setCurrentIStoreActivity(this);
		mDB = (DBForAmazon) pm.getDatabase();
		
		mProgressBar.handleOnCreate(this, savedInstanceState);
		
		mFlagOnStop = false;
		if (savedInstanceState != null) {
			mFlagOnStop  = savedInstanceState.getBoolean("mFlagOnStop", false);
			// The saved int is an index into SetupState.values(), where 0 is Ready, 1 StartSetup
			// and 2 Done; a value outside 0 to 2 would throw ArrayIndexOutOfBoundsException.
			mSetupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (mFlagOnStop) {
			SSLog.i(TAG, "onStart");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mSetupState == SetupState.Ready) {
			mSetupState = SetupState.StartSetup;
			
			AmazonIapHelper.inst(this).getUserData(new SimplePurchasingListener() {
	            @Override
	            public void onUserDataResponse(final UserDataResponse response) {
					final UserDataResponse.RequestStatus status = response.getRequestStatus();
					// Done is set before the status is examined, so a failed user query is not
					// retried on the next resume.
					mSetupState = SetupState.Done;
					switch (status) {
	                case SUCCESSFUL:
	            		// Records the Amazon user id and marketplace as current; getCurrentUser
	            		// and consume later read this id back from the database.
	            		mDB.setCurrentUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
	            		
	                	mIsAvailable = true;
	                    break;
	                case FAILED:
	                case NOT_SUPPORTED:
	                    Log.d(TAG, "onUserDataResponse failed, status code is " + status);
	                    mIsAvailable = false;
	                    
	                    try {
	                    	JSONObject jo = new JSONObject();
		                    jo.put("event", "err");
		                    jo.put("type", "onUserDataResponse_failed");
		                    jo.put("msg1", status.toString());
		                    jo.put("time", SSWebLog.getStringTime());
		                    
		                    SSWebLog.inst().addLog(jo.toString());
	                    } catch(JSONException e) {
	                    	SSLog.e(TAG, "", e);
	                    }

	                    break;
					default:
						break;
					}
					
					// On success the same listener (this) is passed on, so each page of updates
					// arrives in onPurchaseUpdatesResponse below; on failure initialization is
					// reported complete right away with mIsAvailable false.
					if (mIsAvailable) {
						AmazonIapHelper.inst(AmazonStore.this).getPurchaseUpdates(false, this);
					} else {
						PurchaseManager.inst().onStoreActivityInitializeComplete();
					}
	            }

	            @Override
	            public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
	                // The response class includes version, requestStatus, receipts, userData, and more
	                final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
	                switch (status) {
	                case SUCCESSFUL:
                        for (final Receipt receipt : response.getReceipts()) {
                        	// The boolean returned by handleReceipt is not used during setup;
                        	// every receipt is simply mirrored into the database.
                        	handleReceipt(receipt, response.getUserData());
                        }
                        // While more pages remain, the next page is requested with the same
                        // listener; initialization is reported complete only after the last page
                        // or on failure.
                        if (response.hasMore()) {
                            AmazonIapHelper.inst(AmazonStore.this).getPurchaseUpdates(false, this);
                        } else {
                        	PurchaseManager.inst().onStoreActivityInitializeComplete();
                    	}
                        
	                	break;
	                case FAILED:
	                case NOT_SUPPORTED:
	                    Log.d(TAG, "onPurchaseUpdatesResponse: failed, should retry request");
	                    mIsAvailable = false;
	                	PurchaseManager.inst().onStoreActivityInitializeComplete();
	                    break;
	                	
					default:
						break;
	                }
	            }
	        });
		}
	}
	
	/**
	 * Mirrors one receipt into the database and returns true only for a non-canceled ENTITLED or
	 * CONSUMABLE receipt. A canceled receipt sets the SKU's value to 0 and deletes its history
	 * row, returning false. Entitled items get fulfillment notified immediately, while consumables
	 * are recorded and wait for consume. Any other product type throws inside the try, so it is
	 * logged and yields false, as does any other exception, such as one from a null userData.
	 */
	private boolean handleReceipt(Receipt receipt, UserData userData) {
		boolean ret = false;
		
		try {
			final String userId = userData.getUserId();
			final String receiptId;
			// When the receipt id is empty the SKU is used as the history key; for example, an
			// empty id with SKU "gem_pack" stores and deletes history under "gem_pack".
			if (TextUtils.isEmpty(receipt.getReceiptId())) {
				receiptId = receipt.getSku();
			} else {
				receiptId = receipt.getReceiptId(); 
			}
			
			if (receipt.isCanceled()) {
				// A canceled purchase writes 0 where active purchases below write 1, with the same
				// MAX_DATE.
				mDB.updatePurchaseItem(userId, receipt.getSku(), 0, DBBase.MAX_DATE);
				mDB.deletePurchaseHistoryByTransactionID(receiptId);
			} else {
				final ProductType productType = receipt.getProductType();
				
				if (productType == ProductType.ENTITLED) {
					mDB.updatePurchaseItem(userId, receipt.getSku(), 1, DBBase.MAX_DATE);
					mDB.updatePurchaseHistory(userId, receiptId, receipt.getSku(), "");
					AmazonIapHelper.inst(this).notifyFulfillment(receiptId);
				} else if (productType == ProductType.CONSUMABLE) {
					mDB.updatePurchaseItem(userId, receipt.getSku(), 1, DBBase.MAX_DATE);
					mDB.updatePurchaseHistory(userId, receiptId, receipt.getSku(), "");
				} else
					throw new IllegalStateException("Not supported");
				
				// Reached only after a handled product type, so restoreAll counts neither canceled
				// receipts nor failures.
				ret = true;
			}
		} catch (Throwable e) {
			Log.e(TAG, "handleReceipt() error", e);
		}
		
		return ret;
	}
	
	/**
	 * Left empty so the back key cannot dismiss the activity while a store operation is in
	 * progress; the activity is closed through close().
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// This flag is read only by onStart, where it gates a log line.
		mFlagOnStop = true;
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing separates a real teardown from a plain pause, so PurchaseManager is told the
		// activity is going away only when it is finishing.
		if (isFinishing())
			PurchaseManager.inst().onStoreActivityDestory();
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SSLog.i(TAG, "onDestory");
	};
	
	String getCurrentUser() {
		return mDB.getCurrentUserId();
	}
	
	/**
	 * SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM and ERROR_PURCHASED_ALREADY all follow database
	 * writes, so the purchased list is reloaded for them; every result is then reported to
	 * PurchaseManager with null extra data.
	 */
	private void onProcessComplete(ResultType res) {
		if (res == ResultType.SUCCESS 
				||res == ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM
				|| res == ResultType.ERROR_PURCHASED_ALREADY) {
			// 주의 : response를 리스너와 분리하려면 getPurchaseUpdates를 하기 전에도 db에 쓰는 동작이 필요 
			PurchaseManager.inst().loadPurchasedItemList();
		}			
		
		PurchaseManager.inst().onStoreActivityProcessingComplete(res, null);
	}

	@Override
	public void purchase(final ProcessingStoreItem iteminfo, final JSONObject etcData) {
		// Without a successful user query no request is sent and ERROR_ETC is reported
		// immediately.
		if (mIsAvailable) {
			// The payload comes out like {"uid":<item uid>,"store":"amazon","etcdata":<etcData>}
			// and is kept in the item's developer_payload.
			JSONObject payload = new JSONObject();
			try {
				payload.put("uid", iteminfo.item_uid);
				payload.put("store", "amazon");
				payload.put("etcdata", etcData);
			} catch (Exception e) {
			}
			iteminfo.developer_payload = payload.toString();
			
			PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_purchase);
			AmazonIapHelper.inst(this).purchase(iteminfo.store_item_id, new SimplePurchasingListener() {
				@Override
		        public void onPurchaseResponse(final PurchaseResponse response) {
					final PurchaseResponse.RequestStatus status = response.getRequestStatus();
					
			        // An already-owned item triggers a resync that starts with
			        // getPurchaseUpdates(true) and pages on with false, then reports
			        // ERROR_PURCHASED_ALREADY, which onProcessComplete treats like success and
			        // reloads the list.
			        if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {					
						AmazonIapHelper.inst(AmazonStore.this).getPurchaseUpdates(true, new SimplePurchasingListener() {
				            @Override
				            public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
				                final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
				                switch (status) {
				                case SUCCESSFUL:
				            		Log.d(TAG, "ALREADY_PURCHASED - onProductDataResponse: success");
				                    for (final Receipt receipt : response.getReceipts()) {
				                    	handleReceipt(receipt, response.getUserData());
				                    }
				                    
				                    if (response.hasMore()) {
				            			AmazonIapHelper.inst(AmazonStore.this).getPurchaseUpdates(false, this);
				                    } else {
				                    	onProcessComplete(ResultType.ERROR_PURCHASED_ALREADY);		                    					                    	
				                    }
				                	
				                	break;
				                case FAILED:
				                case NOT_SUPPORTED:
				                    Log.d(TAG, "ALREADY_PURCHASED - onProductDataResponse: failed, should retry request");
				            		onProcessComplete(ResultType.ERROR_ETC);
				                    break;
								default:
									break;
				                }
				            }
				        });
			        }else if (status == PurchaseResponse.RequestStatus.FAILED) {
			        	
			        	 {
		                    try {
		                    	JSONObject jo = new JSONObject();
			                    jo.put("event", "lb_btn");
			                    jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
			                    jo.put("time", SSWebLog.getStringTime());
			                    SSWebLog.inst().addLog(jo.toString());
		                    } catch(JSONException e) {
		                    	SSLog.e(TAG, "", e);
		                    }
		                }
			        	
						onProcessComplete(ResultType.ERROR_PURCHASE_CANCEL);
			        } else if (status == PurchaseResponse.RequestStatus.INVALID_SKU
			        		|| status == PurchaseResponse.RequestStatus.NOT_SUPPORTED) {
						onProcessComplete(ResultType.ERROR_ETC);
			        } else if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			        	Receipt receipt = response.getReceipt();
			        	UserData userData = response.getUserData();
			        	
			        	// The result of handleReceipt is not checked here; SUCCESS is reported
			        	// after this branch either way.
			        	handleReceipt(receipt, userData);

			        	{
		                    ProcessingStoreItem outItem = PurchaseManager.inst().getProcessingStoreItem();
		                    // Copies the Amazon receipt id onto the processing item, so the log
		                    // entry and PurchaseManager see the same transaction id.
		                    outItem.transaction_id = receipt.getReceiptId();
		                    
		                    try {
		                    	JSONObject jo = new JSONObject();
			                    jo.put("event", "rb_btn");
			                    jo.put("userid", userData.getUserId());
			                    jo.put("uid", outItem.item_uid);
			                    jo.put("tid", outItem.transaction_id);
			                    jo.put("sid", outItem.store_item_id);
			                    jo.put("time", SSWebLog.getStringTime());
			                    SSWebLog.inst().addLog(jo.toString());
		                    } catch(JSONException e) {
		                    	SSLog.e(TAG, "", e);
		                    }
		                }
			        	
			            // Filled only when PurchaseManager supplied an output object;
			            // purchase_time is the receipt date in epoch milliseconds from
			            // Date.getTime(), and a failure here is logged without blocking the
			            // SUCCESS report.
			            JSONObject outExtraRef = PurchaseManager.inst().getProcessingExtraOutputData();
			            if (outExtraRef != null) {
			            	try {
			            		outExtraRef.put("protocol", "amazon_v2");
			            		outExtraRef.put("store_item_id", receipt.getSku());
			            		outExtraRef.put("tid", receipt.getReceiptId());
			            		outExtraRef.put("userid", userData.getUserId());
			            		outExtraRef.put("item_type", receipt.getProductType().name());
			            		outExtraRef.put("purchase_time", receipt.getPurchaseDate().getTime());
			            		
			            	} catch (Exception e) {
			            		Log.e(TAG, "", e);
			            	}
			            }
			            onProcessComplete(ResultType.SUCCESS);	            
			        }
				}
			});
		} else {
			onProcessComplete(ResultType.ERROR_ETC);
		}
	}

	@Override
	public void restoreAll() {
		if (mIsAvailable) {
			PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);
			AmazonIapHelper.inst(this).getPurchaseUpdates(true, new SimplePurchasingListener() {
				// successCount lives on the listener and the same listener is reused for later
				// pages, so it adds up across pages. For example, 2 handled receipts on page one
				// and none on page two give 2 and SUCCESS; if every receipt is canceled the count
				// stays 0 and SUCCESS_BUT_NO_PURCHASED_ITEM is reported.
				int successCount = 0;
				
	            @Override
	            public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
	                // The response class includes version, requestStatus, receipts, userData, and more
	                final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
	                switch (status) {
	                case SUCCESSFUL:
	                    for (final Receipt receipt : response.getReceipts()) {
	                    	if (handleReceipt(receipt, response.getUserData()))
	                    		successCount++;
	                    }
	                    
	                    if (response.hasMore()) {
	            			AmazonIapHelper.inst(AmazonStore.this).getPurchaseUpdates(false, this);
	                    } else {
	                    	if (successCount == 0)
	                    		onProcessComplete(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM);
	                    	else
	                    		onProcessComplete(ResultType.SUCCESS);
	                    }
	                	
	                    break;
	                case FAILED:
	                case NOT_SUPPORTED:
	                    Log.d(TAG, "onProductDataResponse: failed, should retry request");
	                	onProcessComplete(ResultType.ERROR_ETC);
	                    break;
					default:
						break;
	                }
	            }
	        });
		} else {
			onProcessComplete(ResultType.ERROR_ETC);
		}
	}

	@Override
	public void consume(Collection<UnconsumedPurchasedItem> unconsumedItems) {
		if (mIsAvailable) {
			PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_consume);
			// Each item has fulfillment notified by its transaction id, its SKU set back to 0 for
			// the current user and its history row removed; SUCCESS is reported without waiting on
			// any store reply.
			for (UnconsumedPurchasedItem iteminfo : unconsumedItems) {
				AmazonIapHelper.inst(this).notifyFulfillment(iteminfo.transaction_id);				
				
				mDB.updatePurchaseItem(mDB.getCurrentUserId(), iteminfo.store_item_id, 0, DBBase.MAX_DATE);
				mDB.deletePurchaseHistoryByTransactionID(iteminfo.transaction_id);
			}
			// The completed list is replaced with the whole input collection, so an empty input
			// yields SUCCESS with an empty list; in the unavailable branch the list is cleared so
			// callers see nothing consumed.
			PurchaseManager.inst().mCompletedConsumedItems.clear();
			PurchaseManager.inst().mCompletedConsumedItems.addAll(unconsumedItems);
			onProcessComplete(ResultType.SUCCESS);			
		} else {
			PurchaseManager.inst().mCompletedConsumedItems.clear();
			onProcessComplete(ResultType.ERROR_ETC);
		}
	}
	
	@Override
	public void close() {
		// Finishing leads to onPause with isFinishing() true, which is where PurchaseManager is
		// told the activity is being destroyed.
		finish();
	}

	@Override
	public Activity getOwnActivity() {
		return this;
	}

	@Override
	public void restoreOne(String store_item_id) {
		throw new IllegalStateException("not support yet");		
	}
	
	/**
	 * Static so item info can be queried with just a Context, without this activity running. The
	 * SKUs are copied into a HashSet, which drops duplicates. success reflects only the request
	 * status, while the map is built from whatever product data the response holds, keyed by SKU,
	 * with title and price and empty strings for the last two fields.
	 */
	public static void queryStoreItemInfo(Context context, Collection<String> skus, final OnCompleteQueryStoreItemInfoListener listener) {
		AmazonIapHelper.inst(context).getProductData(new HashSet<String>(skus), new SimplePurchasingListener() {
			@Override
			public void onProductDataResponse(final ProductDataResponse response) {
				// The response class includes version, requestStatus, unavailableSkus, totalUnavailable
                // and the productData map that includes the Product object
				boolean success;
				if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
					success = true;
				else
					success = false;

				HashMap<String, PurchaseManager.StoreItemInfoFromStore> dataMap = new HashMap<String, PurchaseManager.StoreItemInfoFromStore>(); 
                for (final Map.Entry<String, Product> entry : response.getProductData().entrySet()) {
                    final Product product = entry.getValue();
                    dataMap.put(entry.getKey(), new PurchaseManager.StoreItemInfoFromStore(product.getTitle(), product.getPrice(), "", ""));
                }
                
                listener.OnCompleteQueryStoreItemInfo(success, dataMap);
            }
        });
	}
	
	@Override
	public void showProgressBar(String msg) {
		// The progress bar calls all delegate to the helper, which needs this activity to show the
		// dialog.
		mProgressBar.handleShowProgressBar(this, msg);
	}

	@Override
	public void hideProgressBar() {
		mProgressBar.handleHideProgressBar();
	}

	@Override
	public boolean isShownProgressBar() {
		return mProgressBar.handleIsShownProgressBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        SSLog.i(TAG, "onSaveInstanceState");
		
		// Hands the progress bar state to the bundle so handleOnCreate can restore the dialog
		// after recreation.
		mProgressBar.handleOnSaveInstanceState(outState);
	};
}
