/*
 * Completes purchase and restore requests locally, without calling any store service, and reports
 * each one back to PurchaseManager. The activity registers itself with the manager in onCreate.
 * purchase and restoreOne write ownership rows into the DBForAlleh database. Every request posts a
 * Runnable to the Handler, and that Runnable records a result through setRequestResult and then
 * calls onProcessComplete. mFinishedMainRequest is cleared at the start of each request, so the
 * manager hears about that request only once.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager.IStoreActivity;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.RequestType;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAlleh;
import kr.co.sysavan.ssiap.googlemarketv3.Base64;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TestStore extends Activity implements IStoreActivity {

	static private final String TAG = "TestStore";
	private static final String fuckingExpireDateFormatPattern = "yyyyMMddHHmmss";

	private DBForAlleh mDB = null;
	private String mCurrentRestoreStoreItemId = null;
	private ResultType mResult = ResultType.ERROR_ETC;
	private boolean mFinishedMainRequest = false;

	private SimpleDateFormat mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);

	Handler mHandler = null;

	ProgressBarHelper mProgressBar = new ProgressBarHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is added, so it comes ahead of
		// super.onCreate. It is skipped when there is no window.
		final Window win = getWindow();
		if (win != null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			win.setBackgroundDrawable(null);
		}
		super.onCreate(savedInstanceState);
		
		PurchaseManager.inst().setCurrentIStoreActivity(this);

		// The manager's database is cast to DBForAlleh, so a manager holding any other DBBase
		// subtype fails here with a ClassCastException.
		mDB = (DBForAlleh) PurchaseManager.inst().getDatabase();
		
		mAuthExpireDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		// The Handler is bound to the thread running onCreate, so request Runnables run on that
		// thread after the request call has returned.
		mHandler = new Handler();

		mProgressBar.handleOnCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only the first one.
		PurchaseManager.inst().onStoreActivityInitializeComplete();
	}
	/**
	 * The body is empty and super is not called, so the back key neither finishes nor leaves the
	 * activity; it ends through close().
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a real finish tells the manager the store is gone; a pause caused by another window
		// does not.
		if (isFinishing()) {
			PurchaseManager.inst().onStoreActivityDestory();
		}
	}

	private String makeTransactionId(final String store_item_id) {
		// Joins the current date text, SKTAppID and the store item id with underscores. The date
		// comes from the shared DBBase.mDateFormat, whose time zone the database classes set.
		final String transactionId = String.format("%s_%s_%s",
				DBBase.mDateFormat.format(new Date()), PurchaseManager.StoreConfig.SKTAppID, store_item_id);
		return transactionId;
	}

	private void onProcessComplete() {
		// The old flag is read before it is set, so a second call for the same request sees true
		// and does nothing.
		final boolean bFinishedReq = mFinishedMainRequest;
		mFinishedMainRequest = true;
		if (!bFinishedReq) {
			// The list is reloaded before reporting, so the manager sees the rows this request
			// just wrote.
			PurchaseManager.inst().loadPurchasedItemList();
			PurchaseManager.inst()
			.onStoreActivityProcessingComplete(
					mResult,
					(mResult == ResultType.SUCCESS && PurchaseManager.inst().getCurrentRequestType() == RequestType.Purchase) ? "" : null
					);
		}
	}
	
	/**
	 * After a request has finished, later results are dropped, so the reported result cannot
	 * change.
	 */
	private void setRequestResult(final ResultType result) {
		if (!mFinishedMainRequest)
			mResult = result;
	}

	@Override
	public void purchase(final ProcessingStoreItem iteminfo, final JSONObject etcData) {
		mFinishedMainRequest = false;
		iteminfo.transaction_id = makeTransactionId(iteminfo.store_item_id);
		
		// If a put fails, the error is logged and the payload keeps the keys added so far;
		// developer_payload is still set from it.
		JSONObject payload = new JSONObject();
		try {
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "tstore");
			payload.put("etcdata", etcData);
		} catch (Exception e) {
			SSLog.e(TAG, "---", e);
		}
		
		iteminfo.developer_payload = payload.toString(); 
		// The Base64 form is used only in the log line; the stored payload stays plain JSON text.
		String base64Utf8Payload = Base64.encode(EncodingUtils.getBytes(iteminfo.developer_payload, "UTF-8"));
		SSLog.d(TAG, "developer_payload : " + base64Utf8Payload);

		mHandler.post(new Runnable() { @Override public void run() {
			// The Runnable reads the manager's current processing item when it runs; it does not
			// use the iteminfo argument.
			final ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
			// Marks the item as owned with quantity 1 and DBBase.MAX_DATE as its expiry, then
			// records the transaction with its payload.
			mDB.updatePurchaseItem(item.store_item_id, 1, DBBase.MAX_DATE);
			mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);
			
			// 구매 버튼 이벤트 로그 전송
			try {
				JSONObject jo = new JSONObject();
				jo.put("event", "rb_btn");
				jo.put("uid", item.item_uid);
				jo.put("time", SSWebLog.getStringTime());
				SSWebLog.inst().addLog(jo.toString());
			} catch (JSONException e) {
				SSLog.e(TAG, "", e);
			}

			
			// The result must be set before onProcessComplete, which reports whatever mResult
			// holds at that moment.
			setRequestResult(ResultType.SUCCESS);
			onProcessComplete();
		}});
	}

	@Override
	public void restoreAll() {
		mFinishedMainRequest = false;
		
		mHandler.post(new Runnable() { @Override public void run() {
			// Nothing is written to the database; the request simply completes with this result.
			setRequestResult(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM);
			onProcessComplete();
		}});
	}

	@Override
	public void close() {
		finish();
	}

	@Override
	public Activity getOwnActivity() {
		return this;
	}

	@Override
	public void restoreOne(final String store_item_id) {
		mFinishedMainRequest = false;
		// The Runnable reads this field when it runs, not the argument.
		mCurrentRestoreStoreItemId = store_item_id;
		
		mHandler.post(new Runnable() { @Override public void run() {
			mDB.updatePurchaseItem(mCurrentRestoreStoreItemId, 1, DBBase.MAX_DATE);
			
			setRequestResult(ResultType.SUCCESS);
			onProcessComplete();
		}});
	}

	@Override
	public void consume(
			final Collection<UnconsumedPurchasedItem> uncomsumedItems) {
		// Every call throws.
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public void showProgressBar(String msg) {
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
		mProgressBar.handleOnSaveInstanceState(outState);
	}
}
