/*
 * Reports the start or stop of work on a study and series to the server, then returns the
 * error_code from the reply. writeTimeLog sends the request only when isBunDang is set and the
 * manager, session key, user id and both UIDs are present. Otherwise it logs the UIDs and returns
 * -1.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.utils.Util;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/* 업무시간 기록 관리 */
public class PACSClientWriteTimeLog {
	
	private static String TAG = "PACSClientWriteTimeLog";
	/**
	 * Gates every request in writeTimeLog; with its initial false value the method returns -1
	 * without contacting the server.
	 */
	private static boolean isBunDang = false;

	/**
	 * Returns the error_code number, or -1 if the stream is null, no code appears, or parsing
	 * throws.
	 */
	private int pasingXMLData(InputStream inputStream)
	{
		int errorCode = -1;
		int currentState = 0;
		if(inputStream == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
		}
		else {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser pullParser = factory.newPullParser();
				pullParser.setInput(inputStream, null);
				int eventType = pullParser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) { // xml문서의 마지막까지 읽을때까지 계속한다.
					String tmp = null;
					switch(eventType) {					
					case XmlPullParser.START_TAG:		// xml문서의 시작이면
						tmp = pullParser.getName();
						if(tmp.compareTo("error_code") == 0) {
							currentState = 1;
						}
						break;
					case XmlPullParser.TEXT:	// xml문서의 내용이면
						tmp = pullParser.getText();
						switch(currentState) {
						case 1:
							errorCode = Integer.parseInt(tmp);			
							Util.HLog("info", TAG + " result = " + errorCode);
							break;
						default:
							break;
						}
						break;
					case XmlPullParser.END_TAG:
						tmp = pullParser.getName();
						// Only the closing error_code tag resets the state, so stray text
						// elsewhere is not parsed as a number.
						if(tmp.compareTo("error_code") == 0 ) {
							currentState = 0;
						}
					
						break;
					case XmlPullParser.START_DOCUMENT:	// xml문서의 시작이면
						// do nothing...
						break;
					default:
						break;
					}					
					eventType = pullParser.next();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return errorCode;
	}
	
	// 시간과 함께 user id를 전송한다.
	public int writeTimeLog(String studyUID, String seriesUID, boolean fist)
	{
		int errorCode = -1;
		CorePACSManager cm = CorePACSManager.getInstance();
		// fist true sends "start"; fist false sends "stop".
		String str = "start";
		if(	isBunDang && cm != null && cm.getSessionKey() != null && cm.getUserId() != null
				&& studyUID != null && seriesUID != null) {
			if(!fist)
				str = "stop";
			
			Util.HLog("info", TAG + " state = " + str);
			String userId = cm.getUserId();
			// The query names the user, study, series and state, with the os parameter fixed to
			// android.
			String url = new String("writetimelog?" 
					+ "session_key=" + cm.getSessionKey()
					+ "&userid=" + userId
					+ "&studyuid=" + studyUID
					+ "&seriesuid=" + seriesUID
					+ "&state=" + str
					+ "&os=android");
			InputStream is = cm.getXMLData(url);
			errorCode = pasingXMLData(is);

		}
		else{
			Util.HLog("info", TAG + " studyUID = " +studyUID + ", seriesUID = " +seriesUID );
		}
		return errorCode;
	}
}
