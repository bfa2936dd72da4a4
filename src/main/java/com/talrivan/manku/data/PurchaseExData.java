/*
 * Maps a purchase's trade number and score to and from the purchase_ex table. makeContentValue
 * builds the column values and attaches the owning user id, and parseCursor reads one row back
 * into a new object.
 */
package com.talrivan.manku.data;

import android.content.ContentValues;
import android.database.Cursor;

public class PurchaseExData
{
    public static String TABLE_NAME = "purchase_ex";
    public static String TRADENO    = "trade_no";
    public static String SCORE      = "score";
    public static String USERID     = "user_id";
    
    public String trade_no = "";
    public String score    = "";

    public static ContentValues makeContentValue(PurchaseExData data, String userId)
    {
        ContentValues cv = new ContentValues();
        cv.put(TRADENO, data.trade_no);
        cv.put(SCORE, data.score);
        cv.put(USERID, userId);
        return cv;
    }

    /**
     * Returns null for a null or empty cursor. A cursor at position -1 is moved to its first row;
     * otherwise its current row is read. The user id column is not read back.
     */
    public static PurchaseExData parseCursor(Cursor cursor)
    {
        PurchaseExData data = null;
        if (cursor != null && cursor.getCount() != 0)
        {
            if (-1 == cursor.getPosition())
            {
                cursor.moveToFirst();
            }
            data = new PurchaseExData();
            data.trade_no = cursor.getString(cursor.getColumnIndex(TRADENO));
            data.score = cursor.getString(cursor.getColumnIndex(SCORE));
        }
        return data;
    }
}
