/*
 * Keeps unsent pingback URLs in a single SQLite table named retry, behind one shared helper
 * instance. insert, deleteById and queryAll each open the database, do their one operation and
 * close the helper again. They all synchronize on that instance.
 */
package com.evrovan.pingbacktool.retry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.evrovan.pingbacktool.util.DeviceInfo;
import com.evrovan.pingbacktool.util.PingbackLog;

import java.util.ArrayList;
import java.util.List;

public class RetryDbHelper extends SQLiteOpenHelper {

    /**
     * Created by the first getInstance call with the context given then, and later contexts are
     * ignored.
     */
    private static RetryDbHelper instance;

    public static synchronized RetryDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RetryDbHelper(context);
        }
        return instance;
    }

    private static final int VERSION = 2;

    private RetryDbHelper(Context context) {
        // The file name gets a suffix from DeviceInfo.getDbSuffix, so different suffixes use
        // separate databases.
        super(context, "pb_db" + DeviceInfo.getDbSuffix(context), null, VERSION);
        PingbackLog.debug("DBHelper: [pb_db" + DeviceInfo.getDbSuffix(context) + "]");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "Create table retry(" + "_id integer primary key autoincrement, " +
                "url text, " +
                "type integer, " +
                "count integer, " +
				"lastTime integer " +

                ");";
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising VERSION drops the table, so every record still pending at the upgrade is lost.
        db.execSQL(" DROP TABLE IF EXISTS retry");
        onCreate(db);
    }

    /**
     * Never returns null. On an error it returns the rows read so far. The cursor and the database
     * are closed afterwards, so each call reopens it. Synchronized like the writes, so it never
     * closes the database under one of them.
     */
    public synchronized List<PingbackRecord> queryAll() {
        List<PingbackRecord> tasks = new ArrayList<PingbackRecord>();
        PingbackRecord task;
        Cursor c = null;
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            // Rows come back with the newest _id first.
            c = db.query("retry", null, null, null, null, null,
                    " _id desc");
            if (c != null && c.getCount() != 0)
                while (c.moveToNext()) {
                    task = new PingbackRecord();
                    task.id = c.getInt(c.getColumnIndex("_id"));
                    task.url = c.getString(c.getColumnIndex("url"));
                    task.type = c.getInt(c.getColumnIndex("type"));
                    task.count = c.getInt(c.getColumnIndex("count"));
                    task.lastTime = c.getLong(c.getColumnIndex("lastTime"));

                    tasks.add(task);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            c.close();
        }
        close();
        return tasks;
    }

    /**
     * _id is left out, so SQLite's autoincrement assigns it and the record's own id field is never
     * written.
     */
    private ContentValues toContentValues(PingbackRecord entity) {
        ContentValues values = new ContentValues();
        values.put("url", entity.url);
        values.put("count", entity.count);
        values.put("type", entity.type);
        values.put("lastTime", entity.lastTime);
        return values;
    }

    private SQLiteDatabase openWritableDatabase() {
        SQLiteDatabase db = instance.getWritableDatabase();
        // Write-ahead logging is turned on through the helper from Jelly Bean onward. On Honeycomb
        // up to Jelly Bean it is turned on directly on the open database, and below Honeycomb it
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setWriteAheadLoggingEnabled(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.enableWriteAheadLogging();
        }
        return db;
    }

    public synchronized void insert(PingbackRecord task) {
        try {
            ContentValues values = toContentValues(task);
            SQLiteDatabase db = openWritableDatabase();
            db.insert("retry", null, values);
            // If the insert throws, close is skipped and the exception is only printed, so callers
            // never see a failure.
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteById(int id) {
        try {
            String where = "_id=?";
            String[] whereValue = {Integer.toString(id)};
            SQLiteDatabase db = openWritableDatabase();
            db.delete("retry", where, whereValue);
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
