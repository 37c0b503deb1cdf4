/*
 * Stores series records in a local SQLite table and hands them back as cursors. A caller builds it
 * with a Context, then calls readOpen or writeOpen before any insert, select or delete, because
 * those use the database handle that the open methods set. The select methods keep their cursor in
 * a field so that close can release it together with the helper. The nested helper creates the
 * table, and when the version rises it drops the table and builds it again, so stored rows do not
 * survive an upgrade.
 */
package com.telrevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.data.SeriesInfo;

public class DbSeries  {
	/**
	 * Being null, this makes selectAllSeries pass no sort clause, so rows come back in whatever
	 * order SQLite returns them.
	 */
	private static String ORDER_BY = null;
	private static final String ROW_ID = "_id";
	private static final String UID = "uid";
	private static final String SERVERUID = "serveruid";
	private static final String SERIESNO = "seriesno";
	private static final String DATETIME = "datetime";
	private static final String MODALITY = "modalities";
	private static final String BODYPARTS = "bodyparts";
	private static final String INSTCNT = "instcnt";
	private static final String DESC = "desc";
	private static final String WADOSERVER = "wadoserver";
	private static final String THUMBNAILUID = "thumbnailuid";
	private static final String SERIES_KEY = "series_key";
	
	/**
	 * Cursor column indexes follow this order, so code that reads by index depends on it staying
	 * in step with the table.
	 */
	private static String[] PROJECTION = new String[] { ROW_ID ,SERVERUID,UID,SERIESNO,DATETIME,MODALITY,BODYPARTS,INSTCNT,DESC, WADOSERVER,THUMBNAILUID,SERIES_KEY};
	private static final String TAG = "DbSeries";

	private static final String DATABASE_NAME = "series.db";

	private static final String SERVER_TABLE_NAME = "series";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on next open, which discards every
	 * stored series.
	 */
	private static final int DATABASE_VERSION = 4;
	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	/**
	 * Only the cursor from the latest select is held here, and that is the one close releases.
	 */
	private Cursor mCursor;
	
	public DbSeries(Context context) {
        this.mCtx = context;
    }
	
	/**
	 * Must run before any other method, since mDb is null until one of the open methods sets it;
	 * each call creates a new helper and replaces the old one.
	 */
	public void readOpen() throws SQLException {
        mHelper = new DatabaseHelper(mCtx);
        mDb = mHelper.getReadableDatabase();
    }

    public void writeOpen() throws SQLException {
        mHelper = new DatabaseHelper(mCtx);
        mDb = mHelper.getWritableDatabase();
    }

    public boolean deleteAllSeries() {

        // A null where clause removes every row; the result is true only if at least one row was
        // deleted, so an empty table gives false.
        return mDb.delete(SERVER_TABLE_NAME, null, null) > 0;

    }
    
    /**
     * Closing the helper also closes mDb, so readOpen or writeOpen must be called again before
     * further use.
     */
    public void close() {
        if (mCursor != null) {
            mCursor.deactivate();
            mCursor.close();
        }
        if (mHelper != null) {
            mHelper.close();
        }
        
    }
    
    public long insertSeries(SeriesInfo info,String serverUID) {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(UID, info.uid);
        initialValues.put(SERVERUID, serverUID);
        initialValues.put(SERIESNO, info.seriesno);
        initialValues.put(DATETIME, info.datetime);
        initialValues.put(MODALITY, info.modality);
        initialValues.put(BODYPARTS, info.bodypart);
        initialValues.put(INSTCNT, info.instcnt);
        
        // The desc column is NOT NULL, so a null description becomes a single space; otherwise
        // insert would fail and return -1 instead of a row id.
        String desc = (info.desc!=null)?info.desc:" ";
        initialValues.put(DESC, desc);
        
        initialValues.put(WADOSERVER, info.wadoserver);
        initialValues.put(THUMBNAILUID, info.thumbnail_uid);
        initialValues.put(SERIES_KEY, info.series_key);
	    
        return mDb.insert(SERVER_TABLE_NAME, null, initialValues);
    }
    
    public SQLiteDatabase getDb(){
    	return this.mDb;
    }
    //-------------------------select series------------------------//
    public Cursor selectAllSeries() {
        mCursor = mDb.query(SERVER_TABLE_NAME, PROJECTION, null, null, null, null, ORDER_BY);
        return mCursor;
    }
    
    /**
     * Filters on the serveruid column, with the value bound as a selection argument, so every
     * series stored under that server value is returned.
     */
    public Cursor selectSeriesByUID(String seriesUIDS) {
        mCursor = mDb.query(SERVER_TABLE_NAME, PROJECTION, 
        		SERVERUID + "=?", new String[]{seriesUIDS}, 
        		null, null, null);
        return mCursor;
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
			
			// The drop lets onUpgrade reuse this method on a database that already holds the
			// table.
			db.execSQL("DROP TABLE IF EXISTS " + SERVER_TABLE_NAME);
			db.execSQL("CREATE TABLE " + SERVER_TABLE_NAME + " ("
					+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SERVERUID + " TEXT, "
					+ UID + " TEXT, "
					+ SERIESNO + " INTEGER, "
					+ DATETIME  + " TEXT, "
					+ MODALITY + " TEXT, "
					+ BODYPARTS + " TEXT, "
					+ INSTCNT + " INTEGER, "
					+ DESC + " TEXT NOT NULL,"
					+ WADOSERVER + " TEXT, "
					+ THUMBNAILUID + " TEXT, "
					+ SERIES_KEY + " TEXT"
					+");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + SERVER_TABLE_NAME);
			// Rows are not migrated: the table is rebuilt empty.
			onCreate(db);
			
		}
	}

}
