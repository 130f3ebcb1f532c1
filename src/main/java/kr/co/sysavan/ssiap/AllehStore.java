/*
 * Runs one store request at a time (a purchase, a restore of everything owned, or a restore of one
 * item) through the KT in-app base activity, then reports one outcome back to PurchaseManager.
 * PurchaseManager calls purchase, restoreAll or restoreOne through IStoreActivity. Each of these
 * clears mFinishedMainRequest and starts an asynchronous library call. The library answers through
 * OnResultPurchase, OnResultAPI or OnError. Those handlers record owned items in DBForAlleh, store
 * a result with setRequestResult and call onProcessComplete, which reports to PurchaseManager only
 * once per request. Lifecycle hooks tell PurchaseManager when this activity is registered, ready
 * and finally gone.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;
import com.kt.olleh.inapp.net.ResDIStatus;
import com.kt.olleh.inapp.net.Response;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAlleh;
import kr.co.sysavan.ssiap.googlemarketv3.Base64;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AllehStore extends KTInAppActivity implements OnInAppListener, PurchaseManager.IStoreActivity {
    private static final String TAG = "AllehStore";
    private DBForAlleh mDB = null;
    /**
     * Set by restoreOne and read when the getItemStatus answer arrives, because that handler
     * writes the DB under this id rather than anything taken from the response.
     */
    private String mCurrentRestoreStoreItemId = null;
    private PurchaseManager.ResultType mResult = PurchaseManager.ResultType.ERROR_ETC;        // 결과 (실패 상태로 시작).
    /**
     * True once the current request has been reported. Each purchase or restore call sets it back
     * to false, and both setRequestResult and onProcessComplete check it, so later callbacks for
     * the same request change nothing.
     */
    private boolean mFinishedMainRequest = false;
    private static final String fuckingExpireDateFormatPattern = "yyyyMMddHHmmss";
    /**
     * Its time zone is set to Asia/Seoul in onCreate.
     */
    private SimpleDateFormat mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);

    ProgressBarHelper mProgressBar = new ProgressBarHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this runs before
        // super.onCreate.
        Window window = getWindow();
        if (window!=null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(null);
        }
        super.onCreate(savedInstanceState);

        // PurchaseManager keeps this activity so it can call purchase and restore on it. The cast
        // assumes the manager's database is a DBForAlleh, otherwise it throws ClassCastException.
        PurchaseManager.inst().setCurrentIStoreActivity(this);
        mDB = (DBForAlleh)PurchaseManager.inst().getDatabase();
        // Hands this activity, which implements OnInAppListener, to the library; the OnResult and
        // OnError callbacks below arrive through it.
        init(this);

        mAuthExpireDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        mProgressBar.handleOnCreate(this, savedInstanceState);
    }

    /**
     * PurchaseManager 의 IStoreActivity 인터페이스 구현부
     *   - resume/pause.
     *   - 상태유지는 onSaveInstanceState() 에서 처리. 단 백버튼은 막는다.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so PurchaseManager may be told the activity is ready more than
        // once over its life.
        PurchaseManager.inst().onStoreActivityInitializeComplete();
    }
    /**
     * With the back press swallowed, the activity only closes through close(), which calls
     * finish().
     */
    @Override
    public void onBackPressed()
    {
    }
    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing separates a real close from a temporary pause, so the destroy notice is sent
        // only when the activity is going away.
        if (isFinishing()) {
            PurchaseManager.inst().onStoreActivityDestory();
        }
    }

    private String makeTransactionId(String store_item_id) {
        // Joins three parts with underscores: the current time formatted by DBBase.mDateFormat,
        // SKTAppID, and the item id, in the form time_appid_itemid.
        return String.format("%s_%s_%s", DBBase.mDateFormat.format(new Date()), PurchaseManager.StoreConfig.SKTAppID, store_item_id);
    }

    private void onProcessComplete() {
        // Reading the flag before setting it makes this a test-and-set: the first call sees false
        // and reports, while any later call sees true and does nothing.
        boolean bFinishedReq = mFinishedMainRequest;
        mFinishedMainRequest = true;

        // 한번만 호출~
        if (!bFinishedReq) {
            // The purchased list is reloaded before reporting so PurchaseManager sees the DB rows
            // the callbacks just wrote.
            PurchaseManager.inst().loadPurchasedItemList();


            // 정상 결제완료 && CurrentReqType==Purchase 경우에만 빈 문자열을 넘긴다.
            PurchaseManager.inst().onStoreActivityProcessingComplete( mResult,
                    ( mResult== PurchaseManager.ResultType.SUCCESS  && PurchaseManager.inst().getCurrentRequestType()== PurchaseManager.RequestType.Purchase) ? "" : null  );
        }
    }

    private void setRequestResult(PurchaseManager.ResultType result) {
        // 2번 이상 호출될때 방어..
        if (!mFinishedMainRequest) {
            mResult = result;
        }
    }

    /**
     * 구매 시작
     */
    @Override
    public void purchase(PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData) {
        // Cleared so this request's result can be set and reported exactly once.
        mFinishedMainRequest = false;
        // OnResultPurchase later reads transaction_id and developer_payload back from
        // PurchaseManager's processing item to write the purchase history.
        iteminfo.transaction_id = makeTransactionId(iteminfo.store_item_id);

        // 페이로드를 만들어 iteminfo 에 기록한다.
        JSONObject payload = new JSONObject();
        try {
            payload.put("uid", iteminfo.item_uid);
            payload.put("store", "tstore");

            // 사용자가 만들어 넣어준 데이터(PurchaseManager 에서 넘어온 데이터를 inner JSONObject 로 저장한다.
            payload.put("etcdata", etcData);
        } catch (Exception e) {
            // A JSON error is only logged; the payload keeps whatever keys were added before it.
            SSLog.e(TAG, "---", e);
        }
        iteminfo.developer_payload = payload.toString();

        // The Base64 form of the UTF-8 payload is only logged; the library call below takes just
        // the app id and the item id.
        String base64Utf8Payload = Base64.encode(org.apache.http.util.EncodingUtils.getBytes(iteminfo.developer_payload, "UTF-8"));
        SSLog.d(TAG, "developer_payload : " + base64Utf8Payload);

        // The outcome arrives later through OnResultPurchase on success or OnError on cancel or
        // failure.
        super.purchase(PurchaseManager.StoreConfig.AllehAppID, iteminfo.store_item_id);
    }

    /**
     * 결제정보 복구 시작
     */
    @Override
    public void restoreAll() {
        mFinishedMainRequest = false;
        // Answered by OnResultAPI with "getUseDiList", or by OnError with A016 when nothing is
        // owned.
        super.getDIUsableList(PurchaseManager.StoreConfig.AllehAppID);
    }

    /**
     * 소모성결제 아이템 소비 - 지원하지 않음
     */
    @Override
    public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems) {
        // This store always throws here, so callers must not route consumption to it.
        throw new IllegalStateException( "Not supported yet" );
    }


    @Override
    public void close() {
        finish();
    }



    /**
     * 자신의 Activity 를 돌려준다.
     */
    @Override
    public Activity getOwnActivity() {
        return this;
    }

    @Override
    public void restoreOne(String store_item_id) {
        mFinishedMainRequest = false;
        mCurrentRestoreStoreItemId = store_item_id;
        // Answered by OnResultAPI with "getItemStatus", or by OnError.
        super.getItemStatus(PurchaseManager.StoreConfig.AllehAppID, store_item_id);
    }

    @Override
    public void OnError(String errorCode, String msg) {
        SSLog.i(TAG, "OnError " + errorCode + " " + msg);

        //////////////////////////////////////////////////////////////////////
        //
        //  1. 결제취소 : I001 혹은 B로 시작되는 코드.
        //
        //  2. A016 : 결제된 item 이 없음.
        //
        //  3. 나머지 에러. A015 는 요청시간 초과.
        //
        //////////////////////////////////////////////////////////////////////

        if (errorCode.equalsIgnoreCase("I001") || errorCode.startsWith("B")) {         // 1
            // 구매 취소 로깅
            try {
                // A JSONException here only skips the cancel log; the cancel result is still set
                // below.
                JSONObject jo = new JSONObject();
                jo.put("event", "lb_btn");
                jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
                jo.put("time", SSWebLog.getStringTime());
                SSWebLog.inst().addLog(jo.toString());
            } catch (JSONException e) {
                SSLog.e(TAG, "", e);
            }

            setRequestResult(PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL);
            onProcessComplete();
        }
        else if (errorCode.equalsIgnoreCase("A016")) {        // 2
            setRequestResult(PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM);

            // 바로 완료 처리.
            onProcessComplete();
        } else {                    // 3 기타 에러들..
            //
            //  요청시간 초과일 경우 - ERROR_TIMEOUT 으로 돌려줘서 재시도 유도
            //
            if (errorCode.equalsIgnoreCase("A015"))
            {
                setRequestResult(PurchaseManager.ResultType.ERROR_TIMEOUT);
            } else {
                // Every error code not matched above ends the request as ERROR_ETC.
                setRequestResult(PurchaseManager.ResultType.ERROR_ETC);
            }
            onProcessComplete();
        }
    }

    // api는 getItemStatus or getUseDiList
    @Override
    public void OnResultAPI(String api, Response resItem) {
        SSLog.i(TAG, "OnResultAPI " + api + " " + resItem.toString());

        if (api.equalsIgnoreCase("getItemStatus")) {
            // The cast assumes the library returns a ResDIStatus for this api name. Any status
            // answer is treated as proof that the item being restored is owned.
            ResDIStatus mResItem = (ResDIStatus) resItem;
            String mUseLimtCnt = mResItem.getUseLimtCnt();
            String mDownLimtCnt = mResItem.getDownLimtCnt();

            String s = "남은 사용가능 횟수 =" + mUseLimtCnt + "\n" + "남은 다운로드 가능 횟수 =" + mDownLimtCnt;

            // 복구된 아이템을 DB 에 구매완료로 기록.
            mDB.updatePurchaseItem(mCurrentRestoreStoreItemId, 1, DBBase.MAX_DATE);

            // 결과 Success 로 돌려주고 바로 종료~
            setRequestResult(PurchaseManager.ResultType.SUCCESS);
            onProcessComplete();
        }
        else if (api.equalsIgnoreCase("getUseDiList")) {
            ResDIListExpand res = (ResDIListExpand) resItem;
            Vector<ResDIListExpandRecord> items = res.getRecord();
            // A null or empty record list gives SUCCESS_BUT_NO_PURCHASED_ITEM. Otherwise each
            // returned id is marked purchased (1) with DBForAlleh.MAX_DATE, and the result is
            // SUCCESS.
            if (items != null && items.size() > 0) {
                for (ResDIListExpandRecord itemauth : items) {
                    SSLog.d(TAG, "  - " + itemauth.getDiID() + " " + itemauth.getDiTitle());
                    mDB.updatePurchaseItem(itemauth.getDiID(), 1, DBForAlleh.MAX_DATE);
                }
                setRequestResult(PurchaseManager.ResultType.SUCCESS);
            }
            else {
                setRequestResult(PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM);
            }
            // Completion runs for both outcomes, so a restore-all always reports.
            onProcessComplete();
        }
    }

    @Override
    public void OnResultFileURL(String url, String fileName) {
        // These two callbacks only log; they set no result, so they never end a request.
        SSLog.i(TAG, "OnResultFileURL " + url + " " + fileName);
    }

    @Override
    public void OnResultOLDAPI(String api, String data) {
        SSLog.i(TAG, "OnResultOLDAPI " + api + " " + data);
    }

    @Override
    public void OnResultPurchase(String purchase) {
        SSLog.i(TAG, "OnResultPurchase "+ purchase);

        // 처리중인 아이템 정보를 DB 에 기록한다.
        PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
        // Both DB writes happen before the success result, so loadPurchasedItemList in
        // onProcessComplete already sees the new item.
        mDB.updatePurchaseItem(item.store_item_id, 1, DBBase.MAX_DATE);
        mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);

        try {
            JSONObject jo = new JSONObject();
            jo.put("event", "rb_btn");
            jo.put("uid", item.item_uid);
            jo.put("time", SSWebLog.getStringTime());
            SSWebLog.inst().addLog(jo.toString());
        } catch (JSONException e) {
            SSLog.e(TAG, "", e);
        }

        // 결제 요청 성공 (결제 취소는 OnError 로 I001 or B로 시작하는 코드가 온다.)
        setRequestResult(PurchaseManager.ResultType.SUCCESS);
        onProcessComplete();
    }

    @Override
    public void showProgressBar(String msg) {
        // The progress bar state lives in ProgressBarHelper. It is saved in onSaveInstanceState
        // and handed back in onCreate, so it survives the activity being recreated.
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
