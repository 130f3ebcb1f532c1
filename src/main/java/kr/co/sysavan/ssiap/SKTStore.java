/*
 * Runs in-app purchase and purchase-history restore requests through the store's IapPlugin on
 * behalf of PurchaseManager, which registers this activity in onCreate and receives each outcome
 * through onStoreActivityProcessingComplete. A purchase first asks the plugin whether the item can
 * be bought and then sends a payment request. On success it records the item and its history in
 * DBForSktAndOz, adds a web log event and starts ReceiptConfirm to post the receipt for
 * verification in the background. restoreAll fetches the purchase history and marks every valid
 * product as purchased. Every path ends in onProcessComplete, which moves to the main thread and
 * reports mResult and mResultMsg once per request, guarded by mFinishedMainRequest.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager.IStoreActivity;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBForSktAndOz;
import kr.co.sysavan.ssiap.tstore.CommandBuilder;
import kr.co.sysavan.ssiap.tstore.ConverterFactory;
import kr.co.sysavan.ssiap.tstore.ParamsBuilder;
import kr.co.sysavan.ssiap.tstore.Response;
import kr.co.sysavan.ssiap.tstore.VerifyReceipt;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SKTStore extends Activity implements IStoreActivity {

	private final static String TAG = "TStore";
	private IapPlugin mPlugin;
	private DBForSktAndOz mDB = null;
	/**
	 * Default outcome if no callback sets another; setRequestResult replaces it only while the
	 * current request is still unfinished.
	 */
	private ResultType mResult = ResultType.ERROR_ETC;
	private String mResultMsg = null;
	/**
	 * Shared guard for setRequestResult and onProcessComplete. It is reset to false when a request
	 * starts and set true on the first completion, so later callbacks for the same request neither
	 * change the result nor report it again.
	 */
	private boolean mFinishedMainRequest = false;
	/**
	 * Parses store end dates in the 14-digit year, month, day, hour, minute, second pattern;
	 * onCreate sets its zone so parsed dates are read as Asia/Seoul time.
	 */
	private SimpleDateFormat mAuthExpireDateFormat;
	private final static String fuckingExpireDateFormatPattern = "yyyyMMddHHmmss";
	
	
	/**
	 * Holds the progress bar state; the three IStoreActivity progress methods delegate to it, and
	 * onCreate and onSaveInstanceState pass it the bundle so it can survive recreation.
	 */
	ProgressBarHelper mProgressBar = new ProgressBarHelper();
	@Override
	public void showProgressBar(String text) {
		mProgressBar.handleShowProgressBar(this, text);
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
	protected void onCreate(Bundle savedInstanceState) {
		Window window = getWindow();
		if (window != null) {
			// Window features have to be requested before any content is added, which is why this
			// runs before super.onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 바 삭제
			window.setBackgroundDrawable(null);
		}
		super.onCreate(savedInstanceState);

		// Registers this activity first so PurchaseManager routes requests here; the cast requires
		// PurchaseManager's database to be a DBForSktAndOz, otherwise it throws
		// ClassCastException.
		PurchaseManager.inst().setCurrentIStoreActivity(this);
		
		mDB = (DBForSktAndOz) PurchaseManager.inst().getDatabase();
		// The plugin mode follows StoreConfig.TstoreTestMode, "development" when true and
		// "release" otherwise; ReceiptConfirm uses the same flag to choose its server.
		mPlugin = IapPlugin.getPlugin(this, StoreConfig.TstoreTestMode ? "development" : "release");		
		mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);
		mAuthExpireDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		
		mProgressBar.handleOnCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so PurchaseManager is notified each time the
		// activity returns to the foreground.
		PurchaseManager.inst().onStoreActivityInitializeComplete();
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored, so the activity leaves only through close(), which calls
		// finish().
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The plugin is released only when finishing, not on an ordinary pause; nulling mPlugin
		// keeps exit() from running twice.
		if (isFinishing()) {
			if (mPlugin != null) {
				mPlugin.exit();
				mPlugin = null;
			}
			PurchaseManager.inst().onStoreActivityDestory();
		}
	}

	/**
	 * Bound to the main looper so plugin callbacks and the ReceiptConfirm start can be moved onto
	 * the UI thread.
	 */
	private static Handler gHandler = new Handler(Looper.getMainLooper());

	/**
	 * On the main thread, only the first call per request reloads the purchased item list and then
	 * reports the stored result; the reload comes first so the database rows written by the
	 * callbacks are already loaded. Off the main thread, the method reposts itself through
	 * gHandler.
	 */
	private void onProcessComplete() {

		if (Looper.getMainLooper() == Looper.myLooper()) {
			boolean bFinishedReq = mFinishedMainRequest;
			mFinishedMainRequest = true;
			if (!bFinishedReq) {
				PurchaseManager.inst().loadPurchasedItemList();
				PurchaseManager.inst().onStoreActivityProcessingComplete(mResult, mResultMsg);
			}
			return;
		}

		// 비동기 콜백이 메인 스레드가 아닌 다른 곳에서 발생했을 경우 메인 스레드에서 다시 처리
		gHandler.post(new Runnable() {
			@Override
			public void run() {
				onProcessComplete();
			}
		});

	}
	
	/**
	 * Joins txid and receipt into one transaction_id; for example, txid "A" and receipt "B" give
	 * "A####B".
	 */
	private final static String SEPTXT_TXID_RECEIPT = "####";

	/**
	 * Ignored once the current request has completed, so a late callback cannot overwrite a result
	 * that was already reported.
	 */
	private void setRequestResult(ResultType result, String msg)
	{
		if (!mFinishedMainRequest) {
			mResult = result;
			mResultMsg = msg;
		}		
	}
	
	@Override
	public void purchase(final ProcessingStoreItem iteminfo, final JSONObject etcData)
	{
		// The purchasability check only blocks on an explicit no. A plugin error, an empty body,
		// an unparsable body or an empty product list all continue to purchaseInternal; only a
		// first product with purchasability false ends with ERROR_PURCHASED_ALREADY and the
		// server's message.
		checkPurchasability(iteminfo, etcData, new IapPlugin.RequestCallback() {

			@Override
			public void onError(String requestId, String errorCode, String errorMsg) {
				purchaseInternal(iteminfo, etcData);
			}

			@Override
			public void onResponse(IapResponse data) {
				if (data != null && data.getContentLength() > 0) {

					Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
					if (response == null) {
						purchaseInternal(iteminfo, etcData);
					} else {
						// An empty product list says nothing against buying, so the purchase goes on.
						if (!response.result.product.isEmpty() && response.result.product.get(0).purchasability == false) {
							setRequestResult(ResultType.ERROR_PURCHASED_ALREADY, response.result.message);
							onProcessComplete();
						} else {
							purchaseInternal(iteminfo, etcData);
						}
					}

				} else {
					purchaseInternal(iteminfo, etcData);

				}
			}

		});

	}

	private CommandBuilder mCommandBuilder = new CommandBuilder();
	private void checkPurchasability(final ProcessingStoreItem iteminfo, final JSONObject etcData, IapPlugin.RequestCallback callback)
	{
		// Here the app id is only trimmed, while purchaseInternal also upper-cases it.
		mPlugin.sendCommandRequest(
				mCommandBuilder.checkPurchasability(StoreConfig.SKTAppID.trim(), iteminfo.store_item_id.trim()),
				callback
				);
	}


	private void purchaseInternal(final ProcessingStoreItem iteminfo, final JSONObject etcData)
	{
		final ParamsBuilder pb = new ParamsBuilder();
		pb.put("appid", StoreConfig.SKTAppID.trim()
								.toUpperCase())
								.put("product_id", iteminfo.store_item_id.trim());

		// The developer payload carries the item uid, the store tag and the caller's etcData. A
		// failing put is only logged, which leaves a partial payload. The string is stored on
		// iteminfo so the history row later saves the same text that is sent as bpinfo.
		JSONObject payload = new JSONObject();

		try {
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "tstore");
			payload.put("etcdata", etcData);
		} catch (Exception e) {
			SSLog.e(TAG, "---", e);
		}

		iteminfo.developer_payload = payload.toString();
		pb.put("bpinfo", iteminfo.developer_payload);

		// Reset before sending, so this request's callbacks can set and report their result.
		mFinishedMainRequest = false;

		mPlugin.sendPaymentRequest(
				pb.build(), 
				new IapPlugin.RequestCallback() {

					/**
					 * Receive an IAP data.
					 * 
					 * @param data
					 *            IAP data
					 */
					@Override
					public void onResponse(IapResponse data) {
						if (data != null && data.getContentLength() > 0) {
							Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
							if (response == null) {
								SSLog.e(TAG, "onResponse() invalid response data");
								setRequestResult(ResultType.ERROR_ETC, null);
								onProcessComplete();
								return;
							} 

							StringBuffer sb = new StringBuffer("onResponse() \n");
							sb.append("From:" + data.getContentToString()).append("\n").append("To:" + response.toString());
							SSLog.i(TAG, sb.toString());
							// Any result code other than "0000" is reported as ERROR_ETC with the
							// server's message.
							if (response.result.code.equals("0000") == false) {
								SSLog.e(TAG, "Failed to request to purchase a item");
								setRequestResult(ResultType.ERROR_ETC, response.result.message);
								onProcessComplete();
								return;
							}
							// Updates the item that PurchaseManager currently holds as processing,
							// not the iteminfo argument; transaction_id and developer_payload
							// below are read from that object.
							final ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
							item.transaction_id = response.result.txid + SEPTXT_TXID_RECEIPT + response.result.receipt;
							SSLog.d(TAG, "onItemPurchaseComplete() : tid:" + item.transaction_id + " name: " + item.item_name + " ");
							// The expiry defaults to DBForSktAndOz.MAX_DATE and is replaced only
							// when the first product has a non-empty endDate that parses; a parse
							// failure is logged and keeps MAX_DATE.
							Date itemDate = DBForSktAndOz.MAX_DATE;
							if (response.result != null && response.result.product.size() >= 1) {
								String endDate = response.result.product.get(0).endDate;
								if (!TextUtils.isEmpty(endDate)) {
									try
									{
										itemDate = mAuthExpireDateFormat.parse(endDate);
									}
									catch (Exception e)
									{
										SSLog.e(TAG, "onItemAuthInfo - parsing error " + endDate, e);
									}
								}
							}
							// The item row and history row are written before the result is
							// reported, so loadPurchasedItemList in onProcessComplete already sees
							// them.
							mDB.updatePurchaseItem(item.store_item_id, 1, itemDate);
							mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);

							try
							{
								JSONObject jo = new JSONObject();
								jo.put("event", "rb_btn");
								jo.put("uid", item.item_uid);
								jo.put("time", SSWebLog.getStringTime());
								jo.put("storeappid", StoreConfig.SKTAppID);
								jo.put("txid", response.result.txid);
								jo.put("receipt", response.result.receipt);
								SSWebLog.inst().addLog(jo.toString());
							}
							catch (JSONException e)
							{
								SSLog.e(TAG, "", e);
							}

							// Verification is posted to the main thread and executed on
							// SSNetworkThreadExecutor. Its outcome is only logged; SUCCESS is set
							// right below without waiting for it.
							final JSONObject json = new JSONObject();
							try
							{
								json.put("appid", StoreConfig.SKTAppID);
								json.put("txid", response.result.txid);
								json.put("signdata", response.result.receipt);
								gHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											ReceiptConfirm rc = new ReceiptConfirm();
											rc.execute(SSNetworkThreadExecutor.inst(), json.toString());
										}
										catch (Exception e)
										{
											SSLog.e(TAG, "", e);
										}
									}
								});
							}
							catch (Exception e)
							{
								SSLog.e(TAG, "", e);
							}

							setRequestResult(ResultType.SUCCESS, null);
							onProcessComplete();
							
							return;
						}
						SSLog.e(TAG, "onResponse() response data is null");
						setRequestResult(ResultType.ERROR_ETC, null);
						onProcessComplete();
					}

					@Override
					public void onError(String identifier, String code, String msg) {
						SSLog.e(TAG, "onError() identifier:" + identifier + " code:" + code + " msg:" + msg);
						try
						{
							JSONObject jo = new JSONObject();
							jo.put("event", "lb_btn");
							jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
							jo.put("time", SSWebLog.getStringTime());
							jo.put("errcode", code);
							SSWebLog.inst().addLog(jo.toString());
						}
						catch (JSONException e)
						{
							SSLog.e(TAG, "", e);
						}
						// Plugin code "-101" is treated as a user cancel and reported as
						// ERROR_PURCHASE_CANCEL with no message; any other code gives ERROR_ETC
						// with the plugin's message.
						boolean isUserCancel = "-101".equals(code);
						setRequestResult(isUserCancel ? ResultType.ERROR_PURCHASE_CANCEL : ResultType.ERROR_ETC, isUserCancel ? null : msg);
						onProcessComplete();
					}
		});
	}

	@Override
	public void restoreOne(String store_item_id) {
		throw new IllegalStateException("Deprecated");
	}

	@Override
	public void restoreAll() {
		PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);
		// Cleared so this restore's callbacks can set and report a result even after an earlier
		// request has completed.
		mFinishedMainRequest = false;
		String command = mCommandBuilder.requestPurchaseHistory(StoreConfig.SKTAppID);
		
		mPlugin.sendCommandRequest(
				command,
				new IapPlugin.RequestCallback() {

					@Override
					public void onError(String identifier, String code, String msg) {
						SSLog.e(TAG, "onError() identifier:" + identifier + " code:" + code + " msg:" + msg);
						setRequestResult(ResultType.ERROR_ETC, msg);
						onProcessComplete();						
					}

					@Override
					public void onResponse(IapResponse data) {
						if (data != null && data.getContentLength() > 0) {
							Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
							if (response == null) {
								SSLog.e(TAG, "onResponse() invalid response data");
								setRequestResult(ResultType.ERROR_ETC, null);
								onProcessComplete();
								return;
							}

							StringBuffer sb = new StringBuffer("onResponse() \n");
							sb.append("From:" + data.getContentToString()).append("\n").append("To:" + response.toString());
							SSLog.i(TAG, sb.toString());
							// Codes 3001, 3002 and 3003 are checked before the general non-"0000"
							// test, so they are reported as SUCCESS_BUT_NO_PURCHASED_ITEM instead
							// of as errors.
							if (response.result.code.equals("3001") ||  
									response.result.code.equals("3002") ||
									response.result.code.equals("3003") ) {
								setRequestResult(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, null);
								onProcessComplete();
								return;
							} else if (response.result.code.equals("0000") == false) {
								SSLog.e(TAG, "Failed to request to purchaseHistory");
								setRequestResult(ResultType.ERROR_ETC, response.result.message);
								onProcessComplete();
								return;
							}

							ArrayList<String> arrStoreItemIds = new ArrayList<String>(); 
							if (response.result.count > 0) {

								for (Response.Product item : response.result.product) {
									SSLog.d(TAG, "  - " + item.id + " " + item.kind + " " + item.status + " " + item.name + " " + item.startDate +  " " + item.endDate);

									// 유효한 것만..
									if (item.validity > 0) {
										arrStoreItemIds.add(item.id);
										Date itemDate = DBForSktAndOz.MAX_DATE;
										if (item.endDate != null) {
											try
											{
												itemDate = mAuthExpireDateFormat.parse(item.endDate);
											}
											catch (Exception e)
											{
												SSLog.e(TAG, "onItemAuthInfo - parsing error " + item.endDate, e);
											}
										}

										mDB.updatePurchaseItem(item.id, 1, itemDate);
									}
								} 

							} 

							// The outcome depends on the valid products, not on
							// response.result.count; for example, three returned products that all
							// have validity 0 give SUCCESS_BUT_NO_PURCHASED_ITEM.
							if (arrStoreItemIds.size() == 0) {
								setRequestResult(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, null);
							} else {
								setRequestResult(ResultType.SUCCESS, null);
							}

							onProcessComplete();
							return;

						}
						SSLog.e(TAG, "onResponse() response data is null");
						setRequestResult(ResultType.ERROR_ETC, null);
						onProcessComplete();						
					}

				}
				);
	}


	@Override
	public void consume(Collection<UnconsumedPurchasedItem> uncomsumedItems) {
		throw new IllegalStateException("Not supported yet");
	}



	@Override
	public void close()
	{
		finish();
	}
	@Override
	public Activity getOwnActivity()
	{
		return this;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		SSLog.i(TAG, "onSaveInstanceState");
		mProgressBar.handleOnSaveInstanceState(outState);
	}
	
	/**
	 * Posts the receipt JSON to the store's verification endpoint and returns the response body.
	 * It returns null on a non-200 status, a missing entity or an I/O error.
	 */
	private class ReceiptConfirm extends SSAsyncTask<String, Void, String>
	{
	    @Override
	    protected String doInBackground(String... params)
	    {
	        HttpClient client = new DefaultHttpClient();
	        final String RELEASE_SERVER_URL = "https://iap.tstore.co.kr/digitalsignconfirm.iap";
	        HttpPost httpPostRequest = new HttpPost(StoreConfig.TstoreTestMode ? "https://iapdev.tstore.co.kr/digitalsignconfirm.iap" : RELEASE_SERVER_URL);
	        try
	        {
	            StringEntity se;
	            // If the encoding fails, the error is only printed and the request is sent without
	            // a body.
	            se = new StringEntity(params[0], "UTF-8");
	            httpPostRequest.setEntity(se);
	            httpPostRequest.setHeader("Content-type", "application/json");
	        }
	        catch (UnsupportedEncodingException e1)
	        {
	            e1.printStackTrace();
	        }

	        try
	        {
	            HttpResponse resp = client.execute(httpPostRequest);
	            StatusLine statusLine = resp.getStatusLine();
	            int statusCode = statusLine.getStatusCode();
	            if (statusCode == HttpStatus.SC_OK)
	            {
	                HttpEntity respEntity = resp.getEntity();
	                if (respEntity != null)
	                {
	                    try
	                    {
	                        // 정상 데이터를 받았을 경우 결과를 스트링으로 반환
	                   	 	InputStream ins = respEntity.getContent();
	                   	 	return convertStreamToString(ins);
	                    }
	                    catch (IllegalStateException e)
	                    {
	                        e.printStackTrace();
	                    }
	                    catch (IOException e)
	                    {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }
	        catch (ClientProtocolException e)
	        {
	            e.printStackTrace();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            // Closes the response stream and the client's connections.
	            client.getConnectionManager().shutdown();
	        }

	        return null;
	    }
	    
	    /**
	     * Reads one byte at a time until -1 and decodes the bytes with the platform default
	     * charset; the stream is not closed here.
	     */
	    final String convertStreamToString(InputStream is) throws IOException {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int b = is.read();
			while (b != -1) {
				bs.write(b);
				b = is.read();
			}
			return bs.toString();
	    }
	    
	    @Override
		protected void onPostExecute(String result) {
			// An empty or null result, covering every failure in doInBackground, is only logged
			// locally and sends no web event.
			if (TextUtils.isEmpty(result)) {
				SSLog.e(TAG, "Failed to request to verify receipt.");
			} else {
				boolean sendLog = false;
				int status = 0;
				String detail = null;
				try {
					VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);
					// Success needs status 0 and detail "0000". Any other pair, or an exception
					// while parsing (status -1, exception text as detail), sends a
					// verify_receipt_fail event.
					if (r.status == 0 && "0000".equals(r.detail)) {
						SSLog.i(TAG, "Verify receipt success");
					}
					else {
						status = r.status;
						detail = r.detail;
						sendLog = true;
					}
				} catch (Exception e) {
					status = -1;
					detail = e.toString();
					sendLog = true;
				}
				
				if (sendLog) {
					SSLog.e(TAG, "Verify receipt failed " + status + " " + detail);
					try {
						JSONObject jo = new JSONObject();
						jo.put("event", "verify_receipt_fail");
						jo.put("time", SSWebLog.getStringTime());
						jo.put("status", status);
						jo.put("detail", detail);
						SSWebLog.inst().addLog(jo.toString());
					} catch (JSONException e) {
						SSLog.e(TAG, "", e);
					}					
				}				
			}
		}
	}
}
