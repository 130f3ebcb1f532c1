package app.store.db;

import android.annotation.SuppressLint;

import app.store.PurchaseManager.ConsumableItem;
import app.store.PurchaseManager.PurchaseRecord;
import app.store.PurchaseManager.PurchasedItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * 상점 구현체 별로 구매 내역을 따로 저장하기 위해서 사용합니다.
 *
 */
public abstract class PurchaseStore {

    /**
     * This formatter is shared. SimpleDateFormat keeps internal parse state, so concurrent callers
     * must synchronize around it.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * getPurchasedItemList in GooglePurchaseStore gives this date to every item it returns.
     */
    public static final Date MAX_DATE = new Date(3000, 12, 31);
    public abstract void close();
    public abstract void updateEtcDataInPurchasedHistoryItem(PurchaseRecord purchaseItem);
    /**
     * 구매한 아이템 리스트를 가져옵니다.
     */
    public abstract Collection<PurchaseRecord> getPurchasedHistoryList();
    public abstract Collection<PurchasedItem> getPurchasedItemList();
    /**
     * 소비되지 않은 구매 아이템 목록을 가져옵니다. 지원하지 않는 구현체는 예외를 던집니다.
     */
    public ArrayList<ConsumableItem> getUnconsumedPurchaseItem() {
        // Returns nothing by default. Stores that track consumables override this method.
        throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }
}
