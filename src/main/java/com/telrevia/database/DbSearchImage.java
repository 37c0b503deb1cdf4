/*
 * Caches per-image display and geometry metadata in a SQLite table keyed by a server uid, so an
 * image list can be stored once and read back as a cursor. Callers open the database with readOpen
 * or writeOpen, each of which builds a fresh helper. They then insert ImageInfo rows, query them
 * by server uid or delete them all, and finally call close. The table and the projection list the
 * same columns in the same order, so cursor indexes follow the TABLE array.
 */
package com.telrevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevia.data.ImageInfo;

public class DbSearchImage {

	private String TAG = "DbSearchImage";
	private static final String DATABASE_NAME = "searchimage.db";
	/**
	 * Raising this number rebuilds the table on the next open.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String TABLE_NAME = "searchimage";

	private static final String _ID = "_id";
	private static final String SERVERUID = "serveruid";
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
	private static final String CONTENT_TYPE = "contentType";
	private static final String VIEDO_INFO = "video_info";
	private static final String IMAGER_PIXEL_SPACING = "imager_pixel_spacing";
	private static final String DISTANCE_SOURCE_TO_DETECTOR = "distanceSourceToDetector";
	private static final String DISTANCE_SOURCE_TO_PATIENT = "distanceSourceToPatient";
	private static final String ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR = "estimatedRadiographicMagnificationFactor";
	private static final String PIXEL_ASPEXT_RATIO = "pixelAspectRatio";
	private static final String MANUFACTURER = "manufacturer";
	
	
	/**
	 * Order matters: cursors from selectImageInfoSeriesUID expose columns at these positions; for
	 * example, index 2 is uid and index 15 is dicomfilepath.
	 */
	private static String[] TABLE = { _ID, SERVERUID, UID, IMAGENO,
			WINDOWCENTER, WINDOWWIDTH, PIXELSPACING, WIDTH, HEIGHT, FRAMECNT,
			RESCALESLOPE, RESCALEINTERCEPT, BITSALLOCATED, BITSSTORED,
			PHOTOMETRICINTERPRETATION, DICOMFILEPATH, PIXELREPRESENTATION,
			REGIONCALIBRATION, CONTENT_TYPE, VIEDO_INFO, IMAGER_PIXEL_SPACING,
			DISTANCE_SOURCE_TO_DETECTOR, DISTANCE_SOURCE_TO_PATIENT,
			ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR, PIXEL_ASPEXT_RATIO,
			MANUFACTURER };
	private Context _context;
	private SQLiteDatabase db;
	private DbSearchImageHelper helper;
	private Cursor cursor;

	public DbSearchImage(Context ctx) {
		this._context = ctx;
	}

	/**
	 * Each open creates a new helper, and every other method uses the db field it sets, so one of
	 * the open methods must run first.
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
	 * Closes the helper and with it the database handle opened through it.
	 */
	public void close() {
		if (cursor != null) {
			cursor.deactivate();
			cursor.close();
			cursor = null;
		}
		helper.close();
	}	

	/**
	 * Copies each ImageInfo field into the column of the same meaning and returns the new row id.
	 * serverUID and imageInfo.uid fill NOT NULL columns, so a null in either makes insertOrThrow
	 * throw; other insert failures also surface as SQLException.
	 */
	public long insertImageInfo(ImageInfo imageInfo, String serverUID) {
		ContentValues arg = new ContentValues();
		arg.put(SERVERUID, serverUID);
		arg.put(UID, imageInfo.uid);

		arg.put(IMAGENO, imageInfo.imageno);
		arg.put(WINDOWCENTER, imageInfo.windowcenter);
		arg.put(WINDOWWIDTH, imageInfo.windowwidth);
		arg.put(PIXELSPACING, imageInfo.pixelspacing);
		arg.put(WIDTH, imageInfo.width);
		arg.put(HEIGHT, imageInfo.height);
		arg.put(FRAMECNT, imageInfo.framecnt);

		arg.put(RESCALESLOPE, imageInfo.rescaleslope);
		arg.put(RESCALEINTERCEPT, imageInfo.rescaleintercept);
		arg.put(BITSALLOCATED, imageInfo.bitsallocated);
		arg.put(BITSSTORED, imageInfo.bitsstored);
		arg.put(PHOTOMETRICINTERPRETATION, imageInfo.photometricinterpretation);

		arg.put(DICOMFILEPATH, imageInfo.dicomfilepath);

		arg.put(PIXELREPRESENTATION, imageInfo.pixelRepresentation);
		arg.put(REGIONCALIBRATION, imageInfo.regionCalibration);
		arg.put(CONTENT_TYPE, imageInfo.contentType);
		arg.put(VIEDO_INFO, imageInfo.video_info);
		arg.put(IMAGER_PIXEL_SPACING, imageInfo.imager_pixel_spacing);
		arg.put(DISTANCE_SOURCE_TO_DETECTOR, imageInfo.distanceSourceToDetector);
		arg.put(DISTANCE_SOURCE_TO_PATIENT, imageInfo.distanceSourceToPatient);
		arg.put(ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR,
				imageInfo.estimatedRadiographicMagnificationFactor);
		arg.put(PIXEL_ASPEXT_RATIO, imageInfo.pixelAspectRatio);
		arg.put(MANUFACTURER, imageInfo.manufacturer);
		
		return db.insertOrThrow(TABLE_NAME, null, arg);
	}

	public SQLiteDatabase getDb() {
		return db;
	}
	
	/**
	 * Returns every row whose serveruid column equals the argument, with columns in TABLE order.
	 * The caller owns the cursor and must close it; when nothing matches, the result is an empty
	 * cursor, not null.
	 */
	public Cursor selectImageInfoSeriesUID(String serverUID) throws SQLException {
		Cursor cr = null;
		
		cr = db.query(TABLE_NAME, TABLE, SERVERUID + " = ?", new String[] { serverUID }, null, null, null);
		
		return cr;
	}
	
	/**
	 * Returns true only when at least one row was removed.
	 */
	public boolean deleteAll() {
		return db.delete(TABLE_NAME, null, null) > 0;
	}

	private class DbSearchImageHelper extends SQLiteOpenHelper {

		public DbSearchImageHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dropping any old table first lets this method also rebuild the schema when called
			// from onUpgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			// Declared types act as SQLite affinities: INTEGER and FLOAT columns store
			// numeric-looking values as numbers, while TEXT columns such as imageno and the
			// spacing fields keep strings.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + _ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SERVERUID
					+ " TEXT NOT NULL, " + UID + " TEXT NOT NULL, " + IMAGENO
					+ " TEXT, " + WINDOWCENTER + " INTEGER, " + WINDOWWIDTH
					+ " INTEGER, " + PIXELSPACING + " TEXT, " + WIDTH
					+ " INTEGER, " + HEIGHT + " INTEGER, " + FRAMECNT
					+ " INTEGER, " + RESCALESLOPE + " FLOAT, "
					+ RESCALEINTERCEPT + " FLOAT, " + BITSALLOCATED + " FLOAT, "
					+ BITSSTORED + " INTEGER, " + PHOTOMETRICINTERPRETATION
					+ " TEXT, " + DICOMFILEPATH + " TEXT, "
					+ PIXELREPRESENTATION + " TEXT, " + REGIONCALIBRATION
					+ " TEXT, " + CONTENT_TYPE + " INTEGER , " + VIEDO_INFO
					+ " TEXT, " + IMAGER_PIXEL_SPACING + " TEXT, "
					+ DISTANCE_SOURCE_TO_DETECTOR + " TEXT, "
					+ DISTANCE_SOURCE_TO_PATIENT + " TEXT, "
					+ ESTIMATED_RADIOGRAPHIC_MAGNIFICATIONFACTOR + " TEXT, "
					+ PIXEL_ASPEXT_RATIO + " TEXT, " + MANUFACTURER
					+ " TEXT );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The table is dropped and recreated empty, so no cached rows survive a version
			// change.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}
}
