/*
 * Reads the user's profile settings from the PACS server. getUesrProfile sends the session key and
 * passes the XML reply to pasingXMLData. In the reply, section, entry and value elements each
 * carry text. The latest section and entry texts decide which public field a value sets. Only
 * section MOBILE is used: USE_3D_MOBILE sets use3D, and USER_IP and USER_KEY set user_ip and
 * user_key. The method returns error_code, or -20038 when there is no session, no stream or no
 * error_code element.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientGetUserProfile {

	private static final String TAG = "PACSClientGetUserProfile";
	/**
	 * False only when the value text is "f" in either case; any other text, such as "T" or "yes",
	 * gives true. It stays at its default when the entry is absent.
	 */
	public boolean use3D;
	public String  user_ip;
	public String  user_key;
	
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
				int iItemStart = 0;
				// These persist across elements, so each value uses the most recent section and
				// entry seen, and both must come before it in the reply. For example, section
				// MOBILE, entry USE_3D_MOBILE and value "F" give use3D false.
				String para_section = null;
				String para_entry = null;

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
						case XmlPullParser.START_TAG:
							String tag = parser.getName();
								
							if (tag.compareTo("error_code") == 0) {
								iItemStart = 1;
							} else if (tag.compareTo("profile") == 0) {
								// No text branch handles state 2, so any text directly inside
								// profile is ignored.
								iItemStart = 2;
							} else if (tag.compareTo("section") == 0) {
								iItemStart = 3;
							} else if (tag.compareTo("entry") == 0) {
								iItemStart = 4;
							} else if (tag.compareTo("value") == 0) {
								iItemStart = 5;
							}
								
							break;

						case XmlPullParser.TEXT:
							String text = parser.getText();
							
							if (iItemStart == 1) {
								error = Integer.parseInt(text);
							} else if (iItemStart == 3) {
								para_section = text;
							} else if (iItemStart == 4) {
								para_entry = text;
							} else if (iItemStart == 5) {
								if( (para_section == null || para_section.length() == 0) || (para_entry == null || para_entry.length() == 0) ){
									// This break leaves the switch, so a value is dropped when no
									// non-empty section and entry have been seen yet.
									break;
								}

								if (para_section != null && para_section.equals("MOBILE")) {
									if (para_entry != null) {
										if (para_entry.equals("USE_3D_MOBILE")) {
											if (text.equalsIgnoreCase("f")) {
												use3D = false; 
											} else {
												use3D = true;
											}
										} else if (para_entry.equals("USER_IP")) {
											user_ip = text;
										} else if (para_entry.equals("USER_KEY")) {
											user_key = text;
										}
									}
								}
							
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

	public int getUesrProfile() {
		int error = -20038;

		CorePACSManager cm = CorePACSManager.getInstance();
		if (cm != null && cm.getSessionKey() != null) {
			String url = new String("GetUserProfile?session_key=" + cm.getSessionKey());
			InputStream in = cm.getXMLData(url);
			error = pasingXMLData(in);
		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}

		return error;
	}
	
}
