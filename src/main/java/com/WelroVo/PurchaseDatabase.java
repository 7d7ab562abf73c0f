/*
 * Stores each reported order in the SQLite table history, keyed by order id. updatePurchase writes
 * a row and counts that product's PURCHASED rows; queryAllPurchasedItems groups the same rows per
 * product. Both share the OWNED clause.
 */
package com.WelroVo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The orders the billing service reported, one row per order id, so an order that a restore
 * repeats replaces its row instead of counting twice.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "purchase.db";
	/**
	 * The state column holds ordinals, so this selects state 0; CANCELED and REFUNDED rows are
	 * left out.
	 */
	private static final String OWNED = "FROM history WHERE state = " + Consts.PurchaseState.PURCHASED.ordinal();

	public PurchaseDatabase(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id holds the order id, and the primary key makes replace() overwrite rather than add.
		db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER,"
				+ " purchaseTime INTEGER, developerPayload TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the order's state and returns how many of the product are owned now.
	 */
	public int updatePurchase(String orderId, String productId,
			Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		values.put("state", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		SQLiteDatabase db = getWritableDatabase();
		// INSERT OR REPLACE on _id: if order1 is stored as PURCHASED and later as REFUNDED, one
		// row remains, and sword's count drops from 1 to 0.
		db.replace("history", null, values);
		// Counted after the write, with productId bound as a parameter; two PURCHASED orders of
		// one product give 2.
		return (int) DatabaseUtils.longForQuery(db, "SELECT count(*) " + OWNED + " AND productId = ?",
				new String[] { productId });
	}

	/**
	 * One row per owned product: its id in "_id", the count in "quantity".
	 */
	public Cursor queryAllPurchasedItems() {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().rawQuery("SELECT productId AS _id, count(*) AS quantity " + OWNED
				+ " GROUP BY productId", null);
	}
}
