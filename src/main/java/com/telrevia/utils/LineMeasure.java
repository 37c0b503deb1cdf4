/*
 * Converts a line drawn between two image points into a measured length string. setImageInfo
 * parses the image's attribute strings into fields: region calibrations, pixel spacing, imager
 * pixel spacing, aspect ratio and the magnification inputs. It then normalizes spacing and aspect
 * ratio and derives a magnification divisor. getLineLength asks getPointInThis for a calibrated
 * region containing a reference point. If one is found, that region's deltas and unit codes scale
 * the length; otherwise pixel spacing, aspect ratio and the divisor do, giving millimetres when
 * spacing exists and points otherwise.
 */
package com.telrevia.utils;

import android.graphics.PointF;

import com.telrevia.core.CoreRectangle;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.RegionCalibrationInfo;
import com.telrevia.data.SizeF;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class LineMeasure {
	private final static String TAG = "LineMeasure";
	/** real physical size of this pixel */
	private SizeF mPixelSpace = new SizeF(0,0);
	/**
	 * Imager pixel spacing, parsed like mPixelSpace; getMagFactor reads it, so it must be parsed
	 * before that call.
	 */
	private SizeF mImgPixelSpace = new SizeF(0,0);
	/**
	 * preprocessPS keeps these components only when pixel spacing is missing and both are
	 * positive; otherwise both become 1.
	 */
	private SizeF mAspectRatio =  new SizeF(0,0);
	private float mSOD;
	private float mSID;
	/**
	 * Divisor for lengths outside calibrated regions; getMagFactor keeps it positive, defaulting
	 * to 1.
	 */
	private float mMagFactor = 1.0f;
	private float mMagnificationFactor;
	/**
	 * Threshold below which a spacing or aspect component counts as absent.
	 */
	private static final float ZERO_EPSILON = 0.00001f;
	private ImageInfo mImginfo;
	private String mModality;
	/**
	 * Null when the image has no region calibration attribute; otherwise one entry per
	 * '@'-separated block.
	 */
	public ArrayList<RegionCalibrationInfo> regionCalibarationList;
	/**
	 * True only when both pixel spacing components reached ZERO_EPSILON; selects the mm unit.
	 */
	private boolean existPS;
	
	
	/**
	 * Each block is a ':'-separated list read by position: indices 0-7 give min, max, unit codes
	 * and deltas as x/y pairs, 8-11 are skipped, and 12-14 give spatial format, data type and
	 * flag. Missing trailing fields default to zero, and a non-numeric token makes parseFloat or
	 * parseInt throw.
	 */
	private void setRegionCalibration(String regionCalibration)
	{
		regionCalibarationList = null;
		if (regionCalibration == null) {
			return ;
		} else {
			String[] arr = regionCalibration.split("@");
		
			if(null != arr)
			{
				regionCalibarationList = new ArrayList<RegionCalibrationInfo>();
				
				for(int i = 0; i < arr.length; i++)
				{
					String str = arr[i];
					
					if(null != str)
					{
						RegionCalibrationInfo info = new RegionCalibrationInfo();
						float x = 0.0f;
						float y = 0.0f;
						
						String[] strArr = str.split(":");
						
						if(null == strArr)
							return ;
						
						int count = strArr.length;
						int index = 0;
						
						x = (count > index) ? Float.parseFloat(strArr[index]) : 0.0f;
						y = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						info.locationMin = new PointF(x,y);
						
						x = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						y = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						info.locationMax = new PointF(x,y);
						
						x = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						y = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						info.physicalUnitDir = new PointF(x,y);
						
						x = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						y = (count > ++index) ? Float.parseFloat(strArr[index]) : 0.0f;
						info.physicalDelta = new PointF(x,y);
						
						// index is 7 after the delta pair; these steps move it to 12, so positions
						// 8 to 11 are never read.
						index++;
						index += 1 + 1 + 1 + 1;
						
						info.spatialFormat = (count > index) ? Integer.parseInt(strArr[index]) : 0;
										
						info.dataType = (count > ++index) ? Integer.parseInt(strArr[index]) : 0;
						
						info.flag = (count > ++index) ? Integer.parseInt(strArr[index]) : 0;
						
						regionCalibarationList.add(info);
					}
				}
			}
		}
	}

	/***
	 * Set ps from attr
	 * 
	 */
	private void setPixelSpacing(String pixelspacing) {
		// Tokens are split on backslash: the first token sets height and every later one
		// overwrites width, so "0.2\0.3" gives height 0.2 and width 0.3. A single token leaves
		// width 0, which preprocessPS treats as no spacing.
		mPixelSpace = new SizeF(0,0);
		if (pixelspacing == null)
			return;
		if (pixelspacing.length() == 0)
			return;
	
		boolean bHeight = true;
		
		StringTokenizer tokens = new StringTokenizer(pixelspacing, "\\");
		
		while (tokens.hasMoreElements()) {
			if (bHeight) {
				mPixelSpace.height = Float.parseFloat(tokens.nextToken());
				bHeight = false;
			} else {
				mPixelSpace.width = Float.parseFloat(tokens.nextToken());
			}
		}
	}
	
	private void setImagePixelSpacing(String pixelspacing) {
		// Parsed the same way as setPixelSpacing.
		mImgPixelSpace = new SizeF(0,0);
		if (pixelspacing == null)
			return;
		if (pixelspacing.length() == 0)
			return;
	
		boolean bHeight = true;
		
		StringTokenizer tokens = new StringTokenizer(pixelspacing, "\\");
		
		while (tokens.hasMoreElements()) {
			if (bHeight) {
				mImgPixelSpace.height = Float.parseFloat(tokens.nextToken());
				bHeight = false;
			} else {
				mImgPixelSpace.width = Float.parseFloat(tokens.nextToken());
			}
		}
	}

	private void setAspectRatio(String aspectRatio) {
		// Same parsing rule again: first token height, last later token width.
		mAspectRatio =  new SizeF(0,0);
		if (aspectRatio == null)
			return;
		if (aspectRatio.length() == 0)
			return;
		boolean bHeight = true;
		StringTokenizer tokens = new StringTokenizer(aspectRatio, "\\");
		while (tokens.hasMoreElements()) {
			if (bHeight) {
				mAspectRatio.height = Float.parseFloat(tokens.nextToken());
				bHeight = false;
			} else {
				mAspectRatio.width = Float.parseFloat(tokens.nextToken());
			}
		}
	}

	/**
	 * 
	 * @param PS
	 *            : Pixel spacing
	 * @param AS
	 *            : Pixel aspect ratio
	 * @return : has PS??
	 */
	private boolean preprocessPS(SizeF PS, SizeF AS) {
		// Mutates the passed objects in place, and setImageInfo passes the fields themselves.
		// Missing spacing becomes 1x1, so lengths stay in pixels.
		boolean exist = true;
		if (LineMeasure.ZERO_EPSILON > PS.width
				|| LineMeasure.ZERO_EPSILON > PS.height) {
			exist = false;
			PS.width = 1;
			PS.height = 1;
		}

		// With pixel spacing of this image, the aspect ratio is not applied (1:1).
		if (LineMeasure.ZERO_EPSILON > AS.width
				|| LineMeasure.ZERO_EPSILON > AS.height || exist) {
			AS.width = 1;
			AS.height = 1;
		}
		return exist;
	}
	
	public RegionCalibrationInfo getPointInThis(PointF pos)
	{
		// flag holds the flag of the currently chosen region; -1 means none has been chosen yet.
		int flag = -1; // flag
		RegionCalibrationInfo minInfo = null;
		
		if(null == regionCalibarationList || 0 == regionCalibarationList.size())
			return minInfo;
		
		for(int i = 0 ; i < regionCalibarationList.size(); i++)
		{
			boolean bApply = false;
			RegionCalibrationInfo info = regionCalibarationList.get(i);
			
			PointF ptStart = info.locationMin;
			PointF ptEnd = info.locationMax;
			// Corners may be stored in either order; min/max normalize them before they are
			// truncated to an int rectangle.
			float fMinX = (ptStart.x < ptEnd.x)? ptStart.x : ptEnd.x;
			float fMinY = (ptStart.y < ptEnd.y)? ptStart.y : ptEnd.y;
			PointF ptValidateStart = new PointF(fMinX, fMinY);
			float fMaxX = (ptEnd.x > ptStart.x)? ptEnd.x : ptStart.x;
			float fMaxY = (ptEnd.y > ptStart.y)? ptEnd.y : ptStart.y;
			PointF ptValidateEnd = new PointF(fMaxX, fMaxY);
			
			int iDrawingWidth, iDrawingHeight;
			iDrawingWidth = (int) (ptValidateEnd.x - ptValidateStart.x);
			iDrawingHeight = (int) (ptValidateEnd.y - ptValidateStart.y);
			CoreRectangle rectRegion = new CoreRectangle((int)ptValidateStart.x, (int)ptValidateStart.y, iDrawingWidth, iDrawingHeight);
			
			// find image
			if(rectRegion.contains((int) pos.x, (int)pos.y))
			{
				// The first containing region is kept only if its deltas and unit codes are all
				// nonzero. Otherwise flag returns to -1 and the next containing region is tried as
				// if it were first.
				if(-1 == flag)
				{
					flag = info.flag;
					
					// validate info
					if(0 == info.physicalDelta.x || 0 == info.physicalDelta.y ||
							0 == info.physicalUnitDir.x || 0 == info.physicalUnitDir.y)
					{
						flag = -1;
					}
					else
					{
						minInfo = info;
					}
				}
				else if(flag != info.flag)
				{
					// A later containing region with a different flag replaces the choice by
					// priority: 0 yields to 2 or 3, 1 yields to any flag, and 3 yields only to 2.
					// 2 and any other value never yield. Example: with regions flagged 0, then 2,
					// then 3, region 2 replaces region 0 and region 3 cannot replace region 2.
					switch(flag)
					{
					case 0 :
						if(1 < info.flag)
							bApply = true;
						break;
					case 1 :
						bApply = true;
						break;
					case 2 :
						bApply = false;
						break;
					case 3 :
						if(2 == info.flag)
							bApply = true;
						break;
					}
					
					// validate info
					if(bApply &&
							0 != info.physicalDelta.x && 0 != info.physicalDelta.y &&
							0 != info.physicalUnitDir.x && 0 != info.physicalUnitDir.y)
					{
						minInfo = info;
						flag = info.flag;
					}
				}
			}
		}
		
		return minInfo;
	}
	
	/**
	 * Correction applies when the imager spacing attribute exists without pixel spacing. It also
	 * applies for one manufacturer's MG images whose imager spacing has a 0.1 component. If the
	 * estimated factor attribute exists, it alone decides and is used only when positive.
	 * Otherwise SID/SOD is used, e.g. 1000/800 gives 1.25. mImginfo must be non-null.
	 */
	private float getMagFactor() {
		float MagFactor = 1.0f;

		boolean existAP, existISAP, existMG;
		existAP = existISAP = existMG = false;
		
		if(null != mImginfo.imager_pixel_spacing)
			existISAP = true;
		
		if(existISAP && null != mImginfo.pixelspacing)
			existISAP = false;
		
		if(null != mImginfo.manufacturer && null != mModality)
		{
			if(0 == mImginfo.manufacturer.compareTo("GE MEDICAL SYSTEMS")
				&& 0 == mModality.compareTo("MG"))
			{
				existISAP = true;
				existMG = true;
			}
		}
		
		// GE MG keeps the correction only when the imager spacing is 0.1 on an axis.
		if(existMG && mImgPixelSpace.width != 0.1f && mImgPixelSpace.height != 0.1f)
			existISAP = false;

		if (existISAP) {
			if (mImginfo.estimatedRadiographicMagnificationFactor != null) {
				if (mMagnificationFactor > 0)
					MagFactor = mMagnificationFactor;
			} else if (mImginfo.distanceSourceToDetector != null &&
					mImginfo.distanceSourceToPatient != null &&
					mSID > 0 &&
					mSOD != 0) {
				MagFactor = mSID / mSOD;
			}
		}

		// Also replaces a negative ratio produced by a negative SOD.
		if (MagFactor <= 0)
			MagFactor = 1;

		return MagFactor;
	}

	/**
	 * Maps a region unit code to its label; 0 and codes outside 1-12 give an empty label.
	 */
	private String getCalbrationUint(int physicalUnitXYDirection) {
		switch (physicalUnitXYDirection) {
		case 0:
			return "";
		case 1:
			return "%";
		case 2:
			return "dB";
		case 3:
			return "Cm";
		case 4:
			return "sec";
		case 5:
			return "hertz";
		case 6:
			return "dB/sec";
		case 7:
			return "Cm/sec";
		case 8:
			return "Cm2";
		case 9:
			return "Cm2/sec";
		case 10:
			return "Cm3";
		case 11:
			return "Cm3/sec";
		case 12:
			return "deg";
		default:
			return "";
		}
	}
	
	/**
	 * imageRate scales the line's per-axis pixel deltas; point selects the calibrated region and
	 * is independent of the line ends.
	 */
	public String getLineLength(PointF startPoint, PointF endPoint,
			SizeF imageRate,PointF point) {
		String unit = "pt";
		float f_x = Math.abs(startPoint.x - endPoint.x) * imageRate.width;
		float f_y = Math.abs(startPoint.y - endPoint.y) * imageRate.height;
		float length;
		
		RegionCalibrationInfo regCalInfo = this.getPointInThis(point);
		if(null != regCalInfo)
		{
			// Inside a calibrated region, pixel spacing and magnification are not applied; only
			// aspect ratio and the region's deltas are.
			f_x *= mAspectRatio.width;
			f_y *= mAspectRatio.height;
			length = (float) Math.sqrt((f_x * f_x + f_y * f_y));
			
			// When both axes share a unit code, one combined length is scaled by the x delta.
			// Otherwise each axis is scaled by its own delta and reported with its own unit, as "x
			// unit, y unit".
			if(regCalInfo.physicalUnitDir.x == regCalInfo.physicalUnitDir.y ||
					(0 == regCalInfo.physicalUnitDir.y && 0 == regCalInfo.physicalDelta.y))
			{
				length *= regCalInfo.physicalDelta.x;
				unit = getCalbrationUint((int) regCalInfo.physicalUnitDir.x);
			}
			else
			{
				float length_x = (float) Math.sqrt(f_x * f_x);
				length_x *= regCalInfo.physicalDelta.x;
				unit = getCalbrationUint((int) regCalInfo.physicalUnitDir.x);
				
				float length_y = (float) Math.sqrt(f_y * f_y);
				length_y *= regCalInfo.physicalDelta.y;
				String unit2 = getCalbrationUint((int) regCalInfo.physicalUnitDir.y);
				
				return String.format("%.2f %s, %.2f %s", length_x, unit, length_y, unit2);
			}
		}
		else {
			// Example: a 30x40 pixel line, imageRate 1, spacing 0.2x0.2 and aspect forced to 1
			// gives 6 and 8 and a length of 10. With mMagFactor 1.25 the result is "8.00 mm".
			f_x = mPixelSpace.width * f_x;
			f_y = mPixelSpace.height * f_y;
			f_x *= mAspectRatio.width;
			f_y *= mAspectRatio.height;
			length = (float) Math.sqrt((f_x * f_x + f_y * f_y));
			length /= mMagFactor;

			// Without pixel spacing the unit stays pt, even when mMagFactor divides the length
			// because imager spacing exists.
			if (existPS)
				unit = "mm";
		}

		return String.format("%.2f %s", length, unit);
	}
	
	public void setImageInfo(ImageInfo info, String modality) {
		// With null info only these references change and earlier parsed values stay in effect.
		// Before any call with non-null info, spacing and aspect are 0x0, so lengths outside
		// regions come out as 0.00 pt.
		mImginfo = info;
		mModality = modality;
		if(null != mImginfo)
		{
			setRegionCalibration(mImginfo.regionCalibration);
			setPixelSpacing(mImginfo.pixelspacing);
			setImagePixelSpacing(mImginfo.imager_pixel_spacing); 
			setAspectRatio(mImginfo.pixelAspectRatio);
			
			// A non-numeric value throws NumberFormatException. An absent attribute leaves the
			// previous image's value, which getMagFactor ignores because it rechecks the
			// attribute.
			if (mImginfo.estimatedRadiographicMagnificationFactor != null) {
				mMagnificationFactor = Float.parseFloat(mImginfo.estimatedRadiographicMagnificationFactor);
			}
			
			if (mImginfo.distanceSourceToDetector != null) {
				mSID = Float.parseFloat(mImginfo.distanceSourceToDetector);
			}
			
			if (mImginfo.distanceSourceToPatient != null) {
				mSOD = Float.parseFloat(mImginfo.distanceSourceToPatient);
			}
			
			// Order matters: preprocessPS normalizes the parsed spacing and aspect in place, and
			// getMagFactor then needs the parsed imager spacing and distances.
			this.existPS = preprocessPS(mPixelSpace,mAspectRatio);
			this.mMagFactor = getMagFactor();
		}
	}
}
