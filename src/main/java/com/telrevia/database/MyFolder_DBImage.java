/*
 * Stores and looks up image metadata rows in one local SQLite table, encrypting most text values
 * with SimpleCrypto under DB_KEY before they are written or matched. Callers get the shared object
 * through createInstance, which builds a fresh instance and opens the database for writing;
 * getInstance then returns it, and deleteInstance closes it and clears it. Insert and update build
 * the same ContentValues from an ImageInfo, while each lookup encrypts its search key the same way
 * so it can compare against stored ciphertext. Query cursors are turned into ImageInfo objects by
 * myFolderCursorToList, and the nested helper drops and rebuilds the table on creation and on
 * every upgrade.
 */
package com.telrevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.ImageInfo;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class MyFolder_DBImage {

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table, so
     * every stored row is lost.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "myFoler_Image.db";
    private static final String TABLE_NAME = "MyTolder_Image_TABLE";
    private static final String _ID = "_id";
    private static final String SERIESUID = "seriesUid";
    private static final String UID = "uid";
    private static final String IMAGENO = "imageno";
    private static final String WINDOWCENTER = "windowcenter";
    private static final String WINDOWWIDTH = "windowwidth";
    private static final String PIXELSPACING = "pixelspacing";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String FRAMECNT = "framecnt";
    private static final String RESCALESLOPE = "rescaleslope";
    private static final String RESCALEINTERCEPT = "rescaleintercept";
    private static final String BITSALLOCATED = "bitsallocated";
    private static final String BITSSTORED = "bitsstored";
    private static final String PHOTOMETRICINTERPRETATION = "photometricinterpretation";
    private static final String DICOMFILEPATH = "dicomfilepath";
    private static final String PIXELREPRESENTATION = "pixelRepresentation";
    private static final String REGIONCALIBRATION = "regionCalibration";
    private static final String STUDYUID = "studyUid";
    private static final String CONTENT_TYPE = "contentType";
    private static final String VIEDO_INFO = "video_info";
    private static final String IMAGER_PIXEL_SPACING = "imager_pixel_spacing";
    private static final String DISTANCE_SOURCE_TO_DETECTOR = "distanceSourceToDetector";
    private static final String DISTANCE_SOURCE_TO_PATIENT = "distanceSourceToPatient";
    private static final String ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR = "estimatedRadiographicMagnificationFactor";
    private static final String PIXEL_ASPEXT_RATIO = "pixelAspectRatio";
    private static final String MANUFACTURER = "manufacturer";

    // 컬럼 값 암호화에 쓰는 키
    public static final String DB_KEY = "DB_ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * Projection for selectImageInfoSeriesUID, so the cursors it returns, and that callers may
     * pass to myFolderCursorToList, carry every column in this order.
     */
    private static String[] TABLE = new String[] {
        _ID, SERIESUID, UID, IMAGENO, WINDOWCENTER, WINDOWWIDTH,
        PIXELSPACING, WIDTH, HEIGHT, FRAMECNT, RESCALESLOPE, RESCALEINTERCEPT,
        BITSALLOCATED, BITSSTORED, PHOTOMETRICINTERPRETATION, DICOMFILEPATH,
        PIXELREPRESENTATION, REGIONCALIBRATION, STUDYUID, CONTENT_TYPE, 
        VIEDO_INFO, IMAGER_PIXEL_SPACING, DISTANCE_SOURCE_TO_DETECTOR, DISTANCE_SOURCE_TO_PATIENT, 
        ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR, PIXEL_ASPEXT_RATIO, MANUFACTURER
    };

    private String TAG = "MyFolder_DBImage";

    // Context, System
    private Context _context;
    /**
     * Set only by createInstance; getInstance returns null before the first createInstance call or
     * after deleteInstance.
     */
    private static MyFolder_DBImage singleton;
    /**
     * Both helper and db are replaced on each readOpen or writeOpen call, and every query method
     * below uses db directly, so one of those open methods must run first.
     */
    private DbSearchImageHelper helper;
    private SQLiteDatabase db;

    // Cursor
    private Cursor cursor;

    // 생성자
    public MyFolder_DBImage(Context context) {
        _context = context;
    }

    // Singleton
    public static MyFolder_DBImage createInstance(Context context) {
        // Any earlier instance is dropped here and a new one is opened for writing, so callers
        // holding the old reference keep a separate helper and database handle.
        if(singleton != null){
            singleton = null;
        }
        singleton = new MyFolder_DBImage(context);
        singleton.writeOpen();
        return singleton;
    }

    public static MyFolder_DBImage getInstance() {
        return singleton;
    }

    public static void deleteInstance() {
        // Calls close on the current instance directly, so createInstance must have run before
        // this.
        singleton.close();
        singleton = null;
    }


    /**
     * Shares helper and db with writeOpen; whichever ran last decides which handle close will
     * release.
     */
    public void readOpen() throws SQLException {
        helper = new DbSearchImageHelper(_context);
        db = helper.getReadableDatabase();
    }

    public void writeOpen() throws SQLException {
        helper = new DbSearchImageHelper(_context);
        db = helper.getWritableDatabase();
    }

    /**
     * Releases the cursor field if it was set, then closes the helper, which closes the database
     * it opened; db keeps its reference, so readOpen or writeOpen must run again before any query.
     */
    public void close() {
        if (cursor != null){
            cursor.deactivate();
            cursor.close();
            cursor = null;
        }
        helper.close();
    }

    public SQLiteDatabase getDb() {
        return db;
    }


    /**
     * db Image에 저장하는 함수
     * @param info
     * @param seriesUid
     * @param studyUid
     * @return 리턴값은 발생한 row ID값.
     * @throws Exception
     */
    public long insertImageInfo(ImageInfo info, String seriesUid, String studyUid) throws Exception{

        // Text fields go in encrypted, while the numeric fields (window, size, frame count,
        // rescale, bit depths, pixel representation and content type) are stored as they are.
        ContentValues val = new ContentValues();
        val.put(SERIESUID, SimpleCrypto.encrypt(DB_KEY, seriesUid));
        val.put(STUDYUID, SimpleCrypto.encrypt(DB_KEY, studyUid));
        val.put(UID, SimpleCrypto.encrypt(DB_KEY, info.uid));
        val.put(IMAGENO, SimpleCrypto.encrypt(DB_KEY, info.imageno));
        val.put(WINDOWCENTER, info.windowcenter);
        val.put(WINDOWWIDTH, info.windowwidth);
        val.put(PIXELSPACING, SimpleCrypto.encrypt(DB_KEY, info.pixelspacing));
        val.put(WIDTH, info.width);
        val.put(HEIGHT, info.height);
        val.put(FRAMECNT, info.framecnt);
        val.put(RESCALESLOPE, info.rescaleslope);
        val.put(RESCALEINTERCEPT, info.rescaleintercept);
        val.put(BITSALLOCATED, info.bitsallocated);
        val.put(BITSSTORED, info.bitsstored);
        val.put(PHOTOMETRICINTERPRETATION, SimpleCrypto.encrypt(DB_KEY, info.photometricinterpretation));
        val.put(DICOMFILEPATH, SimpleCrypto.encrypt(DB_KEY, info.dicomfilepath));
        val.put(PIXELREPRESENTATION, info.pixelRepresentation);
        val.put(REGIONCALIBRATION, SimpleCrypto.encrypt(DB_KEY, info.regionCalibration));
        val.put(CONTENT_TYPE, info.contentType);

        val.put(VIEDO_INFO, SimpleCrypto.encrypt(DB_KEY, info.video_info));
        val.put(IMAGER_PIXEL_SPACING, SimpleCrypto.encrypt(DB_KEY, info.imager_pixel_spacing));
        val.put(DISTANCE_SOURCE_TO_DETECTOR, SimpleCrypto.encrypt(DB_KEY, info.distanceSourceToDetector));
        val.put(DISTANCE_SOURCE_TO_PATIENT, SimpleCrypto.encrypt(DB_KEY, info.distanceSourceToPatient));
        val.put(ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR, SimpleCrypto.encrypt(DB_KEY, info.estimatedRadiographicMagnificationFactor));
        val.put(PIXEL_ASPEXT_RATIO, SimpleCrypto.encrypt(DB_KEY, info.pixelAspectRatio));
        val.put(MANUFACTURER, SimpleCrypto.encrypt(DB_KEY, info.manufacturer));

        // insertOrThrow raises SQLException when a constraint such as NOT NULL fails, where insert
        // would return -1 instead.
        return db.insertOrThrow(TABLE_NAME, null, val);
    }

    /**
     * 이미지 seriesUID를 이용하여 찾기. 
     * @param UID
     * @return
     * @throws Exception 
     */
    public Cursor selectImageInfoSeriesUID(String UID) throws Exception {
        // The column holds ciphertext, so the plain UID would never match; lookups only find rows
        // if encrypting the same input gives the same output each time.
        String encrypted = SimpleCrypto.encrypt(DB_KEY, UID);

        // The caller owns this cursor and must close it; myFolderCursorToList reads it but does
        // not close it.
        Cursor myFolderList = db.query(TABLE_NAME, TABLE, SERIESUID + " = ?", new String[]{ encrypted }, null, null, null);

        return myFolderList;
    }


    /**
     * Image 정보 업데이트.
     * @param info
     * @param seriesUid
     * @param studyUid
     * @return
     * @throws Exception 
     */
    public boolean updateImageInfo(ImageInfo info, String seriesUid, String studyUid) throws Exception {
        ContentValues val = new ContentValues();
        // The encrypted image uid is the WHERE key, and UID is not unique in the schema, so every
        // row with that uid is overwritten, including its series and study values.
        String encrypted = SimpleCrypto.encrypt(DB_KEY, info.uid);

        val.put(STUDYUID, SimpleCrypto.encrypt(DB_KEY, studyUid));
        val.put(SERIESUID, SimpleCrypto.encrypt(DB_KEY, seriesUid));
        val.put(UID, SimpleCrypto.encrypt(DB_KEY, info.uid));
        val.put(IMAGENO, SimpleCrypto.encrypt(DB_KEY, info.imageno));
        val.put(WINDOWCENTER, info.windowcenter);
        val.put(WINDOWWIDTH, info.windowwidth);
        val.put(PIXELSPACING, SimpleCrypto.encrypt(DB_KEY, info.pixelspacing));
        val.put(WIDTH, info.width);
        val.put(HEIGHT, info.height);
        val.put(FRAMECNT, info.framecnt);
        val.put(RESCALESLOPE, info.rescaleslope);
        val.put(RESCALEINTERCEPT, info.rescaleintercept);
        val.put(BITSALLOCATED, info.bitsallocated);
        val.put(BITSSTORED, info.bitsstored);
        val.put(PHOTOMETRICINTERPRETATION, SimpleCrypto.encrypt(DB_KEY, info.photometricinterpretation));
        val.put(DICOMFILEPATH, SimpleCrypto.encrypt(DB_KEY, info.dicomfilepath));
        val.put(PIXELREPRESENTATION, info.pixelRepresentation);
        val.put(REGIONCALIBRATION, SimpleCrypto.encrypt(DB_KEY, info.regionCalibration));
        val.put(CONTENT_TYPE, info.contentType);
        
        val.put(VIEDO_INFO, SimpleCrypto.encrypt(DB_KEY, info.video_info));
        val.put(IMAGER_PIXEL_SPACING, SimpleCrypto.encrypt(DB_KEY, info.imager_pixel_spacing));
        val.put(DISTANCE_SOURCE_TO_DETECTOR, SimpleCrypto.encrypt(DB_KEY, info.distanceSourceToDetector));
        val.put(DISTANCE_SOURCE_TO_PATIENT, SimpleCrypto.encrypt(DB_KEY, info.distanceSourceToPatient));
        val.put(ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR, SimpleCrypto.encrypt(DB_KEY, info.estimatedRadiographicMagnificationFactor));
        val.put(PIXEL_ASPEXT_RATIO, SimpleCrypto.encrypt(DB_KEY, info.pixelAspectRatio));
        val.put(MANUFACTURER, SimpleCrypto.encrypt(DB_KEY, info.manufacturer));

        // True when at least one row changed; no row is inserted when none match, so callers must
        // use insertImageInfo for new images.
        return db.update(TABLE_NAME, val, UID + "= ?", new String[]{ encrypted }) > 0;
    }


    /**
     * Image 정보 존재유무
     * @param uid
     * @return
     */
    public boolean hasImage(String uid) {
        // Any exception, from encryption or from the database, makes this return false, so an
        // error looks the same as a missing image.
        try {
            String encrypted = SimpleCrypto.encrypt(DB_KEY, uid);

            Cursor c = db.query(TABLE_NAME, new String[]{UID},
                    UID + "=?", new String[]{encrypted}, null, null, null);

            boolean result = false;
            // A fresh cursor sits before the first row, so moveToNext succeeds exactly when at
            // least one row matched.
            if (c.moveToNext()) {
                result = true;
            }
            c.close();

            return result;

        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }
    
    
    /**
     * Image 정보 존재유무 (series 포함)
     * @param seriesUid
     * @param imageuid
     * @return
     */
    public boolean hasImageEx(String seriesUid, String imageuid) {
        // Both the image uid and the series uid must match, so the same image uid stored under
        // another series reports false.
        try {
        	
        	String encryptimageuid = SimpleCrypto.encrypt(DB_KEY, imageuid);
        	String encryptseriesUid = SimpleCrypto.encrypt(DB_KEY, seriesUid);
        	
            Cursor c = db.query(TABLE_NAME, new String[]{UID},
                    UID + "=? AND "+SERIESUID+"=?", new String[]{encryptimageuid, encryptseriesUid}, null, null, null);

            boolean result = false;
            if (c.moveToFirst()) {
                result = true;
            }
            c.close();
            // These logs write the plain series and image uids, not the encrypted forms used in
            // the query.
            Util.HLog("info", "mlee hasImageEx seriesUid = "+seriesUid+"imageuid : "+ imageuid);
            Util.HLog("info", "mlee hasImageEx result = "+result);
            return result;

        } catch (Exception e) {
        	Util.HLog("error", "hasImageEx"+e);
            e.getStackTrace();
            return false;
        }
    }


    /**
     * Table의 모든 리스트 삭제.
     * @return
     */
    public boolean deleteAll() {
        // Returns false when the table was already empty, even though the delete itself succeeded.
        return db.delete(TABLE_NAME, null , null) > 0;
    }


    /**
     * 개별 Study에 따라서 삭제.
     * @param uid
     * @return
     * @throws Exception 
     */
    public boolean deleteImageByStudyUid(String uid) throws Exception{
        // Removes every image row of that study across all its series; false when no row matched.
        String encrypted = SimpleCrypto.encrypt(DB_KEY, uid);
        return db.delete(TABLE_NAME, STUDYUID + "= ?", new String[]{ encrypted }) > 0;
    }



    /**
     * Image 커서를 리스트로.
     * @param c
     * @return
     */
    public ArrayList<ImageInfo> myFolderCursorToList(Cursor c) {
        // Iteration starts from the cursor's current position: a fresh cursor at -1 yields every
        // row, but one already moved forward yields only the rows after it.
        ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();

        while (c.moveToNext()) {
            // A row whose ImageInfo constructor throws is logged and skipped, so the list can be
            // shorter than the cursor's row count.
            try {
                ImageInfo info = new ImageInfo(c, true);
                list.add(info);
            } catch (Exception e) {
                e.getStackTrace();
                Util.HLog("error", ""+e);
            }
        }
        return list;
    }



    // DB Helper
    private class DbSearchImageHelper extends SQLiteOpenHelper {

        public DbSearchImageHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Dropping first lets onUpgrade reuse onCreate after its own drop; on a brand new file
            // the drop does nothing.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            // Encrypted values are kept in TEXT columns, and AUTOINCREMENT keeps _id values from
            // being reused after deletes; seriesUid, uid and studyUid are NOT NULL, so
            // insertImageInfo throws if any of them ends up null.
            db.execSQL("CREATE TABLE " + TABLE_NAME
                    + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", " + SERIESUID + " TEXT NOT NULL"
                    + ", " + UID + " TEXT NOT NULL"
                    + ", " + IMAGENO + " TEXT"
                    + ", " + WINDOWCENTER + " INTEGER"
                    + ", " + WINDOWWIDTH + " INTEGER"
                    + ", " + PIXELSPACING + " TEXT"
                    + ", " + WIDTH + " INTEGER"
                    + ", " + HEIGHT + " INTEGER"
                    + ", " + FRAMECNT + " INTEGER"
                    + ", " + RESCALESLOPE + " FLOAT"
                    + ", " + RESCALEINTERCEPT + " FLOAT"
                    + ", " + BITSALLOCATED + " FLOAT"
                    + ", " + BITSSTORED +     " INTEGER"
                    + ", " + PHOTOMETRICINTERPRETATION + " TEXT"
                    + ", " + DICOMFILEPATH + " TEXT"
                    + ", " + PIXELREPRESENTATION + " TEXT"
                    + ", " + REGIONCALIBRATION + " TEXT"
                    + ", " + STUDYUID + " TEXT NOT NULL"
                    + ", " + CONTENT_TYPE + " INTEGER"

                    + ", " + VIEDO_INFO + " TEXT"
                    + ", " + IMAGER_PIXEL_SPACING + " TEXT"
                    + ", " + DISTANCE_SOURCE_TO_DETECTOR + " TEXT"
                    + ", " + DISTANCE_SOURCE_TO_PATIENT + " TEXT"
                    + ", " +ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR + " TEXT"

                    + ", " + PIXEL_ASPEXT_RATIO + " TEXT"
                    + ", " + MANUFACTURER + " TEXT"

                    + " );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignores oldVersion and newVersion: for example, moving from version 6 to 7 discards
            // every row instead of migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
