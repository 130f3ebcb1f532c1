/*
 * Activity that runs one Google Play in-app purchase for StoreManager and reports the outcome
 * through StoreManager.finishProcessing. onCreate registers the activity with StoreManager, builds
 * the IabHelper and restores the saved flags. onResume starts billing setup once. purchase queries
 * the inventory for the item, consumes any leftover purchase of it, and then launches the purchase
 * flow. The result returns through onActivityResult to purchaseFinishedListener, which records the
 * order, logs an event, consumes it and closes the store. A timeout armed after a stop and the
 * once-only cleanUp both release StoreManager's processing state.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.StoreManager.ConsumeItem;
import kr.co.sysavan.ssiap.StoreManager.ItemType;
import kr.co.sysavan.ssiap.StoreManager.MessageType;
import kr.co.sysavan.ssiap.StoreManager.PurchaseRequest;
import kr.co.sysavan.ssiap.StoreManager.ResultCode;
import kr.co.sysavan.ssiap.StoreManager.StoreCallback;
import kr.co.sysavan.ssiap.StoreManager.StoreConfig;
import kr.co.sysavan.ssiap.StoreManager.StoreInfoCallback;
import kr.co.sysavan.ssiap.billing.IabHelper;
import kr.co.sysavan.ssiap.billing.IabResult;
import kr.co.sysavan.ssiap.billing.Inventory;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.billing.PurchaseInfo;
import kr.co.sysavan.ssiap.db.StoreDatabase;
import kr.co.sysavan.sspatcher.PatcherLog;
import kr.co.sysavan.sspatcher.PatcherUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GoogleStoreForComico extends Activity implements StoreCallback {
	private static final String TAG = "GoogleStoreCompat";
    static final int REQUEST_CODE_PURCHASE = 10001;
    /**
     * 1000 * 60 * 10 = 600000 ms, or ten minutes; onStart posts timeoutTask with this delay once
     * the activity has been stopped.
     */
    public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 1000 * 60 * 10;

    /**
     * Bound to the main looper, so every posted Runnable, including billing callbacks re-posted
     * here, runs on the UI thread. It is static and shared, and cleanUp removes timeoutTask from
     * it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
	IabHelper iabHelper;

	StoreDatabase storeDatabase;

	/**
	 * Set in onStop and carried through saved state, so a recreated activity still arms the
	 * timeout in onStart.
	 */
	boolean wasStopped = false;

	ProgressBarHelper progressBarHandler = new ProgressBarHelper();

	/**
	 * Only Ready lets onResume start setup. The value is saved as setupState - 1 so that it can
	 * index STATE_VALUES.
	 */
	int setupState = SetupState.Ready;

	static final class SetupState {
		public final static int Ready = 1;
		public final static int StartSetup = 2;
		public final static int Done = 3;
		
		/**
		 * The values are stored in order, so index = value - 1. For example, Done (3) is saved as
		 * 2 and restored as getValues()[2] = 3, while a missing key gives index 0, which is Ready.
		 */
		private final static int[] STATE_VALUES = new int[] { Ready, StartSetup, Done };

		private SetupState(String name, int ordinal) {
		}

		public static int[] getValues() {
			// Returns a copy, so callers cannot change the lookup table.
			return STATE_VALUES.clone();
		}
	}

	/**
	 * Cancels the running purchase and reports ERROR_TIMEOUT; it fires only if cleanUp has not
	 * removed it first.
	 */
	Runnable timeoutTask = new Runnable() {
		public void run() {
			StoreManager.inst().cancelProcessing();
			StoreManager.inst().finishProcessing(ResultCode.ERROR_TIMEOUT, null);
		}
	};
	
	private boolean finished = false;
	/**
	 * The finished flag means the body runs once, even though both onPause (when finishing) and
	 * onDestroy call it.
	 */
	private void cleanUp() {
		if(!finished) {
			finished = true;
			mainHandler.removeCallbacks(timeoutTask);
			StoreManager.inst().release();
		}
	}

    IabHelper.PurchaseFinishedListener purchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	ResultCode resultCode = ResultCode.ERROR_ETC;
        	
            PatcherLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
            	PatcherLog.e(TAG, "Error purchasing: " + result);
            	// Responses -1005 and 1 both become ERROR_PURCHASE_CANCEL and log an lb_btn event
            	// with the item uid. Response 7 becomes ERROR_PURCHASED_ALREADY, and any other
            	// response becomes ERROR_ETC.
            	switch (result.getResponse()) {
            		// cancelled by the user
            		case -1005:
                	case 1:
            			resultCode = ResultCode.ERROR_PURCHASE_CANCEL;

            			try {
            				JSONObject json = new JSONObject();
            				json.put("event", "lb_btn");
            				json.put("uid", StoreManager.inst().getProcessingStoreItem().item_uid);
            				json.put("time", PatcherUtil.getStringTime());

            				PatcherUtil.inst().addLog(json.toString());
            			} catch (JSONException e) {
            				PatcherLog.e(TAG, "", e);
            			}
            			break;
            		case 7:
            			resultCode = ResultCode.ERROR_PURCHASED_ALREADY;
            			PatcherLog.e(TAG, "Developer bug!!!!");
            			break;
            		default:
            			resultCode = ResultCode.ERROR_ETC;
            			break;
            	}
    			StoreManager.inst().finishProcessing(resultCode, null);

    			// Only the cancel and already-purchased outcomes close the store; after ERROR_ETC
    			// the activity stays open.
    			if(resultCode != ResultCode.ERROR_ETC) {
        			StoreManager.inst().closeStore();
        		}
                return;
            }
            else {
            	resultCode = ResultCode.SUCCESS;
              
            	// The order is stored as PURCHASED before consumption starts, so the record exists
            	// whatever the consume result is.
            	storeDatabase.insertOrder(purchase.getOrderId(),
            			purchase.getSku(), PurchaseInfo.PurchaseState.PURCHASED,
            			purchase.getPurchaseTime(), purchase.getDeveloperPayload());
            	
    			PurchaseRequest request = StoreManager.inst().getProcessingStoreItem();
    			// The order id is written onto the request that StoreManager is processing, so it
    			// is set before SUCCESS is reported.
    			request.transaction_id = purchase.getOrderId();

    			try {
    				JSONObject json = new JSONObject();
    				json.put("event", "rb_btn");
    				json.put("uid", request.item_uid);
    				json.put("tid", purchase.getOrderId());
    				json.put("sid", request.store_item_id);
    				json.put("time", PatcherUtil.getStringTime());
                    
    				PatcherUtil.inst().addLog(json.toString());
    			} catch (JSONException e) {
    				PatcherLog.e(TAG, "", e);
    			}
    			
            	// The consume result is only logged. SUCCESS is then reported and the store closed
            	// on the main thread in either case.
            	iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
    				public void onConsumeFinished(Purchase purchase, IabResult result) {
    					PatcherLog.i(TAG, "consume after purchase : " + result.isSuccess());
    					mainHandler.post(new Runnable() {
    						public void run() {
    	                		StoreManager.inst().finishProcessing(ResultCode.SUCCESS, null);
    	                		StoreManager.inst().closeStore();
    						}
    					});
    				}
    			});
            }
        }
    };

	public void close() {
		finish();
	}

	/**
	 * consume, queryStoreItemInfo and restoreAll all throw IllegalStateException, so purchase is
	 * the only store operation this activity performs.
	 */
	public void consume(Collection<ConsumeItem> arg0) {
		throw new IllegalStateException("Not support consume()");
	}

	public Activity getOwnActivity() {
		return this;
	}

	public void hideProgressBar() {
		progressBarHandler.handleHideProgressBar();
	}

	public boolean isShownProgressBar() {
		return progressBarHandler.handleIsShownProgressBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		PatcherLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// A result that the helper does not claim is passed to the superclass and reported as
		// ERROR_ETC.
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			StoreManager.inst().finishProcessing(ResultCode.ERROR_ETC, null);
		} else {
			PatcherLog.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PatcherLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PatcherLog.i(TAG, "onCreate " + savedInstanceState);
		final Window win = getWindow();
		if (win != null)
		{
			// Requested before super.onCreate and before any content is set.
			this.requestWindowFeature (Window.FEATURE_NO_TITLE);
			win.setBackgroundDrawable(null);
		}

		super.onCreate(savedInstanceState);

		StoreManager storeManager = StoreManager.inst();
		// Lets StoreManager reach this activity, for example to close it.
		storeManager.activity = this;
		iabHelper = new IabHelper(this,
				StoreConfig.GoogleVendorPublicKey,
				savedInstanceState);

		iabHelper.setOnIabPurchaseFinishedListener(this.purchaseFinishedListener);
		iabHelper.enableDebugLogging(PatcherLog.DEBUG);
		storeDatabase = (StoreDatabase) storeManager
				.getDatabase();

		progressBarHandler.handleOnCreate(this, savedInstanceState);

		// Restores the flags written by onSaveInstanceState; without this, a recreated activity
		// would start setup again and lose its stopped state.
		if (savedInstanceState != null) {
			wasStopped = savedInstanceState.getBoolean("mFlagOnStop", false);
			setupState = SetupState.getValues()[savedInstanceState.getInt(
					"mSetupState", 0)];
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PatcherLog.i(TAG, "onDestory");
		if (iabHelper != null)
			iabHelper.dispose();
		iabHelper = null;
		// Runs after the helper has been disposed; the finished flag makes this call a no-op if
		// onPause already cleaned up.
		cleanUp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PatcherLog.i(TAG, "onPause " + isFinishing());

		// Cleans up as soon as the activity is finishing instead of waiting for onDestroy.
		if(isFinishing()) {
			cleanUp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Moving to StartSetup right away stops later onResume calls from starting setup a second
		// time.
		if (setupState == SetupState.Ready) {
			setupState = SetupState.StartSetup;
			
			iabHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							PatcherLog.d(TAG, "Setup finished.");
							setupState = SetupState.Done;
							// StoreManager is told setup is done before the result is checked, so
							// it is notified even when setup fails.
							StoreManager.inst().onSetupDone();
							
							if (!result.isSuccess()) {
								PatcherLog.e( TAG, "Problem setting up in-app billing: " + result );
								return;
							}
						}
					});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		PatcherLog.i(TAG, "onSaveInstanceState");
		progressBarHandler.handleSaveState(outState);
		outState.putBoolean("mFlagOnStop", wasStopped);
		// Stored as an index, the inverse of the lookup in onCreate.
		outState.putInt("mSetupState", setupState - 1);
		iabHelper.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Armed only when coming back after onStop. If no purchase result arrives within ten
		// minutes, timeoutTask ends the purchase.
		if(wasStopped) {
			PatcherLog.i(TAG, "onStart");
			mainHandler.postDelayed(timeoutTask, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		wasStopped = true;
	}

	public void purchase(PurchaseRequest request, JSONObject etc) {
		// Any other item type throws before a payload is built or the inventory is queried.
		if( request.item_type != ItemType.COUNTABLE_ITEM )
			throw new IllegalStateException("Only support countable item");
		
		// The payload looks like {"uid":…,"store":"googlemarket","etcdata":…}. An exception from
		// put is swallowed, so the payload can be missing later keys.
		JSONObject js_payload = new JSONObject();
		
		try {
    		js_payload.put("uid", request.item_uid);
    		js_payload.put("store", "googlemarket");
    		js_payload.put("etcdata", etc);
		} catch ( Exception e ) {}
    	
		request.developer_payload = js_payload.toString();
		
		StoreManager.inst().showMessage(MessageType.MSG_processing_purchase);
		final ArrayList<String> consumeItems = new ArrayList<String>();
		consumeItems.add( request.store_item_id );

		// Only the requested item is queried, so the returned inventory can hold a leftover
		// purchase of that one item.
		this.iabHelper.queryInventoryAsync(false, consumeItems, new IabHelper.QueryInventoryFinishedListener(){

			public void onQueryInventoryFinished(IabResult result, final Inventory inventory ) {
				
				PatcherLog.d(TAG, "QueryInventory for consume finished.  result: " + result);
				
				mainHandler.post(new Runnable() {
					
					public void run() {
						if( result.isSuccess() )
						{
							final Purchase purchase = inventory.getPurchase( request.store_item_id );
							// With no leftover purchase, the purchase flow starts straight away.
							if( purchase == null )
							{
								iabHelper.launchPurchaseFlow(GoogleStoreForComico.this, 
										request.store_item_id, REQUEST_CODE_PURCHASE, 
										purchaseFinishedListener, request.developer_payload);
								return;
							}
							
							// an unconsumed purchase of the same item is consumed before buying again
							iabHelper.consumeAsync( purchase, new IabHelper.OnConsumeFinishedListener() {
								
								public void onConsumeFinished(final Purchase arg0,final IabResult arg1) {
									
									// After a successful consume, the purchase flow is relaunched
									// 200 ms later on the main thread. A failed consume ends the
									// purchase with ERROR_ETC instead.
									mainHandler.postDelayed( new Runnable() {
										
										public void run() {
											if(arg1.isSuccess())
											{
												iabHelper.launchPurchaseFlow(GoogleStoreForComico.this, 
														request.store_item_id, REQUEST_CODE_PURCHASE, 
														purchaseFinishedListener, request.developer_payload);
											}
											else {
												StoreManager.inst().finishProcessing(ResultCode.ERROR_ETC, null);
												return;
											}
										}
									}, 200);
									
								}
							});
						}
						else
						{
							// A failed inventory query ends the purchase without launching the
							// flow.
							StoreManager.inst().finishProcessing(ResultCode.ERROR_ETC, null);
						}
						
					}
				});
				
				
			}
			
		});

	}

	public void queryStoreItemInfo(Context context, Collection<String> ids,
			StoreInfoCallback cb) {
		throw new IllegalStateException("Not supported");
	}

	public void restoreAll() {
		throw new IllegalStateException("Not support restoreAll()");
	}

	public void showProgressBar(String drawableName) {
		progressBarHandler.handleShowProgressBar(this, drawableName);
	}

}
