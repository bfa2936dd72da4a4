/*
 * Converts UserData to and from rows of the USER table. makeContentValue packs every field for a
 * write, and parseCursor rebuilds a UserData from the cursor's current row. Both directions use
 * the same column-name constants, so a renamed column only needs changing once.
 */
package com.talrivan.manku.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrivan.manku.data.UserData;

/**
 * 用户表（获取用户信息）
 *
 */
public class UserTable {
	public static String TABLE_NAME = "USER";// 表名
	public static String UID = "uid";// 用户ID
	public static String NICKNAME = "nickname";// 用户昵称
	public static String SCORE = "score";// 用户书币
	public static String POINTS = "points";// 用户积分
	public static String SKEY = "skey";// 用户skey
	public static String AVATAR = "avatar";// 用户头像的URL地址

	/**
	 * 构造要写入表中的用户数据
	 * @param user
	 * @return
	 */
	public static ContentValues makeContentValue( UserData user ) {
		ContentValues contentValuesUser = new ContentValues();
		contentValuesUser.put( UID, user.uid );
		contentValuesUser.put( NICKNAME, user.nickname );
		contentValuesUser.put( SCORE, user.score );
		contentValuesUser.put( POINTS, user.points );
		contentValuesUser.put( SKEY, user.skey );
		contentValuesUser.put( AVATAR, user.avatar );
		
		return contentValuesUser;	
	}
	
	/**
	 * 获取表中具体数据
	 * @param cursor
	 * @return
	 */
	public static UserData  parseCursor( Cursor cursor ) {
		// Returns null for a null or empty cursor. Only an unpositioned cursor is moved to the
		// first row, so a caller stepping through rows gets whichever row the cursor is on.
		if(cursor == null || cursor.getCount() == 0) return null;
		if(-1 == cursor.getPosition())cursor.moveToFirst();
		
		UserData userData = new UserData();
		userData.uid = cursor.getString( cursor.getColumnIndex( UID ) );
		userData.nickname = cursor.getString( cursor.getColumnIndex( NICKNAME ) );
		// score and points are read back as integers, while every other column is read as a
		// string.
		userData.score = cursor.getInt( cursor.getColumnIndex( SCORE ) );
		userData.points = cursor.getInt( cursor.getColumnIndex( POINTS ) );
		userData.skey = cursor.getString( cursor.getColumnIndex( SKEY ) );
		userData.avatar = cursor.getString( cursor.getColumnIndex( AVATAR ) );
		return userData;
	}
}
