/*
 * Requests the thumbnail UID pairs of a study or series and collects them as ThumbnailUidInfo
 * objects. getThumbnailUid resets list, builds the query for the requested level, sends it through
 * CorePACSManager.getXMLData, and closes the stream after pasingXMLData has read it. The parser
 * starts a record at thumbnail_info, stores uid and thumbnail_uid text into it, and appends it
 * when the tag closes. getThumnailUidList then returns what the last call collected.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ThumbnailUidInfo;
import com.telrevia.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Thumbnail 정보 uid 리스트를 받아오기 위해 필요한 클래스.
 *
 */
public class PACSClientThumbnailUid {
	
	private static final String TAG = "PACSClientThumbnailUid";
	// 스터디 단위 요청 파라미터
 	public static final int FuntionType_STUDY = 1;
	// 시리즈 단위 요청 파라미터
 	public static final int FuntionType_SERIES = 2;
	 
	// thumbnail uid 데이터를 리스트 형태로 저장 
	public ArrayList<ThumbnailUidInfo> list;
 
	/**
	 * Returns the parsed error_code, or -20038 when the stream is null or no code was read.
	 * Exceptions are caught here, so records added before a failure stay in list.
	 */
	private int pasingXMLData(InputStream inputStream)
	{
		int errorCode = -20038;
		int currentState = 0;
		ThumbnailUidInfo tuInfo = null;
		
		if(inputStream == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
		}
		else {
			try {
				// parser를 생성한다.
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser pullParser = factory.newPullParser();
				pullParser.setInput(inputStream, null);
				
				// Parsing한다.
				int eventType = pullParser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) { // xml문서의 마지막까지 읽을때까지 계속한다.
					String tmp = null;
					switch(eventType) {
					case XmlPullParser.START_TAG:		// xml문서의 시작이면

						tmp = pullParser.getName();
						if(tmp.compareTo("error_code") == 0) {
							currentState = 1;
						}
						// thumbnail 스터디 단위 및 시리즈 단위 정보가 들어올 조건
						else if(tmp.compareTo("thumbnail") == 0){
							// do nothing..
						}
						// thumbnail list 데이터가 들어올 조건
						else if(tmp.compareTo("thumbnail_info") == 0){
							// A new record starts here; uid or thumbnail_uid text outside a
							// thumbnail_info is ignored because tuInfo is null.
							tuInfo = new ThumbnailUidInfo();
						}
						// 데이터를 가지고 있는 조건들
						else if(tmp.compareTo("uid") == 0){
							currentState = 2;
						}
						else if(tmp.compareTo("thumbnail_uid") == 0){
							currentState = 3;
						}
						
						break;
					case XmlPullParser.TEXT:	// xml문서의 내용이면
						tmp = pullParser.getText();
						switch(currentState) {
						case 1:
							errorCode = Integer.parseInt(tmp);
							break;
						case 2:
							if(tuInfo != null){
								tuInfo.uid = tmp;
								Util.HLog("info", "uid : " + tuInfo.uid);
							}
							break;
						case 3:
							if(tuInfo != null){
								tuInfo.thumbUid = tmp;
								Util.HLog("info", "thumbUid : " + tuInfo.thumbUid);
							}
							break;
						default:
							break;
						}
						break;
					case XmlPullParser.START_DOCUMENT:
						// do nothing...
						break;
					case XmlPullParser.END_TAG:						
						tmp = pullParser.getName();
						// Records are appended only on their own closing tag, then cleared so
						// stray fields cannot reach a finished record.
						if((tmp.compareTo("thumbnail_info") == 0) && tuInfo != null){
							list.add(tuInfo);						
							tuInfo = null;
						}
						// Every end tag resets the state, so whitespace after a closing tag is not
						// stored as data.
						currentState = 0;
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
	
	// 전달받은 thumbnail uid를 전달해 return 값을 int 형태로 반환한다.
	public int getThumbnailUid(String study_uid, int type) {
		int errorCode = -20038;
		CorePACSManager cm = CorePACSManager.getInstance();
		// Recreated before any request, so after an error or an invalid type the list is empty
		// rather than holding old results.
		list = new ArrayList<ThumbnailUidInfo>();
		if(cm == null)
			Util.HLog("error", "WADOClientManager == null!!");
		else {
			String str = null;
			// 1 and 2 match FuntionType_STUDY and FuntionType_SERIES. Any other type returns -1
			// without a request.
			switch(type) {
			case 1:
				str = "getstudythumbnailuid?";
				break;
			case 2:
				str = "getseriesthumbnailuid?";
				break;
			default:
				return -1;
			}
			str += ("session_key=" + cm.getSessionKey());
			// The same uid parameter carries a study or series UID, depending on type.
			str += "&uid=" + study_uid;
			
			InputStream is = cm.getXMLData(str);
			try {
				errorCode = pasingXMLData(is);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return errorCode;
	}
	
	// 저장된 thumbnail 데이터를 반환한다.
	public ArrayList<ThumbnailUidInfo> getThumnailUidList(){
		// Returns the list from the last getThumbnailUid call, or null before the first call.
		return list;
	} 
}
