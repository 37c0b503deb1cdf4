/*
 * Keeps one process-wide CorePACSManager, built by createInstance and read through getInstance,
 * holding the PACS session: server base URL, session key and user, the current study, series,
 * image and report selections, and a table of error messages. Most study, series and image
 * accessors route to one of two parallel field sets, chosen by the IsMyFolder flag, so callers set
 * that flag before reading or writing the current selection. setServerURL or setServerURLEX must
 * run before generateFullURL, getXMLData or getErrorMessage give useful results, because they set
 * the base URL and start filling the error table. Option values come from the "defaultserver"
 * shared preferences.
 */
package com.telrevia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.ErrorInfo;
import com.telrevia.data.ErrorMsgInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.DBError;
import com.telrevia.network.PACSClientAutoLogoutManager;
import com.telrevia.network.PACSClientErrorMsg;
import com.telrevia.network.PACSClientGetUserProfile;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CorePACSManager {

	public static final String CustomNormalMode = "Normal";
	/**
	 * The constructor compares CustomMode with CustomNormalMode; any other value, such as
	 * CustomSNUHMode, takes the skin branch with fixed colour bytes, drawables and a default
	 * server.
	 */
	public static final String CustomSNUHMode = "SNUH";

	/* ************************************* Skin Control ************************************** */
	public static String CustomMode = CustomNormalMode;
	/* **************************************************************************************** */

	public Context applicationContext;

	/**
	 * Both statics are replaced on every createInstance call, so references taken from an earlier
	 * getInstance keep pointing at the old object.
	 */
	protected static CorePACSManager singleton = null;
	protected static CoreImageProcessModule singleton_imageModule = null;
	
	public String callType;

	public byte customLoginB;
	public byte customLoginG;
	public byte customLoginR;
	public int customLoginImgID;

	public byte customSplashB;
	public byte customSplashG;
	public byte customSplashR;
	public int customSplashImgID;

	/**
	 * Set to 0 in normal mode and 1 in the skin branch.
	 */
	public int customServerisDefault;

	public String customServerName;
	public String customServerURL;

	/**
	 * When not null this always ends with "/", because setServerURL and setServerURLEX append one
	 * if it is missing.
	 */
	private String DefaultServerURL;
	public String deflaultSearchFilterLock;
	private String SessionKey, UserID;

	public ArrayList<StudyInfo> myFolderStudyList;
	public ArrayList<StudyInfo> serverStudyList;
	public ArrayList<SeriesInfo> myFolderSeriesList;
	public ArrayList<SeriesInfo> serverSeriesList;

	private int seriesIndex, MyfolderseriesIndex;
	private ArrayList<ImageInfo> ImageList;
	public boolean isInterfaceCall;
	private ArrayList<ImageInfo> MyFolderImageList;
	/**
	 * Set to true by setSeriesList with an index and by setImageList; cleared only through
	 * setIsChageSeries(false) or initInfo.
	 */
	private boolean IsChangeSeries, MyFolderIsChangeSeries;

	private PACSClientServerStoredInfo pacsClientserverstoredInfo;
	private PACSClientGetUserProfile pacsClientUserProfile;

	private SeriesInfo seriesInfo, MyFolderseriesInfo;
	public ArrayList<ReportInfo> reportList;
	private ReportInfo reportInfo;
	public String returnUrl;
	private String errorVersion;

	public String selectedSearchFilterLock;
	/**
	 * Static and overwritten from the device locale by every constructor call; getErrorMessage
	 * matches messages against this pair.
	 */
	private static String PACSLanguage;
	private static String PACSNation;
	public String serverName;

	public StudyInfo serverStudyInfo, myFolderStudyInfo;

	public MyFolderStatus myFolderStatus, serverStatus;

	private PACSClientErrorMsg ErrorMsg;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor Editor;
	public boolean useRawDownload;
	private static String PACSMANAVERID = "PACSClientManager";
	public boolean useStudydateALL;

	private DBError ErrorDataBase;
	private boolean UseCapture;
	private String SocketAddress;
	private boolean IsMyFolder;
	/**
	 * Created empty in the constructor and only ever appended to, so it is never null after
	 * construction.
	 */
	private ArrayList<ErrorInfo> m_ErrorInfoList;


	/** This function initialize the instance of CorePACSManager **/
	/** @param _context, pass the application's context to enable communicating with the application **/
	public static CorePACSManager createInstance(Context _context) {
		// Each call discards any earlier manager and image module and builds fresh ones, and also
		// creates the download and auto-logout managers; it must run before setServerURL, which
		// reaches the download manager through its getInstance.
		if(singleton != null)
			singleton = null;
		singleton = new CorePACSManager(_context);
		
		CorePACSImageDownloadManager.createInstance(_context);
		PACSClientAutoLogoutManager.createInstance(_context);

		if(singleton_imageModule != null)
			singleton_imageModule = null;

		singleton_imageModule = new CoreImageProcessModule();

		return singleton;
	}

	/** This function destroys the instance of CorePACSManager **/
	public static void deleteInstance() {
		// Does nothing when no manager exists; afterwards getInstance and getImageModule return
		// null until createInstance runs again.
		if(singleton != null) {
			singleton = null;
			singleton_imageModule = null;
			
			CorePACSImageDownloadManager.deleteInstance();
		}
	}

	/** This function gets the instance of CorePACSManager **/
	/** @return the instance of CorePACSManager class **/
	public static CorePACSManager getInstance() {
		return singleton;
	}

	public static CoreImageProcessModule getImageModule() {
		return singleton_imageModule;
	}

	public CorePACSManager(Context _context) {
		applicationContext = _context;
		PACSLanguage = _context.getResources().getConfiguration().locale.getLanguage();
		PACSNation = _context.getResources().getConfiguration().locale.getCountry();

		callType = "Normal";

		if(CustomMode.equals(CustomNormalMode)) {
			customLoginB = 0;
			customLoginG = 0;
			customLoginR = 0;
			customLoginImgID = 0;

			customSplashB = 0;
			customSplashG = 0;
			customSplashR = 0;
			customSplashImgID = 0;

			customServerisDefault = 0;

			customServerName = null;
			customServerURL = null;
		}
		else {
			// Skin Control
			customLoginB = 13;
			customLoginG = 13;
			customLoginR = 13;
			customLoginImgID = R.drawable.blogin_img;

			customSplashB = 13;
			customSplashG = 13;
			customSplashR = 13;
			customSplashImgID = R.drawable.bsplash_img;

			customServerisDefault = 1;

			customServerName = "Sample Hospital PACS";
			customServerURL = "http://mobilepacs.hospital.example/xwado";
		}

		DefaultServerURL = null;
		deflaultSearchFilterLock = null;
		SessionKey = null;
		UserID = null;

		seriesIndex = 0;
		MyfolderseriesIndex = 0;

		ImageList = null;
		isInterfaceCall = false;
		MyFolderImageList = null;

		IsChangeSeries = false;
		MyFolderIsChangeSeries = false;

		pacsClientserverstoredInfo = null;

		myFolderSeriesList = null;
		myFolderStatus = new MyFolderStatus();
		myFolderStudyInfo = null;
		myFolderStudyList = null;


		pacsClientUserProfile = null;

		reportInfo = null;
		seriesInfo = null;
		MyFolderseriesInfo = null;
		reportList = null;
		returnUrl = null;

		errorVersion = null;

		selectedSearchFilterLock = null;

		serverName = "";
		serverSeriesList = null;
		serverStatus = new MyFolderStatus();
		serverStudyInfo = null;
		serverStudyList = null;

		ErrorMsg = null;

		// Mode 0 is Context.MODE_PRIVATE; useRawDownload is read only here, so a later change to
		// that preference takes effect only in a new instance.
		sharedPreferences = _context.getSharedPreferences("defaultserver", 0);
		Editor = sharedPreferences.edit();
		useRawDownload = sharedPreferences.getBoolean("useRawDownload", false);
		useStudydateALL = true;

		ErrorDataBase = null;

		UseCapture = false;
		SocketAddress = null;

		IsMyFolder = false;

		m_ErrorInfoList = new ArrayList<ErrorInfo>();


		trustAllHosts();
	}

	public void setReportList(ArrayList<ReportInfo> _reportlist) {
		reportList = _reportlist;
	}

	public void setCurrReport(ReportInfo _reportinfo) {
		reportInfo = _reportinfo;
	}

	public ReportInfo getCurrReportInfo() {
		return reportInfo;
	}

	/** Function to generate full path URL **/
	public URL generateFullURL(String _urlstring) {
		URL rtnValue = null;
		try {
			rtnValue = new URL(DefaultServerURL + _urlstring);
		} catch(MalformedURLException e) {
			e.printStackTrace();
		}
		return rtnValue;
	}

	/** Function to generate a resource stream **/
	public InputStream getXMLData(String _url) {
		// Returns the response body stream, which the caller must close, or null when the URL is
		// malformed or the request fails; HttpURLConnection.getInputStream also throws on 4xx and
		// 5xx replies, so those give null too. A base URL must already be set, because the result
		// of generateFullURL is used without a null check.
		InputStream inputstream = null;
		try {
			URL url = generateFullURL(_url);
			Util.HLog("info", "CorePACSManager : getXMLData : " + url.toString());
			// The scheme of the joined URL picks the connection type; both paths use 60-second
			// connect and read timeouts and perform the request inside getInputStream.
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				HttpsURLConnection sConnection = (HttpsURLConnection) url.openConnection();
				sConnection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
				sConnection.setConnectTimeout(60000);
				sConnection.setReadTimeout(60000);
				sConnection.setUseCaches(false);
				inputstream = sConnection.getInputStream();
			}
			else {
				HttpURLConnection Connection = (HttpURLConnection) url.openConnection();
				Connection.setConnectTimeout(60000);	// Timeout for connect in milliseconds(millis)
				Connection.setReadTimeout(60000);
				Connection.setUseCaches(false);			// Do NOT cache this URL
				inputstream = Connection.getInputStream();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return inputstream;
	}
	
	/** Opens an absolute URL as given (the TCS data check), without the PACS base URL in front. **/
	public InputStream getXMLDataEx(String _url) {
		// https URLs also work here, since HttpsURLConnection extends HttpURLConnection;
		// MalformedURLException is an IOException, so a bad string also yields null.
		InputStream inputstream = null;
		try {
			HttpURLConnection Connection = (HttpURLConnection) new URL(_url).openConnection();
			Connection.setConnectTimeout(60000);
			Connection.setReadTimeout(60000);
			Connection.setUseCaches(false);
			inputstream = Connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputstream;
	}

	/** Function to get the server URL **/
	public String getServerURL() {
		return DefaultServerURL;
	}

	/** Function to set the server URL **/
	/** @param _url, server URL string we want to set **/
	public void setServerURL(String _url) {
		if(_url != null && !_url.equals("")) {
			if(_url.substring(_url.length()-1, _url.length()).equals("/"))
				DefaultServerURL = _url;
			else
				DefaultServerURL = _url + '/';
			
			CorePACSImageDownloadManager.getInstance().setServerURL(DefaultServerURL + "PushWADO");
		}
		else
			DefaultServerURL = null;
		
		// A new ErrorMsg and DBError are created on every call, replacing those from any earlier
		// call.
		ErrorMsg = new PACSClientErrorMsg();	
		ErrorDataBase = new DBError(applicationContext);

		// Only asks ErrorMsg to load when the table is still empty; this variant does not copy
		// anything into the table, which is left to setServerErrorMessage.
		if(m_ErrorInfoList == null || m_ErrorInfoList.size() == 0) {
			ErrorMsg.getErrorMasseges("1.0.0.1");
		}
	}

	public void setServerErrorMessage() {
		// Needs ErrorMsg from an earlier setServerURL call with its list loaded. It appends
		// without clearing, so a second call duplicates every entry; getErrorMessage uses the
		// first entry whose code matches.
		errorVersion = ErrorMsg.version;
		for(int i = 0; i < ErrorMsg.errorMessageList.size(); i++) {
			ErrorInfo info = new ErrorInfo();
			info.code = ErrorMsg.errorMessageList.get(i).code;
			info.level = ErrorMsg.errorMessageList.get(i).level;
			info.section = ErrorMsg.errorMessageList.get(i).section;
			info.errorMsgList = ErrorMsg.errorMessageList.get(i).errorMsgList;
			m_ErrorInfoList.add(info);
		}
	}

	/**
	 * Same base URL handling as setServerURL, but when the table is empty it loads the bundled
	 * "ErrorMessages.xml" file and copies its entries into the table at once.
	 */
	public void setServerURLEX(String _url) {
		if(_url != null && !_url.equals("")) {
			if(_url.substring(_url.length()-1, _url.length()).equals("/"))
				DefaultServerURL = _url;
			else
				DefaultServerURL = _url + '/';
			CorePACSImageDownloadManager.getInstance().setServerURL(DefaultServerURL + "PushWADO");
		}
		else
			DefaultServerURL = null;
		
		ErrorMsg = new PACSClientErrorMsg();	
		ErrorDataBase = new DBError(applicationContext);

		if(m_ErrorInfoList == null || m_ErrorInfoList.size() == 0) {
			ErrorMsg.getErrorMassegesFromFile("ErrorMessages.xml", applicationContext);
			errorVersion = ErrorMsg.version;
			for(int i = 0; i < ErrorMsg.errorMessageList.size(); i++) {
				ErrorInfo info = new ErrorInfo();
				info.code = ErrorMsg.errorMessageList.get(i).code;
				info.level = ErrorMsg.errorMessageList.get(i).level;
				info.section = ErrorMsg.errorMessageList.get(i).section;
				info.errorMsgList = ErrorMsg.errorMessageList.get(i).errorMsgList;
				m_ErrorInfoList.add(info);
			}
		}
	}

	public StudyInfo getCurrentStudyInfo() {
		// With IsMyFolder true this returns myFolderStudyInfo, otherwise serverStudyInfo; the
		// other field is kept untouched, so switching the flag back restores the earlier
		// selection.
		return IsMyFolder ? myFolderStudyInfo : serverStudyInfo;
	}
	
	public void setCurrentStudyInfo(StudyInfo _studyinfo) {
		if(IsMyFolder)
			myFolderStudyInfo = _studyinfo;
		else
			serverStudyInfo = _studyinfo;		
	}
	
	/** Function to get the saved session key **/
	public String getSessionKey() {
		return SessionKey;
	}

	/** Function to set the session key **/
	/** @param _key, session key we want to set **/
	public void setSessionKey(String _key) {
		SessionKey = _key;
	}

	public String getUserId() {
		return UserID;
	}

	public void setUserId(String _id) {
		UserID = _id;
	}

	public void setServerStoredInfo(PACSClientServerStoredInfo _info) {
		pacsClientserverstoredInfo = _info;
	}

	public PACSClientServerStoredInfo getServerStoredInfo() {
		return pacsClientserverstoredInfo;
	}

	public void setUserProfile(PACSClientGetUserProfile _profile) {
		pacsClientUserProfile = _profile;
	}

	public PACSClientGetUserProfile getUserProfile() {
		return pacsClientUserProfile;
	}

	public void setStudyList(ArrayList<StudyInfo> _studylist) {
		if(IsMyFolder)
			myFolderStudyList = _studylist;
		else
			serverStudyList = _studylist;
		
	}

	public ArrayList<StudyInfo> getStudyList() {
		return IsMyFolder ? myFolderStudyList : serverStudyList;
	}

	public void setStudyList(ArrayList<StudyInfo> _studylist, int i) {
		// The int argument is ignored; the list is stored exactly as by the one-argument overload.
		setStudyList(_studylist);
	}

	public void setSeriesList(ArrayList<SeriesInfo> _serieslist) {
		if(IsMyFolder)
			myFolderSeriesList = _serieslist;
		else 
			serverSeriesList = _serieslist;
	}

	public void setSeriesIndex(int _index) {
		if(IsMyFolder)
			MyfolderseriesIndex = _index;
		else
			seriesIndex = _index;	
	}
	
	public int getSeriesIndex() {
		return IsMyFolder ? MyfolderseriesIndex : seriesIndex;
	}
	
	public void setSeriesInfo(SeriesInfo _seriesinfo) {
		if(IsMyFolder)
			MyFolderseriesInfo = _seriesinfo;
		else
			seriesInfo = _seriesinfo;
	}
	
	public SeriesInfo getSeriesInfo() {
		SeriesInfo series = IsMyFolder ? MyFolderseriesInfo : seriesInfo;
		return series; 
	}

	public void setSeriesList(ArrayList<SeriesInfo> _serieslist, int _index) {
		// Unlike the one-argument overload, this also stores the index and marks the series as
		// changed for the active folder set.
		if(IsMyFolder) {
			MyfolderseriesIndex = _index;
			MyFolderIsChangeSeries = true;
			myFolderSeriesList = _serieslist;
		}
		else {
			seriesIndex = _index;
			IsChangeSeries = true;
			serverSeriesList = _serieslist;
		}
	}

	public ArrayList<SeriesInfo> getSeriesList() {
		return IsMyFolder ? myFolderSeriesList : serverSeriesList;
	}

	public void setImageList(ArrayList<ImageInfo> _imagelist) {
		// Storing an image list also marks the series as changed for the active set.
		if(IsMyFolder) {
			MyFolderIsChangeSeries = true;
			MyFolderImageList = _imagelist;
		}
		else {
			IsChangeSeries = true;
			ImageList = _imagelist;
		}
	}

	public boolean getIsChageSeries() {
		return IsMyFolder ? MyFolderIsChangeSeries : IsChangeSeries;
	}
	
	public void setIsChageSeries(boolean _flag) {
		if(IsMyFolder)
			MyFolderIsChangeSeries = _flag;
		else
			IsChangeSeries = _flag;
	}
	
	public ArrayList<ImageInfo> getImageList() {
		return IsMyFolder ? MyFolderImageList : ImageList;
	}
	
	/**
	 * The flag only chooses which field set the routed accessors use; switching it clears neither
	 * set.
	 */
	public synchronized void setIsMyFolder(boolean _flag) {
		IsMyFolder = _flag;
	}

	public synchronized boolean getIsMyFolder() {
		return IsMyFolder;
	}
	
	public void setUseCapture(boolean _flag) {
		UseCapture = _flag;
	}
	
	public boolean getUseCapture() {
		return UseCapture;
	}
	
	public void setSocketAddress(String _socketadd) {
		SocketAddress = _socketadd;
	}
	
	public String getSocketAddress() {
		return SocketAddress;
	}

	public boolean useRawdownload() {
		return useRawDownload;
	}

	/**
	 * Returns the same stored value as useRawdownload.
	 */
	public boolean useRealRawdownload() {
		return useRawDownload;
	}

	public boolean useAutoDelete() {
		// Unlike useRawDownload, these options are read from preferences on every call, with the
		// defaults shown when a key is absent.
		return sharedPreferences.getBoolean("useAutoDelete", true);
	}
	
	public float getAutoDeleteValue() {
		return sharedPreferences.getFloat("autoDelete", 0.8F);
	}

	public boolean use3GDownload() {
		return sharedPreferences.getBoolean("use3g", true);
	}

	public boolean useCompare() {
		return sharedPreferences.getBoolean("useCompare", true);
	}

	public boolean useDefaultSearchFilter() {
		return sharedPreferences.getBoolean("usedefault", true);
	}

	public Bundle getErrorMessage(int _errorcode) {
		// Finds the first table entry with the code, then scans its messages. An en-US message
		// fills the bundle only if nothing was set yet (state 1); a message in the device language
		// and region overrides and stops the scan (state 2). For messages [en-US, ko-KR] on a
		// ko-KR device, en-US is set first and then replaced by ko-KR. An unknown code, or a code
		// with neither match, gives "error" and "Unknown Error (code)".
		Bundle rtnBundle = new Bundle();
		int state = 0;
		for(int i = 0; i < m_ErrorInfoList.size(); i++) {
			ErrorInfo info = m_ErrorInfoList.get(i);
			if(info.code == _errorcode) {
				for(int j = 0; j < info.errorMsgList.size(); j++) {
					ErrorMsgInfo messageinfo  = info.errorMsgList.get(j);
					// On an en-US device every en-US message takes this first branch, so the
					// device-locale branch below is never reached for it.
					if(messageinfo.language.equals("en") && messageinfo.regional.equals("US")) {
						if(state == 0) {
							if(messageinfo.title != null)
								rtnBundle.putString("Classification", messageinfo.title);
							else
								rtnBundle.putString("Classification", "");

							rtnBundle.putString("Description", messageinfo.description);
							state = 1;
						}
					}
					else if(messageinfo.language.equals(PACSLanguage) && messageinfo.regional.equals(PACSNation)) {
						if(messageinfo.title != null)
							rtnBundle.putString("Classification", messageinfo.title);
						else
							rtnBundle.putString("Classification", "");

						rtnBundle.putString("Description", messageinfo.description);
						state = 2;
						break;
					}
				}
				break;
			}
		}

		if(state == 0) {
			rtnBundle.putString("Classification", "error");
			rtnBundle.putString("Description", String.format("Unknown Error (%d)", _errorcode));
		}

		return rtnBundle;
	}

	public boolean IsWifiAvailable() {
		// getActiveNetworkInfo is null when no network is connected, which gives false.
		ConnectivityManager c_manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = c_manager.getActiveNetworkInfo();
		return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean Is3GAvailable() {
		ConnectivityManager c_manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = c_manager.getActiveNetworkInfo();
		return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
	}


	/** Function to get the data size **/
	/** @param _size, datas' size as long type **/
	/** @return the datas' size as a string **/
	public String getDisplaySize(long _size) {
		// Below 1024 bytes the raw count is shown, below 1024 squared kilobytes, otherwise
		// megabytes, with two decimals: 1023 gives "1023B", 1536 gives "1.50K", 1048576 gives
		// "1.00M". String.format uses the default locale, so the decimal mark can be a comma.
		return (_size < 1024) ? String.format("%dB", _size) : ((_size < Math.pow(1024.0, 2.0)) ? String.format("%.2fK", (double)_size/1024.0) : String.format("%.2fM", (double)_size/Math.pow(1024.0, 2.0)));
	}

	/** Function to get the data size with a conversion of units **/
	/** @param _size, data size as a long type **/
	/** @return the data size as a string **/
	public String getDisplaySize2(long _size) {
		// Same thresholds as getDisplaySize, with "KB" and "MB" suffixes, so 1536 gives "1.50KB".
		return (_size < 1024) ? String.format("%dB", _size) : ((_size < Math.pow(1024.0, 2.0)) ? String.format("%.2fKB", (double)_size/1024.0) : String.format("%.2fMB", (double)_size/Math.pow(1024.0, 2.0)));
	}

	/** Function to get the size of a directory **/
	/** @param _path, directory path string **/
	/** @return the directory size as a long type **/
	public long getDirSize(String _path) {
		// Adds file lengths recursively through subfolders. listFiles returns null for a path that
		// is not a directory or cannot be read, so such a path, like an empty folder, counts as 0.
		long rtnValue = 0;

		File Directory =  new File(_path);
		File[] FileList = Directory.listFiles();
		if(FileList == null || FileList.length == 0)
			return rtnValue;

		for(int i = 0; i < FileList.length; i++) {
			if(FileList[i].isDirectory())
				rtnValue += getDirSize(FileList[i].getAbsolutePath());
			else
				rtnValue += FileList[i].length();
		}

		return rtnValue;
	}

	/** Function to initialize the info. of Patients **/
	public void initInfo() {
		// Resets lists, indexes, change flags, search filters and stored server and profile info
		// for both folder sets; the session key, user id, base URL, IsMyFolder, study, series and
		// report info objects and the error table are kept.
		myFolderStudyList = null;
		serverStudyList = null;

		myFolderSeriesList = null;
		serverSeriesList = null;

		MyfolderseriesIndex = 0;
		seriesIndex = 0;

		MyFolderIsChangeSeries = false;
		IsChangeSeries = false;

		MyFolderImageList = null;
		ImageList = null;

		reportList = null;

		myFolderStatus.selectedIndex = 0;
		serverStatus.selectedIndex = 0;

		selectedSearchFilterLock = null;
		deflaultSearchFilterLock = null;

		pacsClientserverstoredInfo = null;

		pacsClientUserProfile = null;
	}

	public void autoScaleTextViewTextToHeight(TextView textview) {
	}

	private static void trustAllHosts() {
		TrustManager[] trustManager = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
		}};
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManager, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/* ********************************************* Sub Classes **************************************************** */
	public class MyFolderStatus {
		/**
		 * All three start at 0; initInfo resets only selectedIndex.
		 */
		public int selectedIndex;
		public int searchScreenButtonIndex;
		public int workListIndex;

		public MyFolderStatus() {
			selectedIndex = 0;
			searchScreenButtonIndex = 0;
			workListIndex = 0;
		}

	}
	/* ************************************************************************************************************** */
}
