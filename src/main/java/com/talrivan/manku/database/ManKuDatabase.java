/*
 * Keeps the app's local SQLite copy of users, books, per-user book details, purchases, reading
 * positions and recharge records, and maps them to and from the data objects through the static
 * helpers of the table classes. Callers share one instance through getInstance. Every public
 * instance method is synchronized, opens a handle from the static DatabaseHelper, runs one query
 * or a batch of writes, and closes the handle at the end. Reads pass a Cursor to a table's
 * parseCursor. Writes build ContentValues with makeContentValue and store them with replace, so a
 * row with the same primary key is overwritten. DatabaseHelper.onCreate builds the schema the
 * first time the database file is opened.
 */
package com.talrivan.manku.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.BookDetailedData;
import com.talrivan.manku.data.ReadData;
import com.talrivan.manku.data.RechargeExData;
import com.talrivan.manku.data.UserData;

import java.util.ArrayList;

public class ManKuDatabase {
	/**
	 * File name handed to SQLiteOpenHelper, which places the database under the app's private
	 * databases directory.
	 */
	private final static String DATABASE_NAME = "maku_database";
    /**
     * Schema version handed to the helper; SQLiteOpenHelper compares it with the version stored in
     * the file to choose between onCreate, onUpgrade or neither.
     */
    private static int DATABASE_VERSION = 1;
    private static ManKuDatabase instance = null;
    /**
     * Static, so it is shared by every instance; each constructor call replaces it, while
     * getInstance builds only one instance.
     */
    private static DatabaseHelper databaseHelper = null;
    
    /**
     * Only builds the helper; no file is opened or created until the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public ManKuDatabase(Context context) {
		super();
		databaseHelper = new DatabaseHelper(context, DATABASE_NAME);
	}

    
    /**
     * Synchronized on the class so threads racing on first use still create a single instance;
     * later calls return that instance and ignore their context argument.
     */
    public static synchronized ManKuDatabase getInstance(Context context) {
    	if(instance == null) {
    		instance = new ManKuDatabase(context);
    	}
    	return instance;
    }
    /**
     * Inserts or overwrites the user row keyed by uid; a null userData does nothing.
     * SQLiteDatabase.replace removes any row with the same primary key before inserting.
     */
    public synchronized void replace(UserData userData) {
    	SQLiteDatabase db;
    	if(userData != null) {
    		db = databaseHelper.getWritableDatabase();
    		// On IllegalStateException the handle is fetched again and the write is retried once;
    		// a second failure propagates. Every method closes the shared handle and is synchronized,
    		// so on one instance no caller closes it while another is still using it; the helper
    		// reopens it on the next get.
    		try {
    			db.replace(UserTable.TABLE_NAME, null, UserTable.makeContentValue(userData));	    			
    		} catch(IllegalStateException e) {
    			db = databaseHelper.getWritableDatabase();
	    		db.replace(UserTable.TABLE_NAME, null, UserTable.makeContentValue(userData));
    		}
    		db.close();
    	}	
	}
    /**
     * userData must be non-null, since its uid is read with no check; only the row with that uid
     * is removed.
     */
    public synchronized void delete(UserData userData) {
    	SQLiteDatabase db;
    	db = databaseHelper.getWritableDatabase();
    	String sql = "DELETE" + " FROM " + UserTable.TABLE_NAME + " WHERE " + UserTable.UID + "=?";
		db.execSQL(sql, new Object[] { userData.uid });
		db.close();
	}
    /**
     * Parses the first row whose uid equals user_id. String.valueOf turns a null id into the text
     * "null", so the query then matches only a row stored with that literal key.
     */
    public synchronized UserData queryUserByUserID(String user_id) {
    	SQLiteDatabase mDb;
    	Cursor cursor;
    	UserData userData = null;
    	mDb = databaseHelper.getReadableDatabase();
    	String sql = "SELECT * FROM " + UserTable.TABLE_NAME + " WHERE " + UserTable.UID + "=?";
    	String[] args = new String[] { String.valueOf(user_id) };
    	// The same single retry as in replace: if the handle throws IllegalStateException, a
    	// freshly opened one runs the query again.
    	try {
    		cursor = mDb.rawQuery(sql, args);
    	} catch(IllegalStateException e) {
    		mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
    	}
		if(cursor != null) {
			cursor.moveToFirst();
			userData = UserTable.parseCursor(cursor);
			cursor.close();			
		}
		mDb.close();
		return userData;
    }
    /**
     * Returns a new list on each call holding every stored user in cursor order; rows that
     * UserTable.parseCursor turns into null are skipped.
     */
    public synchronized ArrayList<UserData> queryAllUser() {
    	ArrayList<UserData> userList = new ArrayList<UserData>();
    	UserData userData = null;
    	SQLiteDatabase mDb;
    	Cursor cursor;
    	mDb = databaseHelper.getReadableDatabase();
    	String sql = "SELECT * FROM " + UserTable.TABLE_NAME;
    	try {
    		cursor = mDb.rawQuery(sql, null);
    	} catch(IllegalStateException e) {
    		mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, null);
    	}
		if(cursor != null) {
			cursor.moveToFirst();
			// Parses the current row before advancing, so the row reached by moveToFirst is read
			// first and the loop stops when moveToNext reports no further row; three rows give
			// three parse calls.
			while(true) {
				userData = UserTable.parseCursor(cursor);
				if(userData != null) {
					userList.add(userData);
				}
				if(!cursor.moveToNext()) {
					break;
				}
			}
		  
	    	cursor.close();
		}
		mDb.close();
    	return userList;
    }
    
    /**
     * Replaces the whole book table with the list: every existing row is deleted, then each book
     * is written by bid. bookDatas must be non-null, and an empty list returns before the delete,
     * so the stored books stay as they were.
     */
    public synchronized void replaceAllBooks(ArrayList<BookData> bookDatas) {
    	if(bookDatas.size() < 1) 
			return;

    	SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String sql = "DELETE" + " FROM " + BookTable.TABLE_NAME;
		// Clears every book row, unlike replaceAllPurchase, which limits its delete to one uid.
		db.execSQL(sql);
		
		for(BookData bookData : bookDatas) {
			try {
    			db.replace(BookTable.TABLE_NAME, null, BookTable.makeContentValue(bookData));	    			
			} catch(IllegalStateException e) {
    			db = databaseHelper.getWritableDatabase();
	    		db.replace(BookTable.TABLE_NAME, null, BookTable.makeContentValue(bookData));
			}
		}
		db.close();
    }
    /**
     * Same read-all loop as queryAllUser over the book table, using BookTable.parseCursor; with no
     * ORDER BY, rows come in whatever order SQLite returns.
     */
    public synchronized ArrayList<BookData> queryAllBooks() {
		ArrayList<BookData> bookDatas = new ArrayList<BookData>();
		BookData bookData = null;
		
		SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + BookTable.TABLE_NAME;
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, null);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, null);
		}
		if(cursor != null) {
			cursor.moveToFirst();
			while(true) {
				bookData = BookTable.parseCursor(cursor);
				if(bookData != null) { 
					bookDatas.add(bookData);
				}
				if(!cursor.moveToNext()) {
					break;
				}
			}
			
			cursor.close();
		}
		mDb.close();
		return bookDatas;
	}
    /**
     * bid is the table's primary key, so at most one row matches and the first row is parsed.
     */
    public synchronized BookData queryBookByBID(String bid) {
    	SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + BookTable.TABLE_NAME + " WHERE " + BookTable.BID + "=?";
		String[] args = new String[] { String.valueOf(bid) };
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, args);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
		}
		BookData bookData = null;
		if (cursor != null) {
			cursor.moveToFirst();
			bookData = BookTable.parseCursor(cursor);
			cursor.close();
		}
		mDb.close();
		return bookData;
	}

    /**
     * Fetches the detail row for one book as seen by one user; the key is (bid, uid), so at most
     * one row matches both values.
     */
    public synchronized BookDetailedData queryBookDetailed(String bid,String uid) {
    	SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + BookDetailedTable.TABLE_NAME + " WHERE " + BookDetailedTable.BID + "=? AND " + BookDetailedTable.UID + "=?";
		String[] args = new String[] { String.valueOf(bid), String.valueOf(uid) };
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, args);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
		}
		BookDetailedData bookDetailedData = null;
		if (cursor != null) {
			cursor.moveToFirst();
			bookDetailedData = BookDetailedTable.parseCursor(cursor);
			cursor.close();
		}
		mDb.close();
		return bookDetailedData;
	}
    /**
     * Keyed by (bid, uid): a second write for the same pair overwrites the first, while the same
     * book for another user gets its own row. Null input does nothing.
     */
    public synchronized void replaceBookDetailed(BookDetailedData bookDetailedData,String uid) {
    	SQLiteDatabase db;
    	if(bookDetailedData != null) {
    		db = databaseHelper.getWritableDatabase();
    		try {
    			db.replace(BookDetailedTable.TABLE_NAME, null, BookDetailedTable.makeContentValue(bookDetailedData,uid));	    			
    		} catch(IllegalStateException e) {
    			db = databaseHelper.getWritableDatabase();
    			db.replace(BookDetailedTable.TABLE_NAME, null, BookDetailedTable.makeContentValue(bookDetailedData,uid));
    		}
    		db.close();
    	}	
	}
    
    /**
     * Rebuilds one user's purchase list: that uid's rows are deleted, then each book is written
     * with it. Other users' purchases are untouched, and an empty list returns early, leaving this
     * user's rows in place.
     */
    public synchronized void replaceAllPurchase(ArrayList<BookData> bookDatas,String uid) {
    	if(bookDatas.size() < 1) 
			return;
    	SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String sql = "DELETE" + " FROM " + PurchaseTable.TABLE_NAME + " WHERE " + PurchaseTable.UID + "=?";
		db.execSQL(sql, new Object[] { String.valueOf(uid) });
		
		for(BookData bookData : bookDatas) {
			try {
    			db.replace(PurchaseTable.TABLE_NAME, null, PurchaseTable.makeContentValue(bookData,uid));	    			
			} catch(IllegalStateException e) {
    			db = databaseHelper.getWritableDatabase();
	    		db.replace(PurchaseTable.TABLE_NAME, null, PurchaseTable.makeContentValue(bookData,uid));
			}
		}
		
		db.close();
    }
    /**
     * When no rows match, PurchaseTable.parseCursor sees a zero-count cursor and returns null, so
     * nothing is added and an empty list is returned.
     */
    public synchronized ArrayList<BookData> queryAllPurchase(String uid) {
		ArrayList<BookData> bookDatas = new ArrayList<BookData>();
		BookData bookData = null;
		
		SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + PurchaseTable.TABLE_NAME + " WHERE " + PurchaseTable.UID + "=?";
		String[] args = new String[] { String.valueOf(uid) };
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, args);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
		}
		if(cursor != null) {
			cursor.moveToFirst();
			while(true) {
				bookData = PurchaseTable.parseCursor(cursor);
				if(bookData != null) { 
					bookDatas.add(bookData);
				}
				if(!cursor.moveToNext()) {
					break;
				}
			}
			
			cursor.close();
		}
		mDb.close();
		return bookDatas;
	}
    /**
     * Returns null when the user has no purchase row for bid, because PurchaseTable.parseCursor
     * rejects an empty cursor.
     */
    public synchronized BookData queryPurchaseByBID(String bid,String uid) {
    	SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + PurchaseTable.TABLE_NAME + " WHERE " + PurchaseTable.BID + "=?" + " AND " + " " + PurchaseTable.UID + "=?";
		String[] args = new String[] { String.valueOf(bid), String.valueOf(uid) };
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, args);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
		}
		BookData bookData = null;
		if (cursor != null) {
			cursor.moveToFirst();
			bookData = PurchaseTable.parseCursor(cursor);
			cursor.close();
		}
		mDb.close();
		return bookData;
	}
    /**
     * Adds or overwrites one purchase for (bid, uid) without touching the user's other purchases,
     * unlike replaceAllPurchase.
     */
    public synchronized void replacePurchase(BookData bookData,String uid) {
    	SQLiteDatabase db;
    	if(bookData != null) {
    		db = databaseHelper.getWritableDatabase();
    		try {
    			db.replace(PurchaseTable.TABLE_NAME, null, PurchaseTable.makeContentValue(bookData,uid));	    			
    		} catch(IllegalStateException e) {
    			db = databaseHelper.getWritableDatabase();
    			db.replace(PurchaseTable.TABLE_NAME, null, PurchaseTable.makeContentValue(bookData,uid));
    		}
    		db.close();
    	}	
	}
    
    /**
     * An empty result gives an empty list, since ReadTable.parseCursor returns null for a
     * zero-count cursor.
     */
    public synchronized ArrayList<ReadData> queryAllRead(String uid) {
		ArrayList<ReadData> readDatas = new ArrayList<ReadData>();
		ReadData readData = null;
		
		SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + ReadTable.TABLE_NAME + " WHERE " + ReadTable.UID + "=?";
		String[] args = new String[] { String.valueOf(uid) };
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, args);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
		}
		if(cursor != null) {
			cursor.moveToFirst();
			while(true) {
				readData = ReadTable.parseCursor(cursor);
				if(readData != null) {
					readDatas.add(readData);
				}
				if(!cursor.moveToNext()) {
					break;
				}
			}
			
			cursor.close();
		}
		mDb.close();
		return readDatas;
	}
		
    /**
     * Returns the single stored row for this book and user, or null when none exists.
     */
    public synchronized ReadData queryRead(String bid,String uid) {
    	SQLiteDatabase mDb;
		mDb = databaseHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + ReadTable.TABLE_NAME + " WHERE " + ReadTable.BID + "=? AND " + ReadTable.UID + "=?";
		String[] args = new String[] { String.valueOf(bid), String.valueOf(uid) };
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, args);
		} catch(IllegalStateException e) {
			mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
		}
		ReadData readData = null;
		if (cursor != null) {
			cursor.moveToFirst();
			readData = ReadTable.parseCursor(cursor);
			cursor.close();
		}
		mDb.close();
		return readData;
	}
    
    /**
     * Keyed by (bid, uid), so saving new cid and pid values for the same book and user overwrites
     * the earlier row.
     */
    public synchronized void replaceRead(ReadData readData,String uid) {
    	SQLiteDatabase db;
    	if(readData != null) {
    		db = databaseHelper.getWritableDatabase();
    		try {
    			db.replace(ReadTable.TABLE_NAME, null, ReadTable.makeContentValue(readData,uid));	    			
    		} catch(IllegalStateException e) {
    			db = databaseHelper.getWritableDatabase();
    			db.replace(ReadTable.TABLE_NAME, null, ReadTable.makeContentValue(readData,uid));
    		}
    		db.close();
    	}	
	}
    
    /**
     * The WHERE clause has no uid, so the rows for bid are removed for every user; a null or empty
     * bid does nothing.
     */
    public synchronized void deleteReadData(String bid) {  	
    	if(bid == null || bid.equals("")) {
    		return;
    	}
    	SQLiteDatabase db = databaseHelper.getWritableDatabase();
    	String sql = "DELETE" + " FROM " + ReadTable.TABLE_NAME + " WHERE " + ReadTable.BID + "=?";
		db.execSQL(sql, new Object[] { bid });
		db.close();
	}
    
    /**
     * Keyed by trade_no, so writing a record with the same trade_no again overwrites it.
     */
    public synchronized void replaceRechargeExData(RechargeExData rechargeExData,String uid) {
    	SQLiteDatabase db;
    	if(rechargeExData == null || rechargeExData.equals("")) {
    		return;
    	}
    	db = databaseHelper.getWritableDatabase();
		try {
			db.replace(RechargeExTable.TABLE_NAME, null, RechargeExTable.makeContentValue(rechargeExData,uid));	    			
		} catch(IllegalStateException e) {
			db = databaseHelper.getWritableDatabase();
			db.replace(RechargeExTable.TABLE_NAME, null, RechargeExTable.makeContentValue(rechargeExData,uid));
		}
		db.close();
	}	
    public synchronized ArrayList<RechargeExData> queryRechargeExDatas(String uid) {
    	ArrayList<RechargeExData> rechargeExDatas = new ArrayList<RechargeExData>();
    	RechargeExData rechargeExData = null;
        SQLiteDatabase mDb;
        Cursor cursor;
        
        mDb = databaseHelper.getReadableDatabase();
        // The column name is written literally and matches user_id in CREATE_PURCHASE_EX_TABLE,
        // which is not the uid name the other tables use.
        String sql = "SELECT * FROM " + RechargeExTable.TABLE_NAME + " WHERE user_id = ?";
        String[] args = new String[] { String.valueOf(uid) };
    	try {
    		cursor = mDb.rawQuery(sql, args);
    	} catch(IllegalStateException e) {
    		mDb = databaseHelper.getReadableDatabase();
    		cursor = mDb.rawQuery(sql, args);
    	}
		if(cursor != null) {
			cursor.moveToFirst();

			int i = 0;
			while(true) {
				rechargeExData = RechargeExTable.parseCursor(cursor);
				if(rechargeExData != null) {
					rechargeExDatas.add(rechargeExData);
					i += 1;
				}
				if(!cursor.moveToNext())
					break;
			}
			
	    	cursor.close();
		}
		mDb.close();
    	return rechargeExDatas;
    }
    
    /**
     * Only the argument's trade_no is used; that value is the primary key, so at most one row is
     * removed.
     */
    public synchronized void deleteRechargeExData(RechargeExData rechargeExData) {  	
    	if(rechargeExData == null || rechargeExData.equals("")) {
    		return;
    	}
    	SQLiteDatabase db = databaseHelper.getWritableDatabase();
    	String sql = "DELETE" + " FROM " + RechargeExTable.TABLE_NAME + " WHERE trade_no=?";
		db.execSQL(sql, new Object[] { rechargeExData.trade_no });
		db.close();
	}
    
    /**
     * Creates or opens the database file and builds the schema on first creation; the shorter
     * constructors chain down, filling in DATABASE_VERSION and a null cursor factory.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public DatabaseHelper(Context context, String name) {
            this(context, name, DATABASE_VERSION);
        }

        public DatabaseHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }
        
        /**
         * The runs of tabs are only whitespace to SQL. CHAR(255) gives the column TEXT affinity in
         * SQLite, and the length is not enforced. uid is the primary key, so replace keeps one row
         * per user.
         */
        private final String CREATE_USER_TABLE = "CREATE" 
	        	+ " TABLE "
	        	+ UserTable.TABLE_NAME
	        	+ "("
	        	+ "uid  \t\t\t\t\tCHAR(255) \tPRIMARY KEY\t\t"
	        	+ ",nickname \t\t\t\tCHAR(255)\t\t\t\t\t"
	        	+ ",score\t \t\t\t\tCHAR(255)\t\t\t\t\t"
	        	+ ",points\t \t\t\t\tCHAR(255)\t\t\t\t\t"
	        	+ ",skey \t\t\t\t\tCHAR(255)\t\t\t\t\t"
	        	+ ",avatar \t\t\t\tCHAR(255)\t\t\t\t\t"
	        	+ ");";
        
        
        /**
         * bid is the primary key, so replace keeps one row per book; INT(11) columns get INTEGER
         * affinity.
         */
        private final String CREATE_BOOKE_TABLE = "CREATE" 
	        	+ " TABLE " 
	        	+ BookTable.TABLE_NAME 
	        	+ "(" 
	        	+ "bid\t  \t\t\t\tCHAR(255) \tPRIMARY KEY\t\t"
	        	+ ",name\t\t \t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",author\t\t \t\t\tCHAR(255)\tNOT NULL\t\t"
	        	+ ",avatar\t\t \t\t\tCHAR(255)\tNOT NULL\t\t"
	        	+ ",hot\t\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",price\t\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",state\t\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",exclusive\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",updatetime\t\t\t\tTEXT \t\tNOT NULL\t\t"
	        	+ ");";
        
        /**
         * The composite key (bid, uid) allows one detail row per book per user.
         */
        private final String CREATE_BOOK_DETAILED_TABLE = "CREATE" 
	        	+ " TABLE " 
	        	+ BookDetailedTable.TABLE_NAME 
	        	+ "(" 
	        	+ "bid  \t\t\t\t\tCHAR(255) \tNOT NULL\t\t"
	        	+ ",uid\t\t\t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",detailed \t\t\t\tTEXT\t \t\t\t \t\t"
	        	+ ",description \t\t\tTEXT\t \tNOT NULL \t\t"
	        	+ ",category   \t\t\tTEXT\t \tNOT NULL \t\t"
	        	+ ",download   \t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",PRIMARY KEY(bid,uid)\t\t\t\t\t\t\t\t"
	        	+ ");";
        
        /**
         * The same book columns plus uid, keyed by (bid, uid), so each user holds a separate copy
         * of a purchased book's fields.
         */
        private final String CREATE_PURCHASE_TABLE = "CREATE" 
	        	+ " TABLE " 
	        	+ PurchaseTable.TABLE_NAME 
	        	+ "(" 
	        	+ "bid\t  \t\t\t\tCHAR(255) \tNOT NULL\t\t"
	        	+ ",uid\t\t\t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",name\t\t \t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",author\t\t \t\t\tCHAR(255)\tNOT NULL\t\t"
	        	+ ",avatar\t\t \t\t\tCHAR(255)\tNOT NULL\t\t"
	        	+ ",hot\t\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",price\t\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",state\t\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",exclusive\t\t \t\tINT(11)\t\tNOT NULL\t\t"
	        	+ ",updatetime\t\t\t\tTEXT \t\tNOT NULL\t\t"
	        	+ ",PRIMARY KEY(bid,uid)\t\t\t\t\t\t\t\t"
	        	+ ");";
        
        /**
         * The key (bid, uid) limits each user to one stored row per book.
         */
        private final String CREATE_READ_TABLE = "CREATE" 
	        	+ " TABLE " 
	        	+ ReadTable.TABLE_NAME 
	        	+ "(" 
	        	+ "bid  \t\t\t\t\tCHAR(255) \tNOT NULL\t\t"
	        	+ ",uid\t\t\t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",cid\t\t \t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",pid\t\t \t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",updatetime\t\t\t\tTEXT \t\tNOT NULL\t\t"
	        	+ ",PRIMARY KEY(bid,uid)\t\t\t\t\t\t\t\t"
	        	+ ");";
        
        /**
         * trade_no is the primary key; user_id is the column queryRechargeExDatas filters on.
         */
        private final String CREATE_PURCHASE_EX_TABLE = "CREATE" 
	        	+ " TABLE " 
	        	+ RechargeExTable.TABLE_NAME 
	        	+ "(" 
	        	+ "trade_no\t \t\t\t\tCHAR(255) \tPRIMARY KEY\t\t"
	        	+ ",user_id\t\t\t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",score\t\t\t\t\t\tint\t\t\tNOT NULL\t\t"
	        	+ ");";
        
        private final String CREATE_DOWNLOAD_TABLE = "CREATE" 
	        	+ " TABLE " 
	        	+ ReadTable.TABLE_NAME 
	        	+ "(" 
	        	+ "bid  \t\t\t\t\tCHAR(255) \tNOT NULL\t\t"
	        	+ ",uid\t\t\t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",cid\t\t \t\t\tCHAR(255) \tNOT NULL \t\t"
	        	+ ",PRIMARY KEY(bid,uid,cid)\t\t\t\t\t\t\t\t"
	        	+ ");";
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(CREATE_USER_TABLE);
            db.execSQL(CREATE_BOOKE_TABLE);
            db.execSQL(CREATE_BOOK_DETAILED_TABLE);
            db.execSQL(CREATE_PURCHASE_TABLE);
            db.execSQL(CREATE_READ_TABLE);
            db.execSQL(CREATE_PURCHASE_EX_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
        


        @Override
        public synchronized void close() {
            super.close();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }
}
