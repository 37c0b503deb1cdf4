/*
 * Fetches one study's comment text from the PACS server. getStudyComments(String) builds a request
 * from the CorePACSManager session key and the study key, then passes the XML stream to
 * pasingXMLData. The error_code element becomes the return value, and the study_comments text is
 * saved in comments. That text is read back through the no-argument getStudyComments. The method
 * returns -20038 when there is no session, when no stream comes back, or when the reply has no
 * error_code.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientGetStudyComments {

	private static final String TAG = "PACSClientGetStudyComments";

	/**
	 * Stays null until a reply with study_comments is parsed, and keeps the earlier value when a
	 * later reply has none.
	 */
	String comments;
	
	private int pasingXMLData(InputStream in) {
		int error = -20038;
		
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
				// Set to 1 inside error_code and 2 inside study_comments, and reset at every end
				// tag so only text directly inside those elements is used.
				int iItemStart = 0;

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.compareTo("error_code") == 0) {
							iItemStart = 1;
						} else if (tag.compareTo("study_comments") == 0) {
							iItemStart = 2;
						}
						break;

					case XmlPullParser.TEXT:

						String text = parser.getText();
						if (iItemStart == 1) {
							error = Integer.parseInt(text);
						} else if (iItemStart == 2) {
							comments = text;
						}
						break;

					case XmlPullParser.END_TAG:
						parser.getName();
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

	public int getStudyComments(String study_key) {
		int error = -20038;

		CorePACSManager cm = CorePACSManager.getInstance();
		if (cm != null && cm.getSessionKey() != null) {
			String url = new String("getstudycomments?session_key=" + cm.getSessionKey() + "&study_key=" + study_key);
			InputStream in = cm.getXMLData(url);
			error = pasingXMLData(in);
		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}
		return error;
	}
	
	/**
	 * Returns the text saved by the last call to getStudyComments(String).
	 */
	public String getStudyComments() {
		return comments;
	}
}
