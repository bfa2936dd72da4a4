/*
 * Maps book records to and from the BOOK table. makeContentValue turns a BookData into column
 * values, and parseCursor reads one row back into a new BookData. The exclusive flag is kept as 1
 * or 0 in its column.
 */
package com.talrivan.manku.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrivan.manku.data.BookData;

public class BookTable
{
    public static String  TABLE_NAME = "BOOK";

    public static String  BID        = "bid";

    public static String  NAME       = "name";

    public static String  AUTHOR     = "author";

    public static String  AVATAR     = "avatar";

    public static String  HOT        = "hot";

    public static String  PRICE      = "price";

    public static String  EXCLUSIVE  = "exclusive";
    
    public static String STATE       = "state";

    public static String  UPDATETIME = "updatetime";

    public static ContentValues makeContentValue(BookData bookData)
    {
        ContentValues cv = new ContentValues();
        cv.put(BID, bookData.bid);
        cv.put(NAME, bookData.name);
        cv.put(AUTHOR, bookData.author);
        cv.put(AVATAR, bookData.avatar);
        cv.put(HOT, bookData.hot);
        cv.put(PRICE, bookData.price);
        cv.put(STATE, bookData.state);
        cv.put(UPDATETIME, bookData.updateTime);
        // The boolean exclusive flag is stored as 1 for true and 0 for false, which parseCursor
        // checks when reading it back.
        if (bookData.exclusive)
        {
            cv.put(EXCLUSIVE, 1);
        }
        else
        {
            cv.put(EXCLUSIVE, 0);
        }
        return cv;
    }

    /**
     * Returns null for a null or empty cursor. An unpositioned cursor (position -1) is moved to
     * its first row; otherwise the row it already points at is read, so a caller stepping through
     * rows can call this once per row.
     */
    public static BookData parseCursor(Cursor cursor)
    {
        BookData data = null;
        if (cursor != null && cursor.getCount() != 0)
        {
            if (-1 == cursor.getPosition())
            {
                cursor.moveToFirst();
            }
            data = new BookData();
            data.bid = cursor.getString(cursor.getColumnIndex(BID));
            data.author = cursor.getString(cursor.getColumnIndex(AUTHOR));
            data.avatar = cursor.getString(cursor.getColumnIndex(AVATAR));
            data.name = cursor.getString(cursor.getColumnIndex(NAME));
            data.hot = cursor.getInt(cursor.getColumnIndex(HOT));
            data.price = cursor.getInt(cursor.getColumnIndex(PRICE));
            data.state = cursor.getInt(cursor.getColumnIndex(STATE));
            data.updateTime = cursor.getString(cursor.getColumnIndex(UPDATETIME));
            // Only a stored value of exactly 1 counts as exclusive; 0 or any other integer reads
            // back as false.
            if(cursor.getInt(cursor.getColumnIndex(EXCLUSIVE)) == 1)
            {
                data.exclusive = true;
            }
            else
            {
                data.exclusive = false;
            }
        }
        return data;
    }
}
