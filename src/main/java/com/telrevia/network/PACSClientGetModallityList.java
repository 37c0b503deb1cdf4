/*
 * Loads modality code and description pairs from the bundled asset modalitys.xml into
 * modalityList. getModalityListFromFile creates a new list, which drops any earlier results. It
 * then opens the asset through the context's AssetManager and passes the stream to pasingXMLData.
 * That method builds one CodeInfo for each code_info element from its code and desc children. The
 * list, the current tag and the flag are fields, so they are shared by both methods.
 */
package com.telrevia.network;

import android.content.Context;
import android.content.res.AssetManager;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.CodeInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientGetModallityList {

	private static final String TAG = "PACSClientErrorMsg";
	/**
	 * Stays null until getModalityListFromFile runs, and it must exist before parsing because each
	 * closing code_info tag adds to it.
	 */
	public ArrayList<CodeInfo> modalityList;

	String tag;
	/**
	 * Marks where the next text event goes: 1 writes code, 2 writes desc, and 0 ignores the text.
	 */
	int flag = 0;

	private int pasingXMLData(InputStream in) {
		int error = -1;
		CodeInfo cInfo = null; // temp variable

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
				String text;

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.compareTo("code_info") == 0) {
							flag = 0;
							cInfo = new CodeInfo();
						} else if (tag.compareTo("code") == 0) {
							flag = 1;
						} else if (tag.compareTo("desc") == 0) {
							flag = 2;
						}

						break;

					case XmlPullParser.TEXT:
						text = parser.getText();

						switch (flag) {
						case 1:
							// Text inside code or desc that comes before any code_info element is
							// skipped, because no CodeInfo exists yet.
							if (cInfo != null) {
								cInfo.code = text;
								Util.HLog("info", "code : " + cInfo.code);
							}
							break;
						case 2:
							if (cInfo != null) {
								cInfo.desc = text;
								Util.HLog("info", "desc : " + cInfo.desc);
							}
							break;
						case 0:
							break;
						}

						break;

					// For example, <code_info><code>CT</code><desc>Computed</desc></code_info>
					// adds one CodeInfo with code "CT" and desc "Computed". Other end tags reset
					// flag, so whitespace after </code> does not overwrite code.
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.compareTo("code_info") == 0) {
							modalityList.add(cInfo);
						} else {
							flag = 0;
						}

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

	public int getModalityListFromFile(String path, Context context) {

		int status = -1;
		CorePACSManager.getInstance();

		// Make ArrayList
		modalityList = new ArrayList<CodeInfo>();

		try {
			AssetManager assManager = context.getResources().getAssets();
			InputStream is;
			is = assManager.open("modalitys.xml");
			status = pasingXMLData(is);
		} catch (Exception e) {
			e.getStackTrace();
		}
		Util.HLog("info", "getErrorMassegesFromFile :: " + status);
		return status;
	}
}
