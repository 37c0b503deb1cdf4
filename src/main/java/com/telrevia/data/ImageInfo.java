/*
 * Holds the display and geometry attributes of one image. It is filled from a database cursor,
 * with or without decrypting string columns, or field by field through setters that parse strings.
 * Both cursor constructors read columns by fixed position, so they depend on the query's column
 * order, and the encrypted layout has one extra column before contentType. Numeric columns are
 * read as plain ints and floats in both layouts; only string columns pass through
 * SimpleCrypto.decrypt.
 */
package com.telrevia.data;

import android.database.Cursor;

import com.telrevia.core.SimpleCrypto;
import com.telrevia.database.MyFolder_DBImage;

public class ImageInfo {
	
	// 암호화 DB 컬럼 복호화 키
	private static final String DB_CRYPTO_KEY = MyFolder_DBImage.DB_KEY;
	
	public String serverUid;
	public String uid;
	public String imageno;
	public int windowcenter;
	public int windowwidth;
	public int width;
	public int height;
	public String pixelspacing;
	public int framecnt;
	public float rescaleslope;
	public float rescaleintercept;
	public int bitsallocated;
	public int bitsstored;
	public String photometricinterpretation;
	public String dicomfilepath;
	public int pixelRepresentation;
	
	
	// 화면표시용 지역보정값
	public String regionCalibration;
	
	public int contentType;
	public String video_info;
	
	public String imager_pixel_spacing; 
	public String distanceSourceToDetector;
	public String distanceSourceToPatient;
	public String estimatedRadiographicMagnificationFactor;

	public String pixelAspectRatio;
	
	public String manufacturer;
	
	public ImageInfo(Cursor c)
	{
		// Index 0 is never read. Each getter post-increments idx, so serverUid comes from column
		// 1, regionCalibration from column 17 and manufacturer from column 25.
		int idx = 1;
		this.serverUid = c.getString(idx++);
		this.uid = c.getString(idx++);
		this.imageno = c.getString(idx++);
		this.windowcenter = c.getInt(idx++);
		this.windowwidth = c.getInt(idx++);
		this.pixelspacing = c.getString(idx++);
		this.width = c.getInt(idx++);
		this.height = c.getInt(idx++);
		this.framecnt = c.getInt(idx++);
		this.rescaleslope = c.getFloat(idx++);
		this.rescaleintercept = c.getFloat(idx++);
		this.bitsallocated = c.getInt(idx++);
		this.bitsstored = c.getInt(idx++);
		this.photometricinterpretation = c.getString(idx++);
		this.dicomfilepath = c.getString(idx++);
		this.pixelRepresentation = c.getInt(idx++);
		this.regionCalibration = c.getString(idx++);
		
		this.contentType = c.getInt(idx++);
		this.video_info = c.getString(idx++);		
		
		this.imager_pixel_spacing = c.getString(idx++);
		this.distanceSourceToDetector = c.getString(idx++);
		this.distanceSourceToPatient = c.getString(idx++);
		this.estimatedRadiographicMagnificationFactor = c.getString(idx++);
		
		this.pixelAspectRatio = c.getString(idx++);
		
		this.manufacturer = c.getString(idx++);
	}
	
	
	/**
	 * 암호화된 DB 커서에서 문자열 컬럼을 복호화하여 읽는다
	 * @param c
	 * @param isEncryptedDB
	 * @throws Exception
	 */
	public ImageInfo(Cursor c, boolean isEncryptedDB) throws Exception
	{
		// Reads the same order as the plain constructor up to regionCalibration at column 17. An
		// exception from any decrypt call propagates out, and no ImageInfo is built.
		int idx = 1;
		
		this.serverUid = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.uid = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.imageno = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.windowcenter = c.getInt(idx++);
		this.windowwidth = c.getInt(idx++);
		this.pixelspacing = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.width = c.getInt(idx++);
		this.height = c.getInt(idx++);
		this.framecnt = c.getInt(idx++);
		this.rescaleslope = c.getFloat(idx++);
		this.rescaleintercept = c.getFloat(idx++);
		this.bitsallocated = c.getInt(idx++);
		this.bitsstored = c.getInt(idx++);
		this.photometricinterpretation = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.dicomfilepath = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.pixelRepresentation = c.getInt(idx++);
		this.regionCalibration = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		
		// 18번 컬럼은 읽지 않고 건너뜀
		idx++;
		
		// After the skipped column, contentType comes from column 19 and manufacturer from column
		// 26, one column past the plain layout.
		this.contentType = c.getInt(idx++);
		this.video_info = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));		
		
		this.imager_pixel_spacing = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.distanceSourceToDetector = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.distanceSourceToPatient = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		this.estimatedRadiographicMagnificationFactor = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		
		this.pixelAspectRatio = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
		
		this.manufacturer = SimpleCrypto.decrypt(DB_CRYPTO_KEY, c.getString(idx++));
	}
	
	public ImageInfo() {
	}
	
	/**
	 * Parses the value as a double and truncates toward zero, so "40.7" gives 40 and "-12.5" gives
	 * -12. A non-numeric string throws NumberFormatException.
	 */
	public void setWindowCenter(String centerValue){
		this.windowcenter =(int) Double.parseDouble(centerValue);
	}
	public void setWindowWidth(String widthValue){
		this.windowwidth =(int) Double.parseDouble(widthValue);
	}
	/**
	 * The remaining setters parse integers or floats directly, so "512.0" makes setWidth throw
	 * NumberFormatException, and a null string throws as well.
	 */
	public void setWidth(String width){
		this.width=Integer.parseInt(width);
	}
	public void setHeight(String height){
		this.height=Integer.parseInt(height);
	}
	public void setFrameCount(String frameCount){
		this.framecnt = Integer.parseInt(frameCount);
	}
	public void setRecaleSlope(String slope){
		 this.rescaleslope= Float.parseFloat(slope);
	}
	public void setRescaleIntercept(String rIntercept){
		this.rescaleintercept=Float.parseFloat(rIntercept);
	}
	public void setBitsAllocated(String bitsAllocated){
		this.bitsallocated=Integer.parseInt(bitsAllocated);
	}
	public void setBitsStored(String stored){
		this.bitsstored=Integer.parseInt(stored);
	}
	public void setPixelRepresentation(String representation){
		this.pixelRepresentation=Integer.parseInt(representation);
	}

}
