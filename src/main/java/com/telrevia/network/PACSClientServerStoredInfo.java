/*
 * Downloads the server-stored settings for the current session and parses the XML reply into
 * public fields. getServerStoredInfomation creates fresh code, preset, search-filter and favorite
 * lists, requests the data through CorePACSManager.getXMLData, and passes the stream to
 * pasingXMLData. The parser walks the pull-parser events with a currentState number: a start tag
 * sets it, and the text that follows is stored according to it. The same parser also sets profile
 * flags, license and server strings, the WADO URL and the date format. The lists are null until
 * getServerStoredInfomation runs, so getExamDees and the list fields depend on that call first.
 */
package com.telrevia.network;

import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.CodeInfo;
import com.telrevia.data.FavoriteInfo;
import com.telrevia.data.PresetInfo;
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.utils.Util;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * CPACS server에게서 받은 body 부분의 xml을 사용하기 위한 클래스.
 */
public class PACSClientServerStoredInfo {

	// level
	public ArrayList<CodeInfo> modalityList;
	/**
	 * Each CodeInfo goes into one of these three lists when its code_info tag closes. The list is
	 * picked by the most recent modalitylist, deptlist or examstatlist start tag.
	 */
	public ArrayList<CodeInfo> deptList;
	public ArrayList<CodeInfo> examstatList;
	// preset
	private HashMap<String , ArrayList<PresetInfo>>  preseModality = new HashMap<String , ArrayList<PresetInfo>>();
	/**
	 * Holds every closed preset in arrival order; addPresetModality also groups the same objects
	 * by modalityCode in preseModality.
	 */
	public ArrayList<PresetInfo> presetList;
	// searchFilter
	public ArrayList<SearchFilterInfo> searchFilterList;
	/**
	 * Favorite folders built from the "!@"-separated name text when each favoritefolder tag
	 * closes.
	 */
	public ArrayList<FavoriteInfo> favoriteList;
	
	// header
	private String TAG = "PACSClientServerStoredInfo";
	// profile
	public boolean useEMail = false;
	/**
	 * These are defaults. For useReport, useSMS, useSearchFilter and useFavorite, the MOBILE
	 * profile entries can only turn the flag off, which happens on any value other than exactly
	 * "T". useEMail can only be turned on, by any value other than "F".
	 */
	public boolean useReport = true;
	public boolean useSMS = true;
	/**
	 * The parser never writes this, so getHasReport returns its initial value.
	 */
	private boolean hasReport = true;
	public boolean useSearchFilter = true;
	public boolean useFavorite = true;
	public boolean useMyFolder = false;
	public boolean useTimeStamp = false;
	// searchfilterlock
	public boolean isSearchFilterLook = false;
	// web server ip 정보
	public String wadoServerURL;
		
	/**
	 * Set to the raw name text of the searchfilter whose defaultsearchfilter text is TRUE or true;
	 * a later match overwrites an earlier one.
	 */
	public String defaultSearchFilter;
	
	// licence
	public String license_server;
	/**
	 * Filled from profile values: the product code from the MOBILE section, the license servers
	 * from SERVER, and tcs_server and runtime_license_code from THINCLIENTSERVICE.
	 */
	public String license_product_code;
	public String external_license_server;
	public String tcs_server;
	public String runtime_license_code;
	

	// 스터디 레포트 아이콘 상태값
	public int display_ReportIcon_status = 230;
	
	/**
	 * Stays null unless the profile has a WORKLIST DATE_FORMAT entry.
	 */
	public SimpleDateFormat dateFormat;
	
	public boolean use_cpase_pdf = false;
	
	public boolean getHasReport(){
		return hasReport;
	}
	
	// pull parser를 이용해 데이터를 얻어온다.
	private int filterType;
	/**
	 * Returns the number in the error_code text. It returns -20038 when the stream is null or no
	 * error_code text was read. Any exception, such as a non-numeric error_code, stops parsing;
	 * objects already stored stay in the lists, and the last parsed code is returned.
	 */
	private int pasingXMLData(InputStream inputStream)
	{
		int errorCode = -20038;
		// Container tags get states (2-10, 17, 21, 23, 26, 27) that no TEXT case reads, so
		// whitespace between tags is ignored.
		int currentState = 0;
		// level
		int codeType = 0;
		// preset
		String section = null;
		// section and entry keep their last text across profile entries, so each value is matched
		// against the section and entry that came before it.
		String entry = null;
		// xml 파싱 용도
		CodeInfo cInfo = null;
		PresetInfo pInfo = null;
		SearchFilterInfo sfInfo = null;
		FavoriteInfo fInfo = null;
		Boolean isDefaultFilter = false;
		// The last name text seen; it is read when a searchfilter or favoritefolder tag closes.
		String name = null;
		if(inputStream == null) {
			Util.HLog("error", "pasingXMLData :: InputStream == null!!");
		}
		else {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser pullParser = factory.newPullParser();
				// A null encoding lets the pull parser detect the encoding from the stream.
				pullParser.setInput(inputStream, null);
				
				// Parsing한다.
				int eventType = pullParser.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) { // xml문서의 마지막까지 읽을때까지 계속한다.
					String tmp = null;

					switch(eventType) {
					case XmlPullParser.START_TAG:		// xml문서의 시작이면
						tmp = pullParser.getName();
						
						// 레벨 정보
						if(tmp.compareTo("error_code") == 0) {
							currentState = 1;
						}
						else if(tmp.compareTo("modalitylist") == 0) {
							currentState = 2;
							// codeType stays set until another list tag starts, so every code_info
							// inside modalitylist is sent to modalityList.
							codeType = 1;
						}
						else if(tmp.compareTo("deptlist") == 0) {
							currentState = 3;
							codeType = 2;
						}
						else if(tmp.compareTo("examstatlist") == 0) {
							currentState = 4;
							codeType = 3;
						}
						else if(tmp.compareTo("code_info") == 0) {
							currentState = 9;
							// cInfo is non-null only between code_info start and end, so code or
							// desc text outside it is ignored.
							cInfo = new CodeInfo();
						}
						else if(tmp.compareTo("code") == 0) {
							currentState = 11;
						}
						else if(tmp.compareTo("desc") == 0) {
							currentState = 12;
						}
						// 프리셋 정보
						else if(tmp.compareTo("windowingpresetlist") == 0) {
							currentState = 5;
						}
						else if(tmp.compareTo("preset") == 0) {
							currentState = 10;
							pInfo = new PresetInfo();
						}
						// title, width, level
						else if(tmp.compareTo("title") == 0) {
							currentState = 13;
						}
						else if(tmp.compareTo("width") == 0) {
							currentState = 15;
						}
						else if(tmp.compareTo("level") == 0) {
							currentState = 14;
						}
						else if(tmp.compareTo("modalitycode") == 0) {
							currentState = 16;
						}
						// 프로파일 정보
						else if(tmp.compareTo("profiles") == 0) {
							currentState = 6;
						}
						else if(tmp.compareTo("profile") == 0) {
							currentState = 17;
						}
						else if(tmp.compareTo("section") == 0) {
							currentState = 18;
						}
						else if(tmp.compareTo("entry") == 0) {
							currentState = 19;
						}
						else if(tmp.compareTo("value") == 0) {
							currentState = 20;
						}
						// 접속 서버 정보
						else if(tmp.compareTo("serverinfo") == 0) {
							currentState = 7;
						}
						else if(tmp.compareTo("wadoserver") == 0) {
							currentState = 21;
						}
						else if(tmp.compareTo("url") == 0) {
							currentState = 22;
						}
						else if(tmp.compareTo("searchfilterlist") == 0) {
							currentState = 8;
							filterType = currentState;
						}
						else if(tmp.compareTo("searchfilter") == 0) {
							currentState = 23;
							sfInfo = new SearchFilterInfo();
						}
												
						else if(tmp.compareTo("name") == 0) {
							// name is shared by search filters and favorite folders; which one
							// consumes it depends on which end tag follows.
							currentState = 24;
						}
						else if(tmp.compareTo("defaultsearchfilter") == 0) {
							currentState = 25;
						}
						
						else if(tmp.compareTo("favoritefolderlist") == 0) {
							currentState = 26;
							filterType = currentState;
						}
						else if(tmp.compareTo("favoritefolder") == 0) {
							currentState = 27;
							fInfo = new FavoriteInfo();
						}
						
						else if(tmp.compareTo("search_filter_lock") == 0){
							currentState = 28;
						}						
						break;
					case XmlPullParser.TEXT:	// xml문서의 내용이면
						tmp = pullParser.getText();
						// Only the states listed below store text. Because the else branch at the
						// end-tag case resets the state, text after a closing tag is not taken as
						// data.
						switch(currentState) {
						case 1:
							// Integer.parseInt throws on non-numeric text, which ends parsing
							// through the outer catch.
							errorCode = Integer.parseInt(tmp);
							break;
						case 11:
							// 레벨 정보일 때 저장한다.
							if(cInfo != null) {
								cInfo.code = tmp;
								Util.HLog("info", "code : " + cInfo.code);
							}
							break;
						case 12:
							// 레벨 정보일 때 저장한다.
							if(cInfo != null) {
								cInfo.desc = tmp;
								Util.HLog("info", "desc : " + cInfo.desc);
							}
							break;
						case 13:
							// 프리셋 정보일 때 저장한다.
							if(pInfo != null) {
								pInfo.title = tmp;
								Util.HLog("info", "title : " + pInfo.title);
							}
							break;
						case 14:
							if(pInfo != null){
								pInfo.setLevel(tmp);
								Util.HLog("info", "level : " + pInfo.level);
							}
							break;
						case 15:
							if(pInfo != null) {
								pInfo.setWidth(tmp);
								Util.HLog("info", "width : " + pInfo.width);
							}
							break;
						case 16:
							if(pInfo != null) {
								pInfo.modalityCode = tmp;
								Util.HLog("info", "modalitycode : " + pInfo.modalityCode);
							}
							break;
						case 18:
							// 프로파일 정보일 때 저장한다.
							section = tmp;
							break;
						case 19:
							// 프로파일 정보일 때 저장한다.
							entry = tmp;
							break;
						case 20:
							// 프로파일 정보일 때 저장한다.
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_EMAILING") == 0 && (tmp.compareTo("F") != 0))
								useEMail = true;
							
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("show_transcibed_message") == 0){
								// This only ends handling early; none of the later checks match
								// this entry.
								break;
							}
							
							//max_jpeg_size
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("MAX_JPEG_IMAGE_SIZE") == 0){
								// Writes into the shared download manager singleton, so the
								// setting affects every later image download, not just this
								// object.
								CorePACSImageDownloadManager.getInstance().imageWidthMax = Float.parseFloat(tmp);
								Util.HLog("info", "imageWidthMax == " + CorePACSImageDownloadManager.getInstance().imageWidthMax);
							}
							
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_SMS_EXAM") == 0){
								// Only exactly "T" keeps the flag on; "t", "F" or an empty text
								// all turn it off.
								if(!(tmp.compareTo("T") == 0))
									useSMS = false;
							}
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_REPORT") == 0){
								if(!(tmp.compareTo("T") == 0))
									useReport = false;
							}
							
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_SEARCH_FILTER") == 0){
								if(!(tmp.compareTo("T") == 0))
									useSearchFilter = false;
							}
							
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_FAVORITE_FOLDER") == 0){
								if(!(tmp.compareTo("T") == 0))
									useFavorite = false;
							}

							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_MY_FOLDER") == 0){
								if(!(tmp.compareTo("T") == 0))
									useMyFolder = false;	
								else
									useMyFolder = true;
							}
							
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("DISPLAY_REPORTICON_STATUS") == 0){
								display_ReportIcon_status = Integer.parseInt(tmp);
							}
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("USE_CPACS_PDF_REPORT") == 0){
								if(!(tmp.compareTo("T") == 0)){
									use_cpase_pdf = false;
								}
								else{
									use_cpase_pdf = true;
								}
							}
							
							// 서버의 일자 형식(m, D, Y)을 SimpleDateFormat 형식(M, d, y)으로 바꾼다.
							if(section.compareTo("WORKLIST") == 0){
								if(entry.compareTo("DATE_FORMAT") == 0){
									StringBuffer a = new StringBuffer(tmp);
									int index = a.indexOf("m");
									Util.HLog("info", a.toString());
									
									while(index > -1){
										a.setCharAt(index, 'M');
										index = a.indexOf("m");
									}
									
									index = a.indexOf("D");
									while(index > -1){
										a.setCharAt(index, 'd');
										index = a.indexOf("D");
									}
									
									index = a.indexOf("Y");
									while(index > -1){
										a.setCharAt(index, 'y');
										index = a.indexOf("Y");
									}
									dateFormat = new SimpleDateFormat(a.toString());
								}
							}
							
							if(section.compareTo("SECURITY") == 0 && entry.compareTo("EXTERNAL_INTERFACE_USE_TIMESTAMP") == 0){
								// Unlike the MOBILE flags, this one is set either way: true for
								// "T", false for anything else.
								useTimeStamp = tmp.compareTo("T") == 0;
							}
							
							if(section.compareTo("MOBILE") == 0 && entry.compareTo("LICENSE_PRODUCT_CODE") == 0){
								license_product_code = tmp;
							}
							if(section.compareTo("SERVER") == 0){
								if(entry.compareTo("LICENSE_SERVER") == 0)
									license_server = tmp;
								
								if(entry.compareTo("EXTERNAL_LICENSE_SERVER") == 0){
									external_license_server = tmp;
								}
							}
							if(section.compareTo("THINCLIENTSERVICE") == 0){
								if(entry.compareTo("TCS_MOBILE_SERVER") == 0)
									tcs_server = tmp;
								
								if(entry.compareTo("RUNTIME_LICENSE_CODE") == 0)
									runtime_license_code = tmp;
							}	
							break;
						case 22: // wado_url
							// Only text inside url (state 22) is kept; the wadoserver tag itself
							// stores nothing.
							wadoServerURL = tmp;
							break;
						case 24:
							name = tmp;
							break;
						case 25:						
							// Requires a searchfilter start tag before it so that sfInfo exists,
							// and the name text must come first to be recorded.
							if(tmp.equals("TRUE") || tmp.equals("true")){
								defaultSearchFilter = name;
								sfInfo.defaultFilter = true;
							}
							break;
							
						case 28:
							// The lock value persists to later filters until another
							// search_filter_lock changes it. It is copied onto a filter only when
							// that filter's end tag arrives.
							if(tmp.equals("TRUE") || tmp.equals("true")){
								isSearchFilterLook = true;
							}
							
							else{
								isSearchFilterLook = false;
							}								
							break;
						default:
							break;
						}
						break;
					case XmlPullParser.END_TAG:
						tmp = pullParser.getName();
						// 레벨
						// 만약 레벨일 때, arraylist에 저장해주고 변수를 초기화한다.
						if(tmp.compareTo("code_info") == 0) {

							// A code_info outside any list tag leaves codeType 0 and is dropped.
							switch(codeType) {
							case 1:
								modalityList.add(cInfo);
								break;
							case 2:
								deptList.add(cInfo);
								break;
							case 3:
								examstatList.add(cInfo);
								break;
							}
							cInfo = null;
						}
						// 프리셋
						// modality별 리스트를 구분해야 하므로 따로 parsing
						else if(tmp.compareTo("preset") == 0) {
							if(pInfo != null){
								// currentState is reset here because this branch skips the final
								// else.
								addPresetModality(pInfo);
							}
							currentState = 0;
						}
						else if(tmp.compareTo("searchfilter") == 0) {
							// 이름은 "필터명!@하위항목" 형태로 들어온다.
							boolean checkFilter = false;
							// Example: the name "CT!@Chest" splits into ["CT", "Chest"]. If a
							// filter named CT already exists, "Chest" is added to its subItems and
							// the filter is marked as having sub items. Otherwise sfInfo is added
							// under the name CT.
							String [] temp = name.split("!@");					
							
							String filterName = temp[0];
							for(int i = 0; i < searchFilterList.size();i++){
								SearchFilterInfo sf = searchFilterList.get(i);
								if(sf.name.equals(filterName)){
									sf.subItems.add(temp[1]);
									checkFilter = true;
									sf.hasSubItems = true;
									sf.search_filter_level2_lock = isSearchFilterLook;
								}
							}														
							
							if(!checkFilter)
								sfInfo.name = temp[0];											
							
							if(!checkFilter){
								searchFilterList.add(sfInfo);
								sfInfo.search_filter_lock = isSearchFilterLook;
							}
							// Cleared so the next filter's name text starts fresh.
							name = "";
							currentState = 0;
							
						}
						
						else if(tmp.compareTo("favoritefolder") == 0) {
							boolean checkFilter = false;
							// Example: "A!@B!@C" sets level0 to A and looks for an existing folder
							// named B. If B exists, the folder is marked and C is considered as
							// its sub item; if not, fInfo is added as B. A name without "!@", such
							// as "A", is added directly as A.
							String [] temp = name.split("!@");					
							
							String filterName = temp[0];
							
							if(temp.length > 1){
								checkFilter = false;
								fInfo.level0 = temp[0];
								filterName = temp[1];
								
								for(int i = 0; i < favoriteList.size();i++){
									FavoriteInfo sf = favoriteList.get(i);
									if(sf.name.equals(filterName)){
										
										sf.hasSubItems = true;
										checkFilter = true;
										
										if(temp.length > 2){
											if(!(sf.subItems.size() == 0)){
												int size = sf.subItems.size();
												for(int j = 0; j < size; j++){
													if(sf.subItems.get(j).equals(temp[2]))
														continue;
													else{
														sf.subItems.add(temp[2]);
														break;
													}
												}
											}
											else
												sf.subItems.add(temp[2]);
										}
										// Stops at the first folder with that name.
										break;
									}
								}			
								if(!checkFilter)
									fInfo.name = filterName;											
							}
							else{
								checkFilter = false;
								fInfo.name = name;
							}
								
							if(!checkFilter){
								favoriteList.add(fInfo);
							}
								
							name = "";
							currentState = 0;
							
						}
						else if(tmp.compareTo("searchfilterlist") == 0){
							filterType = -1;
						}

						else if(tmp.compareTo("favoritefolderlist") == 0){
							filterType = -1;
						}
						
						else {
							// Any other closing tag resets the state so trailing text is not
							// stored as the previous field.
							currentState = 0;
						}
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
	
	/**
	 * Adds the preset to presetList and to its modality's list. Presets with a null modalityCode
	 * are grouped under the null key of the HashMap.
	 */
	private void addPresetModality(PresetInfo presetInfo){
		presetList.add(presetInfo);
		ArrayList<PresetInfo> pi = preseModality.get(presetInfo.modalityCode);
		if(pi == null){
		 	pi = new ArrayList<PresetInfo>();
			pi.add(presetInfo);
			preseModality.put(presetInfo.modalityCode, pi);
		}
		else{
			pi.add(presetInfo);
		}
	}
	
	// 서버에서 받은 데이터를 받는다.
	public int getServerStoredInfomation() {
		// Without a manager or session key, no request is made and -20038 is returned, with all
		// lists left empty.
		int errorCode = -20038;
		CorePACSManager cm = CorePACSManager.getInstance();
		// The lists are recreated on every call, so results from an earlier call are dropped.
		// References held elsewhere still point to the old lists.
		modalityList = new ArrayList<CodeInfo>();
		deptList = new ArrayList<CodeInfo>();
		examstatList = new ArrayList<CodeInfo>();
		presetList = new ArrayList<PresetInfo>();
		searchFilterList = new ArrayList<SearchFilterInfo>();
		favoriteList = new ArrayList<FavoriteInfo>();
		if(cm == null || cm.getSessionKey() == null)
			;// do nothing...
		else {
			InputStream is = cm.getXMLData("GetServerStoredInformation" + "?" 
												+ "session_key=" + cm.getSessionKey());
			errorCode = pasingXMLData(is);
		}
		return errorCode;
	}
	
	public HashMap<String , ArrayList<PresetInfo>> getPreseModality(){
		// Returns the live map, not a copy, so caller changes affect this object.
		return preseModality;
	}
	
	/**
	 * Returns " / " plus the description of the exam status whose numeric code equals examstat.
	 * For example, code "30" with examstat 30 gives " / " + desc. Null or non-numeric codes are
	 * skipped, and "" is returned when nothing matches.
	 */
	public String getExamDees(int examstat){
		int size = examstatList.size();
		for(int i = 0; i < size; i++){
			CodeInfo ci = examstatList.get(i);
			if(ci == null || ci.code == null){
				continue;
			}

			else
			{
				try{
					int examcode = Integer.parseInt(ci.code);
					if(examcode == examstat){
						return " / " + ci.desc;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		return "";
	}
}
