/*
 * Opens servers.db and creates its single servers table on first use; ServersDiskDataStore builds
 * a new instance for each operation.
 */
package net.braretro.androidvpn.data.repository.servers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ServersSQLiteHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "servers.db";

    public static final String SERVERS_TABLE_NAME = "servers";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DOUBLE_FAVORITE = "doubleFavourite";
    public static final String COLUMN_FAVORITE = "favourite";

    public ServersSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createServersTable(db);
    }

    /**
     * Empty: a database created at an earlier version keeps its existing table unchanged when it
     * is opened at version 2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createServersTable(SQLiteDatabase db) {
        // The UNIQUE id column is separate from the autoincrement _id key, and it is what makes
        // the ignore-on-conflict inserts skip ids that are already stored.
        db.execSQL("CREATE TABLE " + SERVERS_TABLE_NAME + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + COLUMN_ID + " INTEGER UNIQUE" + ","
                + COLUMN_DOUBLE_FAVORITE + " TEXT" + ","
                + COLUMN_FAVORITE + " INTEGER" + ");");
    }

}
