/*
 * Shows the login form for one PACS server whose name and URL arrive as intent extras, and lays it
 * out for phone or tablet. On create it reads that server's stored row to prefill a saved ID and a
 * token key. Pressing login shows a spinner, then a worker thread calls setLogin, getStoredInfo
 * and getProfile in turn. Each returns 0 on success or fills mErrorType and mErrorMessage from the
 * shared CorePACSManager. Results are posted back to the UI thread through the fields res, login,
 * serverInfo and profile, which either shows an error dialog or saves the ID choice, hands the
 * stored info and profile to the manager and opens the next screen.
 */
package com.telrevia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.data.ServerInfo;
import com.telrevia.database.DbServer;
import com.telrevia.network.PACSClientGetUserProfile;
import com.telrevia.network.PACSClientLogin;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;
import com.telrevia.view.NavigationBarView;

import java.util.ArrayList;

/**
 * <br><br>
 * 
 * Class Name : LoginActivity
 * <br><br>
 * 
 * Description : 서버의 정보를 성공적으로 받아왔다면 서버에 대한 로그인 정보를 받습니다.
 * <ul>
 * <li>ID를 저장할 수 있습니다.</li>
 * <li>Legal, Login, Version 정보를 주고 받습니다.</li>
 * <li>로그인에 성공시 StoredInfo와 UserProfile 정보를 가져옵니다.</li>
 * </ul>
 */
public class LoginActivity extends Activity implements View.OnClickListener, TextWatcher{

	private static String TAG = "LoginActivity";
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_LOGIN_ERROR = 1;
	private static final int DIALOG_LOGIN_PROGRESS = 2;
	private static final int DIALOG_LOGIN_ERROR_OK_CANCEL = 3;
	
	/**
	 * Filled by setLogin, getStoredInfo and getProfile from the manager's error Bundle on a
	 * non-zero code; onCreateDialog puts mErrorMessage into both error dialogs.
	 */
	private String mErrorType;
	private String mErrorMessage;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Both come from the "servername" and "serverurl" extras in onCreate and identify the row
	 * updated in DbServer.
	 */
	private String mServerName;
	private String mServerURL;
	
	/**
	 * Shown in the version label; onCreate replaces it with sversion_SHUN in the SNUH custom mode,
	 * and because the field is static the replacement lasts for the process.
	 */
	public static String sversion = "1.2.2.0";
	public static String sversion_SHUN = "1.2.2.1";
	
	private NavigationBarView navi;

	private EditText idEdit;
	private EditText pwdEdit;

	private TextView version;
	
	private Button loginBtn;
	private ImageView checkBox;
	/**
	 * State of the save-ID check box; decides whether the typed ID or an empty string is written
	 * to the server row.
	 */
	private Boolean isChecked = false;
	
	/**
	 * Reassigned wherever the database is touched; each use opens it with writeOpen and closes it
	 * before moving on.
	 */
	private DbServer db;
	private SharedPreferences prefs;

	private SharedPreferences.Editor edit;

	/**
	 * Replaced on every setLogin call, so the worker's token-key check reads the reply of the
	 * latest attempt.
	 */
	private PACSClientLogin login;
	/**
	 * Written on the worker thread and read by the UI runnable only when res is 0, so both are set
	 * by then.
	 */
	private PACSClientServerStoredInfo serverInfo = null;
	private PACSClientGetUserProfile profile = null;
	
	private Button about;

	/**
	 * Starts from column 4 of the stored server row or a key sent back by the server, and is
	 * passed to every PACSClientLogin.
	 */
	private String tokenkey = null;
	/**
	 * Result code shared between the worker thread and the runnables it posts with runOnUiThread;
	 * 0 means success and 20001 a duplicate login.
	 */
	private int res;
	/**
	 * Build number printed after "BN" in the version label.
	 */
	private int bn = 21;
	private int bn_SHUN = 1;
	
	private String loginid;

	private boolean isPhone = false;
	
	/**
	 * Any broadcast of "com.telrevia.action.FINISH" closes this screen, so another activity can
	 * end the login screen once it has moved on.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			finish();
		}
	};
	
	/**
	 * Called first in onCreate, so the early return when the manager is missing still leaves a
	 * registration for onDestroy to remove.
	 */
	private void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		this.registerReceiver(finishedReceiver, filter);
	}
	private void unregisterFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		
		this.unregisterReceiver(finishedReceiver);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerFinishReceiver();
	    // Orientation and the no-title feature are requested before super.onCreate and
	    // setContentView, since a window feature must be requested before content is added.
	    Intent in = getIntent();
	    isPhone = in.getBooleanExtra("isPhone", false);
		if (isPhone) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
		}
		
		super.onCreate(savedInstanceState);
		CorePACSManager manager = CorePACSManager.getInstance();
		
		// Without the manager singleton the screen closes before any layout is inflated.
		if (manager == null) {
			this.finish();
			return;
		}
		setContentView(R.layout.login);

		// UI 객체에 대한 처리
	   	idEdit = (EditText)findViewById(R.id.idEdit);
	   	// Asks keyboards that read this private option to start the ID field in English input
	   	// mode.
	   	idEdit.setPrivateImeOptions("defaultInputmode=english;");
	   	pwdEdit = (EditText)findViewById(R.id.passEdit);
	   	idEdit.setNextFocusDownId(R.id.passEdit);
	   	loginBtn = (Button)findViewById(R.id.loginBtm);
	   	checkBox = (ImageView)findViewById(R.id.checkBox);
	   	version = (TextView)findViewById(R.id.version);
	      
	   	// This local shadows the int field res inside onCreate.
	   	Resources res = getResources();
	   	if (CorePACSManager.CustomMode == "SNUH") {
	   		sversion = sversion_SHUN;
	   		bn = bn_SHUN;
	   	}
	   	String str111 = res.getString(R.string.login_version)+" "+sversion+" "+"BN"+bn+" "+res.getString(R.string.Interface)+" "+"2.1.4.3";
	   	
	   	version.setText(str111);
	   	
	   	Intent i = getIntent();
		mServerName = i.getStringExtra("servername");
		mServerURL = i.getStringExtra("serverurl");
		setTitle(mServerName);    
		
		manager.serverName = mServerName;
				
		about = (Button)findViewById(R.id.about);
		// The about button may be absent from the layout; when present it opens LegalActivity and
		// is visible only when the device language is Korean.
		if (about != null) {
			about.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LoginActivity.this, LegalActivity.class);
					i.putExtra("isPhone", isPhone);
					i.putExtra("servername", mServerName);
					startActivity(i);
				}
			});
			
			String lang = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
			if (lang.equals("ko")) {
				about.setVisibility(View.VISIBLE);
			}
			else {
				about.setVisibility(View.GONE);
			}
		}
		
		// The navigation bar exists only in the phone layout, with its back button hidden.
		if (isPhone) {
			navi = (NavigationBarView)findViewById(R.id.navi);
			navi.setTitle(mServerName);
			navi.setBackButtonHidden(true);
			navi.setMyFolerBg(false);
		}
   		
		try {
	        db = new DbServer(this);
	        db.writeOpen();
	        
	        Cursor c = null; 
	        // Cursor over the row for this server; column 3 holds the saved ID and column 4 the
	        // token key.
	        c = db.selectSelectedServer(mServerName);
	        
	        manager.applicationContext = this;
	        
	        manager.setServerURL(mServerURL);
	        // A non-zero customLoginImgID swaps in a custom login image and background colour, but
	        // only when the layout has login_img.
	        if (manager.customLoginImgID != 0) {
	        	ImageView imgView = (ImageView)findViewById(R.id.login_img);
	        	if (imgView != null) {
	        		imgView.setImageDrawable(getResources().getDrawable(manager.customLoginImgID));
	        		View loginView = (View)findViewById(R.id.loginView);
	        		loginView.setBackgroundColor(Color.rgb(manager.customLoginR, manager.customLoginG, manager.customLoginB));
	        	}
	        }
			loginBtn.setOnClickListener(this);
			c.moveToFirst();
			// An ID that is null, empty or only whitespace counts as not saved, leaving the check
			// box unchecked.
			if(c.getString(3) != null && c.getString(3).length() != 0 && !c.getString(3).trim().equals("")){
				idEdit.setText(c.getString(3));
				isChecked = true;
				checkBox.setBackgroundResource(R.drawable.login_checkbox_normal);
			}else{
				isChecked = false;
				checkBox.setBackgroundResource(R.drawable.uncheck_box);
			}
			
			String str = c.getString(4);
			// A blank stored key leaves tokenkey null, so the first attempt is made without one.
			if(str != null && str.trim().length() != 0){ 
				tokenkey = str;
			}
			checkBox.setOnClickListener(this);
			
	        
	        // Watchers are attached after the ID is prefilled, so that setText fires no callback;
	        // onResume sets the button state instead.
	        idEdit.addTextChangedListener(this);
	        pwdEdit.addTextChangedListener(this);
	        
	        c.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs even when a step above throws, and the exception is only printed.
			db.close();	
		}
		
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Covers the prefilled ID the watchers missed; for example a saved ID with an empty
		// password leaves the button disabled.
		if(pwdEdit.getText().length() == 0 || idEdit.getText().length() == 0){
			setLoginButtonEnable(false);
		}else{
			setLoginButtonEnable(true);
		}
		
		// Downloaded images are cleared each time this screen comes to the front.
		CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();
		idManager.deleteImage();
	}
	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		super.onDestroy();
		isFinishing();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The permission check runs on every start; the answer arrives in
		// onRequestPermissionsResult with request code 0.
		requestPermission();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		CorePACSManager manager = CorePACSManager.getInstance();
		// Resets the manager's info when the user comes back to this stopped screen.
		manager.initInfo();
	}
	
	private void setLoginButtonEnable(boolean enable){
		if(enable == true){
			loginBtn.setEnabled(true);
		}else{
			loginBtn.setEnabled(false);
		}
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		if(pwdEdit.getText().length() == 0 || idEdit.getText().length() == 0){
			setLoginButtonEnable(false);
		}else{
			setLoginButtonEnable(true);
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void onClick(View v) {
		
		// Only the login button and the check box use this listener, so any other id here is the
		// check box.
		if(v.getId() == R.id.loginBtm){
			// The spinner is shown before the worker starts; the worker's UI runnables remove it
			// on every outcome.
			showDialog(DIALOG_LOGIN_PROGRESS);
			
			InputMethodManager im =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// "n" marks a normal attempt; the duplicate-login dialog retries with "y".
			login("n");
		}else{
			if(!isChecked){				
				isChecked = true;
				checkBox.setBackgroundResource(R.drawable.login_checkbox_normal);
			}else{
				isChecked = false;
				checkBox.setBackgroundResource(R.drawable.uncheck_box);
			}
			
			// Toggling writes at once: the current ID text when checked, an empty string when
			// unchecked.
			db = new DbServer(this);
			db.writeOpen();
			if(isChecked){
				ServerInfo info = new ServerInfo(mServerName,mServerURL,idEdit.getText().toString());
				db.updateServer(info);
			}
			else{
				ServerInfo info = new ServerInfo(mServerName,mServerURL,"");
				db.updateServer(info);
			}
			db.close();
		}
	}
	
	/**
	 * 
	 * Method Name : login
	 * <br><br>
	 * Description : 로그인 메서드 
	 * <br> login, storedInfo, profile 수행
	 * @param type : 중복 로그인인지 확인 하기 위한 변수
	 */
	private void login(String type) {
		// Copied into a final local so the anonymous runnable can use it.
		final String force = type;
		
		new Thread(new Runnable() {

            public void run() {
            	res = setLogin(force);
        		
            	// When the server returns a token key on failure, the key is saved for
            	// this server and login is retried once with that key, on this worker thread.
            	if(res != 0 && login.getHasTokenKey()){
            		db = new DbServer(LoginActivity.this);
            		db.writeOpen();
            		Util.HLog("info", "ServerName : "+mServerName+" TokenKey updated");
            		db.updateServer(mServerName, login.getTokenKey());
            		db.close();
            		tokenkey = login.getTokenKey();
            		res = setLogin(force);
            	}
        		// On failure 20001 opens the dialog that offers a forced login, and any other code
        		// opens the plain error dialog.
        		if(res != 0){
        			runOnUiThread(new Runnable() {

                        public void run() {
                        	removeDialog(DIALOG_LOGIN_PROGRESS);
                        	if(res != 0){
	                        	if(res == 20001){
	                        		//중복 로그인
	                        		showDialog(DIALOG_LOGIN_ERROR_OK_CANCEL);
	                        	}else{
	                        		showDialog(DIALOG_LOGIN_ERROR);
	                        	}
	                        }
                        }
        			});
        		}else{
        			// The profile is fetched only after stored info succeeds, so res ends as the
        			// first failing code or 0.
        			res = getStoredInfo();
        			if(res == 0){
        				res = getProfile();
        			}
            		
            		runOnUiThread(new Runnable() {
            			
                        public void run() {
                        	removeDialog(DIALOG_LOGIN_PROGRESS);
                        	if(res == 0){
	                        	
	                        		// On success the ID choice is written again, so text typed
	                        		// after ticking the box is stored.
	                        		db = new DbServer(LoginActivity.this);
	                        		db.writeOpen();
	                        		if(isChecked){
	                        			
	                        			ServerInfo info = new ServerInfo(mServerName,mServerURL,idEdit.getText().toString());
	                        			db.updateServer(info);
	                        		}else{
	                        			ServerInfo info = new ServerInfo(mServerName,mServerURL,"");
	                        			db.updateServer(info);
	                        		}
	                        		
	                        		db.close();
	                        		
	                        		// The password is cleared so a return to this screen needs it
	                        		// re-entered, and onResume then disables the button.
	                        		pwdEdit.setText("");
	                        		
	                        		CorePACSManager manager = CorePACSManager.getInstance();
	                        		manager.setIsMyFolder(false);
	                        		manager.setServerStoredInfo(serverInfo);
	                        		manager.setUserProfile(profile);
	                        		
	                        		// The first filter marked as locked becomes both the default
	                        		// and the selected filter; with none marked, the manager's
	                        		// fields are left as they were.
	                        		ArrayList<SearchFilterInfo> list = serverInfo.searchFilterList;
	                        		for (int i = 0; i < list.size(); i++) {
	                        			SearchFilterInfo info = list.get(i);
	                        			if (info.search_filter_lock == true) {
	                        				// default search filter 설정
	                        				manager.deflaultSearchFilterLock = info.name;
	                        				manager.selectedSearchFilterLock = info.name;
	                        				break;
	                        			}
	                        		}
	                        		
	    							// Phones go to WorklistTabbarActivity and tablets to
	    							// FlipsideActivity; this screen is not finished here and stays
	    							// until finished, for example by the FINISH broadcast.
	    							if (isPhone) {
	    								Intent in = new Intent(LoginActivity.this,WorklistTabbarActivity.class);
										in.putExtra("servername", mServerName);
										LoginActivity.this.startActivity(in);
	    							}
	    							else {
	                        			Intent in = new Intent(LoginActivity.this,FlipsideActivity.class);
										in.putExtra("servername", mServerName);
										LoginActivity.this.startActivity(in);
	    							}
                        	}else{
	                    		showDialog(DIALOG_LOGIN_ERROR);
	                    	}
                        }
					});
    			}

            }
		}).start();

	}
	
	/**
	 * 
	 * Method Name : setLogin
	 * <br><br>
	 * Description : 서버 로그인 URL을 통해 서버 로그인 수행
	 * <br> 로그인 확인, 실패시 에러메시지 저장
	 * 
	 * @param type : 중복 로그인 유무
	 * @return 결과 코드 (0: 성공)
	 */
	private int setLogin(String type) {
		// A new client per attempt picks up the current tokenkey, so the retry after a key update
		// uses the new key.
		login = new PACSClientLogin(this,tokenkey);
		int ret =  login.login(idEdit.getText().toString(), pwdEdit.getText().toString(), type, tokenkey, false);
		// A non-zero code is turned into text by looking it up in the manager's Bundle under
		// "Classification" and "Description".
		if(ret != 0){
			CorePACSManager manager = CorePACSManager.getInstance();
	    	Bundle data = manager.getErrorMessage(ret);
	    	mErrorType = data.getString("Classification");
	    	mErrorMessage = data.getString("Description");    		
		}
		return ret;
	}
	
	/**
	 * 
	 * Method Name : getStoredInfo
	 * <br><br>
	 * Description : 서버에 저장된 정보(검색조건 등)를 불러옴
	 * @return 결과 코드 (0: 성공)
	 */
	private int getStoredInfo(){
		// Same pattern as setLogin: on a non-zero code the error text is taken from the manager so
		// the error dialog can show it.
		serverInfo = new PACSClientServerStoredInfo();
		int ret = serverInfo.getServerStoredInfomation();
		
		if(ret != 0){
			CorePACSManager manager = CorePACSManager.getInstance();
	    	Bundle data = manager.getErrorMessage(ret);
	    	mErrorType = data.getString("Classification");
	    	mErrorMessage = data.getString("Description");    
		}
		
		return ret;
	}
	
	/**
	 * 
	 * Method Name : getProfile
	 * <br><br>
	 * Description : 로그인에 사용된 ID에 대한 정보를 획득
	 * @return 결과 코드 (0: 성공)
	 */
	private int getProfile(){
		// Called only after stored info succeeded; a failure leaves its code and error text for
		// the UI runnable.
		profile = new PACSClientGetUserProfile();
		int ret = profile.getUesrProfile();
		
		if(ret != 0){
			CorePACSManager manager = CorePACSManager.getInstance();
	    	Bundle data = manager.getErrorMessage(ret);
	    	mErrorType = data.getString("Classification");
	    	mErrorMessage = data.getString("Description");    
		}
		
		return ret;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        TextView messageText;
        
        switch(id) {
        
        	case DIALOG_LOGIN_ERROR:

                builder = new AlertDialog.Builder(this);
                builder.setMessage(mErrorMessage);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	LoginActivity.this.removeDialog(DIALOG_LOGIN_ERROR);
                    }
                });
                
                builder.setCancelable(false);
                
                // show() builds the dialog's views, which lets the message TextView be found and
                // centred.
                alertDialog = builder.show();
                
                messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);

                dialog = alertDialog;
                break;
                
            
	        case DIALOG_LOGIN_PROGRESS:
	        	
	            // An indeterminate spinner that cannot be cancelled by touch or back; the worker
	            // thread's runnables remove it.
	            mProgressDialog = new ProgressDialog(this);
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mProgressDialog.setMessage(this.getText(R.string.connect));
	            mProgressDialog.setIndeterminate(true);
	            mProgressDialog.setCanceledOnTouchOutside(false);
	            mProgressDialog.setCancelable(false);
	            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						LoginActivity.this.removeDialog(DIALOG_LOGIN_PROGRESS);
						
					}
				});
	            
	            dialog = mProgressDialog;
	            
	            break;
	        // Used for code 20001: the positive "close" button only dismisses, while the negative
	        // "ok" button removes the dialog and reruns login with "y".
	        case DIALOG_LOGIN_ERROR_OK_CANCEL:
	        	
	        	builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.alert_dialog_icon).setMessage(mErrorMessage)
                       .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                         	  removeDialog(DIALOG_LOGIN_ERROR_OK_CANCEL);
                           }
                       })
                       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	                          public void onClick(DialogInterface dialog, int whichButton) {
            	        		  removeDialog(DIALOG_LOGIN_ERROR_OK_CANCEL);
            	        		  login("y");
            	        		  
      	                      }
                       })

                       .setCancelable(false);
                alertDialog = builder.show();
                
                messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                
                dialog = alertDialog;
	        	
				break;
                
            default:
                // Ids not handled here yield no dialog.
                dialog = null;
        }
        
        return dialog;
    }
	private void requestPermission() {
		// Asks for WRITE_EXTERNAL_STORAGE with request code 0, the code checked in
		// onRequestPermissionsResult.
		Util.setCheckPermission(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE,
		        0);
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 0) {
			// An empty result or a refusal shows a long toast; the screen keeps running either
			// way.
			if(grantResults.length <= 0
			        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this,
						"Consent to this permission is required. You can not run the PACSViewer without permission.",
						Toast.LENGTH_LONG).show();
			}
		}
	}


}
