/*
 * Requests the image list of one series from the PACS server and parses the XML reply into
 * ImageInfo objects, each tagged with a content type. searchImage checks its input, resets the
 * public list, and passes the getXMLData stream for a searchimage query to pasingXMLData. That
 * parser creates an ImageInfo at each image_info start tag and routes text by the last start tag
 * seen. When image_info closes, it sets contentType from the manager's raw-download setting, the
 * isMyFolder flag, and the image's photometric interpretation and bit depth, then adds the image
 * to list.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSImage;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientSearchImage {

	private final static String TAG = "PACSClientSearchImage";

	/**
	 * Replaced with a new empty list on each searchImage call; getImageList returns this same
	 * instance, not a copy.
	 */
	public ArrayList<ImageInfo> list;
	/**
	 * False until the two-argument searchImage sets it, and never reset afterwards.
	 */
	private boolean isMyFolder;

	/**
	 * Returns the reply's error_code, or -20038 when the stream is null, the tag is absent, or an
	 * exception ends the loop first. Exceptions are caught and printed, and images already added
	 * remain in list.
	 */
	private int pasingXMLData(InputStream is) {

		int errorCode = -20038;
		
		if (is == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
			return errorCode;
		}

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, null);

			int parserEvent = parser.getEventType();
			int tempData = 0;

			// Stays null outside image_info elements, so field tags that appear elsewhere fail the
			// null checks and are dropped.
			ImageInfo imageData = null;

			while (parserEvent != XmlPullParser.END_DOCUMENT) {

				switch (parserEvent) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();

					if (tagName.compareTo("error_code") == 0)
						tempData = 1;
					else if (tagName.compareTo("imagelist") == 0)
						tempData = 2;
					else if (tagName.compareTo("image_info") == 0) {
						tempData = 3;
						// Each image_info start begins a new ImageInfo, which receives the text of
						// all following field tags until its end tag.
						imageData = new ImageInfo();
					} else if (tagName.compareTo("uid") == 0)
						tempData = 4;
					else if (tagName.compareTo("imageno") == 0)
						tempData = 5;
					else if (tagName.compareTo("windowcenter") == 0)
						tempData = 6;
					else if (tagName.compareTo("windowwidth") == 0)
						tempData = 7;
					else if (tagName.compareTo("pixelspacing") == 0)
						tempData = 8;
					else if (tagName.compareTo("width") == 0)
						tempData = 9;
					else if (tagName.compareTo("height") == 0)
						tempData = 10;
					else if (tagName.compareTo("framecnt") == 0)
						tempData = 11;
					else if (tagName.compareTo("rescaleslope") == 0)
						tempData = 12;
					else if (tagName.compareTo("rescaleintercept") == 0)
						tempData = 13;
					else if (tagName.compareTo("bitsallocated") == 0)
						tempData = 14;
					else if (tagName.compareTo("bitsstored") == 0)
						tempData = 15;
					else if (tagName.compareTo("photometricinterpretation") == 0)
						tempData = 16;
					else if (tagName.compareTo("dicomfilepath") == 0)
						tempData = 17;
					else if (tagName.compareTo("pixelrepresentation") == 0)
						tempData = 18;
					else if (tagName.compareTo("region_calibration") == 0)
						tempData = 19;
					else if (tagName.compareTo("video_info") == 0)
						tempData = 20;
					else if (tagName.compareTo("imager_pixel_spacing") == 0)
						tempData = 21;
					else if (tagName.compareTo("distance_source_to_detector") == 0)
						tempData = 22;
					else if (tagName.compareTo("distance_source_to_Patient") == 0)
						tempData = 23;
					else if (tagName.compareTo("estimated_radiographic_magnification_factor") == 0)
						tempData = 24;
					else if (tagName.compareTo("pixel_aspext_ratio") == 0)
						tempData = 25;
					else if (tagName.compareTo("manufacturer") == 0)
							tempData = 26;

					break;

				case XmlPullParser.TEXT:

					String data = parser.getText();

					switch (tempData) {

					case 1: // error_code
						// Unlike the report parser, the code is not copied into any ImageInfo;
						// non-numeric text throws and stops parsing.
						errorCode = Integer.parseInt(data);
						break;

					case 4: // uid

						if (imageData != null) {
							imageData.uid = data;

							Util.HLog("info", "uid : " + imageData.uid);
						}

						break;

					case 5: // imageno

						if (imageData != null) {
							imageData.imageno = data;
							Util.HLog("info", "imageno : " + imageData.imageno);
						}

						break;

					case 6: // windowcenter

						if (imageData != null) {
							// Fields such as windowcenter, width or bitsallocated are passed as
							// text to ImageInfo setters, while plain fields such as uid are
							// assigned directly.
							imageData.setWindowCenter(data);

							Util.HLog("info", "windowcenter : " + imageData.windowcenter);
						}
						break;

					case 7: // windowwidth

						if (imageData != null) {
							imageData.setWindowWidth(data);
							Util.HLog("info", "windowwidth : " + imageData.windowwidth);
						}
						break;

					case 8: // pixelspacing

						if (imageData != null) {
							imageData.pixelspacing = data;

							Util.HLog("info", "pixelspacing : " + imageData.pixelspacing);
						}
						break;

					case 9: // width

						if (imageData != null) {
							imageData.setWidth(data);
							Util.HLog("info", "width : " + imageData.width);
						}
						break;

					case 10: // height

						if (imageData != null) {
							imageData.setHeight(data);
							Util.HLog("info", "height : " + imageData.height);
						}
						break;

					case 11: // framecnt

						if (imageData != null) {
							imageData.setFrameCount(data);

							Util.HLog("info", "framecnt : " + imageData.framecnt);
						}
						break;

					case 12: // rescaleslope

						if (imageData != null) {
							imageData.setRecaleSlope(data);
							Util.HLog("info", "rescaleslope : " + imageData.rescaleslope);
						}
						break;

					case 13: // rescaleintercept

						if (imageData != null) {
							imageData.setRescaleIntercept(data);
							Util.HLog("info", "rescaleintercept : " + imageData.rescaleintercept);
						}
						break;

					case 14: // bitsallocated
						if (imageData != null) {
							imageData.setBitsAllocated(data);
							Util.HLog("info", "bitsallocated : " + imageData.bitsallocated);
						}
						break;

					case 15: // bitsstored

						if (imageData != null) {
							imageData.setBitsStored(data);
							Util.HLog("info", "bitsstored : " + imageData.bitsstored);
						}
						break;

					case 16: // photometricinterpretation

						if (imageData != null) {
							imageData.photometricinterpretation = data;
							Util.HLog("info", "photometricinterpretation : " + imageData.photometricinterpretation);
						}
						break;

					case 17: // dicomfilepath

						if (imageData != null) {
							imageData.dicomfilepath = data;
							Util.HLog("info", "dicomfilepath : " + imageData.dicomfilepath);
						}
						break;

					case 18: // pixelrepresentation
						if (imageData != null) {
							imageData.setPixelRepresentation(data);
							Util.HLog("info", "pixelrepresentation : " + imageData.pixelRepresentation);
						}
						break;

					case 19: // region_calibration
						if (imageData != null) {
							imageData.regionCalibration = data;
							Util.HLog("info", "regionCalibration : " + imageData.regionCalibration);
						}
						break;

					case 20: // video_info
						if (imageData != null) {
							imageData.video_info = data;
							Util.HLog("info", "video_info : " + imageData.regionCalibration);
						}
						break;

					case 21: // imager_pixel_spacing
						if (imageData != null) {
							imageData.imager_pixel_spacing = data;
							Util.HLog("info", "imager_pixel_spacing : " + imageData.regionCalibration);
						}
						break;

					case 22: // distance_source_to_detector
						if (imageData != null) {
							imageData.distanceSourceToDetector = data;
							Util.HLog("info", "regionCalibration : " + imageData.regionCalibration);
						}
						break;

					case 23: // distance_source_to_Patient
						if (imageData != null) {
							imageData.distanceSourceToPatient = data;
							Util.HLog("info", "regionCalibration : " + imageData.regionCalibration);
						}
						break;

					case 24: // estimated_radiographic_magnification_factor
						if (imageData != null) {
							imageData.estimatedRadiographicMagnificationFactor = data;
							Util.HLog("info", "regionCalibration : " + imageData.regionCalibration);
						}
						break;

					case 25: // pixel_aspext_ratio
						if (imageData != null) {
							imageData.pixelAspectRatio = data;
							Util.HLog("info", "manufacturer : " + imageData.regionCalibration);
						}
						break;
						
					case 26: // manufacturer
						if (imageData != null) {
							imageData.manufacturer = data;
							Util.HLog("info", "manufacturer : " + imageData.regionCalibration);
						}
					default:
						break;

					}

					break;

				case XmlPullParser.END_TAG:

					if (parser.getName().compareTo("image_info") == 0) {

						CorePACSManager manager = CorePACSManager.getInstance();
						// Read for each finished image; searchImage has already returned early
						// when getInstance gave null.
						boolean realRawDownload = manager.useRealRawdownload();

						/*
						 * Content type 1 only for raw download (or My Folder) of
						 * color-mapped images with 16 allocated bits; 0 otherwise.
						 */
						if (!realRawDownload && !isMyFolder) {
							imageData.contentType = 0;
						} else {
							// Example: with raw download or My Folder on, an image that passes
							// useColorMapping and has bitsallocated 16 gets 1. The same image with
							// 8 allocated bits, or one that fails useColorMapping, gets 0.
							if(!CorePACSImage.useColorMapping(imageData.photometricinterpretation))
							{
								imageData.contentType = 0;
							}
							else if (imageData.bitsallocated == 16)
								imageData.contentType = 1;
							else
								imageData.contentType = 0;

						}
						
						
						// Added only when image_info closes, so an image cut off by an exception
						// or by the end of the stream is never added.
						list.add(imageData);
						// Cleared so that field tags between images have no target.
						imageData = null;
					}

					// Reset on every end tag so that whitespace after a closing tag is not stored
					// into the field just read.
					tempData = 0;

					break;
				}
				parserEvent = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return errorCode;
	}

	public int searchImage(String series_key) {

		int errorCode = -20038;
		CorePACSManager manager = CorePACSManager.getInstance();
		list = new ArrayList<ImageInfo>();

		// Fails with -20038 before any request when the key is null or empty, or when there is no
		// manager or session key; list has already been reset to empty.
		if (series_key == null || series_key.isEmpty() || manager == null || manager.getSessionKey() == null) {
			Util.HLog("error", "searchImage param fail!!");
			return errorCode;
		}

		// The series key is sent in the uid parameter of the searchimage query, appended as given.
		String operate = new String("searchimage" + "?session_key=" + manager.getSessionKey() + "&uid=" + series_key);
		errorCode = pasingXMLData(manager.getXMLData(operate));
		
		return errorCode;
	}

	public int searchImage(String series_key, boolean isUnderFolder) {
		// Stores the flag before delegating, so it also governs every later call of the
		// one-argument overload.
		this.isMyFolder = isUnderFolder;
		return searchImage(series_key);
	}

	/**
	 * Returns the live list field, which the next searchImage replaces.
	 */
	public ArrayList<ImageInfo> getImageList() {
		return list;
	}
}
