/*
 * Stores a famedia text value for each grade, keyed by an MD5 string, in the famedia table of the
 * shared votibase.db database. Callers construct it with a Context, call open before any other
 * method to get a writable database from the singleton helper, and call close afterwards. Every
 * data method matches rows by the MD5 column.
 */
package it.telvelix.galileicrema.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VotiDatabaseAdapter {

    public static final String KEY_MD5 = "MD5";
    public static final String KEY_FAMEDIA   = "famedia";

    private static final String LOG_TAG = "VotiDatabaseAdapter";

    /**
     * Null until open runs.
     */
    private SQLiteDatabase database;
    private VotiDatabaseHelper dbHelper;

    private static final String DATABASE_TABLE = "famedia";
    private Context context;

    public VotiDatabaseAdapter(Context _context)
    {
        context = _context;
    }

    public VotiDatabaseAdapter open() throws SQLException
    {
        dbHelper = VotiDatabaseHelper.getHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // Closes the database of the shared helper, which every VotiDatabaseAdapter instance uses.
        dbHelper.close();
    }

    private ContentValues createContentValues(String md5, String famedia)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_MD5, md5);
        values.put(KEY_FAMEDIA, famedia);

        return values;
    }

    //create a voto if the voto does not already exist
    public long insertVoto(String md5, String famedia)
    {
        ContentValues initialValues = createContentValues(md5, famedia);

        try {
            // Inserting an MD5 that is already present violates the primary key and throws. The
            // exception is logged and 0 is returned in place of a row id.
            return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
        }
        catch (Exception e)
        {
            Log.d("DatabaseAccess", "Unable to enter a row: " + initialValues);
            return 0;
        }
    }

    //update a voto
    public boolean updateVoto(String md5, String famedia)
    {
        ContentValues updateValues = createContentValues(md5, famedia);

        // LIKE on the MD5 column selects the rows; the result is true only when at least one row
        // was rewritten.
        return database.update(DATABASE_TABLE, updateValues, KEY_MD5 + " like ?", new String[] {String.valueOf(md5)}) > 0;
    }

    //delete a voto
    public boolean deleteVoto(String md5)
    {
        return database.delete(DATABASE_TABLE, KEY_MD5 + " like ?", new String[] {String.valueOf(md5)}) > 0;
    }

    //return a cursor over the voti matching the given MD5
    public Cursor fetchVoto(String md5)
    {
        // Distinct query returning both columns. The Cursor is empty when no row matches, and the
        // caller must close it.
        return database.query(true, DATABASE_TABLE, new String[] {KEY_MD5, KEY_FAMEDIA},
                KEY_MD5 + " like ?", new String[] {String.valueOf(md5)}, null, null, null, null);
    }

}
