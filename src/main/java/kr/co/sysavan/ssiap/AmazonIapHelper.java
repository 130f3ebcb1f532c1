/*
 * Puts every PurchasingService request in a queue so that only one runs at a time, because the
 * service sends all answers to the one listener registered here. Each public method queues a
 * CommandItem with the caller's listener, then tries to run it. Each service callback checks that
 * it matches the running command, forwards it to that command's listener, then clears the command
 * and posts the next one onto the main thread. notifyFulfillment gets no callback, so it completes
 * as soon as it is issued. A response that matches no running command is only logged, and the
 * queue keeps waiting for the right answer.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * 아마존 IAP 요청을 큐에 넣고, 응답이 올 때마다 하나씩 순차 실행하는 헬퍼.
 */
class AmazonIapHelper implements PurchasingListener {
    static final String TAG = "AmazonIapMgr";

    private static AmazonIapHelper gInstance = null;
    /**
     * Created lazily on first use; every later caller shares the same queue and registration.
     */
    public static AmazonIapHelper inst(Context context) {
        if (gInstance==null) {
            gInstance = new AmazonIapHelper(context);
        }
        return gInstance;
    }

    private AmazonIapHelper(Context context) {
        // Registering with the application context means this object does not hold on to a
        // caller's Activity. Every response, whoever asked, arrives here.
        PurchasingService.registerListener(context.getApplicationContext(), this);
        // With the main looper, the next command always starts on the main thread, whatever thread
        // the callback came in on.
        mHandler = new Handler(Looper.getMainLooper());
    }


    private enum CalledFunc {
        CalledFunc_getUserData,
        CalledFunc_getProductData,
        CalledFunc_getPurchaseUpdates,
        CalledFunc_purchase,
        CalledFunc_notifyFulfillment
    }

    /**
     * The type of param depends on calledFunc: a Set<String> for product data, a Boolean reset
     * flag for purchase updates, and a String sku or receipt id for purchase and fulfillment.
     */
    private static class CommandItem {
        public CalledFunc calledFunc;
        public PurchasingListener listener;
        public Object param;

        public CommandItem(CalledFunc calledFunc, PurchasingListener listener, Object param) {
            this.calledFunc = calledFunc;
            this.listener = listener;
            this.param = param;
        }
    }
    Queue<CommandItem> mCommandQueue = new LinkedList<>();
    /**
     * The command whose answer is awaited; null means nothing is running.
     */
    CommandItem mCurrentCommand = null;


    private void enqueueCommand(CommandItem item) {
        synchronized (mCommandQueue) {
            Log.d(TAG, "enqueued - " + item.calledFunc.name() + " listener:" + item.listener );
            mCommandQueue.add(item);
        }
        // If a command is already running this does nothing, and the new item waits until
        // doneCommand starts the next one.
        dequeueAndRunCommand();
    }

    /**
     * 구매/결제 과정별 인터페이스화
     */
    public void getUserData(PurchasingListener listener) {
        enqueueCommand(new CommandItem(CalledFunc.CalledFunc_getUserData, listener, null));
    }
    public void getProductData(Set<String> skusToQuery, PurchasingListener listener) {
        // The set is copied so later changes by the caller do not alter the query that is still
        // queued.
        enqueueCommand(new CommandItem(CalledFunc.CalledFunc_getProductData, listener, new HashSet<String>(skusToQuery)));
    }
    public void getPurchaseUpdates(boolean reset, PurchasingListener listener) {
        enqueueCommand(new CommandItem(CalledFunc.CalledFunc_getPurchaseUpdates, listener, reset));
    }
    public void purchase(String consumableSku, PurchasingListener listener) {
        enqueueCommand(new CommandItem(CalledFunc.CalledFunc_purchase, listener, consumableSku));
    }
    /**
     * 응답없는 결과보고 API - 콜백이 없다!
     */
    public void notifyFulfillment(String receiptId) {
        // No listener is given, because no response ever comes back to forward.
        enqueueCommand(new CommandItem(CalledFunc.CalledFunc_notifyFulfillment, null, receiptId));
    }

    /**
     * 큐에 쌓인 명령어를 순차 실행시킨다.
     * 다음 명령은 메인쓰레드 핸들러를 통해 실행된다.
     */
    Handler mHandler = null;
    private synchronized void dequeueAndRunCommand() {
        // 실행중인 명령이 없으면서 큐에 뭔가 있다면, 하나 꺼내서 실행한다.
        if (mCurrentCommand == null && !mCommandQueue.isEmpty()) {
            mCurrentCommand = mCommandQueue.remove();
            CommandItem item = mCurrentCommand;
            switch( item.calledFunc ) {
                case CalledFunc_getUserData:
                    PurchasingService.getUserData();
                    break;
                case CalledFunc_getProductData: {
                    Set<String> skus = (Set<String>)item.param;
                    PurchasingService.getProductData(skus);
                } break;
                case CalledFunc_getPurchaseUpdates: {
                    boolean reset = (Boolean)item.param;
                    PurchasingService.getPurchaseUpdates(reset);
                } break;
                case CalledFunc_purchase:
                    PurchasingService.purchase( (String)item.param );
                    break;
                case CalledFunc_notifyFulfillment:
                    // The result reported for every fulfillment is FULFILLED.
                    PurchasingService.notifyFulfillment( (String)item.param, FulfillmentResult.FULFILLED );
                    doneCommand();                   // 응답이 없는 명령이기 때문에.
                    break;
            }
        }
    }
    private synchronized void doneCommand() {
        // The command is cleared now, but the next one is posted rather than called directly, so
        // the current callback and its listener return before the next service call starts.
        mCurrentCommand = null;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dequeueAndRunCommand();
            }
        });
    }

    private synchronized boolean isRightResponse(CalledFunc type) {
        // Only the request type is compared, not the request id, so correct routing depends on
        // there being at most one command running.
        return (mCurrentCommand != null && mCurrentCommand.calledFunc == type);
    }
    @Override
    public synchronized void onProductDataResponse(ProductDataResponse response) {
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + response.getRequestStatus() + ")");
        if (isRightResponse(CalledFunc.CalledFunc_getProductData)) {
            // A null listener still completes the command, so the queue keeps moving.
            if (mCurrentCommand.listener!=null)
                mCurrentCommand.listener.onProductDataResponse(response);
            doneCommand();
        }
        else {
            // A response that does not match is dropped, and the current command stays running
            // until its own answer arrives.
            Log.e(TAG, "onProductDataResponse() : BUG! not match req-res ( reqId = " + response.getRequestId().toString() + ")" );
        }
    }

    @Override
    public synchronized void onPurchaseResponse(PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        if (isRightResponse(CalledFunc.CalledFunc_purchase)) {
            if (mCurrentCommand.listener!=null)
                mCurrentCommand.listener.onPurchaseResponse(response);
            doneCommand();
        }
        else {
            Log.e(TAG, "onPurchaseResponse() : BUG! not match req-res ( reqId = " + response.getRequestId().toString() + ")" );
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                + ") userId (" + response.getUserData().getUserId() + ")");

        if (isRightResponse(CalledFunc.CalledFunc_getPurchaseUpdates)) {
            if (mCurrentCommand.listener!=null)
                mCurrentCommand.listener.onPurchaseUpdatesResponse(response);
            doneCommand();
        }
        else {
            Log.e(TAG, "onPurchaseResponse() : BUG! not match req-res ( reqId = " + response.getRequestId().toString() + ")" );
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId (" +  response.getRequestId()
                + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        // The status is only logged here; the response is forwarded below whatever its status.
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() +
                        ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                break;
        }

        if (isRightResponse(CalledFunc.CalledFunc_getUserData)) {
            if (mCurrentCommand.listener!=null)
                mCurrentCommand.listener.onUserDataResponse(response);
            doneCommand();
        }
        else {
            Log.e(TAG, "onPurchaseResponse() : BUG! not match req-res ( reqId = " + response.getRequestId().toString() + ")" );
        }
    }
}
