/*
 * Stores a "svolto" text value for each homework item, keyed by an MD5 string, in the compiti
 * table of the shared compitibase.db database. Callers construct it with a Context and call open
 * before any other method, which gets a writable database from the singleton helper; close ends
 * the session. Insert, update, delete and fetch all match rows by the MD5 column.
 */
package it.telvelix.galileicrema.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CompitiDatabaseAdapter {

    public static final String KEY_MD5 = "MD5";
    public static final String KEY_SVOLTO   = "svolto";

    private static final String LOG_TAG = "CompitiDatabaseAdapter";

    /**
     * Null until open runs, and every data method dereferences it.
     */
    private SQLiteDatabase database;
    private CompitiDatabaseHelper dbHelper;

    private static final String DATABASE_TABLE = "compiti";
    private Context context;

    public CompitiDatabaseAdapter(Context _context)
    {
        context = _context;
    }

    public CompitiDatabaseAdapter open() throws SQLException
    {
        dbHelper = CompitiDatabaseHelper.getHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // The helper is a process-wide singleton, so this closes the database object shared with
        // every other adapter opened through it.
        dbHelper.close();
    }

    private ContentValues createContentValues(String md5, String svolto)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_MD5, md5);
        values.put(KEY_SVOLTO, svolto);

        return values;
    }

    //create a compito if the compito does not already exist
    public long insertCompito(String md5, String svolto)
    {
        ContentValues initialValues = createContentValues(md5, svolto);

        try{
            // MD5 is the primary key, so inserting an MD5 that already exists throws. That failure
            // and any other exception are logged and turned into a return value of 0 instead of a
            // row id.
            return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
        }
        catch (Exception e)
        {
            Log.d("DatabaseAccess", "Unable to enter a row: " + initialValues);
            return 0;
        }
    }

    //update a compito
    public boolean updateCompito(String md5, String svolto)
    {
        ContentValues updateValues = createContentValues(md5, svolto);

        // Rewrites both columns of the rows whose MD5 matches the argument through LIKE. Returns
        // true when at least one row changed and false when no row matched.
        return database.update(DATABASE_TABLE, updateValues, KEY_MD5 + " like ?", new String[] {String.valueOf(md5)}) > 0;
    }

    //delete a compito
    public boolean deleteCompito(String md5)
    {
        return database.delete(DATABASE_TABLE, KEY_MD5 + " like ?", new String[] {String.valueOf(md5)}) > 0;
    }

    //return a cursor over the compiti matching the given MD5
    public Cursor fetchCompito(String md5)
    {
        // The first argument requests DISTINCT rows; the caller owns the returned Cursor and must
        // close it.
        return database.query(true, DATABASE_TABLE, new String[] {KEY_MD5, KEY_SVOLTO},
                KEY_MD5 + " like ?", new String[] {String.valueOf(md5)}, null, null, null, null);
    }

}
