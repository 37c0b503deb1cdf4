/*
 * Logs the current user out of the PACS server and clears the login state kept on the
 * CorePACSManager singleton. logout sends the stored session key and user id, and pasingXMLData
 * reads the error_code from the XML reply.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientLogout {

	private static String	TAG	= "PACSClientLogout";

	private int pasingXMLData( InputStream aInputStream ) {
		// Stays -1 when the stream is null, the reply lacks error_code, or parsing fails.
		int result = -1;
		int tag = 0;

		if ( aInputStream == null ) {
			Util.HLog( "error", "pasingXMLData :: InputStream == null!!" );
		} else {
			try {
				XmlPullParserFactory pullParserFactory;

				pullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = pullParserFactory.newPullParser();

				parser.setInput( aInputStream, null );
				int parserEvent = parser.getEventType();
				while ( parserEvent != XmlPullParser.END_DOCUMENT ) {
					switch ( parserEvent ) {
						case XmlPullParser.START_TAG:
							String startTagName = parser.getName();
							if ( startTagName.compareTo( "error_code" ) == 0 ) {
								tag = 1;
							}
							break;
						case XmlPullParser.TEXT:
							String text = parser.getText();
							switch ( tag ) {
								case 1:
									result = Integer.parseInt( text );
									Util.HLog( "info", "Logout result = "
										+ result );
									break;
							}
							break;
						case XmlPullParser.END_TAG:
							String endTagName = parser.getName();
							// Only the error_code end tag resets tag, so text in elements nested
							// inside error_code would also be parsed as the code.
							if ( endTagName.compareTo( "error_code" ) == 0 ) {
								tag = 0;
							}
							break;
					}
					parserEvent = parser.next();
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int logout() {
		String url;
		// Returned without sending any request when there is no manager, session key or user id.
		int result = -20038;
		InputStream aInputStream = null;
		CorePACSManager cm = CorePACSManager.getInstance();

		if ( cm != null && cm.getSessionKey() != null && cm.getUserId() != null ) {
			// The session key and user id are inserted into the query without URL encoding.
			url = new String( "logout?" + "session_key="
				+ cm.getSessionKey() + "&id=" + cm.getUserId() + "&clienttype=MobileViewer@Android" );

			aInputStream = cm.getXMLData( url );

			result = pasingXMLData( aInputStream );

			// Only a non-negative result clears the user id, session key and server stored info,
			// so a failed logout keeps the session usable.
			if ( result >= 0 ) {
				cm.setUserId( null );
				cm.setSessionKey( null );
				cm.setServerStoredInfo( null );
			}
		}

		return result;
	}

}
