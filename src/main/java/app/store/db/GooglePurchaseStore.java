/*
 * Persists purchase records in a local SQLite database with two tables: history holds one row per
 * transaction keyed by its id, and purchased caches, per product id, how many history rows are in
 * the PURCHASED state. updatePurchase and deletePurchase change history first and then recount
 * that product's rows to rewrite the cache, so the cached counts follow the history through these
 * methods. The read methods turn rows into PurchaseManager model objects. The database is opened
 * once in the constructor and released only when the object is finalized.
 */
package app.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.files.DebugLog;
import app.store.PurchaseManager;
import app.store.PurchaseManager.ConsumableItem;
import app.store.PurchaseManager.ItemType;
import app.store.PurchaseManager.PurchaseRecord;
import app.store.PurchaseManager.PurchasedItem;
import app.store.PurchaseManager.StoreItem;
import app.store.model.PurchaseStates.PurchaseState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * 구글 상점 상품 중 구매한 내역을 저장하기 위한 클래스입니다.
 *
 */
public class GooglePurchaseStore extends PurchaseStore {

    public SQLiteDatabase database;
    public DbHelper dbHelper;

    public static final String LOG_TAG = "DBForGoogle";

    public static final String DB_NAME = "ssiapforgoogle.db";
    public static final int DB_VERSION = 3;

    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_PURCHASED = "purchased";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_PRODUCT_ID = "productId";
    public static final String COLUMN_PURCHASE_TIME = "purchaseTime";
    public static final String COLUMN_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String COLUMN_MARKET_PAYLOAD = "marketPayload";
    public static final String COLUMN_SIGNATURE = "signature";
    public static final String PURCHASED_COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_QUANTITY = "quantity";

    /**
     * Projection order fixes the cursor indices used below: 2 is state, and 4 to 6 are developer
     * payload, market payload and signature, regardless of the table's own column order.
     */
    public static final String[] HISTORY_COLUMNS = {
            COLUMN_ID, // 0
            COLUMN_PRODUCT_ID, // 1
            COLUMN_STATE, // 2
            COLUMN_PURCHASE_TIME, // 3
            COLUMN_DEVELOPER_PAYLOAD, // 4
            COLUMN_MARKET_PAYLOAD, // 5
            COLUMN_SIGNATURE, // 6
    };
    public static final String[] PURCHASED_COLUMNS = {
            PURCHASED_COLUMN_ID,
            COLUMN_QUANTITY
    };

    public GooglePurchaseStore(Context context) {
        dbHelper = new DbHelper(context);
        // Opening here runs DbHelper.onCreate or onUpgrade when needed, so every method afterwards
        // can use database directly.
        database = dbHelper.getWritableDatabase();
    }

    private void deleteHistory(String itemId) {
        database.delete(TABLE_HISTORY, COLUMN_ID + "=?", new String[]{itemId});
    }

    /**
     * Keeps the cache free of zero rows: a count of 0 deletes the product's row, and any other
     * count inserts or replaces it by its primary key.
     */
    private void replacePurchased(String productId, int count) {
        if (count == 0) {
            database.delete(TABLE_PURCHASED, PURCHASED_COLUMN_ID + "=?", new String[]{productId});
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_COLUMN_ID, productId);
            values.put(COLUMN_QUANTITY, count);
            database.replace(TABLE_PURCHASED, null, values);
        }
    }

    private void replaceHistory(String itemId, String productId, PurchaseState purchaseState,
                                long purchaseTime, String developerPayload, String marketPayload,
                                String signature) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, itemId);
        values.put(COLUMN_PRODUCT_ID, productId);
        // The state is stored as its ordinal, so reordering the PurchaseState constants would
        // change the meaning of rows already saved.
        values.put(COLUMN_STATE, purchaseState.ordinal());
        values.put(COLUMN_PURCHASE_TIME, purchaseTime);
        values.put(COLUMN_DEVELOPER_PAYLOAD, developerPayload);
        values.put(COLUMN_MARKET_PAYLOAD, marketPayload);
        values.put(COLUMN_SIGNATURE, signature);

        // replace deletes any existing row with the same item id before inserting, so reporting a
        // transaction again overwrites it instead of failing.
        database.replace(TABLE_HISTORY, null, values);
    }

    /**
     * Removes one transaction and then rebuilds the product's cached count from the remaining
     * history rows.
     */
    public synchronized void deletePurchase(String itemId, String productId) {
        deleteHistory(itemId);

        Cursor cursor = database.query(TABLE_HISTORY, HISTORY_COLUMNS, COLUMN_PRODUCT_ID + "=?",
                new String[]{productId}, null, null, null, null);

        if (cursor == null) {
            return;
        }

        try {
            int quantity = 0;
            while (cursor.moveToNext()) {
                // Counts only PURCHASED rows; canceled, refunded and out-of-range states add
                // nothing.
                PurchaseState state = PurchaseState.valueOf(cursor.getInt(2));
                if (state == PurchaseState.PURCHASED) {
                    quantity++;
                }
            }
            replacePurchased(productId, quantity);
        } finally {
            cursor.close();
        }
    }

    /**
     * Records or overwrites one transaction, then recounts the product; for example, two PURCHASED
     * rows and one REFUNDED row give 2, which is both stored and returned.
     */
    public synchronized int updatePurchase(String itemId, String productId,
            PurchaseState purchaseState, long purchaseTime, String developerPayload, String marketPayload, String signature) {
        replaceHistory(itemId, productId, purchaseState, purchaseTime, developerPayload, marketPayload, signature);

        Cursor cursor = database.query(TABLE_HISTORY, HISTORY_COLUMNS, COLUMN_PRODUCT_ID + "=?", new String[]{productId}, null, null, null, null);
        if (cursor == null) {
            // No cursor means the cache was not touched and 0 is returned, even though the history
            // row was already written.
            return 0;
        }

        try {
            int quantity = 0;
            while (cursor.moveToNext()) {
                PurchaseState state = PurchaseState.valueOf(cursor.getInt(2));
                if (state == PurchaseState.PURCHASED) {
                    ++quantity;
                }
            }

            replacePurchased(productId, quantity);
            return quantity;
        } finally {
            cursor.close();
        }
    }

    /**
     * Empties both tables but keeps their schema.
     */
    public void deleteAll() {
        database.delete(TABLE_HISTORY, null, null);
        database.delete(TABLE_PURCHASED, null, null);
    }

    public Cursor queryAllPurchasedItems() {
        return database.query(TABLE_PURCHASED, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    /**
     * Does nothing; the helper is closed only from finalize, so the connection stays open for the
     * object's lifetime.
     */
    @Override
    public void close() {
        // database 는 finalize 에서 닫습니다.
    }

    @Override
    public void finalize() throws Throwable {
        dbHelper.close();
        super.finalize();
    }

    @Override
    public Collection<PurchaseRecord> getPurchasedHistoryList() {
        ArrayList<PurchaseRecord> historyList = new ArrayList<PurchaseRecord>();
        Cursor cursor = database.query(TABLE_HISTORY, HISTORY_COLUMNS, null, null, null, null, null);
        while (cursor.moveToNext()) {
            PurchaseState state = PurchaseState.valueOf(cursor.getInt(2));
            if (state == PurchaseState.PURCHASED) {
                historyList.add(new PurchaseRecord(
                        (cursor.getString(0)),                           // _id
                        (cursor.getString(1)),                           // productId
                        (cursor.getString(4)),                           // developerPayload
                        (cursor.getString(5)),                           // marketPayload
                        (cursor.getString(6))));                         // signature
            }
        }
        cursor.close();
        return historyList;
    }

    @Override
    public void updateEtcDataInPurchasedHistoryItem(PurchaseRecord purchaseItem) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVELOPER_PAYLOAD, purchaseItem.payload_data);
        database.update(TABLE_HISTORY, values, COLUMN_ID + " = ?", new String[]{String.valueOf(purchaseItem.transaction_id)});
    }

    @Override
    public Collection<PurchasedItem> getPurchasedItemList() {
        ArrayList<PurchasedItem> result = new ArrayList<PurchasedItem>();
        Cursor cursor = queryAllPurchasedItems();
        while (cursor.moveToNext()) {
            result.add(new PurchasedItem(cursor.getString(0), cursor.getInt(1), PurchaseStore.MAX_DATE));
        }
        cursor.close();
        return result;
    }

    @Override
    public ArrayList<ConsumableItem> getUnconsumedPurchaseItem() {
        ArrayList<ConsumableItem> result = new ArrayList<ConsumableItem>();
        Collection<PurchaseRecord> purchasedHistoryList = getPurchasedHistoryList();

        for (PurchaseRecord purchaseRecord : purchasedHistoryList) {
            StoreItem storeItem = PurchaseManager.inst().getStoreItem(purchaseRecord.store_item_id);
            if (storeItem != null && storeItem.item_type == ItemType.COUNTABLE_ITEM) {
                result.add(new ConsumableItem(purchaseRecord));
            }
        }
        return result;
    }

    /**
     * Owns creation and migration of the database file; the version constant drives which
     * onUpgrade steps run.
     */
    public class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Builds the current schema in full, including the market payload and signature columns,
         * so a fresh install at version 3 needs no upgrade step.
         */
        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_HISTORY + "("
                    + COLUMN_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_STATE + " INTEGER, "
                    + COLUMN_PRODUCT_ID + " TEXT, "
                    + COLUMN_DEVELOPER_PAYLOAD + " TEXT, "
                    + COLUMN_MARKET_PAYLOAD + " TEXT DEFAULT '', "
                    + COLUMN_SIGNATURE + " TEXT DEFAULT '', "
                    + COLUMN_PURCHASE_TIME + " INTEGER"
                    + ")");
            db.execSQL("CREATE TABLE " + TABLE_PURCHASED + "("
                    + PURCHASED_COLUMN_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_QUANTITY + " INTEGER"
                    + ")");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are cumulative without else, so a version 1 database gets both columns in
            // turn, and a version 2 database gets only the signature column.
            if(oldVersion < 2) {
                DebugLog.d(LOG_TAG, String.format(Locale.US, "db upgrade %d->%d", oldVersion, 2));
                db.execSQL("ALTER TABLE "+TABLE_HISTORY+" ADD COLUMN " + COLUMN_MARKET_PAYLOAD + " TEXT DEFAULT '' ");
            }
            if(oldVersion < 3) {
                DebugLog.d(LOG_TAG, String.format(Locale.US, "db upgrade %d->%d", oldVersion, 3));
                db.execSQL("ALTER TABLE "+TABLE_HISTORY+" ADD COLUMN " + COLUMN_SIGNATURE + " TEXT DEFAULT '' ");
            }
        }
    }
}
