/*
 * Shows the bundled HTML help inside a WebView, with one of two title bars chosen by the core
 * manager's my-folder flag. The title bar buttons either finish with a tab code as the result or
 * ask to exit. Exiting logs out on a worker thread and then broadcasts FINISH, which closes every
 * screen that registered the shared receiver. The screen also acts as listener for the shared
 * auto-logout manager. On a timeout it logs out and shows a notice, and that notice then leads
 * back to FlipsideActivity or LoginActivity.
 */
package com.telrevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;
import com.telrevia.network.PACSClientAutoLogoutManager;
import com.telrevia.network.PACSClientAutoLogoutManagerListener;
import com.telrevia.network.PACSClientLogout;

public class HelpActivity extends Activity implements PACSClientAutoLogoutManagerListener{
	
	private String TAG = "HelpActivity";
	private final static int GET_RESULT = 0;	
	/**
	 * All dialog ids share one switch in onCreateDialog, so this value must stay apart from the
	 * progress (0) and auto-logout (1) ids.
	 */
	private final static int DIALOG_EXIT_COMIRM = 2;
	private Button serverToggleBtn,serverViewerBtn, exitButton, helpButton,editModeBtn;
	private Button myFolderToggleBtn,myFolderViewerBtn, myFolderExit, myFolderHelp;

	private WebView webview;
    private final int DIALOG_LOGOUT_PROGRESS = 0;
    private final int DIALOG_AUTOLOGOUT = 1;    
    /**
     * onCreate makes exactly one of these two title bars visible, and each bar has its own set of
     * buttons.
     */
    private LinearLayout myFolderTitlebarLinearLayout = null;
    private LinearLayout titlebarLinearLayout = null;
    
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	private void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		registerReceiver(finishedReceiver, filter);
	}
	
	private void unregisterFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		unregisterReceiver(finishedReceiver);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		setContentView(R.layout.help);
		
	    myFolderTitlebarLinearLayout = (LinearLayout) findViewById(R.id.myFolderTitlebar);
	    titlebarLinearLayout = (LinearLayout) findViewById(R.id.titlebar);
		//////////////////
		//UI Event 		//
		//////////////////
		TabBtnLisetener tabBtnLisetener = new TabBtnLisetener();
		serverToggleBtn = (Button)findViewById(R.id.serverToggleBtn);
		serverViewerBtn = (Button)findViewById(R.id.serverViewerBtn);			
		exitButton = (Button)findViewById(R.id.exitBtn);
		helpButton = (Button)findViewById(R.id.helpBtn);	
		editModeBtn = (Button)findViewById(R.id.editModeBtn);
		myFolderToggleBtn = (Button)findViewById(R.id.myFolderToggleBtn);
		myFolderViewerBtn = (Button)findViewById(R.id.myFolderViewerBtn);
		myFolderExit = (Button)findViewById(R.id.myFolderExit);
		myFolderHelp = (Button)findViewById(R.id.myFolderHelp);
		
		serverToggleBtn.setOnClickListener(tabBtnLisetener);
		serverViewerBtn.setOnClickListener(tabBtnLisetener);		
		exitButton.setOnClickListener(tabBtnLisetener);
		helpButton.setOnClickListener(tabBtnLisetener);
		myFolderToggleBtn.setOnClickListener(tabBtnLisetener);
		myFolderViewerBtn.setOnClickListener(tabBtnLisetener);		
		myFolderExit.setOnClickListener(tabBtnLisetener);
		myFolderHelp.setOnClickListener(tabBtnLisetener);
		
		webview = (WebView)findViewById(R.id.webView);
		webview.loadUrl("file:///android_asset/index_t.html");  
		// The client keeps links clicked in the help pages inside this WebView; wide viewport with
		// overview mode scales the page to fit the screen width.
		webview.setWebViewClient(new HelloWebViewClient());  
		webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        
        
              
        CorePACSManager mCorePACSManager = CorePACSManager.getInstance();
        // Chooses between the my-folder title bar and the server title bar for this session.
        if(mCorePACSManager.getIsMyFolder()){
       	    titlebarLinearLayout.setVisibility(View.GONE);
       	    myFolderTitlebarLinearLayout.setVisibility(View.VISIBLE);    	
       	}else{
       	    titlebarLinearLayout.setVisibility(View.VISIBLE);
       	    myFolderTitlebarLinearLayout.setVisibility(View.GONE);    		
       	}
        
        //CallType "v" disables the toggle buttons
    	String callType = getIntent().getStringExtra("CallType");
    	// The comparison ignores case; a missing extra leaves both toggles enabled.
    	if(callType!=null && callType.equalsIgnoreCase("v")){
    		serverToggleBtn.setEnabled(false);
    		myFolderToggleBtn.setEnabled(false);
    	}
        
	}
    
    
	@Override
	protected void onResume() {  
		super.onResume();
		// Each resume makes this screen the shared manager's listener before passing the lifecycle
		// event on; setAutoLogout below is the callback this screen provides.
		PACSClientAutoLogoutManager autoLogoutManager =  PACSClientAutoLogoutManager.getInstance();	
		autoLogoutManager.setListener(this);
		autoLogoutManager.onResume();
	}
	
	@Override
	protected void onPause() {  
		super.onPause();
		PACSClientAutoLogoutManager autoLogoutManager =  PACSClientAutoLogoutManager.getInstance();	
		autoLogoutManager.setListener(this);		
		autoLogoutManager.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() { 
		unregisterFinishReceiver();
		
		super.onDestroy();
	}
		
	/**
	 * Returns true after loading the URL itself, so navigation stays in this WebView instead of
	 * opening another app.
	 */
	private class HelloWebViewClient extends WebViewClient {

		@Override

		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);

			return true;

		}

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and closes the screen only when there is no
		// page to go back to; both Back cases return true, and other keys return the default
		// handling's result.
		boolean flag = true;

       

        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
        	webview.goBack();
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
        }else{
           flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    } 
	
	  @Override
		protected Dialog onCreateDialog(int id) {
			AlertDialog alert;
			TextView messageText;
			Dialog dialog = null;
			// An id not listed below returns null.
			switch (id) {
			case DIALOG_LOGOUT_PROGRESS:
	            // An indeterminate spinner that a touch outside cannot dismiss; cancelling it with
	            // Back only closes it, and any logout thread keeps running.
	            ProgressDialog mProgressDialog = new ProgressDialog(this);
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mProgressDialog.setMessage(getText(R.string.logout));           
	            mProgressDialog.setIndeterminate(true);
	            mProgressDialog.setCanceledOnTouchOutside(false);
	            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	            dialog = mProgressDialog;
				break;
			case DIALOG_AUTOLOGOUT:
				// Cannot be cancelled, so OK is the only way out. It shows the spinner and calls
				// logout once more on a worker thread, after setAutoLogout has already done so,
				// then hands navigation back to the UI thread.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.Yoursessionhastimedout_)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						showDialog(DIALOG_LOGOUT_PROGRESS);

						new Thread(new Runnable() {
							@Override
							public void run() {
								PACSClientLogout logoutObj = new PACSClientLogout();
								logoutObj.logout();				
								HelpActivity.this.runOnUiThread(new Runnable() {
									public void run() {										
										removeDialog(DIALOG_LOGOUT_PROGRESS);
										boolean isInterfaceCall = getIntent().getBooleanExtra("isInterfaceCall", false);
										// The extra picks the return target; CLEAR_TOP with
										// SINGLE_TOP brings back the existing instance and removes
										// the screens above it, and "FinishSelf" asks the
										// interface caller's FlipsideActivity to close.
										if(isInterfaceCall){
											Intent _intent = new Intent(HelpActivity.this, FlipsideActivity.class);
											_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											_intent.putExtra("FinishSelf", true);
											startActivity(_intent);
										}else{
											Intent _intent = new Intent(HelpActivity.this, LoginActivity.class);
											_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(_intent);
										}
									}
								});															
							}
						}).start();						
					}
				}).setCancelable(false);
				// Shown before the lookup so that the message view exists to be centered.
				alert = builder.show();	
				messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				dialog = alert;
				break;			
			case DIALOG_EXIT_COMIRM: 
				// Yes swaps this dialog for the spinner, logs out off the UI thread, then
				// broadcasts FINISH, which also closes this screen through its own receiver. No
				// only dismisses the dialog.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
				.setMessage(R.string.exit)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						HelpActivity.this.removeDialog(DIALOG_EXIT_COMIRM);
						HelpActivity.this.showDialog(DIALOG_LOGOUT_PROGRESS);

						new Thread(new Runnable() {
							@Override
							public void run() {								
								PACSClientLogout logoutObj = new PACSClientLogout();
								logoutObj.logout();								
								Intent _intent = new Intent("com.telrevia.action.FINISH");
								sendBroadcast(_intent);
							}
						}).start();
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
					}
				}).setCancelable(false);
				alert = builder1.show();
				messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				dialog = alert;
				break;
			}
			return dialog;
		}

		@Override
		public void setAutoLogout() {
			// The logout runs on a worker thread; the dialog is shown back on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {					
					PACSClientLogout logoutObj = new PACSClientLogout();
					logoutObj.logout();					
					runOnUiThread(new Runnable() {
						public void run() {
							showDialog(DIALOG_AUTOLOGOUT);
						}
					});
				}
			}).start();
		}
	
	    /**
	     * Toggle buttons finish with code 1 and viewer buttons with code 5. Help does nothing,
	     * since this is already the help screen. Exit opens the confirmation, and any other view
	     * finishes with 0.
	     */
	    public class TabBtnLisetener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				
				int msgCode;
				if(v==myFolderToggleBtn||v==serverToggleBtn){
					msgCode=FlipsideActivityListener.FlipsideActivityListener_Tab_MyFolderServer_Toggle;
					finishWithResult(msgCode); 
				}else if(v==serverViewerBtn||v==myFolderViewerBtn)
				{			
					finishWithResult(FlipsideActivityListener.FlipsideActivityListener_Tab_NoChange_ImageViewer);
				}
				else if(v==helpButton||v==myFolderHelp)
				{					
				}
				else if(v==myFolderExit||v==exitButton)
				{
				    showDialog(DIALOG_EXIT_COMIRM);
				}
				else
				{
					finishWithResult(0);
				}
				
			}
	    }
	    
	   /**
	    * The tab code goes out as the result code with an empty Intent, so the caller reads it
	    * from resultCode. A code of 0 equals RESULT_CANCELED, the same value a Back press gives.
	    */
	   private void finishWithResult(int resultCode){
	    	 Intent i = new Intent();
	         
	         setResult(resultCode, i);
	         
	         finish();
	    }


}
