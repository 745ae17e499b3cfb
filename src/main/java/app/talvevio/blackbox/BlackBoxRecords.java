package app.talvevio.blackbox;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The black box: locations recorded on the device while they could not be sent.
 */
public class BlackBoxRecords {

    private static final String TABLE_RECORDS = "records";
    private static final String ID = "_id";
    private static final String TIME = "time";
    private static final String DATA = "data";

    private static final String DATABASE_NAME = "blackbox.db";
    private static final int DATABASE_VERSION = 1;

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public BlackBoxRecords(Context context) {
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_RECORDS + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TIME + " INTEGER, " + DATA + " TEXT);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
                onCreate(db);
            }
        };
    }

    /**
     * Opens the store and returns how many records it holds.
     */
    public long open() {
        mDatabase = mHelper.getWritableDatabase();
        return DatabaseUtils.queryNumEntries(mDatabase, TABLE_RECORDS);
    }

    public void deleteAllRecords() {
        mDatabase.delete(TABLE_RECORDS, null, null);
    }

    public void close() {
        mHelper.close();
    }
}
