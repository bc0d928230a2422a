/*
 * Stores SIM records in one SQLite table and converts its rows to and from DataSim objects.
 * SQLiteOpenHelper creates the table on first open through onCreate. Every other method opens the
 * database itself, runs one statement, closes the cursor and the database, and returns. Inserts
 * and updates stamp local-time strings through the shared dateFormat, and reads hand those strings
 * back unchanged in DataSim's createdate and modifydate. Rows are addressed by the autoincrement
 * idpk key, which update and delete take from DataSim.getIdpk.
 */
package info.selmevia.phonemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelperSim  extends SQLiteOpenHelper {

    /**
     * Uses the runtime class's fully qualified name as the Log tag.
     */
    private String logTag = this.getClass().getName();

    //Database Version
    public static final int DB_VERSION = 1;
    //Database Name
    public static final String DB_NAME = "sim";

    /**
     * onCreate's DDL and every query reuse these names. onCreate runs only for a new database
     * file, so renaming a column here leaves an existing file's table as it was.
     */
    public static final String TABLE_SIM = "sim";

    /**
     * With AUTOINCREMENT in onCreate, ids start at 1 and values of deleted rows are never reused.
     */
    public static final String TABLE_SIM_IDPK = "idpk";

    public static final String TABLE_SIM_NAME = "name";
    public static final String TABLE_SIM_SUBSCRIBERID = "subscriberID";
    public static final String TABLE_SIM_CARRIERNAME = "carrierName";
    public static final String TABLE_SIM_COUNTRYISO = "countryIso";

    public static final String TABLE_SIM_CREATEDATE = "createDate";
    public static final String TABLE_SIM_MODIFYDATE = "modifyDate";

    /**
     * Formats 24-hour local time to the second, a text form that sorts in time order. addSimRecord
     * and updateSimRecord share it.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");


    //Constructor
    public DBHelperSim(Context context) {
        // A null cursor factory means the default Cursor is used. On open, DB_VERSION is compared
        // with the stored version to choose between onCreate and onUpgrade.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist. createDate defaults to
     * CURRENT_TIMESTAMP for inserts that omit it, while modifyDate has no default and stays NULL
     * unless written.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //Create Tables via SQL
        String TABLE_CREATE_SIM =
                "CREATE TABLE " + TABLE_SIM
                        + " (" + TABLE_SIM_IDPK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TABLE_SIM_NAME + " TEXT, "
                        + TABLE_SIM_SUBSCRIBERID + " TEXT, "
                        + TABLE_SIM_CARRIERNAME + " TEXT, "
                        + TABLE_SIM_COUNTRYISO + " TEXT, "
                        + TABLE_SIM_CREATEDATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                        + TABLE_SIM_MODIFYDATE + " TIMESTAMP );";
        sqLiteDatabase.execSQL(TABLE_CREATE_SIM);

        Log.d(logTag, "Creating DB...");

    }

    /**
     * Runs when DB_VERSION is raised above the stored version. It only logs, so the table keeps
     * its current columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);

    }

    /**
     * Counts rows by fetching every row and asking the cursor for its size; an empty table gives
     * 0.
     */
    public int getSimCount() {
        String countQuery = "SELECT * FROM " + TABLE_SIM ;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Inserts simObj's four text fields plus both timestamps and returns the new row id from
     * SQLiteDatabase.insert, which is -1 on failure. simObj's own idpk, createdate and modifydate
     * are not written; the key comes from AUTOINCREMENT.
     */
    public long addSimRecord(DataSim simObj) {

        Date curDate = new Date();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TABLE_SIM_NAME, simObj.getName());
        values.put(TABLE_SIM_SUBSCRIBERID, simObj.getSubscriberid());

        values.put(TABLE_SIM_CARRIERNAME, simObj.getCarriername());
        values.put(TABLE_SIM_COUNTRYISO, simObj.getCountryiso());

        // Both stamps come from the same Date, so a fresh row has equal createDate and modifyDate.
        // The explicit createDate replaces the column default.
        values.put(TABLE_SIM_MODIFYDATE, dateFormat.format(curDate));
        values.put(TABLE_SIM_CREATEDATE, dateFormat.format(curDate));

        long rtn = db.insert(TABLE_SIM, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values
        db.close();

        return rtn;
    }

    /**
     * Looks up one row by primary key and returns it as a DataSim, or null when no row has that
     * idpk.
     */
    public DataSim getSim(int idpk) {
        SQLiteDatabase db = this.getReadableDatabase();
        DataSim rtnObj = null;

        String[] MY_COLUMNS = {
                TABLE_SIM_IDPK, TABLE_SIM_NAME,
                TABLE_SIM_SUBSCRIBERID, TABLE_SIM_CARRIERNAME,
                TABLE_SIM_COUNTRYISO,
                TABLE_SIM_CREATEDATE, TABLE_SIM_MODIFYDATE
        };

        // idpk is bound as a string argument to the ? placeholder rather than concatenated into
        // the SQL.
        Cursor cursor =
                db.query(TABLE_SIM, // a. table
                        MY_COLUMNS, // b. column names
                        TABLE_SIM_IDPK + "=?", // c. selections
                        new String[] { String.valueOf(idpk) }, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        if (cursor != null) {
            // With no rows, the cursor stays before the first position. Both are closed here
            // before the null return so neither is left open.
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return null;
            }

            int iIndex0 = cursor.getColumnIndex(TABLE_SIM_IDPK);
            int iIndex1 = cursor.getColumnIndex(TABLE_SIM_NAME);
            int iIndex2 = cursor.getColumnIndex(TABLE_SIM_SUBSCRIBERID);
            int iIndex3 = cursor.getColumnIndex(TABLE_SIM_CARRIERNAME);
            int iIndex4 = cursor.getColumnIndex(TABLE_SIM_COUNTRYISO);
            int iIndex5 = cursor.getColumnIndex(TABLE_SIM_CREATEDATE);
            int iIndex6 = cursor.getColumnIndex(TABLE_SIM_MODIFYDATE);

            // The key is read as text and parsed back; for example, a stored 42 reads as "42" and
            // becomes 42.
            int idpk1 = Integer.parseInt(cursor.getString(iIndex0));
            String name1 = cursor.getString(iIndex1);
            String subscriberid = cursor.getString(iIndex2);
            String carriername = cursor.getString(iIndex3);
            String countryiso = cursor.getString(iIndex4);
            String createdate = cursor.getString(iIndex5);
            String modifydate = cursor.getString(iIndex6);

            rtnObj = new DataSim(idpk1, name1,
                    subscriberid, carriername,
                    countryiso,
                    createdate, modifydate);

            cursor.close();
            db.close();
            return rtnObj;
        }
        db.close();
        return null;

    }

    /**
     * Reads every row in whatever order SQLite returns, since the query has no ORDER BY. An empty
     * table yields an empty list, never null.
     */
    public List<DataSim> getAllSim() {

        List simObjs = new ArrayList<DataSim>();
        String query = "SELECT  * FROM " + TABLE_SIM ;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // moveToFirst returns false when there are no rows, which skips the do-while so nothing is
        // read from an invalid position.
        if (cursor.moveToFirst()) {
            do {
                // Column indexes are looked up again on each row, though they are the same for
                // every row of one cursor.
                int iIndex0 = cursor.getColumnIndex(TABLE_SIM_IDPK);
                int iIndex1 = cursor.getColumnIndex(TABLE_SIM_NAME);
                int iIndex2 = cursor.getColumnIndex(TABLE_SIM_SUBSCRIBERID);
                int iIndex3 = cursor.getColumnIndex(TABLE_SIM_CARRIERNAME);
                int iIndex4 = cursor.getColumnIndex(TABLE_SIM_COUNTRYISO);
                int iIndex5 = cursor.getColumnIndex(TABLE_SIM_CREATEDATE);
                int iIndex6 = cursor.getColumnIndex(TABLE_SIM_MODIFYDATE);

                int idpk1 = Integer.parseInt(cursor.getString(iIndex0));
                String name1 = cursor.getString(iIndex1);
                String subscriberid = cursor.getString(iIndex2);
                String carriername = cursor.getString(iIndex3);
                String countryiso = cursor.getString(iIndex4);
                String createdate = cursor.getString(iIndex5);
                String modifydate = cursor.getString(iIndex6);

                DataSim rtnObj = new DataSim();
                rtnObj.setIdpk(idpk1);
                rtnObj.setName(name1);
                rtnObj.setSubscriberid(subscriberid);
                rtnObj.setCarriername(carriername);
                rtnObj.setCountryiso(countryiso);
                rtnObj.setCreatedate(createdate);
                rtnObj.setModifydate(modifydate);
                simObjs.add(rtnObj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return simObjs;
    }

    /**
     * Writes the four text fields and a fresh modifyDate to the row whose idpk matches
     * simObj.getIdpk(), leaving createDate as stored. Returns the number of rows changed: 1 on a
     * match, 0 when the id is absent, for example a DataSim still holding the default idpk 0.
     */
    public int updateSimRecord(DataSim simObj) {
        Date curDate = new Date();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TABLE_SIM_NAME, simObj.getName());
        values.put(TABLE_SIM_SUBSCRIBERID, simObj.getSubscriberid());

        values.put(TABLE_SIM_CARRIERNAME, simObj.getCarriername());
        values.put(TABLE_SIM_COUNTRYISO, simObj.getCountryiso());

        values.put(TABLE_SIM_MODIFYDATE, dateFormat.format(curDate));

        int i = db.update(TABLE_SIM, //table
                values, // column/value
                TABLE_SIM_IDPK + "=?", // selections
                new String[] { String.valueOf(simObj.getIdpk()) }); // selection args

        db.close();

        return i;
    }

    /**
     * Deletes the row whose idpk equals simObj.getIdpk(). An id with no row deletes nothing, and
     * the count that delete returns is discarded.
     */
    public void deleteSim(DataSim simObj) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_SIM, //table name
                TABLE_SIM_IDPK + "=?",  // selections
                new String[] { String.valueOf(simObj.getIdpk()) }); //selections args
        db.close();
    }

    /**
     * Empties the table by passing an empty where clause and no args. SQLiteDatabase adds no WHERE
     * for an empty clause, so every row is removed. The AUTOINCREMENT counter is not reset, so
     * later inserts keep counting upward.
     */
    public void clearAllRecords() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_SIM, //table name
                "",  // selections
                null); //selections args
        db.close();
    }


}
