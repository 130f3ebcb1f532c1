/*
 * Keeps purchases for a single user in ssiapfornstore.db, with no user column. The history table
 * is keyed by transaction id, and the purchased table is keyed by product id. updatePurchaseItem
 * deletes a row on quantity 0 and replaces it otherwise; updatePurchaseHistory replaces by
 * transaction id. The getters read every row into PurchasedStoreItem or PurchasedHistoryItem
 * lists. Expiry dates are stored as text through DBBase.mDateFormat, which the constructor sets to
 * UTC.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedStoreItem;
import kr.co.sysavan.sspatcher.SSLog;

public class DBForNStore extends DBBase {

	private static final String TAG = "DBForNStore";

	static final String HISTORY_TRANSACTION_ID_COL = "_id";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "payload";

	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";
	static final String PURCHASED_EXPIRED_DATE = "expired";

	private static final String DATABASE_NAME = "ssiapfornstore.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	/**
	 * The array order fixes the cursor indices: 0 is the id, 1 the product or quantity, 2 the
	 * payload or expiry.
	 */
	private static final String[] HISTORY_COLUMNS = { HISTORY_TRANSACTION_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_DEVELOPER_PAYLOAD_COL };
	private static final String[] PURCHASED_COLUMNS = { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_EXPIRED_DATE };

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public DBForNStore(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
		// This changes the time zone of the formatter DBBase shares with its other users.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void close() {
		mDatabaseHelper.close();
	}

	public synchronized void updatePurchaseItem(final String store_item_id,
			final int quantity, final Date expiredDate) {
		// A null date is rejected even when quantity 0 would only delete.
		if (expiredDate == null) {
			throw new IllegalStateException("expiredDate !");
		}
		final String dateText = mDateFormat.format(expiredDate);
		// For example, quantity 0 removes the product's row, while quantity 2 inserts the row or
		// overwrites it with quantity 2.
		if (quantity == 0) {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME,
					PURCHASED_PRODUCT_ID_COL + "=?",
					new String[] { store_item_id });
		} else {
			final ContentValues values = new ContentValues();
			values.put(DBForNStore.PURCHASED_PRODUCT_ID_COL, store_item_id);
			values.put(DBForNStore.PURCHASED_QUANTITY_COL, quantity);
			values.put(DBForNStore.PURCHASED_EXPIRED_DATE, dateText);
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
		}
	}

	public synchronized void updatePurchaseHistory(
			final String transaction_id,
			final String product_id,
			final String developerPayload) {
		final ContentValues values = new ContentValues();
		values.put(DBForNStore.HISTORY_TRANSACTION_ID_COL, transaction_id);
		values.put(DBForNStore.HISTORY_PRODUCT_ID_COL, product_id);
		values.put(DBForNStore.HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
	}

	/**
	 * Removes one transaction; the overload with no arguments clears the whole table.
	 */
	public synchronized void deletePurchaseHistory(final String transaction_id) {
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_TRANSACTION_ID_COL + "=?",
				new String[] { transaction_id });
	}

	public synchronized void deletePurchaseHistory() {
		// An empty where clause makes SQLiteDatabase.delete remove every row.
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, "", null);
	}

	public synchronized void deletePurchasedItemList() {
		// Same rule: every purchased row is removed.
		mDb.delete(PURCHASED_ITEMS_TABLE_NAME, "", null);
	}

	public Cursor queryAllPurchasedItems() {
		// No filter is applied, so every stored product is returned.
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS,
				null, null, null, null, null);
	}

	@Override
	public Collection<PurchasedStoreItem> getPurchasedItemList() {
		final ArrayList<PurchasedStoreItem> ret = new ArrayList<PurchasedStoreItem>();
		final Cursor cursor = queryAllPurchasedItems();
		while (cursor.moveToNext()) {
			Date utcDate;
			try {
				// Index 2 is the expiry. A parse failure aborts the whole list with
				// IllegalStateException.
				final String dateText = cursor.getString(2);
				utcDate = mDateFormat.parse(dateText);
			} catch (Exception e) {
				throw new IllegalStateException(
						"parsing error in expired date");
			}

			// Index 0 is the product id and index 1 is the quantity.
			ret.add(new PurchasedStoreItem(cursor.getString(0), cursor
					.getInt(1), utcDate));
		}
		cursor.close();

		return ret;
	}

	@Override
	public Collection<PurchasedHistoryItem> getPurchasedHistoryList() {
		final ArrayList<PurchasedHistoryItem> ret = new ArrayList<PurchasedHistoryItem>();
		Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null,
				null, null);
		while (c.moveToNext()) {
			// The last two fields are filled with empty strings.
			ret.add(new PurchasedHistoryItem(c.getString(0), c.getString(1),
					c.getString(2), "", ""));
		}
		c.close();
		return ret;
	}

	/**
	 * 특정 결제 거래 내역의 부가 정보를 갱신한다
	 */
	@Override
	public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem item) {
		final ContentValues values = new ContentValues();
		values.put(DBForNStore.HISTORY_DEVELOPER_PAYLOAD_COL, item.payload_data);

		// Only the payload column changes, matched by transaction id. A missing row means nothing
		// is updated.
		mDb.update(DBForNStore.PURCHASE_HISTORY_TABLE_NAME
				, values
				, HISTORY_TRANSACTION_ID_COL + "=?"
				, new String[]{ item.transaction_id });
	}
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// SQLiteOpenHelper calls onUpgrade only when this version is higher than the stored
			// one.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			SSLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: "
					+ newVersion);
			
			// The history table is dropped and recreated. Purchased rows survive because that
			// table's CREATE fails on the existing table and the failure is swallowed.
			if (oldVersion == 1) {
				// 이전 버전에서 저장된 거래 내역을 삭제하고 테이블을 다시 만든다.
				db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
				createPurchaseTable(db);
			}
		}

		private void createPurchaseTable(final SQLiteDatabase db) {
			// Each CREATE runs in its own try block, so an existing table is skipped without
			// stopping the other one.
			try {
				db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
						+ HISTORY_TRANSACTION_ID_COL + " TEXT PRIMARY KEY, "
						+ HISTORY_PRODUCT_ID_COL + " TEXT, "
						+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT)");
			} catch (Exception e) {
			}

			try {
				db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
						+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
						+ PURCHASED_QUANTITY_COL + " INTEGER, "
						+ PURCHASED_EXPIRED_DATE + " TEXT)");
			} catch (Exception e) {
			}
		}


	}
}
