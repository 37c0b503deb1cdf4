/*
 * Keeps study records in a local SQLite table and encrypts most text fields with SimpleCrypto
 * before they are written. Lookups by uid match against the encrypted form of that uid.
 * createInstance builds a shared instance and opens it for writing; getInstance returns that
 * instance until deleteInstance closes it. Inserts and updates turn a StudyInfo into
 * ContentValues, and query cursors go back through myFolderCursorToList. Modality, the counts and
 * a normalized date stay unencrypted, so searchStudyList can filter the date range and modality in
 * SQL.
 */
package com.telrevia.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.telrevia.core.CorePACSManager;
import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.StudyInfo;
import com.telrevia.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyFolder_DBStudy {
	private String TAG = MyFolder_DBStudy.class.getSimpleName();

	private static final String DATABASE_NAME = "myfolder_study.db";
	private static final String MYFOLDER_STUDY_TABLE_NAME = "myfolder_study";
	private static final int DATABASE_VERSION = 2;

	// key used to encrypt the stored study fields (StudyInfo decrypts with it too)
	public static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

	private  static final String UID = "uid";
	private static final String ACCESSNO = "accessno";
	private static final String DATETIME = "datetime";
	private static final String MODALITY = "modalities";
	private static final String BODYPARTS = "bodyparts";
	private static final String SERIESCNT = "seriescnt";
	private static final String INSTCNT = "instcnt";
	private static final String PTNAME = "ptname";
	private static final String PTID = "ptid";
	private static final String DESC = "desc";
	private static final String HASREPORT = "_hasreport";
	private static final String SEX = "sex";
	private static final String AGE = "age";
	private final static String THUMBNAAILUID = "thumbnailUid";
	private final static String STUDY_KEY = "study_key";
	private static final String HASSTUDYCOMMENTS ="hasstudycomments";
	private static final String STUDY_COMMENTS ="study_comments";
	private static final String SUCCESSCNT= "successCnt";
	private static final String DATE = "date";

	/**
	 * Lists every table column, including _id, for the queries that return full rows.
	 */
	private static String[] PROJECTION = new String[] { "_id", UID,
		ACCESSNO, DATETIME, MODALITY, BODYPARTS, SERIESCNT, INSTCNT, PTNAME,
		PTID, DESC, HASREPORT, SEX, AGE, THUMBNAAILUID, STUDY_KEY, HASSTUDYCOMMENTS,STUDY_COMMENTS,SUCCESSCNT,DATE };


	private Context mCtx = null;
	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;
	/**
	 * Shared instance set by createInstance and cleared by deleteInstance; getInstance returns
	 * null before the first createInstance.
	 */
	private static MyFolder_DBStudy singleton = null;
	/**
	 * Holds only the cursor from selectAllStudy, so close() can release it; cursors from the other
	 * queries belong to their callers.
	 */
	private Cursor mCursor;
	private Activity activity;
	
	public MyFolder_DBStudy(Context ctx) {
		mCtx = ctx;
	}


	
	/**
	 * Replaces any existing shared instance with a new one and opens it writable, so the returned
	 * object is ready for inserts without a separate open call.
	 */
	static public MyFolder_DBStudy createInstance(Context context) {

		if (singleton != null) {
			singleton = null;
		}

		singleton = new MyFolder_DBStudy(context);
		singleton.writeOpen();

		return singleton;
	}

	static public MyFolder_DBStudy getInstance() {
		return singleton;
	}

	/**
	 * Closes the helper and the held cursor before clearing the reference, so later getInstance
	 * calls return null.
	 */
	static public void deleteInstance() {
		singleton.close();
		singleton = null;
	}

	/**
	 * Each open call builds a new helper and replaces mDb, so the last open decides whether the
	 * handle is readable or writable.
	 */
	public void readOpen() throws SQLException {
		mHelper = new DatabaseHelper(mCtx);
		mDb = mHelper.getReadableDatabase();
	}

	public void writeOpen() throws SQLException {
		mHelper = new DatabaseHelper(mCtx);
		mDb = mHelper.getWritableDatabase();
	}

	/**
	 * Releases the selectAllStudy cursor before the helper, because the cursor reads from the
	 * helper's database.
	 */
	public void close() {
		if (mCursor != null) {
			mCursor.deactivate();
			mCursor.close();
			mCursor = null;
		}
		mHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when uid is null or empty, when insert fails, or when any step
	 * throws (a datetime shorter than ten characters, an unparsable date, an encryption error).
	 */
	public long insertStudy(StudyInfo info) {
		long rtn = -1;
		try{

		if (info.uid != null && info.uid.length() != 0) {
			CorePACSManager core = CorePACSManager.getInstance();
			// Only the first ten characters, the date part, feed the DATE column; the full
			// datetime is still stored encrypted below.
			String datatime = info.datetime.substring(0, 10);
			SimpleDateFormat inFormat = null;


			// Uses the server's configured date format when CorePACSManager has one, otherwise
			// yyyy-MM-dd. For example, with a yyyy/MM/dd server format the prefix is parsed as
			// year/month/day and reformatted below with dashes.
			if(core != null && core.getServerStoredInfo() != null) {
				inFormat = core.getServerStoredInfo().dateFormat;
			} else {
				inFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			Date KoreanDate = inFormat.parse(datatime.toString());
			String changDate = inFormat.format(KoreanDate);
			// Re-formats the parsed date as yyyy-MM-dd whatever the input format was, so every
			// stored DATE sorts correctly as text.
			inFormat = new SimpleDateFormat("yyyy-MM-dd");
			datatime = inFormat.format(KoreanDate);
			ContentValues values = new ContentValues();
			values.put(UID, SimpleCrypto.encrypt(CRYPTO_KEY, info.uid));
			values.put(ACCESSNO, SimpleCrypto.encrypt(CRYPTO_KEY, info.accessno));
			values.put(DATETIME, SimpleCrypto.encrypt(CRYPTO_KEY, info.datetime));
			// Modality and the counts go in unencrypted, unlike the text fields around them;
			// searchStudyList matches modality with a plain LIKE.
			values.put(MODALITY, info.modalities);
			values.put(BODYPARTS, SimpleCrypto.encrypt(CRYPTO_KEY, info.bodyparts));
			values.put(SERIESCNT, info.seriescnt);
			values.put(INSTCNT, info.instcnt);
			values.put(PTNAME, SimpleCrypto.encrypt(CRYPTO_KEY, info.ptname));
			values.put(PTID, SimpleCrypto.encrypt(CRYPTO_KEY, info.ptid));
			values.put(DESC, SimpleCrypto.encrypt(CRYPTO_KEY, info.desc));
			values.put(STUDY_KEY, SimpleCrypto.encrypt(CRYPTO_KEY, info.study_key));
			// _hasreport is a TEXT column, so the flag is written as the string "1" or "0".
			if(info.hasreport){
				values.put(HASREPORT, "1");
			}else{
				values.put(HASREPORT, "0");
			}
			values.put(SEX, SimpleCrypto.encrypt(CRYPTO_KEY, info.sex));
			values.put(AGE, SimpleCrypto.encrypt(CRYPTO_KEY, info.age));
			values.put(THUMBNAAILUID, SimpleCrypto.encrypt(CRYPTO_KEY, info.thumbnailUid));
			values.put(SUCCESSCNT, info.successCnt);
			values.put(STUDY_COMMENTS, SimpleCrypto.encrypt(CRYPTO_KEY, info.study_comments));
			// DATE is the only plaintext date and backs the range filter in searchStudyList.
			values.put(DATE, datatime);
     		if(info.hasStudyComments){
     			values.put(HASSTUDYCOMMENTS, 1);
     		}else{
     			values.put(HASSTUDYCOMMENTS, 0);
     		}
			rtn = mDb.insert(MYFOLDER_STUDY_TABLE_NAME, null, values);
		}
		}catch(Exception e){
			e.getStackTrace();
		}
		return rtn;
	}
	public SQLiteDatabase getDb() {
		return mDb;
	}

	/**
	 * The returned cursor is also kept in mCursor and closed by close(), so callers should not
	 * expect it to stay valid after that.
	 */
	public Cursor selectAllStudy() {
		mCursor = mDb.query(MYFOLDER_STUDY_TABLE_NAME, PROJECTION, null, null, null, null, null);
		return mCursor;
	}

	/**
	 * Returns null if encrypting the uid throws. The caller must close the cursor, because the
	 * local variable shadows the field close() releases.
	 */
	public Cursor selectStudy(String uid) {
		Cursor mCursor = null;
		try {
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, uid);
			mCursor = mDb.query(MYFOLDER_STUDY_TABLE_NAME, PROJECTION, UID + "=?", new String[] { selectData },null, null, null);
		}catch(Exception e){
			e.getStackTrace();	
		}
		return mCursor;
	}

	/**
	 * Takes the first row of a query with no ordering clause and returns its decrypted uid, or
	 * null on an empty table or on any error.
	 */
	public String oldestStudyUid(){
		String uid = null;
		try {
			Cursor mCursor = null; 
			String[] projection = {"uid"};
			// The trailing null is the limit argument; no limit or ordering is applied.
			mCursor = mDb.query(MYFOLDER_STUDY_TABLE_NAME, projection, null, null, null, null, null, null);
			if(mCursor.moveToFirst()){
				uid = mCursor.getString(0);
				uid = SimpleCrypto.decrypt(CRYPTO_KEY, uid);
			}
			mCursor.close();

		} catch (Exception e) {
			Util.HLog("error", "jdoe oldestStudyUid uid : " + e);
			uid = null;
		} 
		return uid;
	}

	/**
	 * Builds an inner query with the date and patient filters, wraps it as a subquery, and applies
	 * the modality OR group outside it, so the OR terms never mix with the inner AND terms.
	 */
	public Cursor searchStudyList(String ptName, String ptID, String Modality, String Bodyparts, String startDate ,String endDate) {
		Cursor ret = null;
		String sql_header = "select * from (";
		String sql_footer = ")";
		String tableName = MYFOLDER_STUDY_TABLE_NAME;
		String sql = null;
		StringBuffer sbuffer = null;
		// values bound to the '?' placeholders, in query order
		ArrayList<String> args = new ArrayList<String>();

		// Becomes "and" as soon as one clause is in place, so the next clause joins with AND
		// rather than starting a second WHERE.
		String connector = "where";

		// Both bounds are compared as text against yyyy-MM-dd dates, so the caller should pass
		// them in that same form for the comparison to follow date order.
		if (startDate != null && startDate.length() >= 0
				&& endDate != null && endDate.length() >= 0) {
			connector = "and";
			sql = String.format("select * from %s where %s >= ? AND  %s <= ? ", tableName, DATE, DATE);
			args.add(startDate);
			args.add(endDate);
		} else {
			sql = String.format("select * from %s ", tableName);
		}

		sbuffer = new StringBuffer(sql);
		// Each patient filter encrypts its value with the same key first, because the columns hold
		// encrypted text.
		if (ptName != null && ptName.length() > 0) {
			try {
				String encrypted = SimpleCrypto.encrypt(CRYPTO_KEY, ptName);
				sbuffer.append(String.format("%s %s like ? ", connector, PTNAME));
				args.add("%" + encrypted + "%");
				connector = "and";
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		if (ptID != null && ptID.length() > 0) {
			try {
				String encrypted = SimpleCrypto.encrypt(CRYPTO_KEY, ptID);
				sbuffer.append(String.format("%s %s like ? ", connector, PTID));
				args.add(encrypted);
				connector = "and";
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		if (Bodyparts != null && Bodyparts.length() > 0) {
			try {
				String encrypted = SimpleCrypto.encrypt(CRYPTO_KEY, Bodyparts);
				sbuffer.append(String.format("%s %s like ? ", connector, BODYPARTS));
				args.add("%" + encrypted + "%");
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		// Inner placeholders come before the outer modality placeholders, which matches the order
		// values were added to args.
		StringBuffer sbuffer2 = new StringBuffer(sql_header + sbuffer + sql_footer);

		// Splits on a single backslash. For example, "CT\MR" gives ["CT","MR"] and produces
		// "modalities like ? OR modalities like ?" with arguments %CT% and %MR%. "ALL" skips the
		// filter.
		if(Modality != null && Modality.length() > 0 && !Modality.equals("ALL")){
			String[] str = Modality.split("\\\\");
			try {
				sbuffer2.append(" where ");
				// Every element except the last is ORed in, and empty elements are skipped. The
				// last element is always appended without a trailing OR, so the clause stays well
				// formed.
				for (int i = 0; i < str.length - 1; i++) {
					if(!str[i].equals("") && str[i].length() != 0){
						sbuffer2.append(String.format("%s like ? OR ", MODALITY));
						args.add("%" + str[i] + "%");
					}
				}
				String last = str[str.length-1];
				sbuffer2.append(String.format("%s like ? ", MODALITY));
				args.add("%" + last + "%");
				

			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		
		Util.HLog("info", "jdoe sql : " + sbuffer2);
		// rawQuery binds args in order to the ? marks; the returned cursor must be closed by the
		// caller.
		ret = mDb.rawQuery(sbuffer2.toString(), args.toArray(new String[0]));
		
		return ret;
	}

	/**
	 * True when any row has the encrypted uid; false when none does or when encryption or the
	 * query throws.
	 */
	public boolean hasStudy(String uid) {
		boolean ret = false;
		try {
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, uid);
			String[] projection = new String[] { UID };
			Cursor cursor = mDb.query(MYFOLDER_STUDY_TABLE_NAME, projection, UID + "=?", new String[] { selectData },null, null, null);
			
			if (cursor.moveToNext())
				ret = true;
			else
				ret = false;

			cursor.close();
		}catch(Exception e){
			e.getStackTrace();
		}
		return ret;
	}
	/**
	 * Returns 0 both when no row matches and on error, so a zero count does not by itself show
	 * that the study exists.
	 */
	public int getSuccessCnt(String uid) {

		int successCnt = 0;
		try {
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, uid);
			String[] projection = new String[] { SUCCESSCNT };
			Cursor cursor = mDb.query(MYFOLDER_STUDY_TABLE_NAME, projection,UID + "=?",new String[] { selectData }, null, null, null);
			if (cursor.moveToNext()) {
				successCnt = cursor.getInt(0);
			}
			cursor.close();
		}catch(Exception e){
			e.getStackTrace();
		}
		return successCnt;
	}

	public int getInstCnt(String uid) {

		int instCnt = 0;
		try {
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, uid);
			String[] projection = new String[] { INSTCNT };
			Cursor cursor = mDb.query(MYFOLDER_STUDY_TABLE_NAME, projection,UID + "=?",new String[] { selectData }, null, null, null);
			if (cursor.moveToNext()) {
				instCnt = cursor.getInt(0);
			}
			cursor.close();
		}catch(Exception e){
			e.getStackTrace();
		}
		return instCnt;
	}

	/**
	 * True only when at least one row with that uid was changed; false when none matched or when a
	 * step threw.
	 */
	public boolean updateSuccessCnt(String uid,int successCnt){
		boolean ret = false;
		try {
			ContentValues values = new ContentValues();
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, uid);
			values.put(SUCCESSCNT, successCnt) ;
			ret = mDb.update(MYFOLDER_STUDY_TABLE_NAME, values, UID + "=?", new String[] { selectData }) > 0;
		}catch(Exception e){
			e.getStackTrace();
		}
		return ret;
	}

	/**
	 * Rewrites every column except DATE, so the date set at insert time is kept. Returns true only
	 * when a row matched the encrypted uid.
	 */
	public boolean updateStudyInfo(StudyInfo info) {
		boolean ret = false;
		try {
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, info.uid);	
			ContentValues values = new ContentValues();
			
			values.put(UID, SimpleCrypto.encrypt(CRYPTO_KEY, info.uid));
			values.put(ACCESSNO, SimpleCrypto.encrypt(CRYPTO_KEY, info.accessno));
			values.put(DATETIME, SimpleCrypto.encrypt(CRYPTO_KEY, info.datetime));
			values.put(MODALITY, info.modalities);
			values.put(BODYPARTS, SimpleCrypto.encrypt(CRYPTO_KEY, info.bodyparts));
			values.put(SERIESCNT, info.seriescnt);
			values.put(INSTCNT, info.instcnt);
			values.put(PTNAME, SimpleCrypto.encrypt(CRYPTO_KEY, info.ptname));
			values.put(PTID, SimpleCrypto.encrypt(CRYPTO_KEY, info.ptid));
			values.put(DESC, SimpleCrypto.encrypt(CRYPTO_KEY, info.desc));
			values.put(STUDY_KEY, SimpleCrypto.encrypt(CRYPTO_KEY, info.study_key));
			if(info.hasreport){
				values.put(HASREPORT, "1");
			}else{
				values.put(HASREPORT, "0");
			}
			values.put(SEX, SimpleCrypto.encrypt(CRYPTO_KEY, info.sex));
			values.put(AGE, SimpleCrypto.encrypt(CRYPTO_KEY, info.age));
			values.put(THUMBNAAILUID, SimpleCrypto.encrypt(CRYPTO_KEY, info.thumbnailUid));
			values.put(SUCCESSCNT, info.successCnt);
			values.put(STUDY_COMMENTS, SimpleCrypto.encrypt(CRYPTO_KEY, info.study_comments));
			// Stored as a plain integer, as in insertStudy, because StudyInfo reads it with getInt.
			if(info.hasStudyComments){
     			values.put(HASSTUDYCOMMENTS, 1);
     		}else{
     			values.put(HASSTUDYCOMMENTS, 0);
     		}
			ret = mDb.update(MYFOLDER_STUDY_TABLE_NAME, values, UID+"= '"+selectData+"'", null) > 0;

		} catch (Exception e) {
			Util.HLog("error", "jdoe " + e);
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns false on an empty table as well as when nothing could be deleted.
	 */
	public boolean deleteAllStudy() {
		int ret =  mDb.delete(MYFOLDER_STUDY_TABLE_NAME, null, null);
		return ret > 0; 
	}

	/**
	 * Unlike the other lookups, this passes exceptions on to the caller instead of hiding them.
	 */
	public boolean deleteStudy(String uid) throws Exception {
		try {
			String selectData = SimpleCrypto.encrypt(CRYPTO_KEY, uid);	
			return mDb.delete(MYFOLDER_STUDY_TABLE_NAME, UID+"= '"+selectData+"'", null) > 0;
		} catch (Exception e) {
			throw e;
		}

	}
	
	/**
	 * Reads from the cursor's current position onward and leaves it open; a fresh cursor starts
	 * before the first row, so every row is read.
	 */
	public ArrayList<StudyInfo> myFolderCursorToList(Cursor c) {

		ArrayList<StudyInfo> mylist = new ArrayList<StudyInfo>();

		while (c.moveToNext()) {

			try{
			// A row the StudyInfo constructor rejects is logged and left out, so the list may be
			// shorter than the cursor's row count.
			StudyInfo info = new StudyInfo(c,true);
			mylist.add(info);
			}catch(Exception e){
				e.getStackTrace();
				Util.HLog("error", "" + e);
			}
		}

		return mylist;
	}

	/**
	 * Creates the table under version 2; a different stored version triggers onUpgrade.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Dropping first makes creation succeed even if a table with this name is already
			// present.
			db.execSQL("DROP TABLE IF EXISTS " + MYFOLDER_STUDY_TABLE_NAME);
			db.execSQL("CREATE TABLE " + MYFOLDER_STUDY_TABLE_NAME + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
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
					+ HASREPORT + " TEXT,"
					+ SEX + " TEXT,"
					+ AGE + " TEXT,"
					+ THUMBNAAILUID	+ " TEXT, "
					+ STUDY_KEY	+ " TEXT,"
					+ HASSTUDYCOMMENTS + " INTEGER,"
					+ STUDY_COMMENTS + " TEXT,"
					+ SUCCESSCNT + " INTEGER, "
					+ DATE	+ " TEXT"		
					+ ");");
		}

		/**
		 * Any version change drops the table and recreates it, so every stored study is lost
		 * rather than migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + MYFOLDER_STUDY_TABLE_NAME);
			onCreate(db);
		}
	}
}
