/*
 * Runs the main viewing screen of the client. A frame holds a study work list and an image tab
 * view, and a 3D scribble view can be added to the main layout; the screen switches between them
 * in response to tab buttons, the back key and results from the help and settings screens. Session
 * state comes from the CorePACSManager singleton. That includes whether the user is in My Folder
 * or server mode, and a separate selectedIndex per mode (0 work list, 1 image viewer, 2 help) that
 * showWorkList, showImageViewer and showPACSViewerNOChange write back. Launch extras
 * isInterfaceCall and CallType choose the first view when another app opens the screen. Dialogs
 * are built by id in onCreateDialog, and network work such as logout and the 3D data check runs on
 * worker threads that return to the UI thread before touching views.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.network.PACSClient3DViewer;
import com.telrevia.network.PACSClientAutoLogoutManager;
import com.telrevia.network.PACSClientAutoLogoutManagerListener;
import com.telrevia.network.PACSClientLogout;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;
import com.telrevia.view.PACSImageTabViewEX;
import com.telrevia.view.WorkListView;
import com.telrevia.viewer3d.ScribbleAppViewEX;

/**
 * Receives itself in the work list, its search layout and the image tab view through
 * setFlipsideActivityListener, so those views call back into it. It also serves as the auto-logout
 * listener and as a KeyListener whose back key is routed to onBackPressed.
 */
public class FlipsideActivity extends Activity implements FlipsideActivityListener ,PACSClientAutoLogoutManagerListener, KeyListener {
	
	
	/**
	 * Shown when the current mode's selectedIndex is 0, and hidden whenever the image view or the
	 * 3D view is on screen.
	 */
	private WorkListView serverWorkListView;
	/**
	 * Shown for selectedIndex 1; it is started, resumed, paused and destroyed by this activity
	 * rather than on its own.
	 */
	private PACSImageTabViewEX serverImageTabView;
    private FrameLayout serverWorkListViewFlipper;
    private LayoutInflater mInflater;
   
    
    /**
     * Menu.NONE is 0, so the Settings item sits in group 1 with item id 2.
     */
    private static final int MENU_GROUP       = Menu.NONE+1;
    private static final int MENU      = 2;
    /**
     * Help and settings are started with the literal request codes 0 and 1, which match these two
     * values and the cases in onActivityResult.
     */
    private static final int GET_RESULT = 0;
    private static final int GET_SETTING_RESULT = 1;
   

   
    /**
     * Read from the launch intent in onCreate and read again in onBackPressed, so both places
     * agree with the extra the screen was started with.
     */
    private boolean isInterfaceCall;
   
    
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog. Ids with
	 * no case there, such as DIALOG_EXIT_PROGRESS or DIALOG_STORAGEWARNING, reach the default
	 * branch and give no dialog.
	 */
	public static final int DIALOG_LOADING_PROGRESS = 0;
    public static final int DIALOG_SEARCH_PROGRESS = 1;
    public static final int DIALOG_SEARCH_ERROR=2;
 	public static final int DIALOG_EXIT_PROGRESS = 4;
	public static final int DIALOG_EXIT_COMIRM = 5;
    public static final int DIALOG_AUTOLOGOUT = 7;
    public static final int DIALOG_LOGOUT_PROGRESS = 8;
    public static final int DIALOG_COMIRM_LOGOUT = 9;
    public static final int DIALOG_COMIRM_SMS = 10;
    public static final int DIALOG_CANNOT_SENDSMS = 11;
    public static final int DIALOG_DELETE_PROGRESS = 12;
    public static final int DIALOG_CONNECT_PROGRESS = 20;
    public static final int DIALOG_STORAGEWARNING = 300;
    public static final int DIALOG_STORAGEFULL = 301;
    public static final int DIALOG_NOT_SUPPORT = 400;
    public static final int DIALOG_NOT_3DSUPPORT = 401;
    public static final int EMAIL_COMIRM = 500;
    public static final int DIALOG_IMAGE_EMAIL = 501;
    public static final int DIALOG_USE_3G = 600;
    public static final int DIALOG_CANNOT_CONNECT_NETWORK = 601;
    public static final int DIALOG_CHANGE_3G = 602;
    public static final int CONNECTION_STALLED_DIALOG=90011;
    public static final int DIALOG_3DSEARCH_ERROR=90012;
    
	
   
    
    /**
     * 3D session status codes that are also used directly as dialog ids in onCreateDialog.
     */
    public static final int Mobile3D_ApplicationStatus_Closed = 90003;
    public static final int Mobile3D_ApplicationStatus_FailedToLaunch = 90004;
    
    private String TAG="FlipsideActivity";
	/**
	 * Created when the activity is constructed on the main thread, so Runnables posted from worker
	 * threads run on the UI thread where views may be changed.
	 */
	private Handler handler = new Handler();
	/**
	 * Filled by setErrorType or by the 3D check thread from the manager's error bundle
	 * ("Classification"); not read back within this class.
	 */
	private String mErrorType;
	/**
	 * Message shown by DIALOG_SEARCH_ERROR and DIALOG_3DSEARCH_ERROR; set by setErrorMessge or by
	 * the 3D check thread.
	 */
	private String mErrorMessage;
	/**
	 * Result code of the last search or 3D check. DIALOG_SEARCH_ERROR reads it: 10000 swaps in a
	 * request-specific message, and -20001, -20002 or -20004 make its OK button close the screen.
	 */
	private int res;
	 public final static int REQUEST_TYPE_SEARCHSTUDY = 0;
	 public final static int REQUEST_TYPE_SEARCHSERIES = 1;
	 public final static int REQUEST_TYPE_SEARCHIMAGE = 2;
	 public final static int REQUEST_TYPE_Viewer3D=4;
	 /**
	  * Static, so the last value set through setrequsetType is shared by every instance. It
	  * decides which message replaces the error text when res is 10000.
	  */
	 public static int REQUEST_TYPE;
   
    
    /**
     * Parent into which the 3D view is inserted at child index 0 and from which it is removed
     * again.
     */
    private LinearLayout mainLayout;
    /**
     * Non-null only while the 3D view is on screen. The show methods and onBackPressed test it to
     * decide whether to tear the 3D view down or leave it.
     */
    private ScribbleAppViewEX scribbleAppView;
    
    
	


	/**
	 * Listens for the app-wide FINISH action, which closes this screen, and for connectivity
	 * changes. Called only from the onCreate branch where both managers exist, and undone by
	 * unregisterFinishReceiver in onDestroy.
	 */
	private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
        this.registerReceiver(finishedReceiver, filter);
        
        IntentFilter intfilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(networkReceiver, intfilter);
    }
    
	

    /**
     * Unregisters the two receivers registered in registerFinishReceiver; unregistering a receiver
     * that was never registered throws, so this runs only from the onDestroy branch guarded by the
     * manager checks.
     */
    private void unregisterFinishReceiver() {
    	IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
    	this.unregisterReceiver(finishedReceiver);
    	IntentFilter intfilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		this.unregisterReceiver(networkReceiver);
    
    }
    

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// If either singleton is missing, the screen cannot work. The else branch broadcasts
    	// FINISH and closes it without building any views.
    	PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
    	CorePACSManager manager = CorePACSManager.getInstance();
    	if(manager != null && am != null)
    	{
	    	Util.HLog("info","syhan onCreat");
	    	registerFinishReceiver();
	    	
	    	Intent in = getIntent(); 
	    	// Defaults to false, so a normal in-app launch takes the setServerMyfolder path below.
	    	isInterfaceCall = in.getBooleanExtra("isInterfaceCall", false);
	    	
	    	// The three My Folder database singletons are created here before any view may query
	    	// them, and closed again in onDestroy.
	    	MyFolder_DBStudy.createInstance(getApplicationContext());
	    	MyFolder_DBSeries.createInstance(getApplicationContext());
	    	MyFolder_DBImage.createInstance(getApplicationContext());
	    	      
	        // Making this activity the listener lets a session timeout reach setAutoLogout;
	        // onResume and onPause set it again for the same reason.
	        am.setListener(this);
	        am.onCreate();
	    	
	        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        // FLAG_SECURE stops the window content from appearing in screenshots, screen
	        // recordings and non-secure displays.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  
	        
	    	// The work list is shown in landscape; the image views switch to sensor orientation
	    	// and the 3D view to portrait.
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
	    	setContentView(R.layout.flipsideview);
	    	
	    	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         
	        serverWorkListViewFlipper =(FrameLayout)findViewById(R.id.serverWorkListFlipper);
	        
	        serverWorkListView =(WorkListView)findViewById(R.id.serverWorkListView);
	        serverImageTabView =(PACSImageTabViewEX)findViewById(R.id.serverImageTabView2);
	        
	        // Each view gets this activity as its listener so its buttons can change tabs, show
	        // dialogs and pass data such as the SMS text back here.
	        serverImageTabView.setFlipsideActivityListener(this);
	        serverWorkListView.setFlipsideActivityListener(this);
	        serverWorkListView.searchViewLinearLayout.setFlipsideActivityListener(this);
	        
	        mainLayout =(LinearLayout)findViewById(R.id.mainLayout);
	        
	        // Hides the soft keyboard tied to the search field's window so the screen opens
	        // without the keyboard up.
	        inputMethodManager.hideSoftInputFromWindow(serverWorkListView.searchViewLinearLayout.pNameEditText.getWindowToken(), 0);
	        Util.HLog("info","isInterfaceCall = "+isInterfaceCall);
	        // When opened by another app, CallType picks the first view. "l" or "study" shows the
	        // study list with empty details; "w" does the same and disables search; "series" also
	        // loads the current study's series and reports; "v" goes straight to the image viewer
	        // with the My Folder button disabled; "image" or "s" loads the lists and then opens
	        // the viewer. Any other value, or no value, shows only the study list.
	        if(isInterfaceCall == true)
	        {
	        	
	        	String callType = in.getStringExtra("CallType"); 
	        	
	        	// Stored on the manager so the value is available outside this activity; it may be
	        	// null.
	        	manager.callType = callType;
	        	Util.HLog("info","CallType = "+callType);
	        	
	            if(callType != null)
	            {
		        	if(callType.equalsIgnoreCase("l") || callType.equalsIgnoreCase("study"))
		        	{
		        		
		        		serverWorkListView.reloadStudyList(manager.serverStudyList);
		        		serverWorkListView.reloadStudyDetailsList(null, null, false,null);
		        	}
		        	else if(callType.equalsIgnoreCase("w"))
		        	{
		        		serverWorkListView.reloadStudyList(manager.serverStudyList);
		        		serverWorkListView.reloadStudyDetailsList(null, null, false,null);
		        		serverWorkListView.disableSearch();
		        		
		        	}
		        	else if(callType.equals("series"))
		        	{
		        		serverWorkListView.reloadStudyList(manager.serverStudyList);
		        		
		        		// A current study must already be set on the manager, because its
		        		// hasreport flag is read right away.
		        		StudyInfo info =manager.getCurrentStudyInfo();
		        		
		        		serverWorkListView.reloadStudyDetailsList(manager.serverSeriesList,  manager.reportList, info.hasreport,info);
		        	
		        	}
		        	else if(callType.equalsIgnoreCase("v"))
		        	{
		        		
		        		// The image viewer is opened directly, and server/My Folder switching is
		        		// disabled for this launch.
		        		showImageViewer();
		        		serverImageTabView.serverMyfolderBtn.setEnabled(false);
		        		
		        		
		        		
		        	}
		        	else if(callType.equalsIgnoreCase("image") || callType.equalsIgnoreCase("s"))
		        	{
		        		serverWorkListView.reloadStudyList(manager.serverStudyList);
		        		StudyInfo info =manager.getCurrentStudyInfo();
		        		
		        		serverWorkListView.reloadStudyDetailsList(manager.serverSeriesList, manager.reportList, info.hasreport,info);
		        		showImageViewer();
		        		
		        	}
		        	else
		        	{
		        		serverWorkListView.reloadStudyList(manager.serverStudyList);
		        	}
	            }
	            else
	            {
	            	serverWorkListView.reloadStudyList(manager.serverStudyList);
	            }
	        }
	        else
	        {
	        	// A normal launch restores the work list for whichever mode the manager is in,
	        	// using that mode's saved index.
	        	setServerMyfolder(manager.getIsMyFolder());
	        }
	        
	        
	        
	        PACSClientServerStoredInfo serverInfo = CorePACSManager.getInstance().getServerStoredInfo();
	        // Kept in the field use. The default filter is applied only when this is true, the
	        // launch is not an interface call and the user is in server mode.
	        use = manager.useDefaultSearchFilter();
	        
	        if(use && !isInterfaceCall && !manager.getIsMyFolder())
	        {
	        	// Posted rather than run inline, so the filter is set after onCreate returns. An
	        	// empty or missing server filter leaves the search untouched.
	        	handler.post(new Runnable(){
	                 @Override
	                 public void run() {
	                	if(serverInfo != null && serverInfo.defaultSearchFilter != null && serverInfo.defaultSearchFilter.length()>0)
		                {
		                	String filter = serverInfo.defaultSearchFilter;
		                	
		                	serverWorkListView.setSearchfilter(filter);
		                }
	                 }
	             });
	        }
    
    	}
    	else
    	{
    		Util.HLog("info","syhan onCreate finish");
    		
    		// The FINISH broadcast also reaches any other screen with a matching receiver, so the
    		// missing-manager case closes those as well as this one.
    		Intent finish = new Intent("com.telrevia.action.FINISH");
    		
    		this.sendBroadcast(finish);
    		
    		FlipsideActivity.this.finish();
    	}
    	
    }
        
    @Override
	protected void onStart() {
		super.onStart();
		
		
		
	}
    
    @Override
    protected void onRestart() {
		super.onRestart();
		
		
	} 
    
   @Override
    protected void onDestroy() {    
    	
	   CorePACSManager manager = CorePACSManager.getInstance();
	   PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();   
	   PACSClientMyFolderDownloadManager ldmanager = PACSClientMyFolderDownloadManager.getInstance();
	   // Uses the same kind of manager checks as onCreate, so teardown runs only when setup ran.
	   // super.onDestroy is called on both branches.
	   if(manager != null && am != null && ldmanager != null)
	   {
		   // The image view and any 3D view are stopped first, then pending My Folder downloads
		   // are cancelled, then the databases are closed and the receivers dropped.
		   serverImageTabView.onDestroy();
		   if(scribbleAppView != null) scribbleAppView.onDestroy();
		   
		   ldmanager.cancelAllDownload();
		   
		   MyFolder_DBStudy.getInstance().close();
		   MyFolder_DBSeries.getInstance().close();
		   MyFolder_DBImage.getInstance().close();
		   unregisterFinishReceiver();
		   
		   super.onDestroy();
		   
	   }
	   else
	   {
		   super.onDestroy();
	   }
    	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Util.HLog("info","syhan  onResume");
    	
    	PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
        // The logout manager is a singleton with one listener. Setting it again on resume makes
        // timeouts reach this screen after another screen has set itself as listener.
        am.setListener(this);
        am.onResume();
    	    	
    	
    }
    
    @Override
    protected void onPause() {    	
    	    
    	super.onPause();
    	
        PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
        am.setListener(this);
    	am.onPause();	
    	
    	// The views are null-checked because onCreate may have finished early without looking them
    	// up.
    	if(serverWorkListView != null)serverWorkListView.onPause();
    	if(serverImageTabView != null)serverImageTabView.onPause();
    
    }
    
    /**
     * Shows the session timeout dialog.
     */

    public void setAutoLogout()
    {
    	// Called through the auto-logout listener. The dialog has only an OK button and cannot be
    	// cancelled, so the user can only log out from it.
    	showDialog(DIALOG_AUTOLOGOUT);
    	
    }
    
    
    /**
     * tab navigate button is clicked.
     * @param id button id
     */
    public void selectedTabButtonChange(int id)
    {	
    	CorePACSManager manager = CorePACSManager.getInstance();
    	
    	synchronized(this)
    	{
    		// Ids: 1 toggles server/My Folder, 2 shows the image viewer, 3 opens help, 4 asks to
    		// exit, and 5 returns to the image viewer without restarting it. Any other id does
    		// nothing; for example, a help result of RESULT_CANCELED (0) leaves the screen as it
    		// was.
    		switch(id)
	        {
	        case 1:
	        	serverMyfolderToggle();
	        	break;
	        	
	        case 2:
	        	showImageViewer();
	        	break;
	        case 3:
	        	showHelpViewer();
	        	break;
	        case 4:
	        	
	        	exit();

	        	
	        	break;
	        case 5:
	        	
	        	
	        	
	        	showPACSViewerNOChange();
	        	break;
	        	
	        } 
    	}
    	
    	
    }
    /**
     * Set in onCreate from the manager's default-search-filter setting.
     */
    private boolean use;
    public void setErrorType(String type)
	{
		
		mErrorType = type;
	}
	
	public void setErrorMessge(String messge) {
		
		mErrorMessage = messge;
	}
	
	/**
	 * Stored for DIALOG_SEARCH_ERROR, which is built after this value is set and reads it both for
	 * its message and its OK action.
	 */
	public void setSearchResult(int result)
	{
		
		res= result;
	}



	/**
	 * Writes the static REQUEST_TYPE, which later picks the fallback message in
	 * DIALOG_SEARCH_ERROR.
	 */
	public void setrequsetType(int requestType) {
		
		REQUEST_TYPE = requestType;
	}
    /**
     * Thumbnail downloads and image view work are cancelled before the mode flips, so they do not
     * continue under the other mode. Each mode keeps its own selectedIndex, so switching restores
     * the view last used in that mode. For example, leaving My Folder when the server status holds
     * 1 reopens the image viewer. When no session key exists, server mode cannot be entered, so
     * the manager is reset and the screen closes instead.
     */
    private void serverMyfolderToggle() {
		synchronized(this)
        {
    	CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
    	CorePACSManager manager = CorePACSManager.getInstance();
    	CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
    	CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
    	
    	idmanager.clearThumbnailDownload();
    		    		
	    serverImageTabView.cancel();
	    
	    if(manager.getIsMyFolder())
	    {
	    	if(manager.getSessionKey()== null)
	    	{
	    		CorePACSManager.getInstance().initInfo();
	    		
	    		FlipsideActivity.this.finish();
	    	}else
	    	{
	    		manager.setIsMyFolder(false);
	    		
	    		serverWorkListView.changeWorkList(false);
		    	
		    	// An index of 2 starts the help screen instead of changing views here.
		    	if(serverStatus.selectedIndex == 0)
			    	showWorkList();
			    else if(serverStatus.selectedIndex == 1)
			    {	
			    	showImageViewer();
			    }
		    	else if(serverStatus.selectedIndex == 2)
		    		showHelpViewer();

	    	}
	    	
    	}
	    else
	    {
    		manager.setIsMyFolder(true);
    		
    		serverWorkListView.changeWorkList(true);
    		
	    	if(myFolderStatus.selectedIndex == 0)
		    	showWorkList();
		    else if(myFolderStatus.selectedIndex == 1)
		    {	
		    	showImageViewer();
		    }
	    	else if(myFolderStatus.selectedIndex == 2)
	    		showHelpViewer();
	    	
	    		
	    }
	    
	    
	           
	    
        }
    	
    	
	}
    
    /**
     * Called only from onCreate. The list is switched only when the mode's saved index is 0; other
     * indices leave the views as the layout created them.
     */
    private void setServerMyfolder(boolean isMyfolder)
    {
    	synchronized(this)
        {
        	CorePACSManager manager = CorePACSManager.getInstance();
        	CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
        	CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
        	
        	if(isMyfolder)
    	    {
    	    	
    	    	if(myFolderStatus.selectedIndex == 0)
    	    		serverWorkListView.changeWorkList(true);	    	  
    		    	
    	    	    		
    	    }
    	    else 
    	    {
    	    	if(serverStatus.selectedIndex == 0)
        	    	serverWorkListView.changeWorkList(false);
    	    		
    	    }
    	    
    	
        }
    	
    }
	/**
	 * Records index 0 for the current mode so a later toggle or relaunch returns here. It then
	 * swaps visibility, cancels image work, reloads both lists and forces landscape.
	 */
	private void showWorkList()
    {
    	CorePACSManager manager = CorePACSManager.getInstance();    	
    	CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
    	CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
    	
    	if(manager.getIsMyFolder())
    	{	
    		myFolderStatus.selectedIndex = 0;
    		
    	}    		
    	else
    	{
    		serverStatus.selectedIndex = 0;
    		

    	}
    	
    	serverWorkListView.setVisibility(View.VISIBLE);
        serverImageTabView.setVisibility(View.INVISIBLE);
        
        serverImageTabView.cancel();
        serverWorkListView.reloadDataStudyList();
        serverWorkListView.reloadDataSeriesList();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // The 3D view is removed from the layout before it is disconnected, and the reference is
        // cleared so onBackPressed no longer treats the 3D view as open.
        if(scribbleAppView!= null)
        {
        	mainLayout.removeView(scribbleAppView);
        	scribbleAppView.disconnect();
        		        	
        	scribbleAppView = null;
        }
        
    	
    }
    
    /**
     * Records index 1 for the current mode and starts the image view from onStart, clearing
     * thumbnail downloads first. The sensor orientation lets the viewer rotate, unlike the work
     * list.
     */
    private void showImageViewer()
    {
    	synchronized(this)
        {
	    	
	    	CorePACSManager manager = CorePACSManager.getInstance();
	    	CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
	    	CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
	    	CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
	    	
	        
	        if(manager.getIsMyFolder())
	    	{	
	    		myFolderStatus.selectedIndex = 1;
	    	}    		
	    	else
	    	{
	    		serverStatus.selectedIndex = 1;
	    	}
	        serverWorkListView.setVisibility(View.INVISIBLE);
	        serverImageTabView.setVisibility(View.VISIBLE);
	        serverImageTabView.updatecompreBtnUpdate();
	        
	        idmanager.clearThumbnailDownload();
		    		
		    serverImageTabView.hideStudyCommentView();
		    serverImageTabView.onStart();
		    
		    // The My Folder button is updated to the current mode each time the viewer is shown.
		    serverImageTabView.setServerMyfolderBtn(manager.getIsMyFolder());
		    
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    
		    if(scribbleAppView!= null)
	        {	        	
		    	
	        	mainLayout.removeView(scribbleAppView);
	        	
	        	scribbleAppView.disconnect();
	        	
	        	scribbleAppView = null;
	        }
		    
        }
    }
    
    /**
     * The progress dialog is shown first in every case. It is removed right away unless the user
     * is in server mode, the profile enables 3D and the series modality is CT or MR. A missing
     * profile leaves use3D false. A stored server info object is also needed before the check
     * thread starts.
     */
    @SuppressWarnings("deprecation")
	public void show3DViewer()
    {
    	synchronized(this)
        {
    		CorePACSManager manager = CorePACSManager.getInstance();
    		final SeriesInfo seriesInfo = manager.getSeriesInfo();
    		boolean use3D = false;
    		if(manager.getUserProfile() != null)
    			use3D = manager.getUserProfile().use3D;
    		showDialog(DIALOG_SEARCH_PROGRESS);
    		
    		if(!manager.getIsMyFolder() && use3D && (seriesInfo.modality.equalsIgnoreCase("CT")||seriesInfo.modality.equalsIgnoreCase("MR")))
    		{
    	    	
    	    	final PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
    			
    	    	if(serverInfo != null)
    	    	{	
    				// Runs the server check off the UI thread because it calls the network. The
    				// result is stored in res, where DIALOG_SEARCH_ERROR reads it later.
    				new Thread(new Runnable(){
    					public synchronized void run() {
    						
    						CorePACSManager manager = CorePACSManager.getInstance();				
    					    final PACSClient3DViewer DViewer = new PACSClient3DViewer();
    					 	
    					    res = DViewer.checkDataInTCSServer(serverInfo.tcs_server,manager.getCurrentStudyInfo().uid, manager.getSeriesInfo().uid);
    						    
    					
    					    if(res!= 0)
    					    {
    					    	
    					    	// A non-zero result is turned into a classification and
    					    	// description by the manager; the error dialog is then shown from
    					    	// the handler because views may only be changed on the UI thread.
    					    	Bundle bundle = CorePACSManager.getInstance().getErrorMessage(res);
			    	
			    				mErrorType= bundle.getString("Classification");
			    				mErrorMessage = bundle.getString("Description");
    					    	
    					    	handler.post(new Runnable(){
	            					@Override
	            					public void run() {	            					
	            						
	            						removeDialog(DIALOG_SEARCH_PROGRESS);
	            						showDialog(DIALOG_SEARCH_ERROR);

	            					}
	            				});
	            				
    					    	
    					    }else
    					    {
    					    	handler.post(new Runnable(){
            	    	
            						public void run() {           			    	
            							
            							// On success both 2D views are hidden and a new 3D view
            							// fills the main layout at index 0 in portrait;
            							// scribbleAppView stays set until a show method or the
            							// back key removes it.
            							removeDialog(DIALOG_SEARCH_PROGRESS);
            							serverImageTabView.setVisibility(View.INVISIBLE);
            				            serverWorkListView.setVisibility(View.INVISIBLE);
            				            scribbleAppView = new ScribbleAppViewEX(FlipsideActivity.this,FlipsideActivity.this);   	
            				    		
            				            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            				            scribbleAppView.setLayoutParams(l);
            				            
            				            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            				            
            				            mainLayout.addView(scribbleAppView, 0);    				          
            						}
            					});

    					    }
    						
    			            
    				
    				}
    					
    		        }).start();
    				
    			
	    	
    	    	}
    	    	else
    	    		removeDialog(DIALOG_SEARCH_PROGRESS);
    		}
    		else
    			removeDialog(DIALOG_SEARCH_PROGRESS);
    		
    		
    		
        }
    }
  
    /**
     * Brings the image view back with onResume instead of onStart and does not clear thumbnail
     * downloads, so the viewer keeps its state. The back key and the 3D status dialogs use it to
     * leave the 3D view.
     */
    public void showPACSViewerNOChange()
    {
    	synchronized(this)
        {
    	
	    	CorePACSManager manager = CorePACSManager.getInstance();
	    	
	        serverImageTabView.setVisibility(View.VISIBLE);
	        
	        serverWorkListView.setVisibility(View.INVISIBLE);
	        
	        serverImageTabView.setServerMyfolderBtn(manager.getIsMyFolder());
	        
	        serverImageTabView.onResume();
	        serverImageTabView.updatecompreBtnUpdate();
	        
	        if(scribbleAppView!= null)
	        {	        	
		    	
	        	mainLayout.removeView(scribbleAppView);
	        	
	        	scribbleAppView.disconnect();
	        	
	        	scribbleAppView = null;
	        }
	        
	        CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
	    	CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
	    	
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    		        
	        if(manager.getIsMyFolder())
	    	{	
	    		myFolderStatus.selectedIndex = 1;
	    	}    		
	    	else
	    	{
	    		serverStatus.selectedIndex = 1;
	    	}
	   	
        }
    }
    
    /**
     * Text set through setSmsText and sent as the sms_body extra by sendSMS.
     */
    private String smsURL;
    @Override
	public void setSmsText(String text) {
		
		smsURL = text;
	}


	/**
	 * Pauses the image view and clears thumbnail downloads before leaving. The launch intent's
	 * CallType and isInterfaceCall are passed on so help behaves the same for interface calls.
	 * Request code 0 sends the returned tab id to selectedTabButtonChange.
	 */
	public void showHelpViewer()
	{
		synchronized(this)
        {
    		
    		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
    		serverImageTabView.onPause();
    		
    		
    		idmanager.clearThumbnailDownload();
    		
    		String callType = getIntent().getStringExtra("CallType");
    		
    		Intent intent = new Intent(FlipsideActivity.this,HelpActivity.class);
		    intent.putExtra("CallType", callType);
		    intent.putExtra("isInterfaceCall", getIntent().getBooleanExtra("isInterfaceCall", false));
		    this.startActivityForResult(intent,0);
        }
	}
    
    /**
     * Only asks for confirmation; the logout and FINISH broadcast run from the dialog's yes
     * button.
     */
    private void exit()
    {
    	showDialog(DIALOG_EXIT_COMIRM);
    }
    
    /**
    * @see android.text.method.KeyListener#clearMetaKeyState(android.view.View,
    *      android.text.Editable, int)
    */
    public void clearMetaKeyState(View view, Editable content, int states) {
    }
    
    /**
    * @see android.text.method.KeyListener#getInputType()
    */
    public int getInputType() {
        // 0 equals InputType.TYPE_NULL, meaning no text input type.
        return 0;
    }
    
    /**
    * Key down event
    * 
    * @see android.text.method.KeyListener#onKeyDown(android.view.View,
    *      android.text.Editable, int, android.view.KeyEvent)
    */
    public boolean onKeyDown(View view, Editable content, int keyCode,
               KeyEvent event) {
        boolean keyEventResult = false;
        
        // The back key goes to onBackPressed and returns false. Every other key is handed to
        // Activity.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
  
        	onBackPressed();
  
        } else {
            keyEventResult = super.onKeyDown(keyCode, event);
        }
        
        return keyEventResult;
    }
    
    /**
    * @see android.text.method.KeyListener#onKeyOther(android.view.View,
    *      android.text.Editable, android.view.KeyEvent)
    */
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return false;
    }
    
    /**
    * @see android.text.method.KeyListener#onKeyUp(android.view.View,
    *      android.text.Editable, int, android.view.KeyEvent)
    */
    public boolean onKeyUp(View view, Editable content, int keyCode,
               KeyEvent event) {
        return false;
    }
    
    /**
     * Checks in order: an open 3D view returns to the image viewer. For an interface call, the
     * manager flag is cleared, any returnUrl is opened, and CallType "v" closes the screen at
     * once. Otherwise a visible work list asks to log out, an open comment view is hidden, or the
     * work list is shown. super.onBackPressed is never called, so the default close never happens.
     * For example, an interface call with "study" opens the return URL and then shows the logout
     * prompt.
     */
    public void onBackPressed() {
    
    	Intent in = getIntent();
		isInterfaceCall = in.getBooleanExtra("isInterfaceCall", false);
		
		CorePACSManager manager = CorePACSManager.getInstance();
        if(scribbleAppView!= null)
        {
        	showPACSViewerNOChange();
        }
        else
        {
        	if(isInterfaceCall)
        	{	
        		
        		manager.isInterfaceCall =false;
				        		
				if(manager.returnUrl != null)
				{
					// Opens the caller's return address with ACTION_VIEW; this screen stays open
					// unless the checks below close it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(manager.returnUrl));
					startActivity(intent);
				}
				String callType = in.getStringExtra("CallType");
				
				if(callType != null)
	            {
	    			if(callType.equalsIgnoreCase("v"))
	    			{
	    	        	
	    				this.finish();	            	
	                	return;	    				
	    			}
	            }
				
        	}
        	
        	if(serverWorkListView.getVisibility() == View.VISIBLE)
            {
        		showDialog(DIALOG_COMIRM_LOGOUT);
            	
            }
            else 
            {
            	if(serverImageTabView.isCommentViewVisible)
            	{
            		serverImageTabView.hideStudyCommentView();
            	}
            	else
            	{
            		showWorkList();
            	}
            }
        	
        }

    }
  
  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
    	            
        // Adds a single Settings item, with the platform preferences icon.
        MenuItem miSetting= menu.add(MENU_GROUP, MENU, Menu.NONE, getResources().getString(R.string.Setting));
        miSetting.setIcon(android.R.drawable.ic_menu_preferences);
    	
       
        return true;
    }       
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Every menu item opens settings, whichever item was picked. Request code 1 makes the
    	// result refresh the compare button.
    	Intent in = new Intent(this, SettingActivity.class);
        in.putExtra("isInterfaceCall", getIntent().getBooleanExtra("isInterfaceCall", false));
        this.startActivityForResult(in,1);

    	return super.onOptionsItemSelected(item);
    }
        
    /**
     * Builds each dialog when showDialog first asks for its id; removeDialog discards it so the
     * next showDialog builds it again with current fields. Alert dialogs are shown inside the
     * builder chain, then their message view is looked up and centred once the content exists.
     * Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) 
    {
      Dialog dialog;
      
      switch(id)
      {
      case EMAIL_COMIRM:
        {
        	AlertDialog alert = new AlertDialog.Builder(this)
            .setMessage(R.string.Areyousureyouwanttoincludereport)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                        
                	
                	CorePACSManager m= CorePACSManager.getInstance();
                	
                	ReportInfo info = m.getCurrReportInfo();
                	
                	// The body is empty unless the current study has a report. Null or empty
                	// report text and conclusion become empty strings. For example, text "A" with
                	// a null conclusion gives "Reading\n\nA\n\nConclusion\n\n".
                	String str="";
                	String text;
					String con; 
					if (info.reporttext != null && info.reporttext.length() != 0)
							
					{
					 text = info.reporttext;
					}else
						text="";
					
					
					if (info.conclusion != null && info.conclusion.length() != 0)
					{
					 con = info.conclusion;
					}else
						con="";
                	
                	
                	if(m.getCurrentStudyInfo().hasreport)
                	{	
                		str ="Reading"+"\n\n"+ text+"\n\nConclusion" +"\n\n"+con;
                	}
                	
                	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                	
                	emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	emailIntent.setType("text/plain");
                	emailIntent.putExtra(Intent.EXTRA_TEXT, str); 
                	
                	
                	FlipsideActivity.this.startActivity(Intent.createChooser(emailIntent, "Email"));
                	
                	
        
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Declining the report still opens the email chooser, with no body text.
                	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                  emailIntent.setType("text/plain");
                  
                  startActivity(Intent.createChooser(emailIntent, "Email"));
                }
            })
            .setCancelable(false)
            .show();
            
            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
                
            dialog = alert;
        }
        break;
        case DIALOG_IMAGE_EMAIL:
        {
        	
        	AlertDialog alert = new AlertDialog.Builder(this )
            .setMessage(R.string.Areyousureyouwanttoincludereport)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                        
                	
                	// The image view builds the email; the flag says whether the report is
                	// included.
                	serverImageTabView.sendEmail(true);
                	
                	
        
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	serverImageTabView.sendEmail(false);
                	
                }
            })
            .setCancelable(false)
            .show();
            
            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
                
            dialog = alert;
        	
        }
        	break;
        	
        case DIALOG_LOADING_PROGRESS:
        { 
          // Spinner dialogs cannot be cancelled by touch or back; they stay until the code that
          // showed them calls removeDialog.
          ProgressDialog progressDialog = new ProgressDialog(this);
          
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage(getText(R.string.logout));
          progressDialog.setIndeterminate(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setCancelable(false);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                  
              }
          });
          
          dialog = progressDialog;
        }
        break;
      case DIALOG_SEARCH_PROGRESS:
        { 
          ProgressDialog progressDialog = new ProgressDialog(this);
          
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage(getText(R.string.loading));
          progressDialog.setIndeterminate(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setCancelable(false);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                  
              }
          });
          
          dialog = progressDialog;
        }
        break;
      case DIALOG_SEARCH_ERROR:
      {
    	  // Starts from mErrorMessage; only a res of 10000 replaces it.
    	  String errormessage = mErrorMessage;
    	  
    	  // For 10000 the message depends on REQUEST_TYPE: study uses code 10001, series 10002,
    	  // and image uses 10003, or the not-supported text when the series modality is SR or PR.
    	  // REQUEST_TYPE_Viewer3D keeps mErrorMessage.
    	  if(res==10000)
    	  {
    		  if(REQUEST_TYPE == REQUEST_TYPE_SEARCHSTUDY)
    	      {	  
    			  Bundle bundle = CorePACSManager.getInstance().getErrorMessage(10001);
 			 
 				 
 				 errormessage = bundle.getString("Description");
    	      }
    		  else if(REQUEST_TYPE == REQUEST_TYPE_SEARCHSERIES)
    		  {
    			  Bundle bundle = CorePACSManager.getInstance().getErrorMessage(10002);
 			 
 				 
 				 errormessage = bundle.getString("Description");
    		  }
    		  else if(REQUEST_TYPE==REQUEST_TYPE_SEARCHIMAGE)
    		  {
    			  CorePACSManager m= CorePACSManager.getInstance();
    			  String modality = m.getSeriesInfo().modality;
    			  if(modality.equalsIgnoreCase("SR") || modality.equalsIgnoreCase("PR"))
    			  {	  
    				  errormessage = getResources().getString(R.string.notsupport);
    			  }
    			  else
    			  {
	    			  Bundle bundle = CorePACSManager.getInstance().getErrorMessage(10003);
	 			 
	 				 
	 				 errormessage = bundle.getString("Description");
    			  }
    		  }
    	  }  
    	  
    	  AlertDialog alert =new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(errormessage)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                        
                	// Removing the dialog makes the next search error rebuild it with the current
                	// message instead of reusing this one.
                	removeDialog(DIALOG_SEARCH_ERROR);
                	
                	// These three codes close the screen after OK; other codes keep it open.
                	if(res == -20004||res == -20002||res == -20001)
                		FlipsideActivity.this.finish();
                	
                	
                	
                	
                }
            })
            .setCancelable(false)
            .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;
        }
        break;
      
      case DIALOG_EXIT_COMIRM:
      {
    	  AlertDialog alert =new AlertDialog.Builder(this)
          .setMessage(R.string.exit)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	  removeDialog(DIALOG_EXIT_COMIRM);
            	  
            	  // Logout runs on a worker thread because it uses the network. The FINISH
            	  // broadcast then reaches finishedReceiver, which closes this screen, and any
            	  // other screen with a matching receiver.
            	  showDialog(DIALOG_LOGOUT_PROGRESS);
            	  new Thread(new Runnable(){
	     		
  			    	 public void run() {
  			    		
            	  
            	 
            	          PACSClientLogout logout = new PACSClientLogout();
				  			
			  			logout.logout();
			  			
			  			Intent finish = new Intent("com.telrevia.action.FINISH");
			  			FlipsideActivity.this.sendBroadcast(finish);
			  		
			  			
	     		   }
            	  }).start();
            	  
            	          
            	  
                 
              }
          })
          .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	  
              }
          })
          .setCancelable(false)
          .show();
        
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;
      	
      }
      break;
      
      
      case DIALOG_COMIRM_LOGOUT:
    	{
			AlertDialog alert =  new AlertDialog.Builder(this)
			.setMessage(R.string.logout_msg)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
     
					
		    		// After the worker finishes logging out, the UI-thread step removes the
		    		// progress dialog, resets the manager's info and closes only this screen.
		    		// Unlike exit, no FINISH broadcast is sent.
		    		removeDialog(DIALOG_EXIT_COMIRM);
					
					showDialog(DIALOG_LOGOUT_PROGRESS);
					new Thread(new Runnable(){
					 	   		
	  			    	 public void run() {
	  			    		
	  			    		PACSClientLogout logout = new PACSClientLogout();
	  			    		
	  			    		logout.logout();
	  			    		
	  			    		FlipsideActivity.this.runOnUiThread(new Runnable() {
	  			    		     @Override
	  			    		     public void run() {
	  			    		    	 removeDialog(DIALOG_LOGOUT_PROGRESS);
	  			    		    	 CorePACSManager.getInstance().initInfo();
	  			    		    	 FlipsideActivity.this.finish();
	  			    		     }
	  			    		});
	  			    		
	  			    		
	  			    			    		    
	  			    		
	  				     } 
	  				}).start();
	  				

				}
				
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
		
				}
				
			})
			.setCancelable(false)
			.show();
			
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			
			dialog = alert;

    	}
	      break;
      case DIALOG_LOGOUT_PROGRESS:
      { 
          ProgressDialog progressDialog = new ProgressDialog(this);
          
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage(getText(R.string.logout));
          progressDialog.setIndeterminate(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setCancelable(false);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                  
              }
          });
          
          dialog = progressDialog;
      }
      break;
      
      case DIALOG_AUTOLOGOUT:
      {
    	  AlertDialog alert = new AlertDialog.Builder(this)
          .setMessage(R.string.Yoursessionhastimedout_)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              	
            	  // Same logout sequence as the logout confirmation: network call on a worker
            	  // thread, then progress removal, manager reset and finish on the UI thread.
            	  showDialog(DIALOG_LOGOUT_PROGRESS);
            	  new Thread(new Runnable(){
      	   		
	  			    	 public void run() {
	  			    		
	  			    		
	  			    		
			  			
	  			    		PACSClientLogout logout = new PACSClientLogout();
			  			
	  			    		logout.logout();
			  			
	  			    		
	  			    		
	  			    		FlipsideActivity.this.runOnUiThread(new Runnable() {
	    			    		     @Override
	    			    		     public void run() {
	    			    		    	 removeDialog(DIALOG_LOGOUT_PROGRESS);
	    			    		    	 CorePACSManager.getInstance().initInfo();
	    			    		    	 
	    			    		    	 FlipsideActivity.this.finish();
	    			    		     }
	    			    		});
	  				   
	  				     } 
				  	}).start();
                  
              }
          })
          .setCancelable(false)
          .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;
      }
      break;
      
      case DIALOG_COMIRM_SMS:
      {
    	  
    	  AlertDialog alert =  new AlertDialog.Builder(this)
		    .setMessage(R.string.sendsms)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		 
		            
		        	// Any failure to start the messaging app is handled inside sendSMS.
		        	sendSMS();
		        	            
		        }
		    })
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    })
		    .setCancelable(false)
		    .show();
		    
		    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		    messageText.setGravity(Gravity.CENTER);
		        
		    dialog = alert;
		    
      }
    	  break;
    	  
      case DIALOG_CANNOT_SENDSMS:
      {
    	  AlertDialog alert = new AlertDialog.Builder(this)
          .setMessage(R.string.notsupportsms)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	 
                  
              }
          })
          .setCancelable(false)
          .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;
      }
      break;
      
      case DIALOG_DELETE_PROGRESS:
      { 
          ProgressDialog progressDialog = new ProgressDialog(this);
          
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          // Unlike the other spinners, this message is a fixed string rather than a resource.
          progressDialog.setMessage("Deleting...");
          progressDialog.setIndeterminate(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setCancelable(false);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                  
              }
          });
          
          dialog = progressDialog;
      }
      break;
      case DIALOG_CONNECT_PROGRESS:
        { 
          ProgressDialog progressDialog = new ProgressDialog(this);
          
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage(getText(R.string.connecting));
          progressDialog.setIndeterminate(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setCancelable(false);    
          
          dialog = progressDialog;
        }
        break;
      case DIALOG_STORAGEFULL:
      {  
    	  AlertDialog alert = new AlertDialog.Builder(this)
          .setMessage(R.string.DrivesFull)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	  // Acknowledging a full drive cancels every pending My Folder download.
            	  PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager.getInstance();
            	  
            	  manager.cancelAllDownload();
                  
              }
          })
          .setCancelable(false)
          .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;

      }
      break;
      case DIALOG_NOT_SUPPORT:
      {
          AlertDialog alert = new AlertDialog.Builder(this)
          .setMessage(R.string.support)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	 
                  
              }
          })
          .setCancelable(false)
          .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;

      }
      break;
      
      case DIALOG_NOT_3DSUPPORT:
      {
          AlertDialog alert = new AlertDialog.Builder(this)
          .setMessage(R.string.notsupport3D)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	 
                  
              }
          })
          .setCancelable(false)
          .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;

      }
      break;
     
      
      case DIALOG_USE_3G:
      {
    	  AlertDialog alert = new AlertDialog.Builder(this)
          .setIcon(R.drawable.alert_dialog_icon)
          .setMessage(R.string.use3g)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	  // Yes lets the work list start its download over the mobile network; No cancels
            	  // all My Folder downloads.
            	  serverWorkListView.onDownloadBntClick();
            	  
                  
              }
          })
          .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                   
            	  PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager.getInstance();
          	  
            	  manager.cancelAllDownload();
                
              }
          })
          .setCancelable(false)
          .show();
    	  
    	  TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;

      }
      
      break;
    
      case DIALOG_CANNOT_CONNECT_NETWORK:
      {
               
          AlertDialog alert = new AlertDialog.Builder(this)
          .setIcon(R.drawable.alert_dialog_icon)
           
          .setMessage(R.string.CannotconnecttoWi_Fi)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	  // The only button cancels all pending My Folder downloads, because the Wi-Fi
            	  // connection cannot be made.
            	  PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager.getInstance();
              	  
            	  manager.cancelAllDownload();
                  
              }
          })
          
          
          .setCancelable(false)
          .show();
          
          TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;
      }
      break;
      case DIALOG_CHANGE_3G:
      {
    	  AlertDialog alert = new AlertDialog.Builder(this)
          .setIcon(R.drawable.alert_dialog_icon)
          .setMessage(R.string.use3g)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                      
            	  // Yes resumes the paused downloads and No cancels them; both dismiss the network
            	  // dialog.
            	  PACSClientMyFolderDownloadManager.getInstance().resume();
            	  removeDialog(DIALOG_CANNOT_CONNECT_NETWORK);
                  
              }
          })
          .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                   
            	  PACSClientMyFolderDownloadManager.getInstance().cancelAllDownload();
            	  removeDialog(DIALOG_CANNOT_CONNECT_NETWORK);
                
              }
          })
          .setCancelable(false)
          .show();
    	  
    	  TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
              
          dialog = alert;

      }
      
      break;
      
      
      case CONNECTION_STALLED_DIALOG:
      {
    	  // Built with create() and then shown. Both answers return to the image viewer, which
    	  // removes the 3D view; No also cancels this dialog first.
    	  AlertDialog.Builder b =
         new AlertDialog.Builder(this); 
  		  
        	b.setIcon(android.R.drawable.ic_dialog_alert);
		    b.setMessage(R.string.Theconnectiontoserviceapplicationmayhavebeenlost_Doyouwanttoquit);
		    b.setCancelable(false);
		  
		     
		  
			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int buttonId) {
		    	
		
		    		showPACSViewerNOChange();
		    		
		    		
		    	}
		      });
		    
		    
		  
			b.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				
		    	public void onClick(DialogInterface dialog, int buttonId) {
		    		
		             dialog.cancel();
		             showPACSViewerNOChange();
		              
		    	}

				
		      });
		     
			AlertDialog alert = b.create();
			alert.show();
			
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
	        messageText.setGravity(Gravity.CENTER);
	            
	        dialog = alert;
      }
      break;
      
      case Mobile3D_ApplicationStatus_Closed:
       {
    			AlertDialog alert = new AlertDialog.Builder(this)
           	    .setMessage(R.string.Theconnectiontoserviceapplicationmayhavebeenlost_Doyouwanttoquit)
           	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           	        public void onClick(DialogInterface dialog, int whichButton) {
           	        	
           	        	// Acknowledging a closed 3D session returns to the image viewer and tears
           	        	// down the 3D view.
           	        	showPACSViewerNOChange();
           	            
           	        }
           	    })
           	   
           	    .setCancelable(false)
           	    .show();
           	
           	    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
           	    messageText.setGravity(Gravity.CENTER);
           	        
           	    dialog = alert;
       	  
       }
       break;
       case Mobile3D_ApplicationStatus_FailedToLaunch:
       {
    	   AlertDialog alert = new AlertDialog.Builder(this)
          	    .setMessage(R.string.FailedtolaunchThinClientApplicationonserver)
          	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          	        public void onClick(DialogInterface dialog, int whichButton) {
          	        	
          	        	
          	        	showPACSViewerNOChange();
          	     	            
          	        }
          	    })     	   
          	    .setCancelable(false)
          	    .show();
          	
          	    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
          	    messageText.setGravity(Gravity.CENTER);
          	        
          	    dialog = alert;
       }
       break;
       
       case DIALOG_3DSEARCH_ERROR:
       {
       	// Shows mErrorMessage as it is, without the res 10000 remapping done for
       	// DIALOG_SEARCH_ERROR, and returns to the image viewer on OK.
       	String errormessage = mErrorMessage;

       	AlertDialog alert =new AlertDialog.Builder(this)
         .setIcon(R.drawable.alert_dialog_icon)
         .setMessage(errormessage)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                     
            		removeDialog(DIALOG_SEARCH_ERROR);
            		showPACSViewerNOChange();
            	
             }
         })
         .setCancelable(false)
         .show();
         
         TextView messageText = (TextView)alert.findViewById(android.R.id.message);
         messageText.setGravity(Gravity.CENTER);
             
         dialog = alert;
       }
       break;
       
       
      default:
    	  dialog= null;
    	  break;
	      
      }
      
      
	    return dialog;
    }
    
    
    
    private void sendSMS()
    {

    	try{
    		// Opens the messaging app with ACTION_VIEW and the SMS MIME type, with smsURL as the
    		// preset body. If no app accepts the intent, startActivity throws and the catch shows
    		// DIALOG_CANNOT_SENDSMS.
    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        	sendIntent.putExtra("sms_body", smsURL);
        	sendIntent.setType("vnd.android-dir/mms-sms");
        	startActivity(sendIntent);
    	}catch(Exception e)
    	{
    		showDialog(DIALOG_CANNOT_SENDSMS);
    	}

    	
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
       
          super.onConfigurationChanged(newConfig);
    }
    
    
   
	/**
	 * Any FINISH broadcast closes this screen. That includes the one this activity sends from exit
	 * and from a failed onCreate.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			FlipsideActivity.this.finish();
		}
	};
	
	/**
	 * Registered for connectivity change broadcasts together with finishedReceiver.
	 */
	NetworkReceiver networkReceiver = new NetworkReceiver();
	
	/**
	 * Help and settings bring this screen back with "FinishSelf" after a session timeout in an
	 * interface call; it then closes and control returns to the caller.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without "FinishSelf" the new intent is ignored. Because setIntent is not called,
		// getIntent still returns the launch intent used for CallType and isInterfaceCall.
		if (intent.getBooleanExtra("FinishSelf", false))
			finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Util.HLog("info","onActivityResult = "+requestCode);
    	// Help (code 0) returns a tab id, handled as a tab button press (1 is the server/My Folder
    	// toggle). Settings (code 1) only refreshes the compare button.
    	switch(requestCode)
    	{
    	case 0:
            // For example, a result of 2 opens the image viewer, 4 asks to exit, and
            // RESULT_CANCELED (0) matches no tab.
            selectedTabButtonChange(resultCode);
    		
    		break;
    	case 1:
    		serverImageTabView.updatecompreBtnUpdate();
    		break;
    	}
	}
}
