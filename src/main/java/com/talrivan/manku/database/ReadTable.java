/*
 * Converts between ReadData and rows of the READ table, adding the owning user's uid when writing.
 */
package com.talrivan.manku.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrivan.manku.data.ReadData;

public class ReadTable {
	/**
	 * Must name the same table that CREATE_READ_TABLE creates.
	 */
	public static String TABLE_NAME = "READ";

	public static String UID = "uid";
	public static String BID = "bid";
	public static String CID = "cid";
	public static String PID = "pid";
	public static String UPDATETIME = "updatetime";
	
	/**
	 * uid comes from the parameter, and with bid forms the key, so a later write for the same book
	 * and user replaces this row.
	 */
	public static ContentValues makeContentValue(ReadData readData,String uid) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(BID, readData.bid);
		contentValues.put(CID, readData.cid);
		contentValues.put(PID, readData.pid);
		contentValues.put(UPDATETIME, readData.updateTime);
		contentValues.put(UID, uid);
 		return contentValues;
	}
	
	/**
	 * Follows PurchaseTable.parseCursor: null for a null or empty cursor, otherwise the current
	 * row, moving to the first row only when positioned before it. uid is not copied into the
	 * ReadData.
	 */
	public static ReadData parseCursor(Cursor cursor) {
		ReadData readData = null;
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		if (-1 == cursor.getPosition()) {
			cursor.moveToFirst();
		}
		
		readData = new ReadData();
		readData.bid = cursor.getString(cursor.getColumnIndex(BID));
		readData.cid = cursor.getString(cursor.getColumnIndex(CID));
		readData.pid = cursor.getString(cursor.getColumnIndex(PID));
		readData.updateTime = cursor.getString(cursor.getColumnIndex(UPDATETIME));
		return readData;
	}
}
