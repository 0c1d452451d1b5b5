/*
 * Keeps one shared SQLite connection for the app and offers static helpers that read and change
 * the log and crm tables through it. initializeInstance must run once with a helper before
 * getInstance is called, otherwise getInstance throws. Each helper wraps its work in openDatabase
 * and closeDatabase. A counter of open calls keeps the single writable connection alive while any
 * caller still holds it, and closes it when the last caller releases it. Methods that change the
 * log table send a refresh broadcast so that listeners can reload their lists.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DBManager {
    private static final String TAG = "DBManager";

    private static DBManager instance;
    /**
     * Helper shared by the singleton. Only the first initializeInstance call sets it; later calls
     * leave both it and the instance unchanged.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The connection is closed when
     * this falls back to zero, so each open must be paired with exactly one close.
     */
    private int mOpenCounter;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DBManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DBManager getInstance() {

        if (instance == null) {
            throw new IllegalStateException("DBManager is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        // Reopens when this caller is the first holder, because a connection closed by
        // closeDatabase stays in mDatabase as a closed object. It also opens when no connection
        // has been made yet. Later holders share the same object.
        if (mOpenCounter == 1 || mDatabase == null) {
            // Opening database connection, requested as writable
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        // Only the last release closes the connection. For example, two opens then one close leave
        // the counter at 1 and the connection still usable.
        if (mOpenCounter == 0) {
            // Closing database
            if (mDatabase != null)
                mDatabase.close();
        }
    }


    /**
     * Returns the _id of every log row, or only those with logged = 1. It returns null on an empty
     * result, a null cursor or any exception. The finally block releases the connection on every
     * path, including the early returns.
     */
    public static int[] getLoggedIdArray(boolean isLogged) {
        int[] res = null;
        try {
            String query;
            if (isLogged)
                query = String.format("select _id from log where logged = 1");
            else
                query = String.format("select _id from log");

            Cursor c = DBManager.getInstance().openDatabase().rawQuery(query, null);

            if (c != null) {
                // Sized from the row count so that the do-while below fills each slot in query
                // order.
                res = new int[c.getCount()];

                c.moveToFirst();

                // An empty result is treated as an error: the cursor is closed and null returned.
                // On success the cursor is closed after all rows are read.
                if (c.moveToFirst()) {
                    int i = 0;
                    do {
                        res[i] = c.getInt(0);
                        i ++;
                    } while (c.moveToNext());
                    c.close();
                }
                else {
                    Log.e(TAG, "getLoggedIdArray cursor error ");
                    c.close();
                    return null;
                }
            }
            else
                Log.e(TAG, "getLoggedIdArray cursor error 2");
        } catch(Exception e) {
            Log.e(TAG, "getLoggedIdArray E: "+ e.getMessage());
            return null;
        }
        finally{
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    /**
     * Builds one display line per log row joined to its crm row, sorted by the second selected
     * column and then by nameConn. Unlike getLoggedIdArray it has no catch, so a query exception
     * reaches the caller after the finally block has released the connection.
     */
    public static String[] getLoggedArray(boolean isLogged) {
        String[] res = null;
        String query;
        try {
            if (isLogged)
                query = String.format("select nameConn, name, is_lead from log l, crm c where l.crm_id=c._id and logged = 1");
            else
                query = String.format("select nameConn, name, is_lead from log l, crm c where l.crm_id=c._id");

            query += " order by 2,1";
            Cursor c = DBManager.getInstance().openDatabase().rawQuery(query, null);


            if (c != null) {
                res = new String[c.getCount()];

                c.moveToFirst();

                if (c.moveToFirst()) {
                    int i = 0;
                    do {
                        boolean is_lead = c.getInt(2) ==1;
                        // The order is column 1, then nameConn, then the lead flag as true or
                        // false. For example, values N and C with is_lead 1 give "N C lead -
                        // true".
                        res[i] = String.format("%s %s lead - %s", c.getString(1), c.getString(0), is_lead);
                        i ++;
                    } while (c.moveToNext());
                    c.close();
                }
                else {
                    Log.e(TAG, "getLoggedIdArray cursor error ");
                    c.close();
                    return null;
                }
            }
            else
                Log.e(TAG, "getLoggedIdArray cursor error 2");
        } finally{
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }


    /**
     * Returns one "tp#id" string per log row joined to crm; for example, tp actcrm with log _id 7
     * gives "actcrm#7". Returns null when the join yields no rows.
     */
    public static String[] getLoggedTypeCRMAndIdArray(boolean isLogged) {
        String[] res = null;
        String query;
        try {
            if (isLogged)
                query = String.format("select c.tp,l._id from log l, crm c where l.crm_id=c._id and logged = 1");
            else
                query = String.format("select c.tp,l._id from log l, crm c where l.crm_id=c._id");

            Cursor c = DBManager.getInstance().openDatabase().rawQuery(query, null);


            if (c != null) {
                res = new String[c.getCount()];

                c.moveToFirst();

                if (c.moveToFirst()) {
                    int i = 0;
                    do {
                        res[i] = String.format("%s#%d", c.getString(0), c.getInt(1));
                        i ++;
                    } while (c.moveToNext());
                    c.close();
                }
                else {
                    Log.e(TAG, "getLoggedTypeCRMArray cursor error ");
                    c.close();
                    return null;
                }
            }
            else
                Log.e(TAG, "getLoggedTypeCRMArray cursor error 2");
        } finally{
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }


    /**
     * Reads the first row's first aColumnCount columns as strings. With a null db it opens and
     * releases the shared connection itself; a db passed in is used as is and left open for the
     * caller. An empty query returns null before the database is touched, and a query with no rows
     * also returns null.
     */
    public static String[] getSingleRow(SQLiteDatabase db, String query, int aColumnCount) {
        String[] res = null;
        boolean onTheFly = db == null;
        if (TextUtils.isEmpty(query))
            return null;
        if (onTheFly) {
            db = DBManager.getInstance().openDatabase();
        }
        try {
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // If aColumnCount exceeds the query's columns, getString throws and the catch
                    // logs it. The partly filled array, with null in the unread slots, is still
                    // returned.
                    res = new String[aColumnCount];
                    for (int i = 0; i < aColumnCount; i++)
                        res[i] = c.getString(i);
                }
                c.close();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getSingleRow E : " + e.getMessage());
        }
        if (onTheFly) {
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    /**
     * The int id is concatenated into the statement, so only a number can reach the SQL. Failures
     * are logged and not reported to the caller.
     */
    public static void deleteFtomTableLog(int id) {
        Log.d(TAG, "deleteFtomTableLog; id = " + id, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.execSQL("delete from log where _id=" + id);
        }
        catch (Exception e) {
            Log.e(TAG, "deleteFtomTableLog;E " + e.getMessage());
        }
        finally{
            DBManager.getInstance().closeDatabase();
        }

    }


    /**
     * Renames one log row. Returns the number of rows updated, 0 when no row has that _id, or -1
     * if an exception is thrown.
     */
    public static long changeNameConnTableLog(int id, String nameConn) {
        Log.d(TAG, "changeNameConnTableLog;  " + nameConn);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        long res =0;
        ContentValues args = new ContentValues();

        try {
            args.put("nameConn", nameConn);
            res = db.update("log", args, "_id = " + id, null);
            Log.d(TAG, "changeNameConnTableLog res: "+res);
            // The refresh broadcast is sent in-process after every update call that does not
            // throw, even one that changed no row.
            Intent intent = new Intent("aa.refresh.list.broadcast");
            LocalBroadcastManager.getInstance(BaseBusinessCardReaderApplication.getAppContext()).sendBroadcast(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "changeNameConnTableLog E: " + e.getMessage());
            return -1;
        }
        finally{
            DBManager.getInstance().closeDatabase();
        }
        return res;

    }


    /**
     * обновить данные в логе
     */

    public static long changeTableLog(int id, int crm_id, String nameConn, String strKey, String url, String login, String psw, String sec_key,
                                      String tmp2, int is_lead, int logged, String custom_field, String pred_custom_value, boolean is_insert) {
        Log.d(TAG, "changeTableLog insert: " +is_insert);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        long res =0;
        ContentValues args = new ContentValues();
        try {
            // Every column is written on both paths, so an update replaces all of these fields,
            // storing null for any null string argument.
            args.put("nameConn", nameConn);
            args.put("key", strKey);
            args.put("crm_id", crm_id);
            args.put("url", url);
            args.put("login", login);
            args.put("psw", psw);
            args.put("sec_key", sec_key);
            args.put("is_lead", is_lead);
            args.put("logged", logged);
            args.put("tmp2", tmp2);
            args.put("custom_field", custom_field);
            args.put("pred_custom_value", pred_custom_value);

            // On insert the id argument is unused and the result is the new row id, or -1 when
            // SQLiteDatabase.insert reports a failure. On update the result is the count of rows
            // whose _id matches.
            if (is_insert) {
                res = db.insert("log", null, args);
            }
            else {
                res = db.update("log", args, "_id = " + id, null);
            }
            Log.d(TAG, "changeTableLog res: "+res);
            Intent intent = new Intent("aa.refresh.list.broadcast");
            // The same intent goes out both as an app-wide broadcast and through
            // LocalBroadcastManager, so receivers of either kind see the change.
            BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(intent);
            LocalBroadcastManager.getInstance(BaseBusinessCardReaderApplication.getAppContext()).sendBroadcast(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "changeTableLog E: " + e.getMessage());
            return -1;
        }
        finally{
            DBManager.getInstance().closeDatabase();
        }
        return res;

    }


    /**
     * Removes crm rows of the other act type, and the preference actcrmtype picks which type to
     * keep. For example, with s = actcrm, rows whose tp matches act%crm but is not actcrm, such as
     * actpremcrm, are deleted. Any other preference value is logged and nothing is changed. The
     * table is dumped to the log before and after.
     */
    public void correctActCrm(Context context) {
        String sql = "";
        String s ="";

        Log.d(TAG, "correctActCrm before "+DBManager.testDB("select * from crm"));
        s = Crm.getPrefsByKey(context, "actcrmtype");
        if (s.equalsIgnoreCase("actpremcrm") ||s.equalsIgnoreCase("actcrm"))
            sql = "delete from crm where tp like 'act%crm' and tp <>"+String.format(" '%s'", s);
        else {
            Log.e(TAG, "correctActCrm; s = "+s);
            return;
        }
        try {
            // There is no catch here, so an SQL error propagates to the caller, but the finally
            // block still releases the connection.
            DBManager.getInstance().openDatabase().execSQL(sql);
        } finally{
            DBManager.getInstance().closeDatabase();
        }
        Log.d(TAG, "correctActCrm after "+ DBManager.testDB("select * from crm"));
    }

    /**
     * Dumps a query result as text for logging. The first line holds the column names, each
     * followed by ';', then each row's values follow on their own line, each followed by '; '. A
     * query with no rows gives an empty string, and an exception gives null.
     */
    static public String testDB(String sql) {
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            if (db == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String s = "";
                    String[] arr = c.getColumnNames();
                    for(String s1 : arr)
                        s = s + (s1 + ";");
                    sb.append(s+ "\n");
                    do {
                        s = "";
                        for (int i = 0; i < c.getColumnCount(); i++)
                            s = s + c.getString(i) + "; ";
                        sb.append(s+ "\n");
                    } while (c.moveToNext());
                }
                c.close();
            } else
                Log.d(TAG, "testDB Cursor is null");
            DBManager.getInstance().closeDatabase();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "testDB E: " + e.getMessage(), 1);
            return null;
        }
    }

}
