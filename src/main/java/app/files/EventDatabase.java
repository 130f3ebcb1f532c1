/*
 * SQLite helper for sspatcher.db with a single table, event, holding three TEXT columns for event
 * id, data and time. Opening a file with an older schema version drops that table and recreates it
 * empty, so stored events do not survive a version bump.
 */
package app.files;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabase extends SQLiteOpenHelper {
    public static final int ActDelete = 1;
    public static final String EVENT_TABLE = "event";

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "sspatcher.db";
    public static final int ActInsert = 2;
    public static final int ActUpdate = 3;
    public static final int ActInsertOrUpdate = 4;

    /**
     * Returns the table name, not the database file name.
     */
    public static String getEventHistoryDBName() {
        return EVENT_TABLE;
    }

    public EventDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_POLLS_TABLE = String.format("CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );", EVENT_TABLE);
        db.execSQL(CREATE_POLLS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
