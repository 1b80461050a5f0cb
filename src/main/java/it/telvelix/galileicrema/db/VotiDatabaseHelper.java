/*
 * Provides one shared SQLiteOpenHelper for votibase.db, whose famedia table holds a non-null
 * famedia text value under a text MD5 primary key. The synchronized getHelper builds the instance
 * on the first call with that call's Context and returns the same object on every later call.
 */
package it.telvelix.galileicrema.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VotiDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "votibase.db";
    private static final int DATABASE_VERSION = 1;

    private static VotiDatabaseHelper instance;

    public static synchronized VotiDatabaseHelper getHelper(Context context)
    {
        if (instance == null)
            instance = new VotiDatabaseHelper(context);
        return instance;
    }

    private VotiDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String DATABASE_CREATE = "create table " + "famedia" +
            " (MD5 text primary key, famedia text not null);";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade reruns the create statement on the existing database.
        this.onCreate(db);
    }
}
