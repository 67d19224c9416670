/*
 * Stores purchase order records in a local SQLite table and reads them back by order id. The one
 * shared instance comes from getInstance. Call getWriteDBLink before insert and getReadDBLink
 * before queryParam, because those methods use the cached handles directly and the handles start
 * null. closeLink releases both handles, and the getters reopen them on demand.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MirotroPaySQLTools extends SQLiteOpenHelper {
    private static final String DB_NAME = "MirotroPay.db";
    private static final String TABLE_NAME = "order_list";
    private static final String TAG = "[mirotro]";
    private static final int DB_VERSION = 1;

    private SQLiteDatabase mReadDB = null;
    private SQLiteDatabase mWriteDB = null;
    private static MirotroPaySQLTools mSQLTools;

    /**
     * Only the first context builds the instance; contexts passed on later calls are ignored.
     */
    public static MirotroPaySQLTools getInstance(Context context) {
        if (mSQLTools == null) {
            mSQLTools = new MirotroPaySQLTools(context);
        }

        return mSQLTools;
    }

    private MirotroPaySQLTools(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: ");
        // queryParam reads these columns by position 0 to 4, so adding or reordering columns here
        // must be matched there.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "_id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "mirotro_product_id  VARCHAR NOT NULL," +
                "ext                VARCHAR NOT NULL," +
                "mirotro_order_id    VARCHAR," +
                "create_time        INTEGER NOT NULL" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public SQLiteDatabase getReadDBLink() {
        // Reopens when the cached handle was closed, e.g. after closeLink; the first open of a new
        // database file also runs onCreate.
        if (mReadDB == null || !mReadDB.isOpen()) {
            mReadDB = mSQLTools.getReadableDatabase();
        }

        return mReadDB;
    }

    public SQLiteDatabase getWriteDBLink() {
        if (mWriteDB == null || !mWriteDB.isOpen()) {
            mWriteDB = mSQLTools.getWritableDatabase();
        }

        return mWriteDB;
    }

    public void closeLink() {
        if (mReadDB != null && mReadDB.isOpen()) {
            mReadDB.close();
            mReadDB = null;
        }

        if (mWriteDB != null && mWriteDB.isOpen()) {
            mWriteDB.close();
            mWriteDB = null;
        }
    }


    /**
     * Returns the new row id, or -1 when SQLite rejects the row, for instance when
     * mirotroProductId or ext is null, since those columns are NOT NULL.
     */
    public long insert(MirotroPaySQLParam param) {
        ContentValues values = new ContentValues();
        values.put("mirotro_product_id", param.mirotroProductId);
        values.put("ext", param.ext);
        values.put("create_time", param.getTime());
        values.put("mirotro_order_id", param.mirotroOrderId);

        return mWriteDB.insert(TABLE_NAME, null, values);
    }

    public List<MirotroPaySQLParam> queryParam(String orderId) {
        List<MirotroPaySQLParam> list = new ArrayList<>();

        // A null column list returns every column in table order, which the positional reads below
        // rely on; an order id with no matching row yields an empty list.
        Cursor cursor = mReadDB.query(TABLE_NAME, null, "mirotro_order_id=?", new String[]{orderId}, null, null, null);
        while (cursor.moveToNext()) {
            MirotroPaySQLParam param = new MirotroPaySQLParam();
            param._id = cursor.getInt(0);
            param.mirotroProductId = cursor.getString(1);
            param.ext = cursor.getString(2);
            param.mirotroOrderId = cursor.getString(3);
            param.setTime(cursor.getLong(4));
            list.add(param);
        }
        cursor.close();

        return list;

    }

}
