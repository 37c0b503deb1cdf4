/*
 * Asks the PACS server how many instances a key has and reads the XML reply. getInstanceCount
 * takes the session key from the shared CorePACSManager and builds a request with it. It fetches
 * the reply stream through that manager and passes it to pasingXMLData. pasingXMLData returns the
 * error_code value and stores the instance_count value in insetCount. A session key must exist
 * first; without one nothing is sent and -1 is returned.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientGetInstanceCount {

	private static final String TAG = "PACSClientCompareTimeStamp";
	/**
	 * Holds the last parsed instance_count and keeps its earlier value when a reply lacks that
	 * element or parsing stops early.
	 */
	public int insetCount;

	private int pasingXMLData(InputStream in) {
		int error = -1;
		if (in == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
		} else {
			XmlPullParserFactory parserCreator = null;
			XmlPullParser parser = null;
			try {
				parserCreator = XmlPullParserFactory.newInstance();
				parser = parserCreator.newPullParser();
				parser.setInput(in, null);

				int parserEvent = parser.getEventType();
				// Records which element the next text event belongs to: 1 for error_code, 2 for
				// instance_count. It is reset to 0 at every end tag, so whitespace between
				// elements is not parsed as a number.
				int iItemStart = 0;

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.compareTo("error_code") == 0) {
							iItemStart = 1;
						} else if (tag.compareTo("instance_count") == 0) {
							iItemStart = 2;
						}
						break;

					case XmlPullParser.TEXT:

						String text = parser.getText();
						if (iItemStart == 1) {
							error = Integer.parseInt(text);
						} else if (iItemStart == 2) {
							insetCount = Integer.parseInt(text);
						}
						break;

					case XmlPullParser.END_TAG:
						iItemStart = 0;
						break;
					}
					parserEvent = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return error;
	}

	public int getInstanceCount(String study_key) {
		int error = -1;

		CorePACSManager cm = CorePACSManager.getInstance();
		if (cm != null && cm.getSessionKey() != null) {
			String url = new String("getinstancecount?session_key="
					+ cm.getSessionKey() + "&series_key=" + study_key);
			InputStream in = cm.getXMLData(url);
			error = pasingXMLData(in);
		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}
		return error;
	}
}
