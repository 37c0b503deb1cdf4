/*
 * Runs study searches against a PACS server reached through the CorePACSManager singleton and
 * turns the XML replies into StudyInfo objects. Each public search method checks for a session
 * key, resets the shared list field, builds a query string of URL-encoded parameters and fetches
 * the reply with getXMLData. The reply then goes to pasingXMLData, which fills list and supplies
 * the method's return code. getStudyList hands back whatever the most recent search on this
 * instance left in list.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSManager;
import com.telrevia.data.StudyInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PACSClientSearchStudy {

	private static final String TAG = "PACSClientSearchStudy";
	
	//StudyList parsing
	public ArrayList<StudyInfo> list;

	/**
	 * Walks the XML with a pull parser and a small state machine: a start tag picks the state, the
	 * next text event is stored into the current StudyInfo for that state, and each study_info end
	 * tag appends the finished object to list. The return value is the parsed error_code text, or
	 * -20038 if no error_code text was read. list must already be assigned, which every caller
	 * does before calling here.
	 */
	private int pasingXMLData(InputStream in) {
		int returnValue = -20038;
		// state records which element's text is being read
		int state = 0;
		StudyInfo info = null;
		// A null stream is logged and the initial -20038 is returned without touching list.
		if (in == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
		} else {
			try {
				XmlPullParserFactory parserCreator = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = parserCreator.newPullParser();

				
				// With a null encoding the pull parser works out the character encoding from the
				// stream itself.
				parser.setInput(in, null);
				int parserEvent = parser.getEventType();
				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						// Tag names are matched case-sensitively. A start tag not named here
						// leaves state as it was.
						if (name.compareTo("error_code") == 0) {
							state = 1;
						} else if (name.compareTo("studylist") == 0) {
							state = 2;
						} else if (name.compareTo("study_info") == 0) {
							state = 3;
							// Field text is stored only while info is non-null, so field tags
							// outside a study_info element are ignored.
							info = new StudyInfo();
						} else if (name.compareTo("uid") == 0) {
							state = 4;
						} else if (name.compareTo("accessno") == 0) {
							state = 5;
						} else if (name.compareTo("datetime") == 0) {
							state = 6;
						} else if (name.compareTo("modalities") == 0) {
							state = 7;
						} else if (name.compareTo("bodyparts") == 0) {
							state = 8;
						} else if (name.compareTo("seriescnt") == 0) {
							state = 9;
						} else if (name.compareTo("instcnt") == 0) {
							state = 10;
						} else if (name.compareTo("ptname") == 0) {
							state = 11;
						} else if (name.compareTo("ptid") == 0) {
							state = 12;
						} else if (name.compareTo("desc") == 0) {
							state = 13;
						} else if (name.compareTo("hasreport") == 0) {
							state = 14;
						} else if (name.compareTo("sex") == 0) {
							state = 15;
						} else if (name.compareTo("age") == 0) {
							state = 16;
						} else if (name.compareTo("thumbnail_uid") == 0) {
							state = 17;
						} else if( name.compareTo("EXAMSTAT") == 0){
							state = 18;
						} else if(name.compareTo("study_key") == 0){
							state = 19;
						} else if(name.compareTo("hasstudycomments") == 0){
							state = 20;
						} else if(name.compareTo("examstat") == 0){
							state = 21;
						}
						break;
					case XmlPullParser.END_TAG:
						String endTag = parser.getName();
						if(endTag.compareTo("study_info") == 0){
							list.add(info);
							info = null;
						}
						// Every end tag resets state to 0. Whitespace text between elements then
						// matches no case and cannot overwrite a field. For example,
						// <study_info><uid>X</uid></study_info> sets state 3 and creates info,
						// sets state 4 and stores uid X, resets to 0, then adds info to list.
						state = 0;
						break;
					case XmlPullParser.TEXT:
						String text = parser.getText();
						switch (state) {
						case 1:
							// The error_code text must be a bare integer. Any other text throws
							// here, and the catch below ends the parse.
							returnValue = Integer.parseInt(text);
							break;
						case 2:
							break;
						case 3:
							break;
						case 4:
							if (info != null) {
								info.uid = text;
								Util.HLog("info", "uid : " + info.uid);
							}
							break;
						case 5:
							if (info != null) {
								info.accessno = text;
								Util.HLog("info", "accessno : " + info.accessno);
							}
							break;
						case 6:
							if (info != null) {
								info.datetime = text;
								Util.HLog("info", "datetime : " + info.datetime);
							}
							break;
						case 7:
							if (info != null) {
								info.modalities = text;
								Util.HLog("info", "modalities : " + info.modalities);
							}
							break;
						case 8:
							if (info != null) {
								info.bodyparts = text;
								Util.HLog("info", "bodyparts : " + info.bodyparts);
							}
							break;
						case 9:
							if (info != null) {
								info.setSeriesCount(text);
								Util.HLog("info", "seriescnt : " + info.seriescnt);
							}
							break;
						case 10:
							if (info != null) {
								info.setInstCount(text);
								Util.HLog("info", "instcnt : " + info.instcnt);
							}
							break;
						case 11:
							if (info != null) {
								info.ptname = text;
								Util.HLog("info", "ptname : " + info.ptname);
							}
							break;
						case 12:
							if (info != null) {
								info.ptid = text;
								Util.HLog("info", "ptid : " + info.ptid);
							}
							break;
						case 13:
							if (info != null) {
								info.desc = text;
								Util.HLog("info", "desc : " + info.desc);
							}
							break;
						case 14:
							if (info != null) {
								info.setHasReport(text);
								Util.HLog("info", "hasreport : " + info.hasreport);
							}
							break;
						case 15:
							if (info != null) {
								info.sex = text;
								Util.HLog("info", "sex : " + info.sex);
							}
							break;
						case 16:
							if (info != null) {
								info.age = text;
								Util.HLog("info", "age : " + info.age);
							}	
							break;
						case 17:
							if (info != null) {
								info.thumbnailUid = text;
								Util.HLog("info", "thumbnailUid : " + info.thumbnailUid);
							}
							break;
						// The upper-case EXAMSTAT element is read but its text is dropped. Only
						// the lower-case examstat at case 21 is stored.
						case 18:
							break;
						case 19:
							if (info != null) {
								info.study_key = text;
								Util.HLog("info", "study_key : " + info.study_key);
							}
							break;
						case 20:
							if (info != null) {
								info.setHasStudyComment(text);
								Util.HLog("info", "HasStudyComment : " + text);
							}
							break;
						case 21:
							if (info != null) {
								// Non-numeric examstat text throws NumberFormatException, which
								// stops the whole parse. Studies already added stay in list.
								info.examstat = Integer.parseInt(text);
								Util.HLog("info", "examstat : " + text);
							}
							break;
						}
						break;
					}
					parserEvent = parser.next();
				}
			} catch (Exception e) {
				// Any parser or number error ends the loop. The method then returns whatever
				// error_code was read before the failure.
				e.printStackTrace();
			}
		}
		return returnValue;
	}
	
	/**
	 * Searches by accession number, study key and patient id. Returns -20038 both when no session
	 * key exists and when the reply carries no error_code.
	 */
	public int searchStudy(String accessno, String study_key, String pid){
		int returnValue = -20038;
		CorePACSManager cm = CorePACSManager.getInstance();
		String url = "searchstudy?";
		// list is replaced before the session check, so a failed check leaves getStudyList
		// returning an empty list rather than old results.
		list = new ArrayList<StudyInfo>();
		if (cm != null && cm.getSessionKey() != null) {
			String encSessionKey = null;
			try {
				String sessionKey = cm.getSessionKey();
				if(sessionKey!=null && sessionKey!=""){
					// UTF-8 is a charset every Java platform must support, so the catch below is
					// not expected to run.
					encSessionKey = URLEncoder.encode(sessionKey, "UTF-8");
					url += "session_key=" + encSessionKey;
				}
				if(accessno != null && accessno != ""){
					String encAccessno = URLEncoder.encode(accessno, "UTF-8");
					url += "&accessno=" + encAccessno;
				}
				if(study_key != null && study_key != ""){
					String encStudy_key = URLEncoder.encode(study_key, "UTF-8");
					url += "&study_key=" + encStudy_key;
				}
				if(pid != null && pid != null){
					String encPid = URLEncoder.encode(pid, "UTF-8");
					url += "&ptid=" + encPid;
				}
				// This overload always asks for external=true.
				url += "&external=true";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The reply stream goes straight to the parser, which handles a null stream by logging
			// and returning -20038.
			InputStream in = cm.getXMLData(url);
			returnValue = pasingXMLData(in);
		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}
		return returnValue;
	}

	/**
	 * Full search form. Each parameter is added only when non-null and non-empty, and externalCall
	 * picks the external flag. Returns -1 only when no session key exists; otherwise it returns
	 * the parser's code.
	 */
	public int searchStudy(String startdate, String enddate, String ptid, String ptname, String modality, String dept, String status, String accessno,
			String bodypart, String ref_physician, String studyKey, String study_instance_uid, String cc, boolean externalCall) {
		int returnValue = -1;
		CorePACSManager cm = CorePACSManager.getInstance();
		String url = "searchstudy?session_key=" + cm.getSessionKey();
		list = new ArrayList<StudyInfo>();
		if (cm != null && cm.getSessionKey() != null) {
			try {
				if (startdate != null && startdate != "" && enddate != null
						&& enddate != "" && startdate.length() > 0 && enddate.length() > 0) {
					// The date range is sent only when both ends are given, joined by a pipe
					// before encoding. Start A and end B become study_date=A%7CB.
					url += "&study_date="
							+ URLEncoder.encode(startdate + "|" + enddate,
									"UTF-8");
				}
				if (ptid != null && ptid != "" && ptid.length() > 0) {
					url += "&ptid=" +  URLEncoder.encode(ptid, "UTF-8");
				}
				if (ptname != null && ptname != "" && ptname.length() > 0) {
					url += "&ptname=" + URLEncoder.encode(ptname, "UTF-8");
				}
				if (modality != null && modality != "" && modality.length() > 0) {
					Util.HLog("info", "tester modality  : " + modality);
					url += "&modality=" + URLEncoder.encode(modality, "UTF-8");
				}
				if (dept != null && dept != "" && dept.length() > 0) {
					url += "&dept=" + URLEncoder.encode(dept, "UTF-8");
				}
				if (status != null && status != "" && status.length() > 0) {
					url += "&status=" + URLEncoder.encode(status, "UTF-8");
				}
				if (accessno != null && accessno != "" && accessno.length() > 0) {
					url += "&accessno=" + URLEncoder.encode(accessno, "UTF-8");
				}
				if (bodypart != null && bodypart != "" && bodypart.length() > 0) {
					url += "&bodypart=" + URLEncoder.encode(bodypart, "UTF-8");
				}
				if (ref_physician != null && ref_physician != "" && ref_physician.length() > 0) {
					url += "&ref_physician=" + URLEncoder.encode(ref_physician, "UTF-8");
				}
				if (studyKey != null && studyKey != "") {
					url += "&study_key=" + URLEncoder.encode(studyKey, "UTF-8");
				}
				if(cc != null && cc != ""){
					url += "&cc=" + URLEncoder.encode(cc, "UTF-8");
				}
				if(study_instance_uid != null && study_instance_uid != ""){
					url += "&study_instance_uid=" + URLEncoder.encode(study_instance_uid, "UTF-8");
				}
				if (cm.selectedSearchFilterLock != null) {
					// Each " > " in the locked filter becomes "!@" before encoding, so "A > B" is
					// sent as searchfilter=A%21%40B.
					String temp = cm.selectedSearchFilterLock
							.replaceAll(" > ", "!@");
					temp.replaceAll(" > ", "!@");
					url += "&searchfilter=" + URLEncoder.encode(temp, "UTF-8");

				}
				if(externalCall){
					url += "&external=true";
				}else {
					url += "&external=false";
				}
				// The raw session key was placed in the URL unencoded at the start, so this
				// replace finds it and masks it in the log line.
				Util.HLog("info", "tester " + url.replace("session_key=" + cm.getSessionKey(), "session_key=***"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream in = cm.getXMLData(url);
			returnValue = pasingXMLData(in);
		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}
		return returnValue;
	}

	/**
	 * Returns the list from the latest search call on this instance, or null if no search has run
	 * yet.
	 */
	public ArrayList<StudyInfo> getStudyList(){
		return list;
	}

	/**
	 * Sends the SearchFilterStudy request with the encoded session key and, when given, the
	 * encoded filter. Returns -1 when no session key exists.
	 */
	public int searchFilterStudy(String searchFilter) {
		int returnValue = -1;
		CorePACSManager cm = CorePACSManager.getInstance();
		list = new ArrayList<StudyInfo>();
		if (cm != null && cm.getSessionKey() != null) {
			String encSessionKey = null;
			String encSearchFilter = null;
			try {
				encSessionKey = URLEncoder.encode(cm.getSessionKey(), "UTF-8");
				if (searchFilter != null && searchFilter != ""
						&& searchFilter.length() > 0) {
					encSearchFilter = URLEncoder.encode(searchFilter, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = "SearchFilterStudy?" + "session_key="
					+ encSessionKey;
			// An empty or null filter omits the searchfilter parameter entirely.
			if (encSearchFilter != null && encSearchFilter.length() != 0) {
				url += "&searchfilter=" + encSearchFilter;
			}
			InputStream in = cm.getXMLData(url);
			returnValue = pasingXMLData(in);
		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}
		return returnValue;
	}
	
	/**
	 * Lists the studies in a favorite folder. The folder name goes in the favoritefolder parameter
	 * and is left out when null or empty.
	 */
	public int searchFavortieStudy(String searchFavortie) {

		int returnValue = -1;

		CorePACSManager cm = CorePACSManager.getInstance();
		list = new ArrayList<StudyInfo>();

		if (cm != null && cm.getSessionKey() != null) {

			String encSessionKey = null;
			String encSearchFavortie = null;
			
			try {
				encSessionKey = URLEncoder.encode(cm.getSessionKey(), "UTF-8");
				
				if(searchFavortie != null && searchFavortie != "" && searchFavortie.length() > 0){
					encSearchFavortie = URLEncoder.encode(searchFavortie, "UTF-8");
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String url = "searchfavoritestudy?" + "session_key="
					+ encSessionKey;
			
			if (encSearchFavortie != null && encSearchFavortie.length() != 0) {
				url += "&favoritefolder=" + encSearchFavortie;
			}

			InputStream in = cm.getXMLData(url);

			returnValue = pasingXMLData(in);

		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}

		return returnValue;
	}
	
	/**
	 * Lists studies related to a patient id, sent as the ptid parameter. A null or empty id sends
	 * the request with only the session key.
	 */
	public int searchRelatedStudy(String ptid) {

		int returnValue = -1;

		CorePACSManager cm = CorePACSManager.getInstance();
		list = new ArrayList<StudyInfo>();

		if (cm != null && cm.getSessionKey() != null) {

			String encSessionKey = null;
			String encPtid = null;
			
			try {
				encSessionKey = URLEncoder.encode(cm.getSessionKey(), "UTF-8");
				
				if(ptid != null && ptid != "" && ptid.length() > 0){
					encPtid = URLEncoder.encode(ptid, "UTF-8");
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String url = "searchrelatedstudy?" + "session_key="
					+ encSessionKey;
			
			if (encPtid != null && encPtid.length() != 0) {
				url += "&ptid=" + encPtid;
			}

			InputStream in = cm.getXMLData(url);

			returnValue = pasingXMLData(in);

		} else {
			Util.HLog("error", "login :: WADOClientManager == null!!");
		}

		return returnValue;
	}
}
