/*
 * Stores localized error messages in a SQLite table and reads them back, either grouped by error
 * code and level or as one message per code and region. A caller opens the database with readOpen
 * or writeOpen, then calls the insert, query and delete methods, which all use the db field set by
 * that open, and finally calls close. Each row carries one language's title and description for a
 * code, level and section.
 */
package com.telrevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.data.ErrorInfo;
import com.telrevia.data.ErrorMsgInfo;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class DBError {

	private static final String DATABASE_NAME = "errorDB";
	/**
	 * Raising this version runs onUpgrade, which drops and recreates the table, so stored messages
	 * are lost.
	 */
	private static final int    DATABASE_VERSION = 3;
	private static final String TABLE_NAME = "ERROR";
	
	private static final String _ID = "_id";
	private static final String CODE = "code";
	private static final String LEVEL = "level";
	private static final String SECTION = "section";
	private static final String LANGUAGE = "language";
	private static final String REGIONAL = "regional";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	
	/**
	 * The projection order matches the create statement, so the column indexes used below (code 1,
	 * level 2, section 3, language 4 through description 7) hold for both query and SELECT *.
	 */
	private static String[] TABLE = {
		_ID,
		CODE, LEVEL, SECTION, LANGUAGE, REGIONAL, TITLE, DESCRIPTION
	};
	
	private String TAG = "DBError";	
	private SQLiteDatabase db;
	private Context _context;
    private Cursor cursor;
    private DbErrorHelper helper;
    
	public DBError(Context ctx){
		this._context = ctx;
	}	
	
	public void readOpen() throws SQLException{
		if(cursor != null){
			cursor.deactivate();
			cursor.close();
			cursor  = null;
		}
		helper = new DbErrorHelper(_context);
		db = helper.getReadableDatabase();
	}	
	
	/**
	 * Closes any previous cursor and helper before opening a new writable database.
	 */
	public void writeOpen() throws SQLException{
		if(cursor != null) {
			cursor.deactivate();
			cursor.close();
			cursor = null;
		}
		
		if(helper != null) {
			helper.close();
			helper = null;
		}
		
		helper = new DbErrorHelper(_context);
		db = helper.getWritableDatabase();
	}
	
	public void close(){
		if(cursor != null){
			cursor.deactivate();
			cursor.close();
			cursor  = null;
		}
		
		if(helper != null) {
			helper.close();
			helper = null;
		}
	}

	/**
	 * Returns the new row id, and insertOrThrow throws SQLException on failure. With a null
	 * msgInfo, only code, level and section are stored and the message columns stay null.
	 */
	public long insertError(int code, int level, String program_name, ErrorMsgInfo msgInfo){
		
		ContentValues arg = new ContentValues();
		arg.put(CODE, code);
		arg.put(LEVEL, level);
		arg.put(SECTION, program_name);
		
		if (msgInfo != null) {
			arg.put(LANGUAGE, msgInfo.language);
			arg.put(REGIONAL, msgInfo.regional);
			arg.put(TITLE, msgInfo.title);
			arg.put(DESCRIPTION, msgInfo.description);
			Util.HLog("verbos", "Insert :: code = " + code + ", level = " + level + ", section = " + program_name + ", language = " + msgInfo.language + ", description = " + msgInfo.description);
		}
		else {
			Util.HLog("verbos", "Insert :: Error");
		}
		
		return db.insertOrThrow(TABLE_NAME, null, arg);
	}
	
	public SQLiteDatabase getDb(){
		return db;
	}
	
	/** The message of the cursor's current row: language, regional, title and description. */
	private static ErrorMsgInfo readMessage(Cursor cr) {
		ErrorMsgInfo msgInfo = new ErrorMsgInfo();
		msgInfo.language = cr.getString(4);
		msgInfo.regional = cr.getString(5);
		msgInfo.title = cr.getString(6);
		msgInfo.description = cr.getString(7);
		return msgInfo;
	}
	
	/**
	 * Groups consecutive rows with the same code and level into one ErrorInfo that holds each
	 * row's message; a new group starts whenever either value changes. For rows (100,1,en),
	 * (100,1,ko) and (200,2,en), the result is two entries, the first with two messages. Rows are
	 * taken in query order without sorting, so equal codes separated by another code become
	 * separate entries. The -1 pair marks that no row has been read yet.
	 */
	public ArrayList<ErrorInfo> getErrorList() throws SQLException{
		Cursor cr = db.query(TABLE_NAME, TABLE, null, null, null, null, null);
		int oldCode = -1;
		int oldLevel = -1;
		ErrorInfo info = null;
		
		ArrayList<ErrorInfo> errorList = new ArrayList<ErrorInfo>();
		
		// rows with the same code and level are grouped into one ErrorInfo
		while(cr.moveToNext()) {
			if(oldCode == -1 && oldLevel == -1) {
				info = new ErrorInfo();

				oldCode = cr.getInt(1);
				info.code = oldCode;
				
				oldLevel = cr.getInt(2);
				info.level = oldLevel;
				
				info.section = cr.getString(3);
			}
			else {
				oldCode = cr.getInt(1);
				oldLevel = cr.getInt(2);
			}
			
			if((oldCode == info.code) && (oldLevel == info.level)) {
				info.errorMsgList.add(readMessage(cr));
			}
			else {
				errorList.add(info);
				
				info = new ErrorInfo();

				oldCode = cr.getInt(1);
				info.code = oldCode;
				
				oldLevel = cr.getInt(2);
				info.level = oldLevel;
				
				info.section = cr.getString(3);
				
				info.errorMsgList.add(readMessage(cr));
			}
		}
		
		// Adds the last open group; an empty table leaves info null and returns an empty list.
		if(info != null) {
			errorList.add(info);
		}
		
		cr.close();
		return errorList;
	}
	
	/**
	 * Matches on code and regional only, and returns the first matching row's message, or null
	 * when no row matches.
	 */
	public ErrorMsgInfo getErrorMessage(int code, String language, String regional) throws SQLException{
		ErrorMsgInfo msgInfo = null;
		
		ArrayList<ErrorInfo> errorList = new ArrayList<ErrorInfo>();
		
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE code=? AND " + REGIONAL + "=?";
		Util.HLog("verbos", sql);
		Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(code), String.valueOf(regional) });
		Util.HLog("verbos", "Cusor Size :: " + cr.getCount());
		if(cr.getCount() > 0) {
			cr.moveToFirst();
			cr.moveToPosition(0);
			
			msgInfo = readMessage(cr);
		}
		
		cr.close();
		return msgInfo;
	}
	
	/**
	 * Returns true only if at least one row was removed.
	 */
	public boolean deleteAll(){
		return db.delete(TABLE_NAME, null, null)>0;
	}
	
	private class DbErrorHelper extends SQLiteOpenHelper {
		public DbErrorHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dropping first lets onUpgrade reuse this method to rebuild the table from scratch.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			db.execSQL("CREATE TABLE "+TABLE_NAME+" ("
					+_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
					+CODE+" INTEGER, "
					+LEVEL+" INTEGER, "
					+SECTION+" TEXT, "
					+LANGUAGE+" TEXT, "
					+REGIONAL+" TEXT, "
					+TITLE+" TEXT, "
					+DESCRIPTION+" TEXT);"	);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);			
		}
	}
}
