/*
 * Keeps series records in a local SQLite table, encrypting most text columns with SimpleCrypto
 * under DB_KEY before they are written. Every lookup, update and delete encrypts its search value
 * the same way and compares it with the stored column. createInstance builds a shared instance and
 * opens it for writing, getInstance hands it out, and deleteInstance closes it. Query cursors are
 * turned into SeriesInfo objects by myFolderCursorToList. The inner helper creates the table and
 * drops and recreates it whenever the schema version rises, discarding all stored rows.
 */
package com.telrevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.SeriesInfo;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class MyFolder_DBSeries
{

    private static final String TAG = "MyFolder_DBSeries";
    // 데이터베이스
    private static final String ROW_ID = "_id";
    /**
     * Holds the encrypted study UID passed as serverUid or stuid; selectSeriesByStudyUID and
     * deleteSeriesByStudyUid filter on this column.
     */
    private static final String SERVERUID = "serveruid";
    private static final String UID = "uid";
    /**
     * SERIESNO, INSTCNT and SUCCESSCNT are written as plain integers, while the other text columns
     * are encrypted.
     */
    private static final String SERIESNO = "seriesno";
    private static final String DATETIME = "datetime";
    private static final String MODALITY = "modalities";
    private static final String BODYPARTS = "bodyparts";
    private static final String INSTCNT = "instcnt";
    private static final String DESC = "desc";
    private static final String WADOSERVER = "wadoserver";
    private static final String THUMBNAILUID = "thumbnailuid";
    private static final String SERIES_KEY = "series_key";
    private static final String SUCCESSCNT = "successCnt";

    private static final String MyFolder_DBSeries_TABLE_NAME = "MyFolder_DBSeries_Table";
    private static final String DATABASE_NAME = "MyFolder_DBSeries.db";
    /**
     * Raising this number makes onUpgrade drop the table, so every stored series is lost on the
     * next open.
     */
    private static final int DATABASE_VERSION = 5;

    // Key used to encrypt column values (SeriesInfo decrypts with it too)
    public static final String DB_KEY = "YOUR_DB_KEY";

    /**
     * A null order is passed to query, so the select methods add no ORDER BY and rows come back in
     * whatever order SQLite returns them.
     */
    private static String ORDER_BY = null;

    private DatabaseHelper mHelper;

    private static MyFolder_DBSeries singleton=null;

    private SQLiteDatabase mDb;
    /**
     * Only selectSeriesByStudyUID stores its cursor here, so close() can release it; the other
     * query methods either close their cursor themselves or leave it to the caller.
     */
    private Cursor mCursor;
    private final Context mCtx;

    /**
     * Column order of cursors from the select methods; reordering this array changes the index of
     * each column in those cursors.
     */
    private static String[] PROJECTION = {
            ROW_ID,
            SERVERUID,
            UID,
            SERIESNO,
            DATETIME,
            MODALITY,
            BODYPARTS,
            INSTCNT,
            DESC,
            WADOSERVER,
            THUMBNAILUID,
            SERIES_KEY,
            SUCCESSCNT
    };

    /**
     * Replaces any shared instance with a new one that is already opened for writing, so
     * getInstance returns a usable handle afterwards.
     */
    public static MyFolder_DBSeries createInstance(Context context)
    {
        if( singleton != null )
        {
            singleton = null;
        }
        singleton = new MyFolder_DBSeries(context);
        singleton.writeOpen();
        return singleton;
    }

    /**
     * Returns null until createInstance has run, and again after deleteInstance.
     */
    public static MyFolder_DBSeries getInstance()
    {
        return singleton;
    }

    /**
     * Requires a prior createInstance, because a null singleton here throws NullPointerException.
     */
    public static void deleteInstance()
    {
        singleton.close();
        singleton = null;
    }

    /**
     * Only stores the context; readOpen or writeOpen must run before any query, because mDb stays
     * null until then.
     */
    public MyFolder_DBSeries( Context context ) { mCtx = context;  }

    /**
     * Builds a fresh helper on each call; the first open of the file runs onCreate, and a version
     * change runs onUpgrade.
     */
    public void readOpen() throws SQLException
    {
        mHelper = new DatabaseHelper(mCtx);
        mDb = mHelper.getReadableDatabase();
    }

    public void writeOpen() throws SQLException
    {
        mHelper = new DatabaseHelper(mCtx);
        mDb = mHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes mDb, so any further query on this instance needs another
     * readOpen or writeOpen.
     */
    public void close()
    {
        if( mCursor != null)
        {
            mCursor.deactivate();
            mCursor.close();
        }

        if( mHelper != null)
        {
            mHelper.close();
        }
    }


    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; exceptions from encryption
     * propagate to the caller.
     */
    public long insertSeries(   SeriesInfo seriesInfo,String serverUid ) throws Exception
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put( UID, SimpleCrypto.encrypt(DB_KEY, seriesInfo.uid) );
        initialValues.put( SERVERUID, SimpleCrypto.encrypt(DB_KEY, serverUid) );
        initialValues.put( SERIESNO, seriesInfo.seriesno );
        initialValues.put( DATETIME, SimpleCrypto.encrypt(DB_KEY, seriesInfo.datetime) );
        initialValues.put( MODALITY, SimpleCrypto.encrypt(DB_KEY,seriesInfo.modality) );
        initialValues.put( BODYPARTS, SimpleCrypto.encrypt(DB_KEY,seriesInfo.bodypart) );
        initialValues.put( INSTCNT, seriesInfo.instcnt );
        String desc = seriesInfo.desc;
        // DESC is declared NOT NULL, so a missing description is stored as an encrypted single
        // space.
        if( desc == null ) {
            desc = " ";
        }
        initialValues.put( DESC, SimpleCrypto.encrypt(DB_KEY,desc) );
        initialValues.put( WADOSERVER, SimpleCrypto.encrypt(DB_KEY,seriesInfo.wadoserver) );
        initialValues.put( THUMBNAILUID, SimpleCrypto.encrypt(DB_KEY,seriesInfo.thumbnail_uid) );
        initialValues.put( SERIES_KEY, SimpleCrypto.encrypt(DB_KEY,seriesInfo.series_key));
        initialValues.put( SUCCESSCNT, seriesInfo.successCnt) ;

        return mDb.insert(MyFolder_DBSeries_TABLE_NAME, null, initialValues);
    }

    /**
     * Exposes the same connection that close() shuts, so callers must not use it after closing.
     */
    public SQLiteDatabase getDb() { return mDb; }

    /**
     * Each call overwrites mCursor, so only the latest cursor from this method is released by
     * close().
     */
    public Cursor selectSeriesByStudyUID( String stuid ) throws Exception
    {
        String where = SERVERUID+"=?";
        String enStuid = SimpleCrypto.encrypt( DB_KEY, stuid );
        String[] args = {enStuid};
        mCursor = mDb.query( MyFolder_DBSeries_TABLE_NAME, PROJECTION, where, args, null, null, ORDER_BY);
        return mCursor;
    }

    /**
     * The returned cursor is not tracked, so the caller has to close it.
     */
    public Cursor selectSeriesBySeriesUID( String seuid ) throws Exception
    {
        String where = UID+"=?";
        String enseuid = SimpleCrypto.encrypt( DB_KEY, seuid );
        String[] args = {enseuid};
        return mDb.query( MyFolder_DBSeries_TABLE_NAME, PROJECTION, where, args, null, null, ORDER_BY);
    }

    /**
     * Reads SUCCESSCNT from the first row whose encrypted UID matches; an unknown UID or any
     * exception gives 0.
     */
    public int getSuccessCnt(String seuid) throws Exception
    {
        int count = 0;

        try {
            String where = UID+"=?";
            String enseuid = SimpleCrypto.encrypt( DB_KEY, seuid );
            String[] args = {enseuid};
            Cursor cursor = mDb.query(MyFolder_DBSeries_TABLE_NAME, new String[] {SUCCESSCNT}, where, args, null, null, null);

            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
                cursor.close();
            }
            cursor.close();

        }catch(Exception e){
            e.getStackTrace();
            count = 0;
        }

        return count;
    }

    /**
     * Same lookup as getSuccessCnt, but for INSTCNT; a missing series and a failed query both
     * return 0, so a zero can't tell them apart.
     */
    public int getInstCnt(String seuid)
    {
        int retVal = 0;

        try
        {
            String where = UID+"=?";
            String enseuid = SimpleCrypto.encrypt( DB_KEY, seuid );
            String[] args = {enseuid};
            Cursor cursor = mDb.query(MyFolder_DBSeries_TABLE_NAME, new String[] {INSTCNT}, where, args, null, null, null);

            if( cursor.moveToNext() ) {
                retVal = cursor.getInt( 0 );
                cursor.close();
            }
            cursor.close();

        }catch(Exception e){
            e.getStackTrace();
            retVal = 0;
        }

        return retVal;
    }

    /**
     * True as soon as one row matches the encrypted UID; errors are logged and reported as false.
     */
    public boolean hasSeries( String seuid )
    {
        try {
            String where = UID+"=?";
            String enseuid = SimpleCrypto.encrypt( DB_KEY, seuid );
            String[] args = {enseuid};
            Cursor cursor = mDb.query(MyFolder_DBSeries_TABLE_NAME, new String[] {UID}, where, args, null, null, null);

            if( cursor.moveToNext() ) {
                cursor.close();
                return true;
            }
            cursor.close();

        }catch(Exception e){
            e.getStackTrace();
            Util.HLog("error", ""+e);
        }
        return false;
    }

    //// UPDATE
    public boolean updateSeriesInfo(SeriesInfo seinfo, String stuid) throws Exception
    {
        // Rewrites every column of the rows whose UID matches, including UID and SERVERUID, and
        // returns true only if at least one row changed; no row is inserted when none matches.
        String enseuid = SimpleCrypto.encrypt( DB_KEY, seinfo.uid );

        ContentValues updateValues = new ContentValues();
        updateValues.put( UID, SimpleCrypto.encrypt( DB_KEY, seinfo.uid) );
        updateValues.put( SERVERUID, SimpleCrypto.encrypt( DB_KEY, stuid) );
        updateValues.put( SERIESNO, seinfo.seriesno );
        updateValues.put( DATETIME, SimpleCrypto.encrypt( DB_KEY, seinfo.datetime) );
        updateValues.put( MODALITY, SimpleCrypto.encrypt( DB_KEY, seinfo.modality) );
        updateValues.put( BODYPARTS, SimpleCrypto.encrypt( DB_KEY, seinfo.bodypart) );
        updateValues.put( INSTCNT, seinfo.instcnt );
        String desc = seinfo.desc;
        if( desc == null ) {
            desc = " ";
        }
        updateValues.put( DESC, SimpleCrypto.encrypt( DB_KEY, desc) );
        updateValues.put( WADOSERVER, SimpleCrypto.encrypt( DB_KEY, seinfo.wadoserver) );
        updateValues.put( THUMBNAILUID, SimpleCrypto.encrypt( DB_KEY, seinfo.thumbnail_uid) );
        updateValues.put( SERIES_KEY, SimpleCrypto.encrypt( DB_KEY, seinfo.series_key) );
        updateValues.put( SUCCESSCNT, seinfo.successCnt );

        return mDb.update(MyFolder_DBSeries_TABLE_NAME, updateValues, UID + "=?", new String[] {enseuid}) > 0;
    }

    /**
     * Changes only SUCCESSCNT; returns false when no row matches or when encryption or the update
     * throws.
     */
    public boolean updateSuccessCnt(String seuid , int successCnt)
    {
        boolean retVal = false;

        try
        {
            String enseuid = SimpleCrypto.encrypt( DB_KEY, seuid );

            ContentValues updateValues = new ContentValues();
            // Stored as a plain int, as insertSeries and updateSeriesInfo do, since getSuccessCnt
            // reads it with getInt.
            updateValues.put( SUCCESSCNT, successCnt );

            if( mDb.update(MyFolder_DBSeries_TABLE_NAME, updateValues, UID + "=?", new String[] {enseuid}) > 0 )
                retVal = true;
        }catch( Exception e )
        {
            e.getStackTrace();
        }

        return retVal;
    }



    //// DELETE
    public boolean deleteAllStudy(){ return mDb.delete(MyFolder_DBSeries_TABLE_NAME, null, null) >0; }
    /**
     * Removes every series of one study; deleteAllStudy above clears the whole table, and both
     * return false when nothing was deleted.
     */
    public boolean deleteSeriesByStudyUid( String stuid ) throws Exception
    {
        String enstuid = SimpleCrypto.encrypt(DB_KEY, stuid);
        return mDb.delete(MyFolder_DBSeries_TABLE_NAME, SERVERUID + "=?", new String[] {enstuid}) > 0;
    }

    /**
     * Deletes by encrypted series UID, removing every duplicate row for that UID at once.
     */
    public boolean deleteSeries( String seuid ) throws Exception
    {
        String enseuid = SimpleCrypto.encrypt(DB_KEY, seuid);
        return mDb.delete(MyFolder_DBSeries_TABLE_NAME, UID + "=?", new String[] {enseuid}) > 0;
    }

    /**
     * Reads from the cursor's current position to its end and leaves the cursor open. Rows whose
     * SeriesInfo construction throws are logged and skipped, so the list can be shorter than the
     * row count.
     */
    public ArrayList<SeriesInfo> myFolderCursorToList( Cursor sqlCursor )
    {
        ArrayList<SeriesInfo> list = new ArrayList<>();

        while ( sqlCursor.moveToNext() )
        {
            try
            {
                SeriesInfo m = new SeriesInfo(sqlCursor, true);
                list.add(m);
            }catch(Exception e){
                e.getStackTrace();
                Util.HLog("error", ""+e);
            }
        }

        return list;
    }

    /**
     * Opens the file named by DATABASE_NAME at DATABASE_VERSION; SQLiteOpenHelper calls onCreate
     * or onUpgrade on first open.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION );
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String createQuery;

            // On a new file this drop does nothing; when onUpgrade has already dropped the table
            // it is a harmless repeat.
            db.execSQL("DROP TABLE IF EXISTS " + MyFolder_DBSeries_TABLE_NAME );

            createQuery = "CREATE TABLE "+MyFolder_DBSeries_TABLE_NAME
                    +" ("+ROW_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +SERVERUID+" TEXT, "
                    +UID+" TEXT, "
                    +SERIESNO+" INTEGER, "
                    +DATETIME+" TEXT, "
                    +MODALITY+" TEXT, "
                    +BODYPARTS+" TEXT, "
                    +INSTCNT+" INTEGER, "
                    +DESC+" TEXT NOT NULL,"
                    + WADOSERVER + " TEXT, "
                    + THUMBNAILUID + " TEXT, "
                    +SERIES_KEY + " TEXT,"
                    +SUCCESSCNT + " INTEGER "
                    +");";

            db.execSQL(createQuery);
        }

        /**
         * Performs no migration: for example, a file at version 4 opened with version 5 has its
         * table dropped and rebuilt empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL( "DROP TABLE IF EXISTS " + MyFolder_DBSeries_TABLE_NAME );
            onCreate(db);
        }



    }

}
