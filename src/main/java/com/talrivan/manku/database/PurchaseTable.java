/*
 * Maps purchase rows to BookData and back for ManKuDatabase: makeContentValue builds the row
 * stored for a given user, and parseCursor turns the cursor's current row into a BookData.
 */
package com.talrivan.manku.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrivan.manku.data.BookData;

public class PurchaseTable {
/**
 * These names must match the columns in CREATE_PURCHASE_TABLE, because both the queries and the
 * ContentValues refer to columns only by these strings.
 */
public static String TABLE_NAME = "purchase";
	
	public static String BID = "bid";
	public static String UID = "uid";
	public static String NAME = "name";
	public static String AUTHOR = "author";
	public static String AVATAR = "avatar";
	public static String HOT = "hot";
	public static String PRICE = "price";
	public static String EXCLUSIVE = "exclusive";
	public static String STATE = "state";
	public static String UPDATETIME = "updatetime";
	
	/**
	 * The exclusive flag is stored as 1 or 0 because the column is an integer. uid comes from the
	 * caller, not from BookData, and with bid forms the row's key.
	 */
	public static ContentValues makeContentValue(BookData bookData,String uid) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(BID, bookData.bid);
		contentValues.put(UID, uid);
		contentValues.put(NAME, bookData.name);
		contentValues.put(AUTHOR, bookData.author);
		contentValues.put(AVATAR, bookData.avatar);
		contentValues.put(HOT, bookData.hot);
		contentValues.put(PRICE, bookData.price);
		contentValues.put(STATE, bookData.state);
		contentValues.put(UPDATETIME, bookData.updateTime);
		if(bookData.exclusive) {
			contentValues.put(EXCLUSIVE, 1);
		} else {
			contentValues.put(EXCLUSIVE, 0);
		}
 		return contentValues;
	}
	
	/**
	 * Returns null for a null or empty cursor. A cursor before its first row is moved there;
	 * otherwise the row it already points at is read, which lets the query loops step through rows
	 * with moveToNext. The uid column is not read back.
	 */
	public static BookData parseCursor(Cursor cursor) {
		BookData bookData = null;
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		if (-1 == cursor.getPosition()) {
			cursor.moveToFirst();
		}
		
		bookData = new BookData();
		bookData.bid = cursor.getString(cursor.getColumnIndex(BID));
		bookData.author = cursor.getString(cursor.getColumnIndex(AUTHOR));
		bookData.avatar = cursor.getString(cursor.getColumnIndex(AVATAR));
		bookData.name = cursor.getString(cursor.getColumnIndex(NAME));
		bookData.hot = cursor.getInt(cursor.getColumnIndex(HOT));
		bookData.price = cursor.getInt(cursor.getColumnIndex(PRICE));
		bookData.state = cursor.getInt(cursor.getColumnIndex(STATE));
		bookData.updateTime = cursor.getString(cursor.getColumnIndex(UPDATETIME));
		// Only the value 1 maps to true, and any other integer gives false; a book written with
		// exclusive true is stored as 1 and parses back as true.
		if(cursor.getInt(cursor.getColumnIndex(EXCLUSIVE)) == 1) {
			bookData.exclusive = true;
		} else {
			bookData.exclusive = false;
		}
		return bookData;
	}
}
