/*
 * Opens, and creates when needed, the local SQLite database "watchusers.db". It holds one table,
 * watch_users, with an autoincrement id and six text columns. SQLiteOpenHelper calls onCreate when
 * the file is first made and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package app.talvevio.add;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbWatchUsers extends SQLiteOpenHelper {

    /**
     * Public column and table names for other code to build queries with; they must match
     * DATABASE_CREATE.
     */
    public static final String TABLE_RECORDS = "watch_users";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String WATCH = "watch";
    public static final String PHONE = "phone";
    public static final String PARENT = "parent";
    public static final String PASS = "pass";
    public static final String INFO = "info";

    private static final String DATABASE_NAME = "watchusers.db";
    /**
     * Raising this value triggers onUpgrade on devices that already have the database.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_CREATE =
            "CREATE TABLE " + TABLE_RECORDS + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    NAME + " TEXT, " +
                    WATCH + " TEXT, " +
                    PHONE + " TEXT, " +
                    PARENT + " TEXT, " +
                    PASS + " TEXT, " +
                    INFO + " TEXT);";

    public DbWatchUsers(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DbWatchUsers.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Upgrades drop the table and recreate it empty, so every stored row is lost; no data is
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
        onCreate(db);
    }
}
