/*
 * Stores purchases per user in the SQLite file ssiapforAmazon.db. It uses two tables keyed by
 * (userId, _id): history rows hold transactions with their payloads, and purchased rows hold
 * product quantity and expiry text. Writers and deleters take the user id as an argument.
 * getPurchasedItemList, getPurchasedHistoryList and updateEtcDataInPurchasedHistoryItem instead
 * use the current user set through setCurrentUser. That id persists in SharedPreferences
 * "amazondb" and is read back in the constructor, so reads work after a restart even before
 * setCurrentUser is called.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedStoreItem;

public class DBForAmazon extends DBBase {

	private static final String TAG = "DBForAmazon";

	/**
	 * In the history table, _id holds the transaction id. The userId column name is the same in
	 * both tables.
	 */
	static final String HISTORY_USER_ID = "userId";
	static final String HISTORY_TRANSACTION_ID_COL = "_id";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "payload";

	static final String PURCHASED_USER_ID = "userId";
	/**
	 * In the purchased table, _id holds the product id, not a transaction id.
	 */
	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";
	static final String PURCHASED_EXPIRED_DATE = "expired";

	private static final String DATABASE_NAME = "ssiapforAmazon.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	/**
	 * The order of these arrays fixes the cursor indices the readers use: 0 is the user, 1 the id,
	 * 2 the product or quantity, 3 the payload or expiry.
	 */
	private static final String[] HISTORY_COLUMNS = { HISTORY_USER_ID, HISTORY_TRANSACTION_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_DEVELOPER_PAYLOAD_COL };
	private static final String[] PURCHASED_COLUMNS = { PURCHASED_USER_ID, PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_EXPIRED_DATE };

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;
	private String mCurrentUserId;
	private String mCurrentMarketCountry;
	private Context mAppContext;

	public DBForAmazon(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// getWritableDatabase opens the file, or creates it and runs DatabaseHelper.onCreate the
		// first time.
		mDb = mDatabaseHelper.getWritableDatabase();
		// mDateFormat belongs to DBBase and is shared, so setting UTC here changes it for every
		// user of that formatter, including expiry text and TestStore transaction ids.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		mAppContext = context.getApplicationContext();
		SharedPreferences sp = mAppContext.getSharedPreferences("amazondb", Context.MODE_PRIVATE);
		// Only the user id is restored; mCurrentMarketCountry stays null until setCurrentUser is
		// called.
		mCurrentUserId = sp.getString("lastUserId", null);
	}

	@Override
	public void close() {
		mDatabaseHelper.close();
	}

	public void setCurrentUser(final String currentUserId, final String currentMarketCountry) {
		// Preferences are written only for a non-null user whose id or country differs from the
		// current one. Countries compare case-insensitively, so "kr" against "KR" writes nothing.
		// Right after construction the country is null, so a first call with the same id and
		// country "KR" still writes.
		if (currentUserId != null) {
			if (!currentUserId.equals(mCurrentUserId)
					|| !currentMarketCountry.equalsIgnoreCase(mCurrentMarketCountry)) {
				final SharedPreferences sp = mAppContext.getSharedPreferences("amazondb", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sp.edit();
				editor.putString("lastUserId", currentUserId);
				editor.putString("lastUserMakretCountry", currentMarketCountry);
				editor.commit();
			}
		}
		// The fields are updated in every case. A null id makes the per-user reads return empty
		// lists.
		mCurrentUserId = currentUserId;
		mCurrentMarketCountry = currentMarketCountry;
	}

	public String getCurrentUserId() {
		return mCurrentUserId;
	}

	public synchronized void updatePurchaseItem(final String userId, final String store_item_id,
			final int quantity, final Date expiredDate) {
		// A null date is rejected even when quantity 0 would only delete.
		if (expiredDate == null) {
			throw new IllegalStateException("expiredDate !");
		}
		final String dateText = mDateFormat.format(expiredDate);
		// Quantity 0 deletes the row for this (product, user) pair. Any other value, negative
		// included, goes through replace on key (userId, _id), so quantity 1 overwrites an
		// existing row holding 3.
		if (quantity == 0) {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME,
					PURCHASED_PRODUCT_ID_COL + "=? and " + PURCHASED_USER_ID + "=?",
					new String[] { store_item_id, userId });
		} else {
			final ContentValues values = new ContentValues();
			values.put(DBForAmazon.PURCHASED_USER_ID, userId);
			values.put(DBForAmazon.PURCHASED_PRODUCT_ID_COL, store_item_id);
			values.put(DBForAmazon.PURCHASED_QUANTITY_COL, quantity);
			values.put(DBForAmazon.PURCHASED_EXPIRED_DATE, dateText);
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
		}
	}

	public synchronized void deletePurchaseHistoryByTransactionID(final String transaction_id) {
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_TRANSACTION_ID_COL + "=?",
				new String[] { transaction_id });
	}

	public synchronized void updatePurchaseHistory(final String userId, final String transaction_id,
			final String product_id, final String developerPayload) {
		final ContentValues values = new ContentValues();
		values.put(DBForAmazon.HISTORY_USER_ID, userId);
		values.put(DBForAmazon.HISTORY_TRANSACTION_ID_COL, transaction_id);
		values.put(DBForAmazon.HISTORY_PRODUCT_ID_COL, product_id);
		values.put(DBForAmazon.HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// replace overwrites any existing row with the same user and transaction id.
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
	}

	public synchronized void deletePurchaseHistory(final String userId) {
		// A null userId deletes nothing.
		if (userId != null)
			mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_USER_ID + "=?", new String[] { userId });
	}

	public synchronized void deletePurchasedItemList(final String userId) {
		if (userId != null)
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_USER_ID + "=?", new String[] { userId });
	}

	public Cursor queryAllPurchasedItems(final String userId) {

		// Returns null for a null user, so callers must check before using the cursor.
		if (userId != null) {
			return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS,
					PURCHASED_USER_ID + "=?", new String[] { userId }, null, null,
					null);
		} else {
			return null;
		}
	}

	@Override
	public Collection<PurchasedStoreItem> getPurchasedItemList() {
		final ArrayList<PurchasedStoreItem> ret = new ArrayList<PurchasedStoreItem>();
		final Cursor cursor = queryAllPurchasedItems(mCurrentUserId);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Date utcDate;
				try {
					// Column 3 is the expiry. A single unparseable value aborts the whole list
					// with IllegalStateException.
					final String dateText = cursor.getString(3);
					utcDate = mDateFormat.parse(dateText);
				} catch (Exception e) {
					throw new IllegalStateException(
							"parsing error in expired date");
				}

				// Index 1 is the product id and index 2 is the quantity.
				ret.add(new PurchasedStoreItem(cursor.getString(1), cursor
						.getInt(2), utcDate));
			}
			cursor.close();
		}

		return ret;
	}

	@Override
	public Collection<PurchasedHistoryItem> getPurchasedHistoryList() {
		final ArrayList<PurchasedHistoryItem> ret = new ArrayList<PurchasedHistoryItem>();
		if (mCurrentUserId != null) {
			Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, HISTORY_USER_ID + "=?", new String[] { mCurrentUserId }, null,
					null, null);
			while (c.moveToNext()) {
				// Indices 1 to 3 skip the user id; the last two fields are filled with empty
				// strings.
				ret.add(new PurchasedHistoryItem(c.getString(1), c.getString(2),
						c.getString(3), "", ""));
			}
			c.close();
		}
		return ret;
	}

	/**
	 * 특정 결제 거래 내역의 부가 정보를 갱신한다
	 */
	@Override
	public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem item) {
		final ContentValues values = new ContentValues();
		values.put(DBForAmazon.HISTORY_DEVELOPER_PAYLOAD_COL, item.payload_data);

		// Only the payload column changes. The row must match both the transaction id and the
		// current user, or nothing is updated.
		mDb.update(DBForAmazon.PURCHASE_HISTORY_TABLE_NAME
				, values
				, HISTORY_TRANSACTION_ID_COL + "=? and " + DBForAmazon.HISTORY_USER_ID + "=?"
				, new String[]{ item.transaction_id, mCurrentUserId });
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// The version is 1 and onUpgrade is empty, so raising the version would leave the
			// existing tables unchanged.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		private void createPurchaseTable(final SQLiteDatabase db) {
			// Each CREATE runs in its own try block. A failure, such as the table already
			// existing, is ignored and does not stop the other table from being created.
			try {
				db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
						+ HISTORY_USER_ID + " TEXT,"
						+ HISTORY_TRANSACTION_ID_COL + " TEXT, "
						+ HISTORY_PRODUCT_ID_COL + " TEXT, "
						+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
						+ "PRIMARY KEY ("
							+ HISTORY_USER_ID + ","
							+ HISTORY_TRANSACTION_ID_COL
						+ ") )");
			} catch (Exception e) {
			}

			try {
				db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
						+ PURCHASED_USER_ID + " TEXT,"
						+ PURCHASED_PRODUCT_ID_COL + " TEXT, "
						+ PURCHASED_QUANTITY_COL + " INTEGER, "
						+ PURCHASED_EXPIRED_DATE + " TEXT,"
						+"PRIMARY KEY (" 
							+ PURCHASED_USER_ID + ","
							+ PURCHASED_PRODUCT_ID_COL
						+ ") )");
			} catch (Exception e) {
			}
		}


	}
}
