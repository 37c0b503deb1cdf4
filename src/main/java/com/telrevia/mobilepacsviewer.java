/*
 * Handles entry from an outside link or a launching Intent: it reads request values, logs in to
 * the PACS server and loads study, report, series and image data before handing off to the
 * worklist screen. parseIntent runs on the main thread and fills the request fields, either from a
 * data URI whose query values are each decrypted with SMS_LINK_KEY or from Intent extras. search
 * then runs on a worker thread and reads those fields, storing every result in the CorePACSManager
 * singleton. search stops at the level that callType asks for and posts a Runnable to start
 * WorklistTabbarActivity on phones or FlipsideActivity otherwise. Any failing step stores its code
 * in res and posts DialogRunnable, whose dialog ends in close(); a FINISH broadcast also ends the
 * activity.
 */
package com.telrevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientCompareTimeStamp;
import com.telrevia.network.PACSClientGetUserProfile;
import com.telrevia.network.PACSClientLogin;
import com.telrevia.network.PACSClientReport;
import com.telrevia.network.PACSClientSearchImage;
import com.telrevia.network.PACSClientSearchSeries;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;

public class mobilepacsviewer extends Activity {
	
	String TAG = "mobilepacsviewer";
	
	/**
	 * Set in onCreate from the layout's marker text; it chooses which activity is launched and is
	 * passed on to SplashActivity.
	 */
	boolean isPhone = false;
	
	private String url;
	
	private String userID;
	private String userPassword;
	private String callType;
	private String ptid;
	
	private String serverURL;
	private String accessno;
	private String socketAddress;
	private String startDate;
	private String endDate;
	
	private String seriesuid;
	
	private String study_key;
	private String series_key;
	private boolean useCapture;
	
	private String preparedversion;
	private boolean issms;
	
	private String study_instance_uid;
	private String cc;	
	private String dt;
	
	/**
	 * Becomes true only after compareTimestamp returns 0, and parseIntent resets it for every
	 * link. A false value makes search reject servers that require timestamps.
	 */
	private boolean passTimeStampCheck = false;
	
	/**
	 * Static, so it is shared by every instance. search sets it after each study or series search,
	 * and onCreateDialog reads it to word the "not found" message when res is 10000.
	 */
	public static int REQUEST_TYPE;
	
	/** The one key that the sharing side (the worklist's SMS links) and this activity use for link values. */
	public static final String SMS_LINK_KEY = "SMS_LINK_KEY_PLACEHOLDER";
	
	public static final int REQUEST_TYPE_SEARCHSTUDY 	= 0;
	public static final int REQUEST_TYPE_SEARCHSERIES 	= 1;
	public static final int REQUEST_TYPE_SEARCHIMAGE  	= 1;
	
	/**
	 * Result code of the last server call, where 0 means success. It is written on the worker
	 * thread and read by DialogRunnable and onCreateDialog on the main thread after a Handler
	 * post.
	 */
	private int res;
	
	private String mErrorMessage;
	private String mErrorType;
	private static final int DIALOG_SEARCH_ERROR = 0;
	
	/**
	 * Created during construction on the main thread, so everything posted from search runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();
	
	private TextView t;

	/**
	 * Turns the current res into a classification and description through CorePACSManager, then
	 * shows the single error dialog. It must run through mHandler because showDialog touches the
	 * UI.
	 */
	Runnable DialogRunnable = new Runnable() {
		public void run() {						
			Bundle msgBundle = CorePACSManager.getInstance().getErrorMessage(res);
		    
			mErrorType		= msgBundle.getString("Classification");
			mErrorMessage	= msgBundle.getString("Description");
						
			showDialog(DIALOG_SEARCH_ERROR);
		}
	};
	
	/**
	 * Lets another screen close this one by sending the FINISH action. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	private void registerFinishReceiver()
	{
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		registerReceiver(finishedReceiver, filter);
	}
	
	private void unregisterFinishReceiver()
	{
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		unregisterReceiver(finishedReceiver);
	}
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 registerFinishReceiver();
		
		 // The singleton has to exist before parseIntent and search call getInstance.
		 CorePACSManager singletonInstance = CorePACSManager.createInstance(getApplicationContext());
		 
		 
		 Util.HLog("info", "devlog onCreate  : " + this.hashCode());
		 
		 setContentView(R.layout.smsmobilepacsviewer);

		 t = (TextView) this.findViewById(R.id.t);
			// If the marker view exists and reads "phone", the screen is locked to portrait. If
			// the view is missing, it is locked to landscape. If the view exists with any other
			// text, the orientation is left as it is.
			if ( t != null ) {
				if( t.getText().equals("phone") ) {
					isPhone = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}	  
			}
	        else {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
	        }
		    
		 
		 // for splash, the first activity determine and type of this application.
		 callType ="L";
		// Get  Request Info 
		 // Bundle extra : POST 방식   Data : GET 방식.
		Intent homeIntent = getIntent();
		Bundle extraParams = homeIntent.getExtras();
		// With neither extras nor data there is no request. An activity already running an
		// interface call finishes, and otherwise the splash screen is started while this activity
		// stays open.
		if( extraParams == null && homeIntent.getDataString() == null ) {
		    // 자신이 인터페이스 호출의 결과로 생성되었는지 여부를 확인.		    
			if( singletonInstance != null && singletonInstance.isInterfaceCall ) {
			    finish();
			} else {
			    Intent in;
			    in = new Intent(mobilepacsviewer.this, SplashActivity.class);
			    in.putExtra("isPhone", isPhone);
				mobilepacsviewer.this.startActivity(in);
			}
		} else {
		    // 첫 시작을 인터페이스 콜을 통해서 시작한다면 여기를 탈것이다.
		    // 이전 이미지를 지운다.
		    CorePACSImageDownloadManager imageDwManager = CorePACSImageDownloadManager.getInstance();
		    // Clears images downloaded for an earlier request before a new one is loaded.
		    imageDwManager.deleteImage();
		    
			// Must finish before the search thread starts, because search only reads the fields
			// that parseIntent fills.
			parseIntent();
			
			// A nonzero customSplashImgID replaces the splash image, and the background takes the
			// singleton's RGB components.
			if ( singletonInstance.customSplashImgID != 0 ) {
			    ImageView imgView = (ImageView)findViewById(R.id.splashImgView); 
			    if ( imgView != null ) {
			    	imgView.setImageDrawable( getResources().getDrawable( singletonInstance.customSplashImgID ) );
			    	View splashView = findViewById(R.id.smsSplashView);
			    	splashView.setBackgroundColor( Color.rgb( singletonInstance.customSplashR, singletonInstance.customSplashG, singletonInstance.customSplashB ) );
			    }
			}

			
			// The network calls run off the main thread; search reaches the UI only through
			// mHandler.
			new Thread(new Runnable(){

				@Override
				public void run() {
					search();
					
				}
				
			}).start();
		}

	 }
	
	


	@Override
	protected void onStart() {
		super.onStart();	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerFinishReceiver in onCreate.
		unregisterFinishReceiver();
	}

	/**
	 * Fills the request fields from the current Intent, so it must be called after setIntent in
	 * onNewIntent.
	 */
	private void parseIntent() {

		Intent homeIntent = getIntent();
		Bundle extraParams = homeIntent.getExtras();
		
		CorePACSManager singletonInstance = CorePACSManager.getInstance();		
		// Once this is set, a later launch with no extras and no data finishes instead of showing
		// the splash screen.
		singletonInstance.isInterfaceCall = true;

		// A link that arrives while this screen is open starts from no values, so none of an
		// earlier link's is used again.
		callType = "L";
		issms = passTimeStampCheck = false;
		ptid = accessno = startDate = endDate = seriesuid = study_key = series_key = preparedversion = study_instance_uid = cc = dt = null;

		// A null data string means the request came through extras and is handled in the else
		// branch.
		url = homeIntent.getDataString();
			
		if (url != null) {
			String param;
			String[] token;
			String[] splitUrl;
			
			// 기본 계정 WADOINTERFACE
			userID = "WADOINTERFACE";
			userPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
			
			splitUrl = url.split("\\?");

			// A bare link to this base address carries no request, so it only returns to
			// returnUrl, if one is set, and finishes.
			if (splitUrl[0].equals("http://smsmobilepacsviewer")) {
				
				close();
			} else {
				
				// A link without '?' gives an empty array, so the loop does nothing and callType
				// stays "L".
				String params[] = splitUrl.length > 1 ? splitUrl[1].split("\\&") : new String[0];
				for (int i = 0; i < params.length; i++) {

					if (params[i].indexOf("=") != -1) {
						// Each pair has its own try block, so a pair whose decrypt throws is
						// skipped while the others are still read; its field keeps the null or
						// default set above.
						try {
							token = params[i].split("\\=");
						
							// A pair such as "accno=" splits into one token and is ignored, as is
							// a value made only of spaces.
							if (token.length >= 2) {
								param = token[0];

								String value = token[1];
								if (value != null &&
									value.trim().length() != 0 ) {
									
									if ( param != null && param.trim().length() != 0 ) {
										if (param.equalsIgnoreCase("serverurl")) {
											// Every recognised value is decrypted with the same
											// key that the sharing side used to encrypt it.
											// Parameter names are matched without regard to case.
											serverURL = SimpleCrypto.decrypt(SMS_LINK_KEY, value);
											singletonInstance.setServerURLEX(serverURL);
											Util.HLog("info", "devlog server URL" +  serverURL );
										} else if (param.equalsIgnoreCase("accno")) {
											accessno = SimpleCrypto.decrypt(SMS_LINK_KEY, value);
											Util.HLog("info", "devlog accno" + accessno  );
										} else if (param.equalsIgnoreCase("seriesuid")) {
											seriesuid = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
											Util.HLog("info", "devlog seriesuid" + seriesuid  );
										}
										else if (param.equalsIgnoreCase("type")) {
											callType = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
											Util.HLog("info", "devlog type" + callType  );
										} 
										else if (param.equalsIgnoreCase("study_key")) {
											study_key = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
											Util.HLog("info", "devlog study_key" + study_key  );
										} 
										else if (param.equalsIgnoreCase("series_key")) {
											series_key = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
											Util.HLog("info", "devlog series_key" + series_key  );
										} 
										else if (param.equalsIgnoreCase("id") || param.equalsIgnoreCase("userID")) {
											userID = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
										} else if (param.equalsIgnoreCase("pw") || param.equalsIgnoreCase("userPassword")) {
											userPassword = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
										} else if ( param.equalsIgnoreCase("preparedversion") ) {
											preparedversion = SimpleCrypto.decrypt(SMS_LINK_KEY, value);
										} else if ( param.equalsIgnoreCase("returnurl") ) {
											// Kept on the singleton so close() can open it later,
											// including from the error dialog.
											singletonInstance.returnUrl = SimpleCrypto.decrypt(SMS_LINK_KEY, value );									
										} else if ( param.equalsIgnoreCase("issms")) {
											// Only the presence of a non-blank value matters; it
											// is not decrypted. It makes search load images for
											// the link's seriesuid instead of the first series.
											issms = true;
										} else if ( param.equalsIgnoreCase("study_instance_uid")) {
											study_instance_uid = SimpleCrypto.decrypt(SMS_LINK_KEY, value);
										} else if ( param.equalsIgnoreCase("cc") ) {
											cc = SimpleCrypto.decrypt(SMS_LINK_KEY, value);
										} else if ( param.equalsIgnoreCase("dt") ) {
											dt = SimpleCrypto.decrypt(SMS_LINK_KEY, value);
										} 
										else if (param.equalsIgnoreCase("PatientID") || param.equalsIgnoreCase("pid")|| param.equalsIgnoreCase("ptid"))
										{
											ptid = SimpleCrypto.decrypt(SMS_LINK_KEY,value);
										}
									}
								}
							}
						} catch (Exception e) {
							e.getStackTrace();
						}

					}
				}
				// 예외 처리 
				if ( callType.equals("study")) {
					callType = "series";
				} else if ( callType.equals("series")) {
					callType = "image";
				}
					

			}
		}
		else {

			// The extras path reads its values as they are, with no decryption. Only this path
			// sets the date range, the capture flag and the socket address.
			serverURL         = homeIntent.getStringExtra("ServerUrl");		
			ptid            = homeIntent.getStringExtra("PatientID");
		    if(ptid == null)
		    	ptid = homeIntent.getStringExtra("ptid");
			startDate         = homeIntent.getStringExtra("StudyStartDate");
			endDate           = homeIntent.getStringExtra("StudyEndDate");
			accessno         = homeIntent.getStringExtra("AccessionNo");
			callType          = homeIntent.getStringExtra("CallType");
			// A missing or empty CallType gives "series", so search stops after the series level.
			if ( callType == null || callType.length() == 0 ) {
				// default type
				callType = "series";
			}
			userID            = homeIntent.getStringExtra("UserID");
			if ( userID == null ) {
				// default id
				userID = "WADOINTERFACE";
			}
			userPassword      = homeIntent.getStringExtra("UserPassword");
			if ( userPassword == null  ) {
				// default pw
				userPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
			}
			
			study_instance_uid = homeIntent.getStringExtra("study_instance_uid");
			cc = homeIntent.getStringExtra("cc");
			dt = homeIntent.getStringExtra("dt");
			
			
			useCapture		  = homeIntent.getBooleanExtra("UseCapture", false);
			socketAddress	  = homeIntent.getStringExtra("SocketAddress");
					
			// Capture and socket settings are passed to the singleton only here, not from links.
			singletonInstance.setUseCapture(useCapture);
			singletonInstance.setSocketAddress(socketAddress);
			singletonInstance.setServerURLEX(serverURL);

		}
		
	}
	
	/**
	 * Steps run in a fixed order: login, then server stored info, user profile, the optional
	 * timestamp check, study, report, series and images. Each step needs the session from the
	 * login before it, and the first nonzero res posts the error dialog and ends the method.
	 */
	private void search() {
		try {
			CorePACSManager singletonInstance = CorePACSManager.getInstance();
			
			// 로그인 시작
			PACSClientLogin pcl = new PACSClientLogin(mobilepacsviewer.this);

			res = pcl.login(userID, userPassword, "y", null, "y", true);

			// 로그아웃 상태 에러이면 토큰 키로 다시 로그인한다.
			if (res == -20035) {
				res = pcl.login(userID, userPassword, "y", pcl.getTokenKey(), "y", true);
			}

			if ( res != 0 ) {
				mHandler.post(DialogRunnable);
				return;
			}
			
			PACSClientServerStoredInfo  pcssi = new PACSClientServerStoredInfo();
			res = pcssi.getServerStoredInfomation();
			
			if ( res != 0 ) {
				mHandler.post(DialogRunnable);
				return;
			}
			
			
			PACSClientGetUserProfile pcgup = new PACSClientGetUserProfile();
			res = pcgup.getUesrProfile();
			
			if ( res != 0 ) {
				mHandler.post(DialogRunnable);
				return;
			}
			
			// 들어온 리퀘스트에서 타임 스탬프 보고, after login: compareTimestamp needs the session key.
			if (dt != null && dt.length() > 0) {
				PACSClientCompareTimeStamp compareTimeStampClient = new PACSClientCompareTimeStamp();
				res = compareTimeStampClient.compareTimestamp(dt);
				if ( res != 0 ) {
					mHandler.post(DialogRunnable);
					return;
				}
				passTimeStampCheck = true;
			}
			
			// A server whose stored info sets useTimeStamp refuses requests without a passed
			// check. For example, a link with no dt sent to such a server ends with res -20601 and
			// the error dialog.
			if ( passTimeStampCheck == false ) {
				// compareTimestamp 를 호출하지 못한 서버
				if ( pcssi.useTimeStamp == true ) {
					// 이 서버는 time stamp 를 사용하도록 되어 있기 때문에, 연결을 거부해야한다.
					res = -20601;
					mHandler.post(DialogRunnable);
					return;
				}
			}
			
				
			// Stored info and profile reach the singleton only after the timestamp rule has
			// passed.
			singletonInstance.setServerStoredInfo(pcssi);
			singletonInstance.setUserProfile(pcgup);

		
			// Type "se" skips every search and only hands the type on to the next screen.
			if ( callType != null && callType.equalsIgnoreCase("se")) {
				
				mHandler.post(new Runnable() {
					public void run() {
						
						Intent in; 
						
						if( isPhone) {
							in = new Intent(mobilepacsviewer.this, WorklistTabbarActivity.class);
						}
						else {
							in = new Intent(mobilepacsviewer.this, FlipsideActivity.class);
						}	

						in.putExtra("isInterfaceCall", true);	
				    	in.putExtra("CallType", callType);
				    	in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	mobilepacsviewer.this.startActivity(in);
						mobilepacsviewer.this.finish();
					}	
				});	
				return;
			}
			
			else {
			PACSClientSearchStudy pcss = new PACSClientSearchStudy();
			Util.HLog("info", "ptid = " + ptid);
			


			// Uses the date range, patient id, accession number, study_key, study instance UID and
			// cc that were read from the request, passing null for the other filters.
			res = pcss.searchStudy(startDate, endDate, ptid, null, null,null, null, accessno, null, null, study_key, study_instance_uid, cc, false);
		
			// Set before res is checked, so a failed study search is reported as a study-level
			// miss.
			REQUEST_TYPE = REQUEST_TYPE_SEARCHSTUDY;
			
			if ( res != 0 ) {
				mHandler.post(DialogRunnable);
				return;
			}
			
			// 리스트로 설정
			// 현재_스터디_인포 설정
			StudyInfo si = pcss.list.get(0);
			singletonInstance.setStudyList(pcss.list, 0);
			Util.HLog( "info", "List Count = " + pcss.list.size() );
			singletonInstance.setCurrentStudyInfo(si);			
			
			// 스터디 리포트;
			boolean hasreport = si.hasreport;
			
			String uid = si.uid;

			// 스터디리포트 설정
			if ( hasreport ) {
				
				PACSClientReport pcr = new PACSClientReport();
				
				res = pcr.searchReport( uid );
				
				// Code 10000 from the report search means there is no report, so the stored report
				// and list are cleared and loading goes on. Any other nonzero code stops with the
				// dialog.
				if ( res == 10000 ) {
					//리포트는 없을 수 있기 때문에, 예외처리 한다.
					singletonInstance.setCurrReport(null);
					singletonInstance.setReportList( null );
				}
				else if ( res == 0 ) {
					singletonInstance.setCurrReport(pcr.list.get(0));
					singletonInstance.setReportList( pcr.list );
				} else {
					mHandler.post(DialogRunnable);
					return;
				}
				
			}	
			
			PACSClientSearchSeries pcsss = new PACSClientSearchSeries();		
			// Searches series of the current study, narrowed by series_key when the request had
			// one.
			res = pcsss.searchSeries(uid, series_key);
			REQUEST_TYPE = REQUEST_TYPE_SEARCHSERIES;
			
			if ( res != 0 ) {
				mHandler.post(DialogRunnable);
				return;
			}
			// The first series becomes current, and onCreateDialog reads its modality.
			singletonInstance.setSeriesInfo(pcsss.list.get(0));
			singletonInstance.setSeriesList( pcsss.list, 0 );
			
			// 이미지 뷰가 아닌 다른 타입인 경우에는, 바로 액티비티 호출하면서 루틴이 종료 된다.
			if (callType != null &&
				(callType.equals("study") ||
				callType.equals("series") || 
				callType.equalsIgnoreCase("l") ||
				callType.equalsIgnoreCase("w") ) ) {
				
				// Types study, series, l and w, the last two in any case, need only study and
				// series data, so the image search is skipped.
				Util.HLog("info", "call type " + callType );
				
			    mHandler.post(new Runnable() {
					public void run() {
						Intent in; 
						
						if( isPhone) {
							in = new Intent(mobilepacsviewer.this, WorklistTabbarActivity.class);
						}
						else {
							in = new Intent(mobilepacsviewer.this, FlipsideActivity.class);
						}	

						in.putExtra("isInterfaceCall", true);	
				    	in.putExtra("CallType", callType);
				    	in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	mobilepacsviewer.this.startActivity(in);
						mobilepacsviewer.this.finish();
					}	
				});		    	
				return;
			}
		
			PACSClientSearchImage pcsi = new PACSClientSearchImage();
			
			// An SMS link names its series directly; otherwise images come from the first series
			// found.
			if ( issms ) {
				res = pcsi.searchImage(seriesuid); 
				singletonInstance.setImageList( pcsi.list );
			}
			else if ( pcsss != null && pcsss.list.size() > 0 ) {
				
				SeriesInfo seriesInfo = pcsss.list.get(0);
				res = pcsi.searchImage(seriesInfo.uid);
				singletonInstance.setImageList( pcsi.list );
				
			}
			else {
				close();
			}
			if ( res != 0 ) {
				mHandler.post(DialogRunnable);
				return;
			}
				
			// Types image, s and v launch after the image search, with a 30 ms delay. Any other
			// non-null type starts nothing from here.
			if (callType != null) {
				if (callType.equals("image") ||
					callType.equalsIgnoreCase("s") ||
					callType.equalsIgnoreCase("v") ) {
						
					mHandler.postDelayed(new Runnable() {
						public void run() {
							Intent in; 
							
							if( isPhone) {
								in = new Intent(mobilepacsviewer.this, WorklistTabbarActivity.class);
							}
							else {
								in = new Intent(mobilepacsviewer.this, FlipsideActivity.class);
							}	
							
							in.putExtra("CallType", callType);
							Util.HLog("info", "CallType = " + callType );
							
					    	in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							in.putExtra("isInterfaceCall", true);
					    	mobilepacsviewer.this.startActivity(in);
							mobilepacsviewer.this.finish();
						}	
					}, 30);		    	
					return;
				}
			} else {
				// A null type still launches the next screen, passing "l".
				mHandler.postDelayed(new Runnable() {
					public void run() {
						Intent in; 
						
						if( isPhone) {
							in = new Intent(mobilepacsviewer.this, WorklistTabbarActivity.class);
						}
						else {
							in = new Intent(mobilepacsviewer.this, FlipsideActivity.class);
						}	
						
						in.putExtra("CallType", "l" );				    	
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						in.putExtra("isInterfaceCall", true);
				    	mobilepacsviewer.this.startActivity(in);
						mobilepacsviewer.this.finish();
					}	
				}, 30);
			}
			
		}

		} catch (Exception ex) {
			// Every exception is reported with the message stored for code -1.
			Bundle msgBundle = CorePACSManager.getInstance().getErrorMessage(-1);

			mErrorType = msgBundle.getString("Classification");
			mErrorMessage = msgBundle.getString("Description");
			res = -1;
		    mHandler.post(DialogRunnable);
			
		}
	}
	
	/**
	 * Opens returnUrl in a viewer chosen by the system when one was given, then finishes either
	 * way.
	 */
	private void close() {
			
		Util.HLog("info", "devuser >> Close");
		
		CorePACSManager singletonInstance = CorePACSManager.getInstance();
		
		if(singletonInstance.returnUrl != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(singletonInstance.returnUrl));
			startActivity(intent);
		}

		finish();
	}
	
	/**
	 * Shows mErrorMessage unless res is 10000. In that case the message says what was missing,
	 * chosen by REQUEST_TYPE.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dlg = null;
		switch (id) {

		case DIALOG_SEARCH_ERROR:
			String message = mErrorMessage;
			
			if ( res == 10000 ) {
				if ( REQUEST_TYPE ==  REQUEST_TYPE_SEARCHSTUDY) {
					message = this.getResources().getString(R.string.nostudy);						
				} else if ( REQUEST_TYPE ==  REQUEST_TYPE_SEARCHSERIES) {
					message = this.getResources().getString(R.string.noseries);
				} else if ( REQUEST_TYPE == REQUEST_TYPE_SEARCHIMAGE ) {
					
					CorePACSManager singletonInstance = CorePACSManager.getInstance();
					
					SeriesInfo si = singletonInstance.getSeriesInfo();
					
					String modality = si.modality;
					
					// An image-level miss on an SR or PR series is reported as unsupported rather
					// than as having no images.
					if ( modality.equalsIgnoreCase("SR") ||
							modality.equalsIgnoreCase("PR")) {	
						message = this.getResources().getString(R.string.notsupport);
					} else {
						message = this.getResources().getString(R.string.noimage);						
					}
				}
			}
			
			dlg = new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							// Dropping the dialog from the activity's cache makes the next
							// showDialog build it again with the new message.
							removeDialog(DIALOG_SEARCH_ERROR);
							close();
						}
					}).setCancelable(false).show();

			// The message view is looked up after show(), once the dialog's content has been
			// built.
			TextView txt = (TextView)dlg.findViewById(android.R.id.message);
			
			txt.setGravity(Gravity.CENTER);
			break;

		}

		return dlg;
	}
	
	/**
	 * Receives a new link while this activity already exists. It repeats the onCreate steps except
	 * for deleting images, and setIntent must come first so parseIntent reads the new Intent.
	 */
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    
		CorePACSManager singletonInstance = CorePACSManager.createInstance(getApplicationContext());
	
		setIntent(intent);
		Bundle extraParams = intent.getExtras();
		if ( extraParams == null && intent.getDataString() == null ) {
		    // 자신이 인터페이스 호출의 결과로 생성되었는지 여부를 확인.
			
		    if( singletonInstance != null && singletonInstance.isInterfaceCall ) {
			    finish();
			} else {
			    Intent in;
			    in = new Intent(mobilepacsviewer.this, SplashActivity.class);
			    in.putExtra("isPhone", isPhone);
				mobilepacsviewer.this.startActivity(in);
			}
		} else {
			parseIntent();
			
			if ( singletonInstance.customSplashImgID != 0 ) {
			    ImageView imgView = (ImageView)findViewById(R.id.splashImgView); 
			    if ( imgView != null ) {
			    	imgView.setImageDrawable( getResources().getDrawable( singletonInstance.customSplashImgID ) );
			    	View splashView = findViewById(R.id.smsSplashView);
			    	splashView.setBackgroundColor( Color.rgb( singletonInstance.customSplashR, singletonInstance.customSplashG, singletonInstance.customSplashB ) );
			    }
			}

			new Thread(new Runnable(){

				@Override
				public void run() {
					search();
					
				}
				
			}).start();
		}
	}
	
	
}
