/*
 * Maps a book's detail record to and from the BOOK_DETAILED table. makeContentValue flattens a
 * BookDetailedData and the owning user id into column values. parseCursor rebuilds one row into a
 * new object.
 */
package com.talrivan.manku.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrivan.manku.data.BookDetailedData;

public class BookDetailedTable
{

    public static String  TABLE_NAME = "BOOK_DETAILED";

    public static String  BID        = "bid";

    public static String  UID        = "uid";

    public static String  DESC       = "description";

    public static String  CAT        = "category";

    public static String  DETAILED   = "detailed";

    public static String  DOWNLOAD   = "download";
    
    public static ContentValues makeContentValue(BookDetailedData data, String uid)
    {
        ContentValues cv = new ContentValues();
        cv.put(BID, data.bid);
        cv.put(UID, uid);
        cv.put(DESC, data.description);
        cv.put(CAT, data.category);
        cv.put(DOWNLOAD, data.download);
        cv.put(DETAILED, data.detailed);
        return cv;
    }
    
    /**
     * Returns null for a null or empty cursor. A cursor at position -1 is moved to its first row;
     * otherwise the row it already points at is read. The uid column is written by
     * makeContentValue but is not read back here.
     */
    public static BookDetailedData parseCursor(Cursor cursor)
    {
        BookDetailedData data = null;
        if (cursor != null && cursor.getCount() != 0)
        {
            if (-1 == cursor.getPosition())
            {
                cursor.moveToFirst();
            }
            data = new BookDetailedData();
            data.bid = cursor.getString(cursor.getColumnIndex(BID));
            data.category = cursor.getString(cursor.getColumnIndex(CAT));
            data.description = cursor.getString(cursor.getColumnIndex(DESC));
            data.detailed = cursor.getString(cursor.getColumnIndex(DETAILED));
            data.download = cursor.getString(cursor.getColumnIndex(DOWNLOAD));
        }
        return data;
    }
    
}
