/*
 * Keeps server entries (name, URL, user id and token key) in a SQLite table, with insert, delete,
 * select and several update overloads keyed either by row id or by server name. As with the other
 * tables, readOpen or writeOpen must come before any data call and close after the last one. When
 * the schema version rises, the helper rebuilds the table empty and also clears the servername and
 * serverurl entries in the "defaultserver" shared preferences.
 */
package com.telrevia.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.data.ServerInfo;

public class DbServer {
	
	private static final String ROW_ID = "_id";
	private static final String SERVERNAME = "name";
	private static final String SERVERURL = "url";
	private static final String USERID = "userid";
	private static final String TOKENKEY = "tokenkey";
	private static final String DEFAULT = "isdefault";
	
	private static String ORDER_BY = ROW_ID + " DESC";
	
	/**
	 * Cursor column indexes follow this order; tokenkey is last, at index 4.
	 */
	private static String[] PROJECTION = new String[] { ROW_ID ,SERVERNAME,SERVERURL, USERID, TOKENKEY};
	private static final String TAG = "DbServer";

	private static final String DATABASE_NAME = "server.db";

	private static final String SERVER_TABLE_NAME = "server";
	private static final int DATABASE_VERSION = 5;
	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	private Context mCtx;
	/**
	 * Set only by the Activity constructor; the Context constructor leaves it null.
	 */
	private Activity activity;
	private Cursor mCursor;
	/**
	 * These are assigned only inside onUpgrade, where they clear the stored default server.
	 */
	private SharedPreferences prefs;
    private SharedPreferences.Editor edit;
	
	
	public DbServer(Activity activity) {
		this.activity= activity;
		// The application context, not the activity, is kept for opening the database.
		this.mCtx = activity.getApplicationContext();
    }
	
	public DbServer(Context context) {
		this.mCtx = context;
    }
	   
    public void readOpen() throws SQLException {
        mHelper = new DatabaseHelper(mCtx);
        mDb = mHelper.getReadableDatabase();
    }

    public void writeOpen() throws SQLException {
        mHelper = new DatabaseHelper(mCtx);
        mDb = mHelper.getWritableDatabase();
    }
    
    /**
     * The cursor field is set to null after closing, so a second close does not touch it again.
     */
    public void close() {
        
    	if (mCursor != null) {
    		mCursor.deactivate();
            mCursor.close();
            mCursor = null;
        }
    	// mHelper is used without a null check, so close must follow readOpen or writeOpen.
    	mHelper.close();
    }
    
    //-----------------insert server-----------------//
    
    public long insertServer(ServerInfo info) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SERVERNAME, info.getName());
        initialValues.put(SERVERURL, info.getURL());
        initialValues.put(USERID, info.getUserID());
	    
        
        return mDb.insert(SERVER_TABLE_NAME, null, initialValues);
    }
    //-----------------delete server-----------------//
    public boolean deleteServer(int rowId) {

        // rowId is an int joined straight into the where clause; the result is true only when a
        // row with that id existed and was removed.
        return mDb.delete(SERVER_TABLE_NAME, ROW_ID + "=" + rowId, null) > 0;

    }
    
    //-------------------select server-----------------//
    public Cursor selectAllServer() {
        mCursor = mDb.query(SERVER_TABLE_NAME, PROJECTION, null, null, null, null, null);
        return mCursor;
    }
	
    //-------------------select selected server-----------------//
	public Cursor selectSelectedServer(String name) {
        // Exact match on the name column; if several rows share a name, all of them are returned.
        mCursor = mDb.query(SERVER_TABLE_NAME, PROJECTION, SERVERNAME + "= ?", new String[]{name}, null, null, null);
        return mCursor;
    }
    
	/**
	 * Replaces name, URL and user id of one row; a null user id from info overwrites the stored
	 * one with null.
	 */
	public boolean updateServer(long rowId, ServerInfo info) {
        ContentValues args = new ContentValues();
        args.put(SERVERNAME, info.getName());
        args.put(SERVERURL, info.getURL());
        args.put(USERID, info.getUserID());
	    
        return mDb.update(SERVER_TABLE_NAME, args, ROW_ID + "=" + rowId, null) > 0;
    }
	
	/**
	 * Only name and URL change; user id and token key keep their stored values.
	 */
	public boolean updateServer(long rowId, String name, String url) {
        ContentValues args = new ContentValues();
        args.put(SERVERNAME, name);
        args.put(SERVERURL, url);
       
        return mDb.update(SERVER_TABLE_NAME, args, ROW_ID + "=" + rowId, null) > 0;
    }
	//--------------------set user ID into server db------------------//
	
	public boolean updateServer(ServerInfo info) {
		
		// Sets the user id on every row whose name matches; execSQL gives no row count, so the
		// method returns true whether or not any row matched.
		String sql = "UPDATE " + SERVER_TABLE_NAME + " set " + USERID;
		sql += " = ?"; 
		sql += " where " + SERVERNAME + " = ?";       
		mDb.execSQL(sql, new Object[]{info.getUserID(), info.getName()});
		return true;
    }
	
	public boolean updateServer(String serverName, String tokenKey) {
		
		// Sets the token key on every row with that name, using bound arguments, and returns false
		// whether or not any row matched.
		String sql = "UPDATE " + SERVER_TABLE_NAME + " set " + TOKENKEY;
		sql += " = ?"; 
		sql += " where " + SERVERNAME + " = ?";       
		mDb.execSQL(sql, new Object[]{tokenKey, serverName});
		return false;
    }
	

	/**
     * This class helps open, create, and upgrade the database file.
     */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL("DROP TABLE IF EXISTS " + SERVER_TABLE_NAME);
			db.execSQL("CREATE TABLE " + SERVER_TABLE_NAME + " ("
					+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SERVERNAME + " TEXT, "
					+ SERVERURL + " TEXT,"
					+ USERID + " TEXT  DEFAULT null,"
					+ TOKENKEY + " TEXT  DEFAULT null"+");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + SERVER_TABLE_NAME);
			onCreate(db);
			
			// Mode 0 is private; commit writes the null values out synchronously before onUpgrade
			// returns.
			prefs = mCtx.getSharedPreferences("defaultserver",0);
			edit = prefs.edit();
			
			edit.putString("servername", null);
			edit.putString("serverurl", null);
            edit.commit();
		}
	}

}
