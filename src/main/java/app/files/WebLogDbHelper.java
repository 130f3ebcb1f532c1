/*
 * Opens the queue database and creates its single table. Rows have no declared key; WebLog
 * addresses them by SQLite's implicit rowid.
 */
package app.files;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WebLogDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ssweblog.db";

    public static final String TABLE_NAME = "weblog";

    public static String getTableName() {
        return TABLE_NAME;
    }

    public WebLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _status holds 'queueing' or 'sending', and _data holds one event's JSON text.
        String query = String.format(
                "CREATE TABLE %s ( _status TEXT, _data TEXT );", WebLogDbHelper.getTableName());

        db.execSQL(query);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops and recreates the table, discarding any logs still queued.
        db.execSQL("DROP TABLE IF EXISTS " + WebLogDbHelper.getTableName());
        onCreate(db);
    }
}
