/*
 * Caches study records in a SQLite table, with methods to insert one study, select them all and
 * delete them all. A caller opens it with readOpen or writeOpen, works through the shared mDb
 * handle, and ends with close, which releases the last cursor and the helper. Insertion uses
 * insertOrThrow, so a failed insert raises SQLException rather than returning -1. The helper
 * rebuilds the table empty whenever the schema version rises.
 */
package com.telrevia.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.data.StudyInfo;

public class DbStudy {

	private static String ORDER_BY = null;
	
	private static final String ROW_ID = "_id";
	private static final String UID = "uid";
	private static final String ACCESSNO = "accessno";
	private static final String DATETIME = "datetime";
	private static final String MODALITY = "modalities";
	private static final String BODYPARTS = "bodyparts";
	private static final String SERIESCNT = "seriescnt";
	private static final String INSTCNT = "instcnt";
	private static final String PTNAME = "ptname";
	private static final String PTID = "ptid";
	private static final String DESC = "desc";
	private static final String _HASREPORT = "_hasreport";
	private static final String SEX = "sex";
	private static final String AGE = "age";
	private static final String THUMBNAAILUID = "thumbnailUid";
	private static final String STUDY_KEY="study_key";
	private static final String STUDY_COMMENTS = "study_comments";
	private static final String HASSTUDYCOMMENTS = "hasstudycomments";
	private static final String EXAMSTATUS = "examstat";
	private static final String DATA = "date";
	
	/**
	 * All 19 columns, in the same order as the CREATE TABLE statement, so cursor index 11 is
	 * _hasreport and index 18 is examstat.
	 */
	private static String[] PROJECTION = new String[] { ROW_ID ,UID,ACCESSNO,DATETIME,MODALITY,BODYPARTS,SERIESCNT,
													INSTCNT,PTNAME,PTID,DESC,
													_HASREPORT,SEX,AGE,THUMBNAAILUID,
													STUDY_KEY,STUDY_COMMENTS,HASSTUDYCOMMENTS,EXAMSTATUS};
	
	private static final String DATABASE_NAME = "study.db";

	private static final String SERVER_TABLE_NAME = "study";
	/**
	 * Raising this number makes onUpgrade drop every stored study on the next open.
	 */
	private static final int DATABASE_VERSION = 7;
	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	private Context mCtx;
	private Activity activity;
	private Cursor mCursor;
	
	
	public DbStudy(Activity activity) {
		this.activity= activity;
		this.mCtx = activity.getApplicationContext();
    }
	
	public DbStudy(Context context) {
		// With this constructor no activity is kept; only the given context is used to open the
		// database.
		activity = null;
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
     * Must follow an open call, since mHelper is closed without a null check; closing it also
     * closes mDb.
     */
    public void close() {
    	
    	if (mCursor != null) {
    		mCursor.deactivate();
            mCursor.close();
            mCursor = null;
        }
    	mHelper.close();
    }
    //-----------------insert study-----------------//
    
    public long insertStudy(StudyInfo info) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(UID, info.uid);
        initialValues.put(ACCESSNO, info.accessno);
        initialValues.put(DATETIME, info.datetime);
        initialValues.put(MODALITY, info.modalities);
        initialValues.put(BODYPARTS, info.bodyparts);
        initialValues.put(SERIESCNT, info.seriescnt);
        initialValues.put(INSTCNT, info.instcnt);
        initialValues.put(PTNAME, info.ptname);
        initialValues.put(PTID, info.ptid);
        initialValues.put(DESC, info.desc);
        initialValues.put(STUDY_KEY, info.study_key);
        
        initialValues.put(HASSTUDYCOMMENTS, info.hasStudyComments);
        initialValues.put(STUDY_COMMENTS, info.study_comments);
        
        // The column is TEXT, so the boolean is stored as the string "1" or "0"; a study with a
        // report reads back as "1", not as an integer.
        if (info.hasreport) 
        {
        	initialValues.put(_HASREPORT, "1");
        }
        else
        {
        	initialValues.put(_HASREPORT, "0");
        }
        
        initialValues.put(EXAMSTATUS, info.examstat);
        initialValues.put(SEX, info.sex);
        initialValues.put(AGE, info.age);
        initialValues.put(THUMBNAAILUID, info.thumbnailUid);
        
	    
        // No column but the key has a constraint, so null fields go in as NULL; an error throws
        // SQLException, otherwise the new row id is returned.
        return mDb.insertOrThrow(SERVER_TABLE_NAME, null, initialValues);
    }
    public SQLiteDatabase getDb(){
    	return this.mDb;
    }
    
    public Cursor selectAllStudy() {
        // ORDER_BY is null, so rows come back unsorted.
        mCursor = mDb.query(SERVER_TABLE_NAME, PROJECTION, null, null, null, null, ORDER_BY);
        return mCursor;
        
    }
    
    public boolean deleteAllStudy() {

        // Removes every row; returns false when the table was already empty.
        return mDb.delete(SERVER_TABLE_NAME, null, null) > 0;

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
			// The report flag is TEXT while the comment flag and exam status are INTEGER, so
			// readers must fetch each with the matching getter.
			db.execSQL("CREATE TABLE " + SERVER_TABLE_NAME + " ("
					+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ UID + " TEXT, "
					+ ACCESSNO + " TEXT, "
					+ DATETIME + " TEXT, "
					+ MODALITY + " TEXT, "
					+ BODYPARTS + " TEXT, "
					+ SERIESCNT + " INTEGER, "
					+ INSTCNT + " INTEGER, "
					+ PTNAME + " TEXT, "
					+ PTID + " TEXT, "
					+ DESC + " TEXT, "
					+ _HASREPORT + " TEXT,"
					+ SEX + " TEXT,"
					+ AGE +" TEXT,"
					+ THUMBNAAILUID +" TEXT, "
					+ STUDY_KEY +" TEXT,"
					+ STUDY_COMMENTS +" TEXT,"
					+ HASSTUDYCOMMENTS +" INTEGER,"
					+ EXAMSTATUS+" INTEGER"
					
					+");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Rows are not migrated; the study cache starts empty after any version change.
			db.execSQL("DROP TABLE IF EXISTS " + SERVER_TABLE_NAME);
			onCreate(db);
			
		}
	}
}
