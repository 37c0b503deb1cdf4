/*
 * Runs the main tabbed screen shown after login. A worklist stack (search, study list, series
 * details and level-2 filter or favorite views) sits in a ViewFlipper, beside an image viewer tab,
 * a help tab, an optional 3D view inserted into the main layout, and an exit tab. Tab clicks and
 * callbacks from the child views, arriving through WorklistTabbarActivityListener, switch which
 * pane is visible. Each switch also records the selected tab index in CorePACSManager's server or
 * my-folder status, so flipping between the two sources restores the tab each side last showed.
 * Network work runs on plain threads and returns to the UI thread, leaving results in the shared
 * fields res, mErrorType and mErrorMessage that the numbered dialogs in onCreateDialog read when
 * they are built.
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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.FavoriteInfo;
import com.telrevia.data.PresetInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.DbSearchImage;
import com.telrevia.database.DbSeries;
import com.telrevia.database.DbStudy;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.network.PACSClient3DViewer;
import com.telrevia.network.PACSClientAutoLogoutManager;
import com.telrevia.network.PACSClientAutoLogoutManagerListener;
import com.telrevia.network.PACSClientGetUserProfile;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientLogout;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;
import com.telrevia.view.HelpView;
import com.telrevia.view.PACSImageTabView;
import com.telrevia.view.ReportListener;
import com.telrevia.view.SearchFavoritesLevel2;
import com.telrevia.view.SearchFilterLevel2View;
import com.telrevia.view.SearchScreenView;
import com.telrevia.view.StudyDetailsListView;
import com.telrevia.view.StudyListView;
import com.telrevia.viewer3d.ScribbleAppView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the host for every child view's callbacks, the auto-logout manager's timeout callback,
 * report and image-download callbacks, and a KeyListener whose only working method routes the back
 * key.
 */
public class WorklistTabbarActivity extends Activity implements
		View.OnClickListener, WorklistTabbarActivityListener, KeyListener, PACSClientAutoLogoutManagerListener,ReportListener, PACSClientImageDownloaderListener 
{

	/**
	 * These are managed-dialog ids passed to showDialog and built in onCreateDialog. The framework
	 * caches each dialog by id until removeDialog is called, so a cached dialog keeps the text it
	 * was built with. The literal ids 1 and 2 used elsewhere in this class are
	 * DIALOG_SEARCH_PROGRESS and DIALOG_SEARCH_ERROR.
	 */
	public static final int DIALOG_LOADING_PROGRESS = 0;
	public static final int DIALOG_SEARCH_PROGRESS = 1;
	public static final int DIALOG_SEARCH_ERROR = 2;

	public static final int DIALOG_EXIT_PROGRESS = 4;
	public static final int DIALOG_EXIT_COMIRM = 5;
	public static final int EMAIL_COMIRM = 6;
	public static final int DIALOG_AUTOLOGOUT = 7;
	public static final int DIALOG_LOGOUT_PROGRESS = 8;
	public static final int DIALOG_COMIRM_LOGOUT = 9;
	public static final int DIALOG_PRESET = 10;
	public static final int DIALOG_STUDYDATE = 11;
	public static final int DIALOG_TODATE_STUDYDATE = 12;
	public static final int DIALOG_FROMDATE_STUDYDATEPICKER = 13;
	public static final int DIALOG_EMAIL_COMIRM_WHITHFILE = 14;
	public static final int DIALOG_EMAIL_COMIRM_WHITHFILE_NOREPORT = 15;
	public static final int DIALOG_COMIRM_SMS = 16;
	public static final int DIALOG_CANNOT_SENDSMS = 17;
	public static final int DIALOG_CAPTURE_PROGRESS = 18;
	public static final int DIALOG_CAPTURE_ERROR = 19;
	public static final int DIALOG_CONNECT_PROGRESS = 20;
	public static final int DIALOG_DELETE_PROGRESS = 21;

	/**
	 * These connectivity dialogs drive the folder download manager from their buttons: resume on
	 * yes, cancelAllDownload on no.
	 */
	public static final int DIALOG_USE_3G = 600;
	public static final int DIALOG_CANNOT_CONNECT_NETWORK = 601;
	public static final int DIALOG_CHANGE_3G = 602;
	
	public static final int DIALOG_STORAGEWARNING = 300;
	public static final int DIALOG_STORAGEFULL = 301;

	/**
	 * These are status ids for the 3D viewer; each of their dialogs returns to the 2D viewer
	 * through showPACSViewerNOChange.
	 */
	public static final int Mobile3D_ApplicationStatus_Closed = 90003;
	public static final int Mobile3D_ApplicationStatus_FailedToLaunch = 90004;
	
	public static final int CONNECTION_STALLED_DIALOG = 90011;
	public static final int DIALOG_3DSEARCH_ERROR = 90012;

	/**
	 * These are the values for the static REQUEST_TYPE. DIALOG_SEARCH_ERROR uses them to choose a
	 * replacement message when res is 10000.
	 */
	public final static int REQUEST_TYPE_SEARCHSTUDY = 0;
	public final static int REQUEST_TYPE_SEARCHSERIES = 1;
	public final static int REQUEST_TYPE_SEARCHIMAGE = 2;
	public final static int REQUEST_TYPE_NONE = 3;

	/**
	 * This is the group and item id of the single Settings menu entry. onOptionsItemSelected does
	 * not test the id, so any selected item opens settings.
	 */
	private static final int MENU_GROUP = 1;
	private static final int MENU = Menu.FIRST + 1;

	private String TAG = "WorklistTabbarActivity";

	StudyListView studyListView;
	StudyDetailsListView studyDetailsListView;

	SearchScreenView searchScreenView;
	SearchFilterLevel2View searchFilterLevel2View;
	SearchFavoritesLevel2 SearchFavoritesLevel2;

	PACSImageTabView pacsImageView;

	private ImageButton workListButton;
	private ImageButton myfolderBtn;
	/**
	 * selectTabButton is the button currently painted with the selected background.
	 * preSelectTabButton remembers the one before it so the exit dialog's No button can restore
	 * the highlight.
	 */
	private ImageButton preSelectTabButton;
	private ImageButton selectTabButton;
	private ImageButton helpButton;
	private ImageButton exitButton;

	private ImageButton viewerButton;

	private ScribbleAppView scribbleAppView;

	/**
	 * showDialog(int, String) sets this to the text to send by SMS, and sendSMS reads it after the
	 * user confirms.
	 */
	private String smsURL;

	/**
	 * Each progress case in onCreateDialog overwrites this, so it holds only the most recently
	 * created progress dialog.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The handler is created during construction on the main thread, so runnables posted from
	 * worker threads run on the UI thread.
	 */
	private Handler mhandler = new Handler();

	/**
	 * This is static, so the request type chosen by one instance is seen by every instance.
	 * DIALOG_SEARCH_ERROR reads it when the dialog is built.
	 */
	public static int REQUEST_TYPE;

	/**
	 * Worker threads write these, then the UI thread reads them when an error dialog is created.
	 * They therefore have to be set before showDialog runs.
	 */
	private String mErrorType;
	private String mErrorMessage;
	private LayoutInflater mInflater;
	/**
	 * These are the titles for DIALOG_PRESET. onCreate fills them from every preset on the server,
	 * and setPresetList replaces them with the titles for the current series modality.
	 */
	private String[] presetString;

	private boolean isShowPopup;
	private String[] modalityString;
	private boolean[] modealitySelected;

	/**
	 * This holds the last result code, where 0 means success. The search and 3D threads and
	 * showDialog(int, ...) write it. The DIALOG_SEARCH_ERROR OK button reads it at click time, not
	 * at build time.
	 */
	private int res;

	private LinearLayout mainLayout;

	HelpView helpView;

	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;

	FrameLayout viewFlipper;

	/**
	 * This is the worklist stack. Child 0 is always searchScreenView; reload and show methods
	 * append a view and call showNext, and backView removes the current view.
	 */
	ViewFlipper workListViewFlipper;

	private String mServerName;

	/**
	 * Every push onto the worklist stack reassigns this to the view just pushed.
	 */
	View currnetView;

	/**
	 * This is taken from the "isInterfaceCall" intent extra. When true it picks views from the
	 * "CallType" extra in onCreate, skips the delayed default filter, and changes what exit and
	 * back do.
	 */
	private boolean isInterfaceCall = false;

	/**
	 * setViewerTabbutton keeps this in step with the viewer tab icon. A second press on the viewer
	 * tab opens 3D only while this is true.
	 */
	private boolean isEnable3D = false;

	/**
	 * This is 0 after showWorkList and 1 after either viewer method. Back from help uses it to
	 * return to the tab that was open before help.
	 */
	private int lastIndex = 0;

	// whether the server's default search filter is applied on start
	boolean use;
	
	/**
	 * The screen is built only when both the auto-logout manager and the core manager singletons
	 * exist. Otherwise it broadcasts the finish action so other screens close, and finishes
	 * itself.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
		CorePACSManager manager = CorePACSManager.getInstance();
		if (manager != null && am != null ) 
		{
			// The finish and connectivity receivers are registered only on this branch. onDestroy
			// unregisters them only under its own matching null checks.
			registerFinishReceiver();

			// The my-folder database singletons are created here and closed in onDestroy.
			MyFolder_DBStudy.createInstance(getApplicationContext());
			MyFolder_DBSeries.createInstance(getApplicationContext());
			MyFolder_DBImage.createInstance(getApplicationContext());

		

			// FLAG_SECURE keeps the window out of screenshots and non-secure displays. The
			// API-level check keeps the call off older platform levels.
			if(Build.VERSION.SDK_INT >=11)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
			
			// The listener is attached before onCreate so any auto-logout the manager triggers
			// calls back into this activity.
			am.setListener(this);
			am.onCreate();

			setContentView(R.layout.worklisttabbar);
			prefs = getSharedPreferences("defaultserver", MODE_PRIVATE);
			edit = prefs.edit();

			mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Intent in = getIntent();
			mServerName = in.getStringExtra("servername");
			workListButton = (ImageButton) findViewById(R.id.workListBtn);
			myfolderBtn = (ImageButton) findViewById(R.id.myfolderBtn);
			// The worklist tab starts selected; the layout is expected to give it the selected
			// background.
			selectTabButton = workListButton;
			viewerButton = (ImageButton) findViewById(R.id.viewerBtn);
			helpButton = (ImageButton) findViewById(R.id.helpBtn111);
			exitButton = (ImageButton) findViewById(R.id.exitBtn111);
		
			mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			viewFlipper = (FrameLayout)findViewById(R.id.viewFlipper);
			workListViewFlipper = (ViewFlipper) findViewById(R.id.worklistViewFlipper);
			pacsImageView = (PACSImageTabView) findViewById(R.id.PACSImageTabView);
			pacsImageView.setWorklistTabbarActivityListener(this);

			helpView = (HelpView) findViewById(R.id.helpView);

			myfolderBtn.setOnClickListener(this);
			workListButton.setOnClickListener(this);
			viewerButton.setOnClickListener(this);
			helpButton.setOnClickListener(this);
			exitButton.setOnClickListener(this);

			// The search screen is created once and stays as child 0 of the worklist stack for the
			// life of the activity.
			searchScreenView = new SearchScreenView(this, this,mServerName);

			// The icon shows the source the button will switch to: while in my-folder it shows the
			// server icon, and otherwise the my-folder icon.
			if (manager.getIsMyFolder()) {
				myfolderBtn
						.setImageResource(R.drawable.icon_server_selector);
			} else {
				myfolderBtn
						.setImageResource(R.drawable.icon_myfolder_selector);
			}

			// The button is disabled only when server info exists and turns my-folder off; null
			// server info leaves it enabled.
			PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
			if (serverInfo != null && !serverInfo.useMyFolder)
			{
				myfolderBtn.setEnabled(false);
			}
			else
				myfolderBtn.setEnabled(true);

			workListViewFlipper.addView(searchScreenView);

			prefs = getSharedPreferences("defaultserver", MODE_PRIVATE);
			// A missing "usedefault" key counts as true, so the default filter is applied unless
			// it was saved as false.
			use = prefs.getBoolean("usedefault", true);

			isInterfaceCall = in.getBooleanExtra("isInterfaceCall", false);
			// Each reload call pushes one view, so CallType decides how deep the stack starts. For
			// example, "series" leaves search, study list and series details, with details on top.
			if (isInterfaceCall) {
				String callType = in.getStringExtra("CallType");
				searchScreenView.setBGInit();
				Util.HLog("info", callType);
				if (callType != null) {
					if (callType.equalsIgnoreCase("l")) {
						reloadStudyList(manager.serverStudyList);
					} 
					else if (callType.equalsIgnoreCase("w")) {
						// For "w", the stack is rebuilt with only the study list above search. The
						// list's back button is hidden and my-folder is disabled, which keeps the
						// user on that list.
						workListViewFlipper.removeAllViews();
						workListViewFlipper.addView(searchScreenView);
						reloadStudyList(manager.serverStudyList);
						studyListView.navi.setBackButtonHidden(true);
						myfolderBtn.setEnabled(false);
					} else if (callType.equals("series")) {
						reloadStudyList(manager.serverStudyList);
						// getCurrentStudyInfo must be non-null here, because its hasreport field
						// is read directly.
						StudyInfo info = manager.getCurrentStudyInfo();
						reloadStudyDetailsList(manager.serverSeriesList,
								manager.reportList, info.hasreport, info);
					} 
					else if (callType.equalsIgnoreCase("v")) {
						// For "v", the viewer opens with the worklist and my-folder tabs disabled.
						// onBackPressed finishes the activity for this call type instead of
						// navigating.
						workListButton.setEnabled(false);
						myfolderBtn.setEnabled(false);
						
						showPACSViewer();
					} else if (callType.equalsIgnoreCase("image")
							|| callType.equalsIgnoreCase("s")) {

						workListViewFlipper.removeAllViews();
						workListViewFlipper.addView(searchScreenView);
						reloadStudyList(manager.serverStudyList);
						StudyInfo info = manager.getCurrentStudyInfo();
						reloadStudyDetailsList(manager.serverSeriesList,
								manager.reportList, info.hasreport, info);
						showPACSViewer();
					} else {
						// An unknown CallType, like a missing one, falls back to just the study
						// list.
						reloadStudyList(manager.serverStudyList);
					}

				} else {
					reloadStudyList(manager.serverStudyList);
				}
			} else {

				// On a normal login no list is pushed; the search screen is only told which source
				// is active.
				searchScreenView.setMyFolder(manager.getIsMyFolder());
			}

			// get list of my presets
			if (serverInfo != null) {
				// Any exception while copying preset titles, such as missing server data, finishes
				// the activity.
				try {
					CorePACSManager mamager = CorePACSManager.getInstance();
					ArrayList<PresetInfo> presetList = mamager
							.getServerStoredInfo().presetList;
					presetString = new String[presetList.size()];
					for (int i = 0; i < presetList.size(); i++) {
						presetString[i] = presetList.get(i).title;
					}

					// The default filter search is delayed by 1000 ms and is not used for
					// interface calls. It rereads the server info when it runs and does nothing if
					// the filter name is null or empty.
					if (use && !isInterfaceCall) {
						mhandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								CorePACSManager man = CorePACSManager
										.getInstance();
								PACSClientServerStoredInfo server = man
										.getServerStoredInfo();
								if (server.defaultSearchFilter != null
										&& server.defaultSearchFilter.length() > 0)
									setSearchfilter(server.defaultSearchFilter);

							}
						}, 1000);
					}
				} catch (Exception e) {
					finish();
					e.printStackTrace();
				}
			}

		} 
		else 
		{
			Util.HLog("info", "devuser onCreate finish");
			Intent in = new Intent("com.telrevia.action.FINISH");
			sendBroadcast(in);
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * This mirrors the onCreate guard and also requires the download manager singleton. If any of
	 * the three is missing, it skips the viewer, download, database and receiver cleanup.
	 */
	@Override
	protected void onDestroy() {
		PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
		CorePACSManager manager = CorePACSManager.getInstance();
		PACSClientMyFolderDownloadManager ldmanager = PACSClientMyFolderDownloadManager.getInstance();
		if (manager != null && am != null && ldmanager != null )
		{
			pacsImageView.onDestroy();
			if (scribbleAppView != null) scribbleAppView.onDestroy();
			// Pending my-folder downloads are cancelled before the databases they may write to are
			// closed.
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

	/**
	 * This rebinds the auto-logout listener on every resume, because the singleton may have been
	 * given another listener while this screen was hidden.
	 */
	@Override
	protected void onResume() {
		
		
		super.onResume();
		PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
		am.setListener(this);
		am.onResume();
	}

	@Override
	protected void onRestart() {
		

		super.onRestart();
	}

	@Override
	protected void onPause() {
		

		
		super.onPause();
		PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
		am.setListener(this);
		am.onPause();
		
		// After the PDF viewer has been launched, the loading dialog (id 1) left by showReportView
		// is removed here when this screen pauses. The flag is then cleared so a later report
		// request can start.
		if(isNeedRemoveDialog)
		{
			removeDialog(1);
			isNeedRemoveDialog = false;
		}

	}

	/**
	 * This is true from the start of a PDF report download until the dialog is cleared. While it
	 * is set, showReportView ignores repeat requests, and onPause removes the loading dialog.
	 */
	boolean isNeedRemoveDialog = false;
	
	/**
	 * This shows the loading dialog and runs the named filter search on a worker thread. Back on
	 * the UI thread it removes the dialog, then either shows the error dialog or pushes the
	 * returned studies as a new study list.
	 */
	void setSearchfilter(final String searchFilterName) {

		showDialog(1);

		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				final PACSClientSearchStudy study = new PACSClientSearchStudy();
				res = study.searchFilterStudy(searchFilterName);
				// A non-zero code is turned into the "Classification" and "Description" strings
				// before the UI runnable reads them. res is shared, so the UI runnable sees the
				// value this thread wrote.
				if (res != 0) {
					Bundle data = CorePACSManager.getInstance().getErrorMessage(
							res);
					mErrorType = data.getString("Classification");
					mErrorMessage = data.getString("Description");
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						removeDialog(1);

						if (res != 0) {
							showDialog(2);
						} else {
							reloadStudyList(study.getStudyList());
						}
					}
				});

			}
		}).start();

	}

	/**
	 * The my-folder button is matched by reference and the other tabs by resource id. Every branch
	 * updates the highlight pair, preSelectTabButton and selectTabButton.
	 */
	@Override
	public void onClick(View v) {
		

		final CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
		CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;

		if (v == myfolderBtn) {

			boolean isMyFolder = manager.getIsMyFolder();
			// In my-folder with no session key there is no server session to switch to, so the
			// manager is reset and the screen closes.
			if (isMyFolder && manager.getSessionKey() == null)
			{
				CorePACSManager.getInstance().initInfo();
				finish();
			} 
			else 
			{
				// The icon is set from the old mode, so after the flip it again shows the source
				// the next press switches to.
				if (isMyFolder) {
					myfolderBtn
							.setImageResource(R.drawable.icon_myfolder_selector);
				} else {
					myfolderBtn
							.setImageResource(R.drawable.icon_server_selector);
				}

				// The stack is rebuilt as search plus any level-2 view still held. A filter view
				// takes precedence over a favorites view if both exist.
				workListViewFlipper.removeAllViews();
				workListViewFlipper.addView(searchScreenView);

				if (searchFilterLevel2View != null) {
					workListViewFlipper.addView(searchFilterLevel2View);
				} else if (SearchFavoritesLevel2 != null) {
					workListViewFlipper.addView(SearchFavoritesLevel2);
				}

				// Flipping the mode and rebuilding the lists happen under the manager's lock, and
				// the lists are read after the flip. The study and details views are therefore
				// built from whatever the manager returns for the newly active source.
				synchronized (manager) {
					if (isMyFolder)
						manager.setIsMyFolder(false);
					else
						manager.setIsMyFolder(true);

					reloadStudyList(manager.getStudyList());
					if (manager.getCurrentStudyInfo() != null) {
						reloadStudyDetailsList(manager.getSeriesList(),
								manager.reportList,
								manager.getCurrentStudyInfo().hasreport,
								manager.getCurrentStudyInfo());
					}

					// The viewer is cancelled and started again so it reloads for the newly active
					// source.
					pacsImageView.cancel();
					pacsImageView.onStart();

					searchScreenView.setMyFolder(manager.getIsMyFolder());
				}

				// This restores the tab index saved for the source now active. For example, if the
				// server side was last on help (index 2), switching back to the server calls
				// showHelpView and highlights the help button.
				if (manager.getIsMyFolder()) {
					if (myFolderStatus.selectedIndex == 0) {
						showWorkList();
						preSelectTabButton = workListButton;
						selectTabButton.setBackgroundColor(Color
								.parseColor("#00000000"));
						workListButton
								.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton = workListButton;
					} else if (myFolderStatus.selectedIndex == 1) {
						showPACSViewer();
						preSelectTabButton = selectTabButton;
						selectTabButton.setBackgroundColor(Color
								.parseColor("#00000000"));
						viewerButton
								.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton = viewerButton;
					} else if (myFolderStatus.selectedIndex == 2) {

						showHelpView();
						preSelectTabButton = selectTabButton;
						selectTabButton.setBackgroundColor(Color
								.parseColor("#00000000"));
						helpButton
								.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton = helpButton;
					}
				} else {

					if (serverStatus.selectedIndex == 0) {
						showWorkList();
						preSelectTabButton = workListButton;
						selectTabButton.setBackgroundColor(Color
								.parseColor("#00000000"));
						workListButton
								.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton = workListButton;
					} else if (serverStatus.selectedIndex == 1) {
						showPACSViewer();
						preSelectTabButton = selectTabButton;
						selectTabButton.setBackgroundColor(Color
								.parseColor("#00000000"));
						viewerButton
								.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton = viewerButton;
					} else if (serverStatus.selectedIndex == 2) {
						showHelpView();
						preSelectTabButton = selectTabButton;
						selectTabButton.setBackgroundColor(Color
								.parseColor("#00000000"));
						helpButton
								.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton = helpButton;
					}
				}
			}

		} else if (v.getId() == R.id.workListBtn) {
			preSelectTabButton = workListButton;

			showWorkList();
			selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
			v.setBackgroundResource(R.drawable.tab_bar_bg_selected);
			selectTabButton = (ImageButton) v;
		

		} else if (v.getId() == R.id.viewerBtn) {

			// This locks the same monitor as showWorkList. If the viewer is already visible, a
			// second press opens 3D only when a series is selected and isEnable3D is set.
			// Otherwise the viewer is shown without being restarted.
			synchronized (this) {
				preSelectTabButton = selectTabButton;
				selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
				v.setBackgroundResource(R.drawable.tab_bar_bg_selected);
				selectTabButton = (ImageButton) v;
				if (pacsImageView.getVisibility() == View.VISIBLE) {
					PACSClientGetUserProfile profile = manager.getUserProfile();
					boolean use3D = profile != null && profile.use3D;
					if (manager.getSeriesInfo() != null && isEnable3D) {
						show3DViewer();
					}
				} else {
					showPACSViewerNOChange();
				}

			}

		} else if (v.getId() == R.id.helpBtn111) {
			preSelectTabButton = selectTabButton;
			showHelpView();
			selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
			v.setBackgroundResource(R.drawable.tab_bar_bg_selected);
			selectTabButton = (ImageButton) v;
		} else if (v.getId() == R.id.exitBtn111) 
		{
			// The exit tab stays highlighted while the confirm dialog is open. The dialog's No
			// button puts the highlight back on preSelectTabButton.
			preSelectTabButton = selectTabButton;
			showDialog(DIALOG_EXIT_COMIRM);
			selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
			v.setBackgroundResource(R.drawable.tab_bar_bg_selected);
			selectTabButton = (ImageButton) v;
		}
	}

	/**
	 * This keeps isEnable3D and the viewer tab icon in step, and the tab-click handler relies on
	 * both.
	 */
	@Override
	public void setViewerTabbutton(boolean d3) {
		if (d3){
			isEnable3D = true;
			viewerButton.setImageResource(R.drawable.icon_view_selector3);
		}
		else {
			isEnable3D = false;
			viewerButton.setImageResource(R.drawable.icon_view_selector_2);
		}
	}

	/**
	 * The error context is stored before showDialog because onCreateDialog reads these fields only
	 * when it first builds the dialog for an id.
	 */
	@Override
	public void showDialog(int i, String errorType, String errorMessage,
			int requestType, int res) {
		mErrorType = errorType;
		mErrorMessage = errorMessage;
		REQUEST_TYPE = requestType;
		this.res = res;
		showDialog(i);
	}

	/**
	 * A null list does nothing. Otherwise the local study, series and search-image tables are
	 * cleared, the list is stored in the manager, and a new StudyListView is pushed on top. Each
	 * call pushes a view, and earlier views stay beneath it.
	 */
	@Override
	public void reloadStudyList(ArrayList<StudyInfo> list) {
		if (list != null) {
			DbStudy dbStudy = new DbStudy(getApplicationContext());
			dbStudy.writeOpen();
			dbStudy.deleteAllStudy();
			dbStudy.deleteAllStudy();
			DbSeries dbseries = new DbSeries(getApplicationContext());
			dbseries.writeOpen();
			dbseries.deleteAllSeries();
			dbseries.close();

			DbSearchImage dbImage = new DbSearchImage(getApplicationContext());
			dbImage.writeOpen();
			dbImage.deleteAll();
			dbImage.close();

			CorePACSManager manager = CorePACSManager.getInstance();
			manager.setStudyList(list);
			studyListView = new StudyListView(getApplicationContext(), list,
					this);
			currnetView = studyListView;
			studyListView.setWorklistTabbarActivityListener(this);
			workListViewFlipper.addView(studyListView);
			workListViewFlipper.showNext();
		}
	}

	/**
	 * The level-2 view is kept in a field so a my-folder toggle can re-add it above the search
	 * screen, and so backView can clear it when it is popped.
	 */
	@Override
	public void showSearchfilterLevel2(SearchFilterInfo info) {
		searchFilterLevel2View = new SearchFilterLevel2View(
				getApplicationContext(), info, this);
		currnetView = searchFilterLevel2View;
		searchFilterLevel2View.setWorklistTabbarActivityListener(this);
		workListViewFlipper.addView(searchFilterLevel2View);
		workListViewFlipper.showNext();
	}

	@Override
	public void showSearchfavoriteLevel2(FavoriteInfo info) {
		SearchFavoritesLevel2 = new SearchFavoritesLevel2(
				getApplicationContext(), info, this);
		currnetView = SearchFavoritesLevel2;
		SearchFavoritesLevel2.setWorklistTabbarActivityListener(this);
		workListViewFlipper.addView(SearchFavoritesLevel2);
		workListViewFlipper.showNext();
	}

	/**
	 * A null list does nothing. The manager's series and report lists are replaced before the
	 * details view is built, and its download button is disabled while a my-folder download is
	 * running.
	 */
	@Override
	public void reloadStudyDetailsList(ArrayList<SeriesInfo> list,
			ArrayList<ReportInfo> reportList, boolean hasReport,
			StudyInfo studyInfo) {
		if (list != null) {
			CorePACSManager manager = CorePACSManager.getInstance();
			manager.setSeriesList(list);
			manager.setReportList(reportList);

			studyDetailsListView = new StudyDetailsListView(
					getApplicationContext(), list, reportList, hasReport,
					studyInfo, this);
			boolean isDownloading = PACSClientMyFolderDownloadManager
					.getInstance().isDownloading;
			studyDetailsListView.setDownloadbtnEnable(!isDownloading);
			
			currnetView = studyDetailsListView;
			workListViewFlipper.addView(studyDetailsListView);
			workListViewFlipper.showNext();

			
		}
	}

	/**
	 * Only the first report entry is examined, and an empty report list throws into the catch
	 * below. With server PDF reports on, an XML report shows an error when examstatus is below
	 * 240, downloads the PDF when hasreportpdf is 1, and otherwise shows error -20701. Any other
	 * report type opens ReportAvtivity. With PDF reports off, an XML report shows error -20702 and
	 * other types open ReportAvtivity.
	 */
	@Override
	public void showReportView() {
		try {
			final CorePACSManager manager = CorePACSManager.getInstance();
			PACSClientServerStoredInfo serverInfo = manager
					.getServerStoredInfo();

			ReportInfo info = manager.reportList.get(0);

			// The method does not return after this dialog, so the report-type branches below
			// still run.
			if (info.errorCode != 0) 
			{
				Bundle data = CorePACSManager.getInstance().getErrorMessage(
						info.errorCode);
				mErrorType = data.getString("Classification");
				mErrorMessage = data.getString("Description");

				showDialog(2, mErrorType, mErrorMessage, 0, info.errorCode);

			}
			
			boolean use_capacs_pdfreport = serverInfo == null?false: serverInfo.use_cpase_pdf; 
			if (use_capacs_pdfreport)
			{
				if (info.reporttype.equalsIgnoreCase("text/xml")) {
					if(info.examstatus < 240)
					{
						Bundle data = CorePACSManager.getInstance().getErrorMessage(-20700);
						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");
				
						showDialog(2, mErrorType, mErrorMessage, 0, -20700);
					}
					else if(info.hasreportpdf == 1)
					{
						// The flag check under this lock makes repeated taps start only one
						// download. This activity is the download listener, so the result arrives
						// in onDownLoadFileCompleted.
						synchronized (this) {
							if(!isNeedRemoveDialog)
							{
								isNeedRemoveDialog = true;
								showDialog(1);
								
								CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager.getInstance();

								idManager.downloadPDFFile(manager.getCurrentStudyInfo().uid, this,
										null);
							}
						}
					}else{
						Bundle data = CorePACSManager.getInstance().getErrorMessage(-20701);
						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");
				
						showDialog(2, mErrorType, mErrorMessage, 0, -20701);
					}
				} else {
					Intent i = new Intent(this, ReportAvtivity.class);
					i.putExtra("uid", manager.getCurrentStudyInfo().uid);
					startActivity(i);

				}
			}
			else
			{
				if (info.reporttype.equalsIgnoreCase("text/xml")) {
					Bundle data = CorePACSManager.getInstance().getErrorMessage(-20702);
					mErrorType = data.getString("Classification");
					mErrorMessage = data.getString("Description");
					showDialog(2, mErrorType, mErrorMessage, info.errorCode,-20702);
				} else {
					Intent i = new Intent(this, ReportAvtivity.class);
					i.putExtra("uid", manager.getCurrentStudyInfo().uid);
					startActivity(i);

				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This pops the current worklist view and clears the manager state that belongs to it. For
	 * example, popping the series details resets the series index, list and info, then refreshes
	 * the study list now on top and re-enables its download button unless a my-folder download is
	 * running. removeViewInLayout removes the view without requesting a new layout pass.
	 */
	@Override
	public void backView() {
		CorePACSManager manager = CorePACSManager.getInstance();
		boolean isDownloading = PACSClientMyFolderDownloadManager.getInstance().isDownloading;
		
		View view = workListViewFlipper.getCurrentView();
		if (view == studyListView) 
		{
			manager.setCurrentStudyInfo(null);
			manager.setStudyList(null);

		} else if (view == studyDetailsListView) 
		{
			manager.setSeriesIndex(0);
			manager.setSeriesList(null);
			manager.setSeriesInfo(null);
			studyListView.reloadDataStudyList();
			studyListView.setDownloadbtnEnable(!isDownloading);
		} else if (view == searchFilterLevel2View) {
			searchFilterLevel2View = null;

		} else if (view == SearchFavoritesLevel2) {
			SearchFavoritesLevel2 = null;
		}
		workListViewFlipper.removeViewInLayout(view);

	}

	/**
	 * This leaves any 3D view, records index 2 for the active source and shows only the help pane.
	 * lastIndex is not changed, so back from help returns to whichever of worklist or viewer was
	 * open before.
	 */
	public void showHelpView() {

		if (scribbleAppView != null) {
			mainLayout.removeView(scribbleAppView);
			scribbleAppView = null;
			myfolderBtn.setEnabled(true);

		}

		CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
		CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
		if (manager.getIsMyFolder())
			myFolderStatus.selectedIndex = 2;
		else
			serverStatus.selectedIndex = 2;

		pacsImageView.setVisibility(View.INVISIBLE);
		helpView.setVisibility(View.VISIBLE);
		workListViewFlipper.setVisibility(View.INVISIBLE);
		pacsImageView.cancel();

	}

	/**
	 * This drops any 3D view (disconnecting it) and re-enables my-folder. It returns the viewer
	 * tab to its 2D icon, records index 0 and shows only the worklist stack. The lock is shared
	 * with the viewer-tab branch of onClick.
	 */
	public void showWorkList() {
		synchronized (this){
			CorePACSManager manager;
			if (scribbleAppView != null) {
				mainLayout.removeView(scribbleAppView);
				scribbleAppView.disconnect();
				scribbleAppView = null;
				myfolderBtn.setEnabled(true);

			}
			setViewerTabbutton(false);
			manager = CorePACSManager.getInstance();
			CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
			CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
			pacsImageView.cancel();
			if (manager.getIsMyFolder())
				myFolderStatus.selectedIndex = 0;
			else
				serverStatus.selectedIndex = 0;

			pacsImageView.setVisibility(View.INVISIBLE);
			helpView.setVisibility(View.INVISIBLE);
			workListViewFlipper.setVisibility(View.VISIBLE);
			lastIndex = 0;
		}
	}

	/**
	 * Unlike showPACSViewerNOChange, this highlights the viewer tab itself, clears pending
	 * thumbnail downloads and restarts the viewer with onStart. The viewer tab icon is reset to
	 * 2D.
	 */
	@Override
	public void showPACSViewer() {
		preSelectTabButton = selectTabButton;
		selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
		viewerButton.setBackgroundResource(R.drawable.tab_bar_bg_selected);
		selectTabButton = viewerButton;

		final CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
		CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
		CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager
				.getInstance();
		if (manager.getIsMyFolder())
			myFolderStatus.selectedIndex = 1;
		else
			serverStatus.selectedIndex = 1;

		idmanager.clearThumbnailDownload();
		pacsImageView.setVisibility(View.VISIBLE);
		helpView.setVisibility(View.INVISIBLE);
		workListViewFlipper.setVisibility(View.INVISIBLE);

	setViewerTabbutton(false);

		pacsImageView.hideStudyCommentView();
		pacsImageView.onStart();

		if (scribbleAppView != null) {

			mainLayout.removeView(scribbleAppView);
			scribbleAppView.disconnect();
			scribbleAppView = null;
			myfolderBtn.setEnabled(true);
		}
		lastIndex = 1;
	}

	/* (non-Javadoc)
	 * @see com.telrevia.WorklistTabbarActivityListener#show3DViewer()
	 */
	@Override
	public void show3DViewer() 
	{
		final CorePACSManager manager = CorePACSManager.getInstance();
		SeriesInfo seriesInfo = manager.getSeriesInfo();
		boolean use3D;
		if(manager.getUserProfile() != null)
		    use3D = manager.getUserProfile().use3D;
		else
        use3D = false;
		
	  showDialog(1);
		if (!manager.getIsMyFolder()
				&& use3D
				&& (seriesInfo.modality.equalsIgnoreCase("CT") || seriesInfo.modality
						.equalsIgnoreCase("MR"))) 
		{

			final PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
			if (serverInfo != null) 
			{

				new Thread(new Runnable() {

					@Override
					public void run() {
						
						CorePACSManager manager = CorePACSManager.getInstance();
						final PACSClient3DViewer DViewer = new PACSClient3DViewer();
						res = DViewer.checkDataInTCSServer(serverInfo.tcs_server,
								manager.getCurrentStudyInfo().uid,
								manager.getSeriesInfo().uid);

						if (res != 0) 
						{
							Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
							mErrorType = data.getString("Classification");
							mErrorMessage = data.getString("Description");
					
							mhandler.post(new Runnable() {
								
								@Override
								public void run() {
									removeDialog(1);
									setViewerTabbutton(false);
									showDialog(2);
								}
							});
						}
						else 
						{
							mhandler.post(new Runnable() {
								
								@Override
								public void run() {
									removeDialog(1);
									pacsImageView.setVisibility(View.INVISIBLE);
									helpView.setVisibility(View.INVISIBLE);
									workListViewFlipper.setVisibility(View.INVISIBLE);

									scribbleAppView = new ScribbleAppView(WorklistTabbarActivity.this,WorklistTabbarActivity.this);
									LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT ,ViewGroup.LayoutParams.FILL_PARENT);
									scribbleAppView.setLayoutParams(l);
									// Index 0 puts the 3D view before the worklist frame in mainLayout, above the tab bar.
									mainLayout.addView(scribbleAppView,0);
									myfolderBtn.setEnabled(false);
									myfolderBtn.setEnabled(false);
									workListButton.setEnabled(false);
									viewerButton.setEnabled(false);
									helpButton.setEnabled(false);
									exitButton.setEnabled(false);

								}
							});
						}
					}
				}).start();
			} else {
				removeDialog(1);
				setViewerTabbutton(false);
			}
		} else {
			removeDialog(1);
			setViewerTabbutton(false);
		}
	}
	
	/**
	 * This shows the viewer pane without restarting the viewer, removing any 3D view first. The
	 * viewer tab icon is set from the viewer's own 3D flag, and index 1 is recorded for the active
	 * source.
	 */
	@Override
	public void showPACSViewerNOChange() {
		
		pacsImageView.setVisibility(View.VISIBLE);
		helpView.setVisibility(View.INVISIBLE);
		workListViewFlipper.setVisibility(View.INVISIBLE);

		if (scribbleAppView != null) {
			
			mainLayout.removeView(scribbleAppView);
			scribbleAppView.disconnect();
			scribbleAppView = null;
			myfolderBtn.setEnabled(true);

		}

		if(pacsImageView.getEnable3d())
			setViewerTabbutton(true);
		else
			setViewerTabbutton(false);

		CorePACSManager manager = CorePACSManager.getInstance();
		CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
		CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;
		if (manager.getIsMyFolder())
			myFolderStatus.selectedIndex = 1;
		else
			serverStatus.selectedIndex = 1;
		
		lastIndex = 1;
	}

	@Override
	public void eamilComirmShowDialog() {
		showDialog(EMAIL_COMIRM);
	}

	@Override
	public void removeStudyInfo(StudyInfo info) {
		if (studyListView != null)
			studyListView.removeStudyInfo(info);

	}

	@Override
	public void close() {

	}

	/**
	 * The preset dialog is removed each time it is prepared. It stays on screen this time, but the
	 * next showDialog rebuilds it, so it picks up titles replaced by setPresetList.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_PRESET:
			removeDialog(id);
			break;
		}
	}

	/**
	 * The framework calls this once per id until that id is removed. Most alert cases call show()
	 * on the builder and then center the message text. It returns null for an id it does not
	 * handle, and for a date picker whose current text fails to parse.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alert = null;

		switch (id) {

		// None of the progress dialogs can be cancelled by touch or the back key; they go away
		// only through removeDialog.
		case DIALOG_LOGOUT_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mProgressDialog.setMessage(getText(R.string.logout));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
			alert = mProgressDialog;
			break;

		case DIALOG_SEARCH_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getText(R.string.loading));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});

			alert = mProgressDialog;
			break;

		case DIALOG_CAPTURE_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mProgressDialog.setMessage(getText(R.string.capture));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
			alert = mProgressDialog;
			break;

		case DIALOG_CONNECT_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mProgressDialog.setMessage(getText(R.string.connecting));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			alert = mProgressDialog;
			break;

		case DIALOG_DELETE_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mProgressDialog.setMessage("Deleting...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
			alert = mProgressDialog;
			break;

		// Both answers lead back to the 2D viewer; No also cancels the dialog first.
		case CONNECTION_STALLED_DIALOG:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.Theconnectiontoserviceapplicationmayhavebeenlost_Doyouwanttoquit);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPACSViewerNOChange();
						}
					});
			builder.setNegativeButton(R.string.No,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							showPACSViewerNOChange();
						}
					});

			alert = builder.show();
			TextView messageText = (TextView) alert
					.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;
		case Mobile3D_ApplicationStatus_Closed:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.Theconnectiontoserviceapplicationmayhavebeenlost_Doyouwanttoquit)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									showPACSViewerNOChange();

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			break;

		case Mobile3D_ApplicationStatus_FailedToLaunch:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.FailedtolaunchThinClientApplicationonserver)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									showPACSViewerNOChange();

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// The message is normally mErrorMessage. When res is 10000 it is replaced according to
		// REQUEST_TYPE: with a series request, for example, it becomes the description for code
		// 10002. An image request whose series modality is SR or PR uses the notsupport string
		// instead.
		case DIALOG_SEARCH_ERROR:
			String message = mErrorMessage;

			if (res == 10000) {

				if (REQUEST_TYPE == REQUEST_TYPE_SEARCHSTUDY) {
					Bundle data = CorePACSManager.getInstance()
							.getErrorMessage(10001);
					mErrorType = data.getString("Classification");
					message = data.getString("Description");

				} else if (REQUEST_TYPE == REQUEST_TYPE_SEARCHSERIES) {
					Bundle data = CorePACSManager.getInstance()
							.getErrorMessage(10002);
					mErrorType = data.getString("Classification");
					message = data.getString("Description");

				} else if (REQUEST_TYPE == REQUEST_TYPE_SEARCHIMAGE) 
				{
					String modality = CorePACSManager.getInstance().getSeriesInfo().modality;
					if(modality.equalsIgnoreCase("SR")||modality.equalsIgnoreCase("PR"))
					{
						message = getResources().getString(R.string.notsupport);
					}
					else
					{	
						Bundle data = CorePACSManager.getInstance().getErrorMessage(10003);
						mErrorType = data.getString("Classification");
						message = data.getString("Description");
					}

				}
			}

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(DIALOG_SEARCH_ERROR);
									// For codes -20004, -20002 and -20001, OK also cancels
									// downloads, resets the manager and closes the screen. res is
									// read when the button is clicked.
									if (res == -20004 || res == -20002
											|| res == -20001) {
										CorePACSManager manager = CorePACSManager
												.getInstance();

										PACSClientMyFolderDownloadManager mymanager = PACSClientMyFolderDownloadManager
												.getInstance();

										mymanager.cancelAllDownload();

										manager.initInfo();
										finish();

									}

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// OK passes the stored smsURL to sendSMS; Cancel only closes.
		case DIALOG_COMIRM_SMS:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.sendsms)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									sendSMS();

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		case DIALOG_CANNOT_SENDSMS:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.notsupportsms)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(DIALOG_CANNOT_SENDSMS);

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		case DIALOG_CAPTURE_ERROR:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.captureerror)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(DIALOG_SEARCH_ERROR);

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// Yes logs out on a worker thread, then posts a 30 ms delayed cleanup to the UI thread.
		// The cleanup cancels downloads and either finishes (interface call) or broadcasts the
		// finish action, which this activity's own receiver also handles. No restores the previous
		// tab highlight.
		case DIALOG_EXIT_COMIRM:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.exit)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(DIALOG_EXIT_COMIRM);

									showDialog(DIALOG_LOGOUT_PROGRESS);

									new Thread(new Runnable() {
										@Override
										public void run() {

											PACSClientLogout out = new PACSClientLogout();
											out.logout();

											mhandler.postDelayed(
													new Runnable() {

														@Override
														public void run() {
															removeDialog(DIALOG_LOGOUT_PROGRESS);
															PACSClientMyFolderDownloadManager mymanager = PACSClientMyFolderDownloadManager
																	.getInstance();

															mymanager
																	.cancelAllDownload();

															isInterfaceCall = getIntent().getBooleanExtra("isInterfaceCall", false);
															if(isInterfaceCall)
																finish();
															else
															{
																Intent in = new Intent("com.telrevia.action.FINISH");
																sendBroadcast(in);
															}
														}
													}, 30);
										}
									}).start();

								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									preSelectTabButton
											.setBackgroundResource(R.drawable.tab_bar_bg_selected);
									selectTabButton
											.setBackgroundColor(Color
													.parseColor("#00000000"));
									selectTabButton = preSelectTabButton;

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// OK builds a plain-text body only when the hasReport field is true; null or empty parts
		// become "". For example, report text "A" with a null conclusion gives
		// "Reading\n\nA\n\nConclusion\n\n". Cancel opens the chooser with a bare ACTION_SEND.
		case EMAIL_COMIRM:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.Areyousureyouwanttoincludereport)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									CorePACSManager m = CorePACSManager
											.getInstance();
									ReportInfo info = m.getCurrReportInfo();
									String text = "";
									String con = "";
									if (info.reporttext != null
											&& info.reporttext.length() != 0)
										text = info.reporttext;

									if (info.conclusion != null
											&& info.conclusion.length() != 0)
										con = info.conclusion;

									String str = "";
									if (hasReport)
										str = "Reading" + "\n\n" + text
												+ "\n\n" + "Conclusion"
												+ "\n\n" + con;

									Intent i = new Intent(Intent.ACTION_SEND);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.setType("text/plain");
									i.putExtra(Intent.EXTRA_TEXT, str);
									startActivity(Intent.createChooser(i,
											"Email"));

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent i = new Intent(Intent.ACTION_SEND);

									startActivity(Intent.createChooser(i,
											"Email"));

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// Both buttons send the email from the viewer; the flag passed tells it whether to include
		// the report.
		case DIALOG_EMAIL_COMIRM_WHITHFILE:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.Areyousureyouwanttoincludereport)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									pacsImageView.sendEmail(true);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									pacsImageView.sendEmail(false);
								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// Triggered by setAutoLogout after the server logout has already run. OK cancels
		// downloads, resets the manager and closes the screen.
		case DIALOG_AUTOLOGOUT:

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.Yoursessionhastimedout_)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									PACSClientMyFolderDownloadManager mymanager = PACSClientMyFolderDownloadManager
											.getInstance();
									mymanager.cancelAllDownload();

									CorePACSManager.getInstance().initInfo();
									finish();
								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// Yes logs out on a worker thread. Back on the UI thread it cancels downloads, resets the
		// manager and finishes.
		case DIALOG_COMIRM_LOGOUT:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.logout_msg)
					.setPositiveButton(R.string.ok,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(DIALOG_EXIT_COMIRM);

							showDialog(DIALOG_LOGOUT_PROGRESS);

							new Thread(new Runnable() {
								@Override
								public void run() {
									PACSClientLogout out = new PACSClientLogout();
									out.logout();
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_LOGOUT_PROGRESS);
											PACSClientMyFolderDownloadManager mymanager = PACSClientMyFolderDownloadManager
													.getInstance();
											mymanager.cancelAllDownload();
											CorePACSManager manager = CorePACSManager
													.getInstance();
											manager.initInfo();
											finish();
										}
									});

								}
							}).start();
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)

								{

								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;

		// Nothing is preselected (-1). OK passes the checked position to the viewer, which is
		// ListView's invalid position (-1) when no item was chosen.
		case DIALOG_PRESET:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									AlertDialog a = (AlertDialog) dialog;
									int pos = a
											.getListView()
											.getCheckedItemPosition();

									pacsImageView.preset(pos);

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})

					.setSingleChoiceItems(presetString, -1, null)
					.setCancelable(false).create();

			break;

		// The option list comes from study_dateEX or study_date depending on useStudydateALL. The
		// last chosen index is preselected, and OK stores the new index, then writes that title to
		// both the edit text and the search state.
		case DIALOG_STUDYDATE:

			CorePACSManager manager = CorePACSManager.getInstance();

			Resources res = getResources();
			String[] str;
			if (manager.useStudydateALL) {
				str = res.getStringArray(R.array.study_dateEX);
			} else {

				str = res.getStringArray(R.array.study_date);
			}
			final String[] titles = str;

			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setTitle(R.string.Studydate)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									AlertDialog a = (AlertDialog) dialog;
									searchScreenView.searchViewLinearLayout.lastStudyDate = a
											.getListView()
											.getCheckedItemPosition();

									int pos = searchScreenView.searchViewLinearLayout.lastStudyDate;

									searchScreenView.searchViewLinearLayout
											.setStudyDeteEditText(titles[pos]);

									searchScreenView.searchViewLinearLayout
											.setStudyDate(titles[pos]);

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})

					.setSingleChoiceItems(
							titles,
							searchScreenView.searchViewLinearLayout.lastStudyDate,
							null).setCancelable(false).show();
			messageText = (TextView) alert.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setGravity(Gravity.CENTER);

			break;

		// The picker starts from the date parsed from the field being edited. If the text does not
		// parse, the catch returns null and no dialog appears. OK writes the picked date back in
		// the same format and sets the study-date option to entry 4 of study_date.
		case DIALOG_TODATE_STUDYDATE:
			try {

				Calendar cal = Calendar.getInstance();

				EditText selectEditText = searchScreenView.searchViewLinearLayout.selectEditText;
				Date date = searchScreenView.searchViewLinearLayout.dateFormat
						.parse(selectEditText.getText().toString());
				cal = Calendar.getInstance();
				cal.setTime(date);
				final EditText selecteditText = selectEditText;

				final View v1 = mInflater.inflate(R.layout.datepicker_popup,
						null);

				final DatePicker picker = (DatePicker) v1
						.findViewById(R.id.datePicker);
				picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), null);

				alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
						.setTitle(R.string.Date)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											Calendar cal = Calendar
													.getInstance();

											cal.set(Calendar.YEAR,
													picker.getYear());
											cal.set(Calendar.MONTH,
													picker.getMonth());
											cal.set(Calendar.DAY_OF_MONTH,
													picker.getDayOfMonth());

											Date date = cal.getTime();
											selecteditText
													.setText(searchScreenView.searchViewLinearLayout.dateFormat
															.format(date));
											String[] titles = getResources()
													.getStringArray(
															R.array.study_date);
											searchScreenView.searchViewLinearLayout
													.setStudyDate(titles[4]);
										} catch (Exception e) {

											e.printStackTrace();
										}

									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).setView(v1).setCancelable(false).show();
				messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);

			} catch (Exception e) {
				Util.HLog("error", "devuser" + e);
				e.getStackTrace();
				alert = null;
			}

			break;

		// This behaves the same as DIALOG_TODATE_STUDYDATE, for the other date field.
		case DIALOG_FROMDATE_STUDYDATEPICKER:
			try {

				Calendar cal = Calendar.getInstance();

				EditText selectEditText = searchScreenView.searchViewLinearLayout.selectEditText;

				Date date = searchScreenView.searchViewLinearLayout.dateFormat
						.parse(selectEditText.getText().toString());
				cal = Calendar.getInstance();
				cal.setTime(date);
				final EditText selecteditText = selectEditText;

				final View v1 = mInflater.inflate(R.layout.datepicker_popup,
						null);

				final DatePicker picker = (DatePicker) v1
						.findViewById(R.id.datePicker);
				picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), null);

				alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
						.setTitle(R.string.Date)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											Calendar cal = Calendar
													.getInstance();

											cal.set(Calendar.YEAR,
													picker.getYear());
											cal.set(Calendar.MONTH,
													picker.getMonth());
											cal.set(Calendar.DAY_OF_MONTH,
													picker.getDayOfMonth());

											Date date = cal.getTime();
											selecteditText
													.setText(searchScreenView.searchViewLinearLayout.dateFormat
															.format(date));
											String[] titles = getResources()
													.getStringArray(
															R.array.study_date);
											searchScreenView.searchViewLinearLayout
													.setStudyDate(titles[4]);
										} catch (Exception e) {

											e.printStackTrace();
										}

									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).setView(v1).setCancelable(false).show();
				messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);

			} catch (Exception e) {
				Util.HLog("error", "devuser" + e);
				e.getStackTrace();
				alert = null;
			}

			break;

		// Yes resumes the download manager and repeats the download-button action of whichever
		// list view is showing. No cancels every download.
		case DIALOG_USE_3G:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.use3g)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									View view = workListViewFlipper
											.getCurrentView();

									PACSClientMyFolderDownloadManager.getInstance().resume();
									
									if (view == studyListView)
										studyListView.onDownloadBntClick();
									if (view == studyDetailsListView)
										studyDetailsListView.onDownloadBntClick();

								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									PACSClientMyFolderDownloadManager.getInstance().cancelAllDownload();
									
								}
							}).setCancelable(false).show();
			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			break;

		// The only button cancels every download.
		case DIALOG_CANNOT_CONNECT_NETWORK:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.CannotconnecttoWi_Fi)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									PACSClientMyFolderDownloadManager.getInstance().cancelAllDownload();

								}
							}).setCancelable(false).show();
			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			break;

		// Either answer also removes DIALOG_CANNOT_CONNECT_NETWORK, so that cached dialog is
		// rebuilt the next time it is shown.
		case DIALOG_CHANGE_3G:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(R.string.use3g)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									View view = workListViewFlipper
											.getCurrentView();

									PACSClientMyFolderDownloadManager.getInstance().resume();
									removeDialog(DIALOG_CANNOT_CONNECT_NETWORK);

								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									PACSClientMyFolderDownloadManager.getInstance().cancelAllDownload();
									removeDialog(DIALOG_CANNOT_CONNECT_NETWORK);
								}
							}).setCancelable(false).show();
			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			break;
			
		// OK cancels every download.
		case DIALOG_STORAGEFULL:
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
			.setMessage(R.string.DrivesFull)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager.getInstance();
							manager.cancelAllDownload();

						}
					}).setCancelable(false).show();
		messageText = (TextView) alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		break;
		
		// This shows mErrorMessage as stored. OK returns to the 2D viewer.
		case DIALOG_3DSEARCH_ERROR:
			message = mErrorMessage;
			alert = new AlertDialog.Builder(WorklistTabbarActivity.this)
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(DIALOG_SEARCH_ERROR);
									showPACSViewerNOChange();
								}
							}).setCancelable(false).show();

			messageText = (TextView) alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			break;
		}// switch
		return alert;
	};

	/**
	 * Only the back key is handled here, by routing to onBackPressed; other keys go to
	 * Activity.onKeyDown. The remaining KeyListener methods do nothing.
	 */
	@Override
	public boolean onKeyDown(View view, Editable text, int keyCode,
			KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void clearMetaKeyState(View view, Editable content, int states) {

	}

	@Override
	public int getInputType() {
		return 0;
	}

	@Override
	public boolean onKeyOther(View view, Editable text, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(MENU_GROUP, MENU, 0, getResources().getString(R.string.Setting))
				.setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	/**
	 * Every item opens settings, passing the isPhone flag and this screen's isInterfaceCall extra
	 * through.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent in = new Intent(this, SettingActivity.class);
		in.putExtra("isPhone", true);
		in.putExtra("isInterfaceCall", getIntent().getBooleanExtra("isInterfaceCall", false));
		startActivity(in);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order. An interface call with type "v" finishes at once. A visible 3D view
	 * returns to 2D. The viewer closes its comment view or else goes to the worklist, and help
	 * goes back in its web history or else to the tab recorded in lastIndex. At the search root it
	 * asks to log out, or for interface calls logs out silently and finishes; deeper in the stack
	 * it pops one view.
	 */
	@Override
	public void onBackPressed() {
		Intent in = getIntent();

		isInterfaceCall = in.getBooleanExtra("isInterfaceCall", false);
		CorePACSManager manager = CorePACSManager.getInstance();
		if (isInterfaceCall) {
			manager.isInterfaceCall = false;
			String callType = in.getStringExtra("CallType");
			if (callType != null) 
			{
				if (callType.equalsIgnoreCase("v"))
				{
					finish();
					return;
				}
			}
		}

		CorePACSManager.MyFolderStatus serverStatus = manager.serverStatus;
		CorePACSManager.MyFolderStatus myFolderStatus = manager.myFolderStatus;

		if (scribbleAppView != null) 
		{
			showPACSViewerNOChange();
		}
		// pacsImageView/helpview
		else if(workListViewFlipper.getVisibility()==View.INVISIBLE)
		{
			// If neither the viewer nor help is visible, viewer stays 0 and the viewer branch
			// runs.
			int viewer = 0; //0 view  1 help
			if(pacsImageView.getVisibility()==View.VISIBLE)
			{
				viewer = 0;
			}
			else if(helpView.getVisibility()==View.VISIBLE)
			{
				viewer = 1;
			}
			
			if(viewer == 0) // viewer
			{
				if(pacsImageView.isCommentViewVisible)
				{
					pacsImageView.hideStudyCommentView();
				}
				else
				{
					preSelectTabButton = selectTabButton;
					
					showWorkList();
					
					workListButton.setBackgroundResource(R.drawable.tab_bar_bg_selected);
					selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
					selectTabButton = workListButton;
					
					// The cine timer is stopped after switching so playback does not keep running
					// behind the worklist.
					pacsImageView.cineStopTimer();
				}
				
			}else{
				
				
				if(helpView.webview.canGoBack())
				{
					helpView.webview.goBack();
				}
				else
				{
					preSelectTabButton = selectTabButton;
					
					if(lastIndex == 0) //worklist
					{
						workListButton.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
						selectTabButton = workListButton;
						
						showWorkList();
					}
					else
					{
						viewerButton.setBackgroundResource(R.drawable.tab_bar_bg_selected);
						selectTabButton.setBackgroundColor(Color.parseColor("#00000000"));
						selectTabButton = viewerButton;
						
						showPACSViewerNOChange();
					}
				}
				
				
			}
			
			
		} 
		else if (workListViewFlipper.getVisibility() == View.VISIBLE) 
		{
			if (workListViewFlipper.getDisplayedChild() == 0) 
			{
				isInterfaceCall = in.getBooleanExtra("isInterfaceCall", false);
				if (!isInterfaceCall) 
				{
					showDialog(DIALOG_COMIRM_LOGOUT);
				} 
				else 
				{
					// An interface call skips the confirmation: it logs out on a worker thread and
					// then finishes on the UI thread.
					new Thread() {
						public void run() {
							PACSClientLogout out = new PACSClientLogout();
							out.logout();

							runOnUiThread(new Runnable() {
								public void run() {
									finish();
								}
							});

							super.run();
						};
					}.start();

				}
			} 
			else 
			{

				backView();
			}
		}
	}

	/**
	 * showDialog(String, boolean) sets both fields. EMAIL_COMIRM's OK button reads hasReport.
	 */
	String currImageFilePath;
	boolean hasReport;
	/**
	 * The include-report question is asked only when r is true and the server info exists with
	 * useReport set. Every other case sends the email without the report.
	 */
	@Override
	public void showDialog(String fileName, boolean r) 
	{
		currImageFilePath = fileName;
		hasReport = r;
		if (r) 
		{
			CorePACSManager manager = CorePACSManager.getInstance();
			PACSClientServerStoredInfo info = manager.getServerStoredInfo();
		
			if (info != null) {
				if (info.useReport)
					showDialog(DIALOG_EMAIL_COMIRM_WHITHFILE);
				else
					pacsImageView.sendEmail(false);

			} else {
				pacsImageView.sendEmail(false);
			}
		} 
		else 
		{
			pacsImageView.sendEmail(false);
		}

	}

	/**
	 * The text is stored before showing the confirm dialog, whose OK button passes it to sendSMS.
	 */
	@Override
	public void showDialog(int i, String smsURL) 
	{
		this.smsURL = smsURL;
		showDialog(DIALOG_COMIRM_SMS);
	}

	/**
	 * This opens the messaging app with the text prefilled as "sms_body". If startActivity throws,
	 * for example because no app handles the intent, the not-supported dialog is shown instead.
	 */
	private void sendSMS() 
	{
		try 
		{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", smsURL);
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			showDialog(DIALOG_CANNOT_SENDSMS);
		}
	}

	/**
	 * This enables or disables all five tab buttons together.
	 */
	@Override
	public void setTabbarbuttonEnable(boolean enable) {
		workListButton.setEnabled(enable);
		viewerButton.setEnabled(enable);
		helpButton.setEnabled(enable);
		exitButton.setEnabled(enable);
		myfolderBtn.setEnabled(enable);

	}

	/**
	 * The preset titles are replaced with those for the current series modality; for example,
	 * three CT presets give three titles. If there is no map or no entry for that modality, the
	 * previous titles stay. getSeriesInfo must be non-null.
	 */
	@Override
	public void setPresetList() {

		CorePACSManager mamager = CorePACSManager.getInstance();
		if (mamager.getServerStoredInfo() != null) {
			PACSClientServerStoredInfo serverInfo = mamager
					.getServerStoredInfo();

			SeriesInfo info = mamager.getSeriesInfo();

			HashMap<String, ArrayList<PresetInfo>> map = serverInfo
					.getPreseModality();
			if (map != null) {
				ArrayList<PresetInfo> array = map.get(info.modality);
				if (array != null) {
					presetString = new String[array.size()];
					for (int i = 0; i < array.size(); i++) {
						presetString[i] = array.get(i).title;
					}
				}
			}

		}

	}

	/**
	 * Called by the auto-logout manager. The server logout runs on a worker thread, then the
	 * timeout dialog appears on the UI thread.
	 */
	@Override
	public void setAutoLogout() {
		
		 new Thread(new Runnable() {
					
				@Override
				public void run() {
					
					
				PACSClientLogout out = new PACSClientLogout();
				out.logout();
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(DIALOG_AUTOLOGOUT);
					}
				});
				}
			}).start();
	}

	/**
	 * Registers for the finish action and for connectivity changes. Each registration must be
	 * matched in unregisterFinishReceiver, because unregistering a receiver that was never
	 * registered throws IllegalArgumentException.
	 */
	private void registerFinishReceiver(){
		IntentFilter intentFilter = new IntentFilter("com.telrevia.action.FINISH");
		registerReceiver(finishedReceiver, intentFilter);
		
		intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(r, intentFilter);
	}
	
	private void unregisterFinishReceiver(){
		IntentFilter intentFilter = new IntentFilter("com.telrevia.action.FINISH");
		unregisterReceiver(finishedReceiver);
		
		intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		unregisterReceiver(r);
	}

	/**
	 * This receiver is registered for connectivity changes in registerFinishReceiver.
	 */
	NetworkReceiver r = new NetworkReceiver();
	
	/**
	 * Any finish broadcast closes this screen, including the one this activity sends from its own
	 * exit dialog.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() 
	{			
		@Override
		public void onReceive(Context context, Intent intent) {	
			finish();
		}
	};
	
	/**
	 * Receives the PDF report download started in showReportView. A non-null path opens it in a
	 * PDF viewer and keeps the flag set so onPause removes the loading dialog. A null path removes
	 * the dialog now and clears the flag, so the user can retry.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url,
			String filePath, String uid) {
		
		if (filePath != null) {
			File f = new File(filePath);
			Uri i = Uri.fromFile(f);
			isNeedRemoveDialog = true;
			Intent intent = new Intent();
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setDataAndType(i, "application/pdf");
		    startActivity(intent);
			
		} else {
			
			Util.HLog("info", "onDownLoadFileCompleted pdf");
			removeDialog(DIALOG_SEARCH_PROGRESS);
			isNeedRemoveDialog = false;
		}
	}

	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e,
			byte[] data) {
		
	}
	
	/**
	 * An incoming intent carrying the "FinishSelf" extra set to true closes this screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean bFinish = intent.getBooleanExtra("FinishSelf", false);
		if( true == bFinish )	{
			finish();
		}
	}
	
	
}
