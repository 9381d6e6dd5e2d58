/*
 * Stores which products are owned in a one-column SQLite table, reached through a helper that
 * creates the table on first use. ResponseHandler opens an instance, calls updatePurchase once for
 * each order and then closes it. queryAllPurchasedItems returns a cursor over the same table.
 */
package com.seltazo.library.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchased items, one row per product id (in "_id"). A change to PURCHASED adds the item,
 * any other state removes it.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    /**
     * The product id is the primary key, so each product has at most one row.
     */
    private static final String PURCHASED_PRODUCT_ID_COL = "_id";

    private final DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Record the purchase state an item changed to
     */
    public void updatePurchase(String productId, Consts.PurchaseState purchaseState) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            // CONFLICT_REPLACE turns a repeated PURCHASED for the same product into a replacement
            // of its row instead of a constraint error.
            db.insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // CANCELED and REFUNDED both delete the row; deleting a product that is not in the
            // table changes nothing.
            db.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
                    new String[] { productId });
        }
    }

    /**
     * All purchased items, product ids in "_id"
     */
    public Cursor queryAllPurchasedItems() {
        // No selection and no ordering are given, so the rows come in whatever order SQLite
        // returns.
        return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME,
                new String[] { PURCHASED_PRODUCT_ID_COL }, null, null, null, null, null);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
        }

        /**
         * Only version 1 exists, so there is nothing to upgrade; a higher DATABASE_VERSION would
         * leave the existing table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
