/*
 * Maps a recharge record between RechargeExData and rows of the purchase_ex table.
 * makeContentValue builds the values for a write and tags the row with the caller's user ID, and
 * parseCursor reads one row back.
 */
package com.talrivan.manku.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrivan.manku.data.RechargeExData;

/**
 * 充值exdata表
 * 保存交易号及对应的充值书币
 *
 */
public class RechargeExTable {
	public static String TABLE_NAME = "purchase_ex";// 表名
	public static String TRADENO = "trade_no";// 交易号
	public static String SCORE = "score";// 所购买的金额书币
	public static String USERID= "user_id";// 当前用户的ID
	
	/**
	 * 构造要写入表中的数据
	 * @param recharge
	 * @return
	 */
	public static ContentValues makeContentValue( RechargeExData recharge,String userId ) {
		ContentValues contentValuesUser = new ContentValues();
		contentValuesUser.put( TRADENO, recharge.trade_no );
		contentValuesUser.put( SCORE, recharge.score );
		contentValuesUser.put(USERID, userId);
		
		return contentValuesUser;	
	}
	
	/**
	 * 获取表中具体数据
	 * @param cursor
	 * @return
	 */
	public static RechargeExData  parseCursor( Cursor cursor ) {
		// A null or empty cursor yields null. A cursor still before its first row (position -1) is
		// moved onto row one; otherwise the row it is on is read.
		if(cursor == null || cursor.getCount() == 0) return null;
		if(-1 == cursor.getPosition())cursor.moveToFirst();

		RechargeExData userData = new RechargeExData();
		userData.trade_no = cursor.getString( cursor.getColumnIndex( TRADENO ) );
		// The user ID column is not read here, so the returned object holds only the trade number
		// and score.
		userData.score = cursor.getString( cursor.getColumnIndex( SCORE ) );

		return userData;
	}
}
