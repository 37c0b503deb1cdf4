/*
 * Builds the worklist screen: a search area whose ViewFlipper holds a filter list, a favorites
 * list and a SearchViewLinearLayout, beside a study list and a series list with a report panel
 * that is hidden until needed. Picking a filter or favorite runs a study search on a worker
 * thread, and reloadStudyList then caches the results in local SQLite tables, reads them back and
 * attaches a StudyLisyAdapter on the thread that owns mhandler. Tapping a study loads its series,
 * and tapping a series loads its images and asks the listener to change tab; both use the
 * CorePACSManager singleton to hold the current study, series and lists. In server mode, checked
 * rows are queued on PACSClientMyFolderDownloadManager, whose callbacks redraw progress on visible
 * rows; in my-folder mode, checked rows are deleted from the my-folder tables and files.
 * searchStudyList, searchSeriesList, searchImageList and res are written by worker threads and
 * read in runnables posted to mhandler.
 */
package com.telrevia.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telrevia.FlipsideActivity;
import com.telrevia.FlipsideActivityListener;
import com.telrevia.R;
import com.telrevia.mobilepacsviewer;
import com.telrevia.adapter.SearchFavoriteAdpter;
import com.telrevia.adapter.SearchFavoriteAdpterListener;
import com.telrevia.adapter.SearchFilterLevel2Adapter;
import com.telrevia.adapter.SearchfilterAdpter;
import com.telrevia.adapter.SearchfilterAdpterListener;
import com.telrevia.adapter.SeriesListAdapter;
import com.telrevia.adapter.SeriesListAdapterListener;
import com.telrevia.adapter.StudyListAapterListener;
import com.telrevia.adapter.StudyLisyAdapter;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.CodeInfo;
import com.telrevia.data.FavoriteInfo;
import com.telrevia.data.ImageInfo;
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
import com.telrevia.network.PACSClientGetInstanceCount;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientMyFolderDownloadManagerListener;
import com.telrevia.network.PACSClientMyFolderDownloader;
import com.telrevia.network.PACSClientReport;
import com.telrevia.network.PACSClientSearchImage;
import com.telrevia.network.PACSClientSearchSeries;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the callback interfaces of the filter, favorite, study and series adapters, the
 * search view, the report view, the folder download manager and the image downloader, so one
 * object receives every event of the screen; callbacks that touch views post that work through
 * mhandler.
 */
public class WorkListView extends LinearLayout implements AbsListView.OnScrollListener, SearchFavoriteAdpterListener,
		SearchfilterAdpterListener, WorkListViewListener, ReportListener,
		PACSClientMyFolderDownloadManagerListener, StudyListAapterListener,
		SeriesListAdapterListener, PACSClientImageDownloaderListener {
	private String TAG = "WorkListView";
	private ViewFlipper switcher;
	private ListView studyListView = null;
	private ListView studyDetailListView = null;
	private ListView searchFilterListView = null;
	private ListView searchFavoritesListView = null;
	private TextView studyListTitleTextView = null;
	private TextView studyDetailsTitleTextView = null;
	/**
	 * Taken from the stored server info in init; stays null when no server info is stored, and the
	 * filter click handler then throws inside its own try block.
	 */
	private ArrayList<SearchFilterInfo> searchFilterList = null;
	/**
	 * Replaced as a whole by reloadStudyList's worker and by changeWorkList rather than edited in
	 * place, except for removals in the delete handler; adapters hold the list instance they were
	 * built with.
	 */
	private ArrayList<StudyInfo> searchStudyList = new ArrayList<StudyInfo>();
	private ArrayList<SeriesInfo> searchSeriesList = new ArrayList<SeriesInfo>();
	private ArrayList<ImageInfo> searchImageList = new ArrayList<ImageInfo>();
	private ArrayList<FavoriteInfo> searchFavoriteList = null;
	private View searchScreenView;

	private int windowWidth;
	private int windowHeight;

	private String mErrorMessage;
	private String mErrorType;

	private StudyLisyAdapter studyLisyAdapter;

	private SeriesListAdapter seriesListAdapter;

	private Context context;

	public static int REQUEST_TYPE;

	public static final int REQUEST_TYPE_SEARCHSTUDY = 0;
	public static final int REQUEST_TYPE_SEARCHSERIES = 1;
	public static final int REQUEST_TYPE_SEARCHIMAGE = 1;

	private LinearLayout studyDetailsListViewLinearLayout = null;
	private LinearLayout searchScreenLinearLayout = null;

	private LinearLayout myFolderTitlebarLinearLayout = null;
	private LinearLayout titlebarLinearLayout = null;

	private LinearLayout searchScreenButtonLinearLayout = null;
	private LinearLayout myFolderButtonLinearLayout = null;

	private TextView searchFilterLockLayout = null;

	private Button serverToggleBtn;
	private Button serverViewerBtn;
	private Button exitButton;
	private Button helpButton;
	private Button editModeBtn;

	private Button myFolderToggleBtn;
	private Button myFolderViewerBtn;
	private Button myFolderExit;
	private Button myFolderHelp;

	private Button searchFilterButton;
	private Button searchFavorites;
	private Button searchButton;

	private ImageButton downloadModeBtn;

	private ImageButton selectAllBtn;
	private ImageButton downloadBtn;
	private ImageButton deleteBtn;

	/**
	 * Result code shared between each worker thread and the runnable it posts: 0 means success,
	 * and any other value is looked up through getErrorMessage and shown with dialog 2. The worker
	 * writes it before posting, so the runnable reads the value that worker set unless another
	 * worker has written it since.
	 */
	private int res;

	private Button serverName;
	private Cursor studyCursor;

	/**
	 * After init, when the server lists modalities, index 0 holds "ALL" and the rest hold the
	 * sorted codes, so the array is one longer than the modality list; modealitySelected runs in
	 * parallel with it.
	 */
	private String[] modalityString;

	private boolean[] modealitySelected;

	boolean isNext;

	private MyFolder_DBSeries myFolder_DBSeries;
	private MyFolder_DBStudy myFolder_DBStudy;
	private MyFolder_DBImage myFolder_DBImage;

	/**
	 * True when the image rows came from the local DbSearchImage cache and false after a fresh
	 * server fetch; it decides whether the cursor is read directly or the fetched list is first
	 * inserted. isDbSeriesDataSet plays the same role for series.
	 */
	private boolean isDbImageDataSet;

	private boolean isDbSeriesDataSet;

	Thread requestThread;

	private String smsURL;

	private FlipsideActivityListener listener;

	private SharedPreferences prefs;

	private String mServerName;

	/**
	 * Created on the thread that constructs the view, so every runnable posted from worker threads
	 * or download callbacks runs on that thread and may touch views.
	 */
	private Handler mhandler = new Handler();

	private static final int MENU_GROUP = 1;

	private static final int MENU = 2;

	/**
	 * Index of the last selected row, shared by both the filter list and the favorites list; -1
	 * means nothing is selected yet. Before it is used, each click handler checks it against the
	 * size of its own list.
	 */
	private int searchFilterSelIndex = -1;

	public SearchViewLinearLayout searchViewLinearLayout;

	private View studyDetailsReportView;

	private LayoutInflater mInflater;

	boolean isStop;

	private ProgressDialog mProgressDialog;

	private Thread searchStudyThread;

	private Thread seriesSearchThread;

	private PopupWindow reortPopup = null;

	/**
	 * Set while a report PDF download that showed dialog 1 is pending; it blocks a second download
	 * from the report panel and tells onPause and onDownLoadFileCompleted to remove the dialog and
	 * clear the flag.
	 */
	private boolean isNeedRemoveDialog;

	public WorkListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public WorkListView(Context context) {
		super(context);
		init(context);
	}

	boolean isUserLeave;

	ProgressBar progressBar;

	boolean isInterfaceCall = false;

	/**
	 * False until the first switch to my-folder mode, which reads the study list from
	 * MyFolder_DBStudy; later switches reuse manager.myFolderStudyList instead.
	 */
	private boolean isInit;

	/**
	 * Wires the whole screen in one pass: inflates the layout, looks up every widget, sets button
	 * visibility from the stored server info, installs the click handlers for delete, select-all,
	 * download and the search tabs, fills the flipper pages, builds the modality arrays and
	 * finally picks the first search tab. The click handlers dereference listener, so
	 * setFlipsideActivityListener has to be called before the user can tap them.
	 */
	private void init(final Context context) {

		CorePACSManager manager = CorePACSManager.getInstance();

		PACSClientMyFolderDownloadManager myfolerManager = PACSClientMyFolderDownloadManager
				.CreateInstance();
		// Registers this view for both study and series events of the download manager singleton,
		// so progress, end and storage callbacks all reach the methods further down.
		myfolerManager.setListener(this);
		myfolerManager.setSeriesListener(this);
		myFolder_DBImage = MyFolder_DBImage.getInstance();
		myFolder_DBStudy = MyFolder_DBStudy.getInstance();
		myFolder_DBSeries = MyFolder_DBSeries.getInstance();

		this.context = context;
		final Context fContext = this.context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setEnabled(true);

		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				infService);
		// Inflated with attachToRoot false and then added by hand, so the findViewById calls below
		// search the new tree under this layout.
		View v = li.inflate(R.layout.worklist, this, false);
		addView(v);

		prefs = context.getSharedPreferences("defaultserver", 0);

		studyDetailsListViewLinearLayout = (LinearLayout) findViewById(R.id.seriesListLayout);
		searchScreenLinearLayout = (LinearLayout) findViewById(R.id.searchScreenlinearLayout);

		myFolderTitlebarLinearLayout = (LinearLayout) findViewById(R.id.myFolderTitlebar);
		titlebarLinearLayout = (LinearLayout) findViewById(R.id.titlebar);

		searchScreenButtonLinearLayout = (LinearLayout) findViewById(R.id.searchScreenButtonLinearLayout);
		myFolderButtonLinearLayout = (LinearLayout) findViewById(R.id.myFolderButtonLinearLayout);

		searchFilterLockLayout = (TextView) findViewById(R.id.searchFilterLockView);

		InputMethodManager im = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(
				studyDetailsListViewLinearLayout.getWindowToken(), 0);

		switcher = (ViewFlipper) findViewById(R.id.viewSwitcher1);

		studyListView = (ListView) findViewById(R.id.studyListView);
		studyDetailListView = (ListView) findViewById(R.id.seriesListView);
		studyListTitleTextView = (TextView) findViewById(R.id.studyListViewTitle);
		studyDetailsTitleTextView = (TextView) findViewById(R.id.seriesListViewTitle);

		// These two lists and the report view are inflated with no parent because they are added
		// later: the lists as flipper pages and the report view into the series layout.
		searchFilterListView = (ListView) mInflater.inflate(R.layout.list,
				null);
		searchFavoritesListView = (ListView) mInflater.inflate(R.layout.list,
				null);

		studyDetailsReportView = mInflater.inflate(
				R.layout.studydetailsreportview, null);

		serverName = (Button) findViewById(R.id.btn_server_name);
		serverName.setText(manager.serverName);

		searchFilterButton = (Button) findViewById(R.id.searchFilterButton);

		searchButton = (Button) findViewById(R.id.searchButton);
		searchFavorites = (Button) findViewById(R.id.searchFavorites);

		// 다국어 처리
		String currLang = context.getApplicationContext().getResources()
				.getConfiguration().locale.getLanguage();
		if (currLang.equals("pl") || currLang.equals("pt")
				|| currLang.equals("es")) {

			searchFilterButton.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		downloadModeBtn = (ImageButton) findViewById(R.id.downloadModeBtn);
		serverToggleBtn = (Button) findViewById(R.id.serverToggleBtn);
		serverViewerBtn = (Button) findViewById(R.id.serverViewerBtn);
		exitButton = (Button) findViewById(R.id.exitBtn);
		helpButton = (Button) findViewById(R.id.helpBtn);
		editModeBtn = (Button) findViewById(R.id.editModeBtn);

		myFolderToggleBtn = (Button) findViewById(R.id.myFolderToggleBtn);
		myFolderViewerBtn = (Button) findViewById(R.id.myFolderViewerBtn);
		myFolderExit = (Button) findViewById(R.id.myFolderExit);
		myFolderHelp = (Button) findViewById(R.id.myFolderHelp);

		selectAllBtn = (ImageButton) findViewById(R.id.selectAllBtn);
		downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
		deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);

		// Both this button and the edit button below flip download mode through setDownloadMode,
		// which also pushes the flag into both adapters.
		downloadModeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setDownloadMode(!isDownLoadMode);
			}
		});

		editModeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setDownloadMode(!isDownLoadMode);
			}
		});
		
		// With stored info and useMyFolder set, both mode buttons show and the server toggle
		// works; with useMyFolder false, both buttons hide and the toggle is disabled; with no
		// stored info, only the edit button stays visible and the toggle is disabled.
		if (manager.getServerStoredInfo() != null) {
			PACSClientServerStoredInfo server = manager.getServerStoredInfo();		
			if (server.useMyFolder == true) {
				downloadModeBtn.setVisibility(View.VISIBLE);
				editModeBtn.setVisibility(View.VISIBLE);
				serverToggleBtn.setEnabled(true);
			} else {
				downloadModeBtn.setVisibility(View.INVISIBLE);
				editModeBtn.setVisibility(View.INVISIBLE);
				serverToggleBtn.setEnabled(false);
			}
		} else {
			downloadModeBtn.setVisibility(View.INVISIBLE);
			editModeBtn.setVisibility(View.VISIBLE);
			serverToggleBtn.setEnabled(false);
		}

		// Maps each pair of matching buttons on the server and my-folder title bars to one tab
		// number for the listener: toggles give 1, viewers 2, help 3 and exit 4. Any other view
		// that uses this handler is ignored.
		OnClickListener tabBtnLisetener = new OnClickListener() {
			public void onClick(View v) {
				if (v == myFolderToggleBtn || v == serverToggleBtn) {

					listener.selectedTabButtonChange(1);
				} else if (v == serverViewerBtn || v == myFolderViewerBtn) {
					listener.selectedTabButtonChange(2);
				} else if (v == helpButton || v == myFolderHelp) {
					listener.selectedTabButtonChange(3);
				} else {
					if (v == myFolderExit || v == exitButton) {
						listener.selectedTabButtonChange(4);
					}
				}

			}
		};

		// In my-folder mode, removes checked content in two phases: first every checked study with
		// its series, images and files, then the checked series of the manager's current study,
		// adjusting that study's counts. Any exception in the first phase is only logged, and the
		// series phase has its own catch.
		deleteBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CorePACSImageDownloadManager.getInstance();
				CorePACSManager manager = CorePACSManager.getInstance();
				try {
					// checkList is used up by the loop below, while tcheckList keeps the same
					// studies so their files can be deleted after the rows are gone.
					ArrayList<StudyInfo> checkList = new ArrayList<StudyInfo>();
					ArrayList<StudyInfo> tcheckList = new ArrayList<StudyInfo>();
					if (searchStudyList != null) {
						for (int i = 0; i < searchStudyList.size(); i++) {
							StudyInfo info = searchStudyList.get(i);
							if (info.isChecked) {
								checkList.add(info);
								tcheckList.add(info);
							}
						}
					}

					boolean flage = false;
					{
						StudyInfo info = null;
						// Always takes the head element and removes it from both checkList and
						// searchStudyList, so each pass shrinks the list and the loop ends after
						// one pass per checked study.
						while (checkList.size() > 0) {
							info = checkList.get(0);

							myFolder_DBStudy.deleteStudy(info.uid);
							myFolder_DBSeries
									.deleteSeriesByStudyUid(info.uid);
							myFolder_DBImage.deleteImageByStudyUid(info.uid);

							searchStudyList.remove(info);
							checkList.remove(info);
							flage = true;
						}

						// Runs only if a study was removed. The series list is cleared because it
						// may belong to a deleted study, and the title count is rebuilt from the
						// shorter list, for example 7 studies with 2 deleted gives "(5)".
						if (flage == true) {
							reloadStudyDetailsList(null, null, false, null);
							studyListTitleTextView.setText(context
									.getString(R.string.StudyLists)
									+ "  "
									+ "("
									+ searchStudyList.size() + ")");
							reloadDataStudyList();
							CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager
									.getInstance();
							idmanager.deleteMyFolderStudyImage(tcheckList);
						}

						// Series phase: info is reused here for the manager's current study, whose
						// in-memory counts are reduced along with the copy stored in the database.
						try {
							ArrayList<SeriesInfo> scheckList = new ArrayList<SeriesInfo>();
							info = manager.getCurrentStudyInfo();
							Cursor c = null;
							StudyInfo studyInfo = null;
							SeriesInfo dbInfo = null;

							int checkCnt = 0;
							if (searchSeriesList != null) {
								for (int i = 0; i < searchSeriesList.size(); i++) {
									SeriesInfo seriesInfo = searchSeriesList
											.get(i);
									if (seriesInfo.isChecked) {
										scheckList.add(seriesInfo);
									}
								}

								flage = false;

								// Only a partial selection deletes series one by one. If every
								// series is checked, the else branch removes the whole current
								// study instead; an empty series list also takes the else branch,
								// because 0 < 0 is false.
								if (scheckList.size() < searchSeriesList
										.size()) {

									while (scheckList.size() > 0) {
										SeriesInfo seriesInfo = scheckList
												.get(0);

										// The stored copy of the current study is read once, on
										// the first deleted series, and then reused for every
										// later series in the loop.
										if (studyInfo == null) {
											c = myFolder_DBStudy
													.selectStudy(info.uid);
											c.moveToFirst();
											studyInfo = new StudyInfo(c, true);
											c.close();
										}

										Cursor cc = myFolder_DBSeries
												.selectSeriesBySeriesUID(seriesInfo.uid);
										cc.moveToFirst();
										dbInfo = new SeriesInfo(cc, true);
										cc.close();

										if ((dbInfo != null)
												&& (studyInfo != null)) {
											// Both the stored copy and the in-memory current study
											// lose the deleted series' instance count: a study of
											// 120 instances losing a 30-instance series drops to
											// 90.
											studyInfo.instcnt -= dbInfo.instcnt;
											info.instcnt -= dbInfo.instcnt;
										}

										c = myFolder_DBImage
												.selectImageInfoSeriesUID(seriesInfo.uid);

										ArrayList<ImageInfo> imageList = myFolder_DBImage
												.myFolderCursorToList(c);
										c.close();

										myFolder_DBSeries
												.deleteSeries(seriesInfo.uid);

										searchSeriesList.remove(seriesInfo);
										scheckList.remove(seriesInfo);
										flage = true;
										checkCnt++;

										CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager
												.getInstance();
										idmanager.deleteMyFolderImageInfo(
												imageList, info, seriesInfo);

									}

									// Reduces the series count by the number deleted, for example
									// 5 series with 2 deleted leaves 3, and writes the stored copy
									// back. This runs only when at least one series was deleted,
									// since studyInfo is loaded only inside the loop.
									if (studyInfo != null) {
										studyInfo.seriescnt -= checkCnt;
										info.seriescnt -= checkCnt;

										myFolder_DBStudy
												.updateStudyInfo(studyInfo);
										reloadDataStudyList();
									}

								} else {
									// Every series is checked, so the study's files are deleted
									// and then its study, series and image rows, and the study
									// leaves the list as in the first phase.
									CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager
											.getInstance();
									idmanager
											.deleteMyFolderStudyImage(new ArrayList<StudyInfo>(Arrays.asList(info)));

									myFolder_DBStudy.deleteStudy(info.uid);
									myFolder_DBSeries
											.deleteSeriesByStudyUid(info.uid);
									myFolder_DBImage
											.deleteImageByStudyUid(info.uid);

									searchStudyList.remove(info);
									reloadStudyDetailsList(null, null, false,
											null);
									reloadDataStudyList();
								}

							}

							// flage was reset before the series scan, so here it reflects only the
							// one-by-one deletions; the whole-study branch has already reloaded
							// the lists itself.
							if (flage == true) {
								reloadDataSeriesList();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				} catch (Exception e) {
					Util.HLog("error", e.toString());
				}

			}
		});

		serverToggleBtn.setOnClickListener(tabBtnLisetener);
		serverViewerBtn.setOnClickListener(tabBtnLisetener);
		exitButton.setOnClickListener(tabBtnLisetener);
		helpButton.setOnClickListener(tabBtnLisetener);

		myFolderToggleBtn.setOnClickListener(tabBtnLisetener);
		myFolderViewerBtn.setOnClickListener(tabBtnLisetener);
		myFolderExit.setOnClickListener(tabBtnLisetener);
		myFolderHelp.setOnClickListener(tabBtnLisetener);

		// Works as a toggle: if every study is checked, all are unchecked; otherwise all are
		// checked. For example, 3 of 5 checked leads to 5 of 5. An empty list takes the uncheck
		// branch and changes nothing.
		selectAllBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				int studyCount = 0;

				if (searchStudyList != null) {

					for (int i = 0; i < searchStudyList.size(); i++) {
						StudyInfo studyInfo = searchStudyList.get(i);
						if (studyInfo.isChecked) {
							studyCount++;
						}
					}

					if (searchStudyList.size() == studyCount) {
						for (int i = 0; i < searchStudyList.size(); i++) {
							StudyInfo studyInfo = searchStudyList.get(i);
							studyInfo.isChecked = false;
						}
						reloadDataStudyList();

					} else {
						for (int i = 0; i < searchStudyList.size(); i++) {
							StudyInfo studyInfo = searchStudyList.get(i);
							studyInfo.isChecked = true;
						}
						reloadDataStudyList();
					}

				}

			}
		});

		PACSClientMyFolderDownloadManager.getInstance();
		// Outside my-folder mode, shows dialog 600 when 3G download is off, there is no Wi-Fi and
		// 3G is available, and shows dialog 601 when neither network is available. In every other
		// case, including my-folder mode, it calls onDownloadBntClick.
		downloadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CorePACSManager manaer = CorePACSManager.getInstance();
				PACSClientMyFolderDownloadManager.getInstance();
				if (manaer.getIsMyFolder() == false
						&& manaer.use3GDownload() == false
						&& manaer.IsWifiAvailable() == false
						&& manaer.Is3GAvailable()) {
					listener.showDialog(600);
				} else if (manaer.getIsMyFolder() == false
						&& manaer.IsWifiAvailable() == false
						&& manaer.Is3GAvailable() == false) {
					listener.showDialog(601);
				} else {
					onDownloadBntClick();
				}

			}
		});

		// The flipper pages are added in this order, and the tab handlers and lastSelectTabIndex
		// refer to them by position: 0 for filters, 1 for favorites, 2 for the search form.
		searchViewLinearLayout = new SearchViewLinearLayout(context);
		searchViewLinearLayout.setWorkListViewListener(this);

		switcher.addView(searchFilterListView);
		switcher.addView(searchFavoritesListView);
		switcher.addView(searchViewLinearLayout);

		// Placed at child index 2 of the series layout and hidden until reloadStudyDetailsList
		// decides a report can be shown.
		studyDetailsListViewLinearLayout.addView(studyDetailsReportView, 2);

		studyDetailsReportView.setVisibility(View.GONE);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// With no stored server info, both adapters get a null list, and the modality arrays stay
		// unbuilt because mlist stays null.
		try {
			if (manager.getServerStoredInfo() != null) {
				searchFilterList = manager.getServerStoredInfo()
						.searchFilterList;
			} else {
				searchFilterList = null;
			}

			// adapter-> 필터에 adapter
			SearchfilterAdpter filterAdapter = new SearchfilterAdpter(context,
					searchFilterList, this);

			searchFilterListView.setAdapter(filterAdapter);

			if (manager.getServerStoredInfo() != null) {
				searchFavoriteList = manager.getServerStoredInfo()
						.favoriteList;
			} else {
				searchFavoriteList = null;
			}

			SearchFavoriteAdpter favoriteAdapter = new SearchFavoriteAdpter(
					context, searchFavoriteList, this);
			searchFavoritesListView.setAdapter(favoriteAdapter);

			PACSClientServerStoredInfo serverInfo = CorePACSManager
					.getInstance().getServerStoredInfo();

			ArrayList<CodeInfo> mlist = null;
			if (serverInfo != null) {
				mlist = serverInfo.modalityList;
			}
			if (mlist != null) {
				
				boolean useSMS = manager.getServerStoredInfo().useSMS;

				// For example, codes MR, CT and CR give modalityString ["ALL","CR","CT","MR"].
				// modealitySelected gets the same length, 4; entries 1 to 3 are set to false, and
				// entry 0 keeps Java's default of false.
				modalityString = new String[mlist.size() + 1];

				String[] temp = new String[mlist.size()];
				modealitySelected = new boolean[mlist.size() + 1];

				for (int i = 0; i < mlist.size(); i++) {
					temp[i] = mlist.get(i).code;
				}
				Arrays.sort(temp);
				modalityString[0] = new String("ALL");
				for (int i = 1; i < mlist.size() + 1; i++) {
					modalityString[i] = temp[i - 1];
					modealitySelected[i] = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		studyDetailListView.setOnScrollListener(this);
		studyListView.setOnScrollListener(this);

		// Moves the selection mark from the previous row to the tapped one, sets the request type
		// to study search, sets the manager's filter lock text and starts the search for the
		// filter's name.
		searchFilterListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						final int postion = position;

						CorePACSManager manager = CorePACSManager
								.getInstance();

						try {

							// The bound check is needed because searchFilterSelIndex may have been
							// set from the favorites list, which can be longer than this list.
							if (searchFilterSelIndex != -1
									&& searchFilterSelIndex < searchFilterList.size()) {
								SearchFilterInfo temp = searchFilterList
										.get(searchFilterSelIndex);
								temp.isSelection = false;
							}

							searchFilterSelIndex = postion;
							SearchFilterInfo searchFilterInfo = searchFilterList
									.get(postion);
							searchFilterInfo.isSelection = true;
							FlipsideActivity.REQUEST_TYPE = FlipsideActivity.REQUEST_TYPE_SEARCHSTUDY;

							// A locked filter puts its own name into selectedSearchFilterLock,
							// which the search tab later shows in searchFilterLockLayout; an
							// unlocked filter restores the default lock value.
							if (searchFilterInfo.search_filter_lock == true) {
								manager.selectedSearchFilterLock = searchFilterInfo.name;
							} else {
								manager.selectedSearchFilterLock = manager.deflaultSearchFilterLock;
							}

							setSearchfilter(searchFilterInfo.name);

						} catch (Exception e) {
							e.getStackTrace();
						}

					}
				});

		searchFavoritesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						try {
							final int postion = position;

							if (searchFilterSelIndex != -1
									&& searchFilterSelIndex < searchFavoriteList.size()) {
								FavoriteInfo temp = searchFavoriteList
										.get(searchFilterSelIndex);
								temp.isSelection = false;
							}
							searchFilterSelIndex = postion;
							FavoriteInfo favoriteInfo = searchFavoriteList
									.get(postion);

							favoriteInfo.isSelection = true;

							FlipsideActivity.REQUEST_TYPE = FlipsideActivity.REQUEST_TYPE_SEARCHSTUDY;

							// A top-level favorite is searched by its name alone; one under a
							// group is sent as "level0!@name", for example a group "Dept" and a
							// name "Today" give "Dept!@Today".
							String name;
							if (favoriteInfo.level0 == null) {
								name = favoriteInfo.name;
							} else {
								name = favoriteInfo.level0 + "!@"
										+ favoriteInfo.name;
							}
							setSearchFavorites(name);

						} catch (Exception e) {
							e.getStackTrace();
						}

					}
				});

		// Long-press sharing is installed only outside my-folder mode and only when the server
		// enables SMS; in every other case the existing long-press listeners are left or cleared
		// as coded.
		PACSClientServerStoredInfo info = manager.getServerStoredInfo();

		if (info != null) {
			if (manager.getIsMyFolder() == false) {

				if (info.useSMS == true) {
					studyListView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									CorePACSManager manager = CorePACSManager
											.getInstance();
									StudyInfo studyInfo = searchStudyList
											.get(position);

									String accno = "";
									String serverURL = "";
									String type = "";
									String study_key = "";
									String isSms = "";

									// Each link value is encrypted with SMS_LINK_KEY. If any
									// encryption throws, the values not yet set keep their empty
									// default and the message is still built and shown.
									try {
										accno = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												studyInfo.accessno);
										serverURL = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												manager.getServerURL());
										type = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY, "study");
										study_key = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												studyInfo.study_key);
										isSms = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY, "1");
									} catch (Exception e) {

										e.printStackTrace();
									}

									Resources res = context.getResources();
									String str1 = res
											.getString(R.string.Refer_to_the_following_link);
									String str2 = res
											.getString(R.string.sent_by_TELREVIA_Mobile_Viewer);

									// The message is built from the localized intro line, "patient
									// name / patient id", the share link with the encrypted values
									// as query parameters, and the localized footer. It is handed
									// to the listener, which then shows dialog 10.
									smsURL = str1
											+ "\n\n"
											+ studyInfo.ptname
											+ " / "
											+ studyInfo.ptid
											+ "\n\n"
											+ "igxp://share.example?"
											+ "serverurl=" + serverURL
											+ "&accno=" + accno + "&type="
											+ type + "&study_key="
											+ study_key + "&issms=" + isSms
											+ "\n\n" + str2;
									if (listener != null) {
										listener.setSmsText(smsURL);
										listener
												.showDialog(10);
									}

									return true;
								}
							});
				} else {
					studyListView.setOnItemLongClickListener(null);
				}

				if (info.useSMS == false) {
					studyDetailListView.setOnItemLongClickListener(null);
				} else {
					studyDetailListView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// The patient fields come from the manager's current study,
									// which the study click handler set, while the series fields
									// come from the pressed row; the link therefore adds seriesuid
									// and series_key to the study parameters.
									CorePACSManager manager = CorePACSManager
											.getInstance();
									StudyInfo studyInfo = manager
											.getCurrentStudyInfo();
									SeriesInfo seriesInfo = searchSeriesList
											.get(position);
									String accno = "";
									String serverURL = "";
									String type = "";
									String study_key = "";
									String series_key = "";
									String series_uid = "";
									String isSms = "";

									try {
										accno = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												studyInfo.accessno);
										serverURL = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												manager.getServerURL());
										type = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY, "series");
										study_key = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												studyInfo.study_key);
										series_uid = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												seriesInfo.uid);
										series_key = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY,
												seriesInfo.series_key);
										isSms = SimpleCrypto.encrypt(
												mobilepacsviewer.SMS_LINK_KEY, "1");
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									try {
										Resources res = context.getResources();
										String str1 = res
												.getString(R.string.Refer_to_the_following_link);
										String str2 = res
												.getString(R.string.sent_by_TELREVIA_Mobile_Viewer);

										smsURL = str1
												+ "\n\n"
												+ studyInfo.ptname
												+ " / "
												+ studyInfo.ptid
												+ "\n\n"
												+ "igxp://share.example?"
												+ "serverurl=" + serverURL
												+ "&accno=" + accno + "&type="
												+ type + "&seriesuid="
												+ series_uid + "&study_key="
												+ study_key + "&series_key="
												+ series_key + "&issms="
												+ isSms + "\n\n" + str2;

										if (listener != null) {
											listener.setSmsText(smsURL);
											listener
													.showDialog(10);
										}

									} catch (Exception e) {
									}

									return true;
								}
							});
				}

			}
		}

		// Empties the series list at once, hides the report panel and marks the tapped row, then
		// loads series on a worker thread. Dialog 1 stays up until the posted runnable or the
		// finally block removes it.
		studyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final int postion = position;
				if (listener != null)
					listener.showDialog(1);

				SeriesListAdapter seriesAdapter = new SeriesListAdapter(
						fContext, null);
				studyDetailListView.setAdapter(seriesAdapter);
				studyDetailsReportView.setVisibility(View.GONE);

				FlipsideActivity.REQUEST_TYPE = FlipsideActivity.REQUEST_TYPE_SEARCHSERIES;

				studyLisyAdapter.setSelectItem(postion);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							final StudyInfo studyInfo = searchStudyList
									.get(postion);
							PACSClientSearchSeries series = new PACSClientSearchSeries();
							final PACSClientReport report = new PACSClientReport();
							final Boolean hasReport = studyInfo.hasreport;
							final String uid = studyInfo.uid;
							CorePACSManager manager = CorePACSManager
									.getInstance();
							// The manager gets the list, the index and the current study before
							// any loading, so the series click, delete and share handlers can read
							// the study while the series are still loading.
							manager.setStudyList(searchStudyList, postion);
							manager.setCurrentStudyInfo(studyInfo);

							// In my-folder mode, series come only from the local my-folder table;
							// an empty result becomes code 10000, whose error text is looked up
							// and passed to the listener.
							if (manager.getIsMyFolder() == true) {
								Cursor c = myFolder_DBSeries
										.selectSeriesByStudyUID(studyInfo.uid);
								searchSeriesList = myFolder_DBSeries
										.myFolderCursorToList(c);
								c.close();
								if (searchSeriesList.size() <= 0) {
									res = 10000;
									Bundle data = CorePACSManager.getInstance()
											.getErrorMessage(res);
									mErrorType = data.getString("Classification");
									mErrorMessage = data
											.getString("Description");

									if (listener != null) {
										listener.setErrorType(mErrorType);
										listener.setErrorMessge(mErrorMessage);
										listener.setSearchResult(res);
									}
								} else {
									res = 0;
								}

							} else {
								// Server mode reads the DbSeries cache by study uid first; on a
								// miss it asks the server, stores the results and reads them back,
								// so both paths build the list from database rows in the same way.
								DbSeries db = new DbSeries(fContext);

								db.writeOpen();
								Cursor c = db.selectSeriesByUID(uid);

								isDbSeriesDataSet = true;
								// A cache miss sets res to the server result; a cache hit sets res
								// to 0, so a cached study never reports a server error.
								if (c.getCount() == 0) {
									res = series.searchSeries(uid);
									if (res != 0) {
										Bundle data = CorePACSManager
												.getInstance().getErrorMessage(
														res);
										mErrorType = data
												.getString("Classification");
										mErrorMessage = data
												.getString("Description");

										if (listener != null) {
											listener.setErrorType(mErrorType);
											listener.setErrorMessge(mErrorMessage);
											listener.setSearchResult(res);
										}
									}
									isDbSeriesDataSet = false;
								} else {
									res = 0;
								}

								if (isDbSeriesDataSet == true) {
									searchSeriesList = new ArrayList<SeriesInfo>();
									while (c.moveToNext()) {
										SeriesInfo info = new SeriesInfo(c);
										searchSeriesList.add(info);
									}

								} else {
									SQLiteDatabase sqldb = db.getDb();

									// Every insert runs in one transaction: a row that returns -1
									// is only logged, while an SQLException skips
									// setTransactionSuccessful, so endTransaction rolls back every
									// insert of this batch.
									sqldb.beginTransaction();
									try {
										try {
											for (int i = 0; i < series.list
													.size(); i++) {
												if (db.insertSeries(
														series.list.get(i), uid) == -1) {
													Util.HLog("error",
															"SQLException 1");
												}
											}
											sqldb.setTransactionSuccessful();
										} catch (SQLException e) {

											Util.HLog("error", "SQLException");
										}
									} finally {
										sqldb.endTransaction();
									}

									c = db.selectSeriesByUID(uid);
									searchSeriesList = new ArrayList<SeriesInfo>();
									while (c.moveToNext()) {
										SeriesInfo info = new SeriesInfo(c);
										searchSeriesList.add(info);
									}

								}

								// The report is fetched only when the study says it has one;
								// otherwise report.list is passed on untouched, and the report
								// panel logic downstream works with that.
								if (hasReport) {
									report.searchReport(uid);
								}

								c.close();
								db.close();
							}

							// The UI step runs on the handler's thread: on a non-zero res it shows
							// dialog 2; otherwise it fills the series list and the report panel,
							// but only while a listener is set.
							mhandler.post(new Runnable() {
								public void run() {

									if (listener != null)
										listener.removeDialog(1);

									if (res != 0) {
										if (listener != null)
											listener.showDialog(2);
									} else {
										if (listener != null)
											reloadStudyDetailsList(
													searchSeriesList,
													report.list,
													hasReport, studyInfo);
									}
								}
							});

						} catch (Exception e) {
							// Any exception ends the worker quietly with no error dialog; the
							// finally block still posts a removal of dialog 1, so the dialog never
							// stays up.
							return;
						} finally {
							mhandler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.removeDialog(1);
								}
							});
						}
					}
				});
				thread.start();
			}
		});

		studyDetailListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						final int postion = position;
						CorePACSManager manager = CorePACSManager
								.getInstance();
						
						// The manager receives the tapped series before the images load, so code
						// that runs while loading already sees which series is current.
						manager.setSeriesIndex(postion);
						manager.setSeriesInfo(searchSeriesList.get(postion));

						if (listener != null) {
							listener.showDialog(1);
						}
						FlipsideActivity.REQUEST_TYPE = FlipsideActivity.REQUEST_TYPE_SEARCHIMAGE;
						try {

							Thread thread = new Thread(new Runnable() {
								public void run() {

									try {

										CorePACSManager manager = CorePACSManager
												.getInstance();
										boolean isMyFolder = manager
												.getIsMyFolder();
										SeriesInfo seriesInfo = searchSeriesList
												.get(postion);										

										// In my-folder mode, images come from the my-folder image
										// table; the 10000 error here depends on the size of the
										// series list, not on the image list just read.
										if (isMyFolder == true) {
											try {
												Cursor c = myFolder_DBImage
														.selectImageInfoSeriesUID(seriesInfo.uid);
												searchImageList = myFolder_DBImage
														.myFolderCursorToList(c);
												c.close();

												if (searchSeriesList.size() <= 0) {
													res = 10000;
													Bundle data = CorePACSManager
															.getInstance()
															.getErrorMessage(res);
													mErrorType = data.getString("Classification");
													mErrorMessage = data.getString("Description");

													if (listener != null) {
														listener.setErrorType(mErrorType);
														listener.setErrorMessge(mErrorMessage);
														listener.setSearchResult(res);
													}
												} else {
													res = 0;
												}

											} catch (Exception e) {
												e.getStackTrace();
											}
											
										} else {
											PACSClientSearchImage image = new PACSClientSearchImage();
											PACSClientGetInstanceCount getInsetCount = new PACSClientGetInstanceCount();
											
											long start = System.currentTimeMillis();
											getInsetCount.getInstanceCount(seriesInfo.series_key);
											long end = System.currentTimeMillis();	
											
											Util.HLog("info", "devuser uid : + "
													+ seriesInfo.uid+" insetCount : "+getInsetCount.insetCount + " end - start: "+(end - start));

											DbSearchImage db = new DbSearchImage(fContext);

											db.writeOpen();
											isDbImageDataSet = true;
											Cursor c = db
													.selectImageInfoSeriesUID(seriesInfo.uid);										
											// Same cache pattern as series, keyed by series uid in
											// DbSearchImage: a miss fetches from the server,
											// stores the rows in one transaction and reads them
											// back. Only the fetch path updates the manager's
											// series list and sets request type 2 on an error.
											if (c.getCount() == 0) {
										    res = image.searchImage(seriesInfo.uid);
											manager.setSeriesList(searchSeriesList, postion);
											if (res != 0) {
												Bundle data = CorePACSManager
														.getInstance()
														.getErrorMessage(res);
												mErrorType = data
														.getString("Classification");
												mErrorMessage = data
														.getString("Description");

												if (listener != null) {
													listener.setErrorType(mErrorType);
													listener.setErrorMessge(mErrorMessage);
													listener.setSearchResult(res);
													listener.setrequsetType(2);
												}
											}
									   	    isDbImageDataSet = false;
						
											} else {
												res = 0;
											}

											if (isDbImageDataSet == true) {
												searchImageList = new ArrayList<ImageInfo>();
												while (c.moveToNext()) {
													ImageInfo info = new ImageInfo(
															c);
													searchImageList.add(info);
												}

											} else {
												SQLiteDatabase sqldb = db
														.getDb();

												sqldb.beginTransaction();
												try {
													try {
														for (int i = 0; i < image
																.list
																.size(); i++) {
															if (db.insertImageInfo(
																	image.list
																			.get(i),
																	seriesInfo.uid) == -1) {
																Util.HLog(
																		"error",
																		"devuser SQLException 1");
															}
														}
														sqldb.setTransactionSuccessful();
													} catch (SQLException e) {

														Util.HLog(
																"error",
																"devuser SQLException");
													}
												} finally {
													sqldb.endTransaction();
												}
									            Util.HLog("error", "insert end");
												c = db.selectImageInfoSeriesUID(seriesInfo.uid);
												searchImageList = new ArrayList<ImageInfo>();
												while (c.moveToNext()) {
													ImageInfo info = new ImageInfo(
															c);
													searchImageList.add(info);
												}

											}

											c.close();
											db.close();
											

									    }

										// The manager receives the image list before the UI step;
										// on success the listener is asked for tab 2, which shows
										// the loaded images.
										manager.setImageList(searchImageList);
										mhandler.post(new Runnable() {
											public void run() {

												if (listener != null) {	
												
													if(listener!=null)
														listener.removeDialog(1);
												}

												if (res != 0) {
													if (listener != null)
														listener.showDialog(2);
												} else {	
													isNext = true;
												    if (listener != null)
														listener.selectedTabButtonChange(2);
												}
											}
										});

									} finally {

										mhandler.post(new Runnable() {
											public void run() {
												if (listener != null)
													listener.removeDialog(1);
											}
										});

									}
								}
							});
							thread.start();
						} catch (Exception e) {
							Util.HLog("error", "devuser detail Exception"+e);
							e.getStackTrace();
						}

					}
				});

		// Each search tab button stores its page index in lastSelectTabIndex, shows that flipper
		// page and paints its own tab as selected and the other two as unselected; changeWorkList
		// reads this index to restore the tab after my-folder mode.
		searchFilterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSelectTabIndex = 0;
				searchFilterLockLayout.setVisibility(View.GONE);
				switcher.setDisplayedChild(0);
				searchFilterButton
						.setBackgroundResource(R.drawable.tab_selected);
				searchFilterButton.setTextColor(Color.parseColor("#ffffff"));
				searchButton.setBackgroundResource(R.drawable.tab_unselected);
				searchButton.setTextColor(Color.parseColor("#ACB6C4"));
				searchFavorites.setBackgroundResource(R.drawable.tab_unselected);
				searchFavorites.setTextColor(Color.parseColor("#ACB6C4"));
			
			}
		});

		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CorePACSManager manager = CorePACSManager.getInstance();
				// Only the search-form tab shows the lock label, and only when the manager holds a
				// lock text; the filter and favorites tabs always hide it.
				if (manager.selectedSearchFilterLock != null) {
					searchFilterLockLayout.setVisibility(View.VISIBLE);
					searchFilterLockLayout
							.setText(manager.selectedSearchFilterLock);
				} else {
					searchFilterLockLayout.setVisibility(View.GONE);
				}

				lastSelectTabIndex = 2;
				switcher.setDisplayedChild(2);
				searchButton.setBackgroundResource(R.drawable.tab_selected);
				searchButton.setTextColor(Color.parseColor("#ffffff"));
				InputMethodManager im = (InputMethodManager) fContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(
						studyDetailsListViewLinearLayout.getWindowToken(), 0);
				searchFilterButton
						.setBackgroundResource(R.drawable.tab_unselected);
				searchFilterButton.setTextColor(Color.parseColor("#ACB6C4"));
				searchFavorites.setBackgroundResource(R.drawable.tab_unselected);
				searchFavorites.setTextColor(Color.parseColor("#ACB6C4"));
			}
		});

		searchFavorites.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lastSelectTabIndex = 1;
				searchFilterLockLayout.setVisibility(View.GONE);
				switcher.setDisplayedChild(1);
				searchFavorites.setBackgroundResource(R.drawable.tab_selected);
				searchFavorites.setTextColor(Color.parseColor("#ffffff"));
				InputMethodManager im = (InputMethodManager) fContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(
						studyDetailsListViewLinearLayout.getWindowToken(), 0);
				searchFilterButton
						.setBackgroundResource(R.drawable.tab_unselected);
				searchFilterButton.setTextColor(Color.parseColor("#ACB6C4"));
				searchButton.setBackgroundResource(R.drawable.tab_unselected);
				searchButton.setTextColor(Color.parseColor("#ACB6C4"));
			}
		});

		// Chooses the opening tab from the server flags: with neither filters nor favorites, only
		// the search tab shows; without filters, favorites opens; without favorites, filters opens
		// with the favorites tab hidden; with both, filters opens.
		PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();

		if (serverInfo != null) {

			if (serverInfo.useSearchFilter == false
					&& serverInfo.useFavorite == false) {
				lastSelectTabIndex = 2;
				switcher.setDisplayedChild(2);
				searchButton.setBackgroundResource(R.drawable.tab_selected);
				searchButton.setTextColor(Color.parseColor("#ffffff"));
				searchButton.setVisibility(View.VISIBLE);
				searchFilterButton.setVisibility(View.GONE);
				searchFavorites.setVisibility(View.GONE);
			} else {
				if (serverInfo.useSearchFilter == false) {
					lastSelectTabIndex = 1;
					switcher.setDisplayedChild(1);
					searchFavorites
							.setBackgroundResource(R.drawable.tab_selected);
					searchFavorites.setTextColor(Color.parseColor("#ffffff"));
					searchButton
							.setBackgroundResource(R.drawable.tab_unselected);
					searchButton.setTextColor(Color.parseColor("#ACB6C4"));
					searchButton.setVisibility(View.VISIBLE);
					searchFavorites.setVisibility(View.VISIBLE);
					searchFilterButton.setVisibility(View.GONE);
				} else if (serverInfo.useFavorite == false) {

					switcher.setDisplayedChild(0);
					lastSelectTabIndex = 0;
					searchFilterButton
							.setBackgroundResource(R.drawable.tab_selected);
					searchFilterButton
							.setTextColor(Color.parseColor("#ffffff"));

					searchButton
							.setBackgroundResource(R.drawable.tab_unselected);
					searchButton.setTextColor(Color.parseColor("#ACB6C4"));
					searchFavorites.setVisibility(View.GONE);

				} else {
					switcher.setDisplayedChild(0);
					lastSelectTabIndex = 0;
					searchFilterButton
							.setBackgroundResource(R.drawable.tab_selected);
					searchFilterButton
							.setTextColor(Color.parseColor("#ffffff"));
					searchButton
							.setBackgroundResource(R.drawable.tab_unselected);
					searchButton.setTextColor(Color.parseColor("#ACB6C4"));
					searchFavorites
							.setBackgroundResource(R.drawable.tab_unselected);
					searchFavorites.setTextColor(Color.parseColor("#ACB6C4"));
				}
			}
		}
	}

	/**
	 * Adds the left and right padding to the packed width MeasureSpec before passing it on; the
	 * sum lands in the size bits while the mode bits stay, so 10 px of padding on each side makes
	 * the measured width 20 px larger.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(this.getPaddingRight() + widthMeasureSpec
				+ this.getPaddingLeft(), heightMeasureSpec);
	}

	public void setServerName(String str) {
		mServerName = str;
		serverName.setText(mServerName);
	}

	public void setFlipsideActivityListener(FlipsideActivityListener listener) {
		this.listener = listener;
	}

	/**
	 * Redraws the study rows and rewrites the title count, for example "(12)"; a null list shows
	 * "(0)".
	 */
	public void reloadDataStudyList() {
		if (studyLisyAdapter != null)
			studyLisyAdapter.notifyDataSetChanged();
		if (searchStudyList != null) {
			studyListTitleTextView.setText(context
					.getString(R.string.StudyLists)
					+ "  "
					+ "("
					+ searchStudyList.size() + ")");
		} else {
			studyListTitleTextView.setText(context
					.getString(R.string.StudyLists) + "  " + "(0)");
		}

	}

	/**
	 * Called after in-place changes to series rows, such as flag resets or deletions, so the
	 * adapter redraws them.
	 */
	public void reloadDataSeriesList() {
		if (seriesListAdapter != null)
			seriesListAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs in server mode only. Each study's success count becomes the larger of its stored study
	 * count and the sum of its series counts in the my-folder tables: a stored 40 against series
	 * counts of 25 and 30 gives 55.
	 */
	private void updateStudySuccessCnt() {

		CorePACSManager manager = CorePACSManager.getInstance();
		if (manager.getIsMyFolder() == false) {
			for (int i = 0; i < searchStudyList.size(); i++) {
				StudyInfo studyInfo = searchStudyList.get(i);
				int studySuccessCnt = myFolder_DBStudy
						.getSuccessCnt(studyInfo.uid);

				int seriesCnt = 0;
				Cursor c = null;
				try {
					c = myFolder_DBSeries.selectSeriesByStudyUID(studyInfo.uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ArrayList<SeriesInfo> list = myFolder_DBSeries
						.myFolderCursorToList(c);

				for (int k = 0; k < list.size(); k++) {
					SeriesInfo seriesInfo = (SeriesInfo) list.get(k);
					seriesCnt += seriesInfo.successCnt;
				}

				if (c != null)
					c.close();

				int successCnt;
				if (studySuccessCnt <= seriesCnt) {
					successCnt = seriesCnt;
				} else {
					successCnt = studySuccessCnt;
				}
				studyInfo.successCnt = successCnt;
			}
		}
	}

	/**
	 * Copies each listed series' stored success count from the my-folder series table onto the
	 * row, in server mode only; a null series list throws to the caller, which catches it.
	 */
	private void updateSeriesSuccessCnt() throws Exception {

		CorePACSManager manager = CorePACSManager.getInstance();
		if (manager.getIsMyFolder() == false) {
			for (int i = 0; i < searchSeriesList.size(); i++) {
				SeriesInfo seriesInfo = searchSeriesList.get(i);
				seriesInfo.successCnt = myFolder_DBSeries
						.getSuccessCnt(seriesInfo.uid);
			}
		}
	}

	/**
	 * Clears the checked, downloading and cancel marks of every listed study and series, then
	 * marks again those that have a study or series downloader in the queue that has not stopped,
	 * copying that downloader's success count so rows show live progress after a reload.
	 */
	private void downloadSetting() {
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager
				.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager
				.getMyFolderDownloadQeueu();

		CorePACSManager manager = CorePACSManager.getInstance();

		if (manager.getIsMyFolder() == false) {
			if (searchStudyList != null) {
				for (int i = 0; i < searchStudyList.size(); i++) {
					StudyInfo info = searchStudyList.get(i);
					info.isDownLoading = false;
					info.isChecked = false;
					info.isCancel = true;

					// Only downloaders whose userData is a MyFolderDownloaderInfo mark the row; a
					// matching downloader with other userData leaves the row reset.
					for (int j = 0; j < downloadQueue.size(); j++) {
						PACSClientMyFolderDownloader dl = downloadQueue.get(j);
						if (dl != null
								&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Study
								&& dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED) {
							if (info.uid.equals(dl.studyInfo.uid) == true) {
								if (dl.userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
									PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) dl.userData;
									info.successCnt = downloaderInfo.successCnt;
									info.isDownLoading = true;
									info.isCancel = false;
									break;
								}
							}
						}
					}
				}
			}

			if (searchSeriesList != null) {
				for (int i = 0; i < searchSeriesList.size(); i++) {
					SeriesInfo info = searchSeriesList.get(i);
					info.isDownLoading = false;
					info.isChecked = false;
					info.isCancel = true;

					for (int j = 0; j < downloadQueue.size(); j++) {
						PACSClientMyFolderDownloader dl = downloadQueue.get(j);
						if (dl != null
								&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Series
								&& dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED) {
							// The null checks on the row uid and on the downloader's seriesInfo
							// guard the uid comparison.
							if (info != null && info.uid != null
									&& dl.seriesInfo != null) {
								if (info.uid.equals(dl.seriesInfo.uid) == true) {
									if (dl.userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
										PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) dl.userData;
										info.successCnt = downloaderInfo.successCnt;

										info.isDownLoading = true;
										info.isCancel = false;
										break;
									}
								}
							}
						}
					}

				}

			}

		}
	}

	/**
	 * An empty or null list installs an empty adapter at once. Otherwise a worker thread rebuilds
	 * the local cache from the list, reads it back as new StudyInfo objects, refreshes success
	 * counts and download marks, and posts the new adapter.
	 */
	public void reloadStudyList(ArrayList<StudyInfo> list) {

		CorePACSManager manager = CorePACSManager.getInstance();
		searchStudyList = list;

		if (searchStudyList == null || searchStudyList.size() == 0) {
			studyLisyAdapter = new StudyLisyAdapter(context, null);
			studyListView.setAdapter(studyLisyAdapter);
			studyListTitleTextView.setText(context
					.getString(R.string.StudyLists) + "  " + "(0)");

			studyLisyAdapter.setListview(this.studyListView);

		} else {

			// The manager's study list is cleared while the worker runs, and the fresh list is set
			// again in the posted runnable.
			manager.setStudyList(null);
			searchStudyThread = new Thread(new Runnable() {
				public void run() {

					DbStudy dbStudy = new DbStudy(context);

					dbStudy.writeOpen();
					// The study, series and image cache tables are all cleared, so series and
					// images cached by earlier study clicks are fetched again after a new search.
					dbStudy.deleteAllStudy();

					if (dbStudy != null) {

						DbSeries dbseries = new DbSeries(WorkListView.this
								.context);
						dbseries.writeOpen();
						dbseries.deleteAllSeries();
						dbseries.close();

						DbSearchImage dbImage = new DbSearchImage(
								WorkListView.this.context);
						dbImage.writeOpen();
						dbImage.deleteAll();
						dbImage.close();

						SQLiteDatabase sqldb = dbStudy.getDb();

						sqldb.beginTransaction();
						try {
							if (searchStudyList != null) {
								for (int i = 0; i < searchStudyList.size(); i++) {
									// An interrupt of the search thread returns from inside the
									// try block; finally then ends the transaction without
									// setTransactionSuccessful, so every insert made so far is
									// rolled back and no adapter is posted.
									if (searchStudyThread.isInterrupted()) {
										Util.HLog("error", "interrupt");
										return;
									}
									if (dbStudy.insertStudy(searchStudyList
											.get(i)) == -1) {
										Util.HLog("error", "SQLException 1");
									}
								}
							}
							sqldb.setTransactionSuccessful();
						} catch (SQLException e) {
							Util.HLog("error", "SQLException" + e);
							e.getStackTrace();
						} finally {
							sqldb.endTransaction();
						}
						// The list is rebuilt from the table, so the adapter gets database-backed
						// objects rather than the caller's list; a row that fails to convert is
						// skipped.
						studyCursor = dbStudy.selectAllStudy();
						searchStudyList = new ArrayList<StudyInfo>();
						while (studyCursor.moveToNext()) {
							try {
								StudyInfo info = new StudyInfo(studyCursor);
								searchStudyList.add(info);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

					// Both steps run on the worker before the post, and downloadSetting clears
					// every checkbox, so checks made before the reload do not carry over.
					updateStudySuccessCnt();
					downloadSetting();

					dbStudy.close();

					mhandler.post(new Runnable() {
						public void run() {
							
							// Locks on the view itself, the same monitor taken by the synchronized
							// download callbacks, while the adapter, the manager list and the
							// title are swapped together.
							synchronized (WorkListView.this){
								Util.HLog("info", "#### reloadStudylist ####");
								CorePACSManager manager = CorePACSManager.getInstance();
								studyLisyAdapter = new StudyLisyAdapter(context,
										searchStudyList);
								studyLisyAdapter.isDownLoadMode = isDownLoadMode;
								studyLisyAdapter.setListener(WorkListView.this);
								manager.setStudyList(searchStudyList);

								studyListView.setAdapter(studyLisyAdapter);

								if (searchStudyList != null) {
									studyListTitleTextView.setText(context
											.getString(R.string.StudyLists) + "  " + "("
											+ searchStudyList.size() + ")");
								} else {
									studyListTitleTextView.setText(context
											.getString(R.string.StudyLists) + "  " + "(0)");
								}
								studyLisyAdapter.setListview(studyListView);
							}
					 }
					});
				}
			});
			searchStudyThread.start();
		}

	}

	/**
	 * Fills the series list and decides whether the report panel shows. An empty or null list
	 * clears the manager's series list, index and current series; otherwise success counts and
	 * download marks are refreshed before the adapter is attached.
	 */
	public void reloadStudyDetailsList(final ArrayList<SeriesInfo> list,
			ArrayList<ReportInfo> reportList, boolean hasReport,
			StudyInfo studyInfo) {
		searchSeriesList = list;
		CorePACSManager manager = CorePACSManager.getInstance();
		if (list == null || list.size() == 0) {
			seriesListAdapter = new SeriesListAdapter(context, null);
			studyDetailListView.setAdapter(seriesListAdapter);
			studyDetailsReportView.setVisibility(View.GONE);
			manager.setSeriesList(null);
			manager.setSeriesIndex(0);
			manager.setSeriesInfo(null);

		} else {
			try {

				updateSeriesSuccessCnt();
				downloadSetting();

				seriesListAdapter = new SeriesListAdapter(context, list);
				seriesListAdapter.isDownLoadMode = isDownLoadMode;
				studyDetailListView.setAdapter(seriesListAdapter);
				seriesListAdapter
						.setSeriesListAdapterListener(WorkListView.this);
				manager.setSeriesList(list);
				seriesListAdapter.setListview(studyDetailListView);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				StudyInfo studyInfo1 = manager.getCurrentStudyInfo();
				final StudyInfo tempStudyInfo = studyInfo;

				// A null or empty reportList throws here, and the catch blocks at the end skip the
				// rest, so the report panel keeps the visibility it had.
				final ReportInfo info = reportList.get(0);
				CorePACSManager m = CorePACSManager.getInstance();	
				
				m.setCurrReport(info);
				m.setReportList(reportList);

				if (m.getServerStoredInfo() != null) {

					int display_reporticon_status = manager
							.getServerStoredInfo().display_ReportIcon_status;
					int exam_stat = studyInfo1.examstat;

					// The panel is decided only in "Normal" custom mode; in any other mode this
					// branch is skipped and the panel keeps its current visibility.
					if(CorePACSManager.CustomMode.equals("Normal")){
						// All five conditions must hold. The exam status comes from the manager's
						// current study, not from the studyInfo argument; for example, a threshold
						// of 200 with an exam status of 240 passes.
						if (hasReport == true
								&& manager.getServerStoredInfo().useReport == true
								&& info != null
								&& exam_stat >= display_reporticon_status
								&& manager.getIsMyFolder() == false) {
							studyDetailsReportView.setVisibility(View.VISIBLE);
							

							TextView creator = (TextView) findViewById(R.id.reportcreator);
							TextView time = (TextView) findViewById(R.id.reporttime);
							TextView text = (TextView) findViewById(R.id.conclusionText);
							TextView temp = (TextView) findViewById(R.id.temp);
							
									creator.setText(info.reportername);
									time.setText(info.createdttm);
									text.setText(info.conclusion);
									
									// The extra text line appears only when transcribedmessage is
									// non-empty, so an empty string hides it just as null does.
									if(	info.transcribedmessage != null && info.transcribedmessage.length() != 0 ) {
										temp.setVisibility(View.VISIBLE);
										temp.setText(info.transcribedmessage);
									} else {
										temp.setVisibility(View.GONE);
									}

							studyDetailsReportView
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {

											CorePACSManager manager = CorePACSManager
													.getInstance();
											PACSClientServerStoredInfo serverInfo = manager
													.getServerStoredInfo();

											// A report error shows dialog 2 but does not return,
											// so the PDF or popup logic below still runs after the
											// error is shown.
											if (info.errorCode != 0) {
												Bundle data = CorePACSManager
														.getInstance()
														.getErrorMessage(
																info.errorCode);
												mErrorType = data
														.getString("Classification");
												mErrorMessage = data
														.getString("Description");

												if (listener != null) {
													listener.setErrorType(mErrorType);
													listener.setErrorMessge(mErrorMessage);
													listener.setSearchResult(info.errorCode);

													listener.showDialog(2);
												}
											}

											// The PDF rules apply only when stored server info
											// exists and use_cpase_pdf is set; otherwise XML
											// reports give error -20702 and other types open the
											// popup.
											boolean isCapacs;

											if (serverInfo == null) {
												isCapacs = false;
											} else {
												isCapacs = serverInfo.use_cpase_pdf;
											}

											if (isCapacs) {

												// For an XML report under the PDF rules, an exam
												// status below 240 gives error -20700, hasreportpdf
												// equal to 1 downloads the PDF, and anything else
												// gives error -20701; non-XML reports open the
												// popup.
												if (info.reporttype
														.equalsIgnoreCase("text/xml") == true) {

													// 검사 상태가 낮을때.
													if (info.examstatus < 240) {
														Bundle data = CorePACSManager
																.getInstance()
																.getErrorMessage(
																		-20700);
														mErrorType = data
																.getString("Classification");
														mErrorMessage = data
																.getString("Description");

														if (listener != null) {
															listener.setErrorType(mErrorType);
															listener.setErrorMessge(mErrorMessage);
															listener.setSearchResult(-20700);

															listener.showDialog(2);
														}
													} else if (info.hasreportpdf == 1) { // pdf있고

														// Inside the anonymous listener, this refers to the
														// listener object, so the lock taken here belongs to
														// the listener and not to the view.
														synchronized (this) {
															// The flag allows only one PDF request at a time: it
															// stays set until onDownLoadFileCompleted reports a
															// failure or onPause clears it, and taps in between
															// are only logged.
															if (!isNeedRemoveDialog) {
																isNeedRemoveDialog = true;
																listener.showDialog(1);
																CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager
																		.getInstance();
																idManager
																		.downloadPDFFile(
																				manager.getCurrentStudyInfo().uid,
																						WorkListView.this,
																						null);												
															} else {
																Util.HLog("info", " reloadStudyDetailsList");
															}
														}
														
													} else {
														Bundle data = CorePACSManager
																.getInstance()
																.getErrorMessage(
																		-20701);
														mErrorType = data
																.getString("Classification");
														mErrorMessage = data
																.getString("Description");

														if (listener != null) {
															listener.setErrorType(mErrorType);
															listener.setErrorMessge(mErrorMessage);
															listener.setSearchResult(-20701);

															listener.showDialog(2);
														}
													}
												} else {
													popUpReportView(info,
															tempStudyInfo);
												}
											} else {

												// Without the PDF rules, an XML report cannot be
												// opened and shows error -20702, while other report
												// types open in the popup.
												if (info.reporttype
														.equalsIgnoreCase("text/xml") == true) {
													Bundle data = CorePACSManager
															.getInstance()
															.getErrorMessage(
																	-20702);
													mErrorType = data
															.getString("Classification");
													mErrorMessage = data
															.getString("Description");

													if (listener != null) {
														listener.setErrorType(mErrorType);
														listener.setErrorMessge(mErrorMessage);
														listener.setSearchResult(-20702);

														listener.showDialog(2);
													}
												} else {

													popUpReportView(info,
															tempStudyInfo);
												}
											}
										}
									});

						} else {
							studyDetailsReportView.setVisibility(View.GONE);

						}
					}
				} else {
					studyDetailsReportView.setVisibility(View.GONE);
				}

			} catch (NullPointerException e) {
				e.getStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.getStackTrace();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	/**
	 * Empties both lists and hides the report panel right away, before a new search result
	 * arrives; the manager's lists are left unchanged.
	 */
	public void clearList() {
		StudyLisyAdapter adapter = new StudyLisyAdapter(context, null);
		studyListView.setAdapter(adapter);
		SeriesListAdapter seriesAdapter = new SeriesListAdapter(context, null);
		studyDetailListView.setAdapter(seriesAdapter);

		studyDetailsReportView.setVisibility(View.GONE);

		studyListTitleTextView.setText(context.getString(R.string.StudyLists)
				+ "(0)");

	}

	/**
	 * Both scroll callbacks are required by AbsListView.OnScrollListener and do nothing here.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Queues every checked study, then every checked series of the current study, on the folder
	 * download manager. It skips items already queued, resets each row's progress to 0, and passes
	 * whether the item already exists in the my-folder tables along with the server and local
	 * instance counts.
	 */
	public void onDownloadBntClick() {
		CorePACSImageDownloadManager.getInstance();
		CorePACSManager manaer = CorePACSManager.getInstance();

		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager
				.getInstance();

		// Returns at once in my-folder mode, where downloading does not apply, or when no study
		// list has been loaded yet.
		if (manaer.getIsMyFolder() || searchStudyList == null) {
			return;
		}

		ArrayList<PACSClientMyFolderDownloader> singlebgQueue = myFolderManager
				.getMyFolderDownloadQeueu();

		if (singlebgQueue == null) {
			return;
		}

		for (int i = 0; i < searchStudyList.size(); i++) {
			StudyInfo studyInfo = searchStudyList.get(i);
			if (studyInfo.isChecked) { // 셀렉된 스터디 다 등록!
				studyInfo.isDownLoading = true;
				studyInfo.isCancel = false;
				studyInfo.successCnt = 0;
				boolean hasStudy = myFolder_DBStudy.hasStudy(studyInfo.uid);

				boolean isAdd = false;
				for (int j = 0; j < singlebgQueue.size(); j++) {
					PACSClientMyFolderDownloader mdl = singlebgQueue.get(j);
					// A study counts as already queued when any study-type downloader in the queue
					// has the same uid, whatever its state, so tapping twice does not add it
					// twice.
					if (mdl.infoType == PACSClientMyFolderDownloader.InfoType_Study && mdl.studyInfo.uid.equals(studyInfo.uid)) {
						isAdd = true;
						break;
					}
				}
				if (!isAdd) {
					myFolderManager.myFolderDownload(
							PACSClientMyFolderDownloader.InfoType_Study,
							studyInfo, null, studyInfo, i, hasStudy,
							studyInfo.instcnt,
							myFolder_DBStudy.getInstCnt(studyInfo.uid));

				}

			}
		}

		// 하위 시리즈도 등록
		if (searchSeriesList != null) {
			for (int i = 0; i < searchSeriesList.size(); i++) {
				SeriesInfo seriesInfo = searchSeriesList.get(i);

				if (seriesInfo.isChecked) {
					seriesInfo.isDownLoading = true;
					seriesInfo.isCancel = false;
					seriesInfo.successCnt = 0;

					// DB 존재여부 확인
					boolean hasSeries = myFolder_DBSeries
							.hasSeries(seriesInfo.uid);

					boolean isAdd = false;
					for (int j = 0; j < singlebgQueue.size(); j++) {
						PACSClientMyFolderDownloader mdl = singlebgQueue.get(j);
						if (mdl.infoType == PACSClientMyFolderDownloader.InfoType_Series && mdl.seriesInfo.uid.equals(seriesInfo.uid)) {
							isAdd = true;
							break;
						}
					}
					if (!isAdd) {
						myFolderManager
								.myFolderDownload(
										PACSClientMyFolderDownloader.InfoType_Series,
										manaer.getCurrentStudyInfo(),
										seriesInfo,
										seriesInfo,
										i,
										hasSeries,
										seriesInfo.instcnt,
										myFolder_DBSeries
												.getInstCnt(seriesInfo.uid));
					}
				}

			}
		}

		// Download mode ends and the mode button is disabled only when the queue is non-empty,
		// even if every item in it was queued earlier.
		ArrayList<PACSClientMyFolderDownloader> singleQueue = myFolderManager
				.getMyFolderDownloadQeueu();

		if (singleQueue.size() > 0) {
			setDownloadMode(false);
			myFolderButtonLinearLayout.setVisibility(View.GONE);
			downloadModeBtn.setEnabled(false);
		}

		reloadDataStudyList();
		reloadDataSeriesList();

		// Re-arms the one-shot storage warning so didStorageWarning can show its toast again
		// during this batch.
		myFolderManager.isShowPopup = true;
	}

	/**
	 * Runs a filter search off the UI thread. With a listener set, the lists are cleared and
	 * dialog 1 is shown first; a result of 0 passes the study list to reloadStudyList, and any
	 * other result shows dialog 2 with the looked-up error.
	 */
	public void setSearchfilter(final String searchFilterName) {

		if (listener != null) {
			clearList();
			listener.showDialog(1);
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					PACSClientSearchStudy study = new PACSClientSearchStudy();
					res = study.searchFilterStudy(searchFilterName);

					if (res != 0) {
						Bundle data = CorePACSManager.getInstance()
								.getErrorMessage(res);
						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");

						if (listener != null) {
							listener.setErrorType(mErrorType);
							listener.setErrorMessge(mErrorMessage);
							listener.setSearchResult(res);
						}
					}

					// Without a listener, no result is posted at all; only the finally block's
					// dialog removal is posted.
					if (listener != null) {
						mhandler.post(new Runnable() {
							public void run() {

								if (listener != null)
									listener.removeDialog(1);

								if (res != 0) {
									if (listener != null)
										listener.showDialog(2);
								} else {
									if (listener != null) {
										reloadStudyList(study.getStudyList());
									}
								}
							}
						});
					}
				} finally {
					// Posts the dialog removal again even after success, so the dialog also goes
					// away when the search throws.
					mhandler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.removeDialog(1);
						}
					});

				}
			}
		});
		thread.start();

	}

	/**
	 * Same flow as setSearchfilter but calls searchFavortieStudy with the favorite name; here the
	 * result is always posted, and the runnable checks for a listener.
	 */
	public void setSearchFavorites(final String searchFavoriteName) {

		if (listener != null) {
			clearList();
			listener.showDialog(1);
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {

					PACSClientSearchStudy study = new PACSClientSearchStudy();
					res = study.searchFavortieStudy(searchFavoriteName);

					if (res != 0) {
						Bundle data = CorePACSManager.getInstance()
								.getErrorMessage(res);
						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");

						if (listener != null) {
							listener.setErrorType(mErrorType);
							listener.setErrorMessge(mErrorMessage);
							listener.setSearchResult(res);
						}
					}

					mhandler.post(new Runnable() {

						public void run() {
							if (listener != null) {
								listener.removeDialog(1);

								if (res != 0) {
									listener.showDialog(2);
								} else {
									reloadStudyList(study.getStudyList());
								}
							}
						}
					});

				} finally {
					mhandler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.removeDialog(1);
						}
					});
				}
			}
		});
		thread.start();

	}

	/**
	 * Shows the study-date choices in a popup twice the intrinsic size of the action sheet
	 * drawable, placed to the right of the anchor. Its top is the anchor's vertical center minus a
	 * quarter of the popup height: anchor top 100, anchor height 40 and popup height 400 give y =
	 * 100 + 20 - 100 = 20.
	 */
	public void showStudyDatePopUp(final View v) {
		View popupView = mInflater.inflate(R.layout.popup, null);
		ListView list = (ListView) popupView.findViewById(R.id.list);

		String[] titles = getResources().getStringArray(
				R.array.study_date);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, titles);

		list.setAdapter(adapter);
		Drawable drawable = getResources().getDrawable(R.drawable.action_sheet);

		int width = drawable.getIntrinsicWidth() * 2;
		int height = drawable.getIntrinsicHeight() * 2;

		final PopupWindow popup = new PopupWindow(v.getContext());
		// Dismisses the popup and consumes the event when the touch lands outside it; other
		// touches pass on.
		popup.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

		// The empty BitmapDrawable gives the popup a background, which PopupWindow needs on some
		// platform levels before outside touches reach the interceptor.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setContentView(popupView);
		popup.setWidth(width);
		popup.setHeight(height);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		// Screen position comes from summing offsets up the view tree, because v.getLeft and
		// v.getTop are relative to the direct parent only.
		float x = getRelativeLeft(v) + v.getWidth();
		float y = getRelativeTop(v) + v.getHeight() / 2 - height / 4;

		popup.showAtLocation(v, Gravity.NO_GRAVITY, (int) x, (int) y);

	}

	/**
	 * Same placement as the date popup, but 2.3 times the drawable width and its plain height,
	 * centered on the anchor: y = top + anchorHeight/2 - height/2.
	 */
	public void pickerPopUp(final View v) {
		View popupView = mInflater.inflate(R.layout.datepicker_popup, null);
		Drawable drawable = getResources().getDrawable(R.drawable.action_sheet);

		int width = (int) (drawable.getIntrinsicWidth() * 2.3);
		int height = drawable.getIntrinsicHeight();

		final PopupWindow popup = new PopupWindow(v.getContext());
		popup.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setContentView(popupView);
		popup.setWidth(width);
		popup.setHeight(height);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		float x = getRelativeLeft(v) + v.getWidth();

		float y = getRelativeTop(v) + v.getHeight() / 2 - height / 2;

		popup.showAtLocation(v, Gravity.NO_GRAVITY, (int) x, (int) y);

	}

	/**
	 * Lists a filter's sub-items next to the tapped row; choosing one starts a filter search for
	 * that sub-item.
	 */
	@Override
	public void showSearchFilterLevel2PopUp(final View v,
			final SearchFilterInfo info) {
		View popupView = mInflater.inflate(R.layout.popup, null);
		ListView list = (ListView) popupView.findViewById(R.id.list);

		SearchFilterLevel2Adapter adapter = new SearchFilterLevel2Adapter(
				context, info);

		list.setAdapter(adapter);
		Drawable drawable = getResources()
				.getDrawable(R.drawable.action2_sheet);

		int width = (int) (drawable.getIntrinsicWidth() * 2.2);
		int height = drawable.getIntrinsicHeight();

		final PopupWindow popup = new PopupWindow(v.getContext());
		popup.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {


            	if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
            		popup.dismiss();
            		return true;

            	}
            	return false;
            }
        });

		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setContentView(popupView);
		popup.setWidth(width);
		// The popup height wraps its list, while y is still centered using the drawable's height,
		// so a taller list extends below that center.
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		float x = getRelativeLeft(v) + v.getWidth();
		float y = getRelativeTop(v) + v.getHeight() / 2 - height / 2;

		popup.showAtLocation(v, Gravity.NO_GRAVITY, (int) x, (int) y);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				
				String filterName;

				CorePACSManager manager = CorePACSManager
						.getInstance();
				
				// The sub-item search name is "name!@sub" and the lock text is "name > sub": a
				// filter "CT" with the sub-item "Chest" gives "CT!@Chest" and "CT > Chest".
				filterName = info.name+"!@"+info.subItems.get(position);

				if (info.search_filter_level2_lock == true) {
					manager.selectedSearchFilterLock = String.format(
							"%s > %s", info.name,
							info.subItems.get(position));
				} else {
					manager.selectedSearchFilterLock = manager.deflaultSearchFilterLock;
				}
				
				setSearchfilter(filterName);
			}
		});
		
	}

	@Override
	public void showSearchFavoritesLevel2PopUp(final View v,
			final FavoriteInfo info) {
		View popupView = mInflater.inflate(R.layout.popup, null);
		ListView list = (ListView) popupView.findViewById(R.id.list);

		SearchFilterLevel2Adapter adapter = new SearchFilterLevel2Adapter(
				context, info);

		list.setAdapter(adapter);
		Drawable drawable = getResources()
				.getDrawable(R.drawable.action2_sheet);

		int width = (int) (drawable.getIntrinsicWidth() * 2.2);
		int height = drawable.getIntrinsicHeight();

		final PopupWindow popup = new PopupWindow(v.getContext());
		popup.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {


            	if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
            		popup.dismiss();
            		return true;

            	}
            	return false;
            }
        });

		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setContentView(popupView);
		popup.setWidth(width);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		float x = getRelativeLeft(v) + v.getWidth();
		float y = getRelativeTop(v) + v.getHeight() / 2 - height / 2;

		popup.showAtLocation(v, Gravity.NO_GRAVITY, (int) x, (int) y);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				String filterName;
				// Favorites join three parts, "level0!@name!@sub", for example "Dept!@Today!@CT".
				filterName = info.level0+"!@"+info.name+"!@"+info.subItems.get(position);
				
				setSearchFavorites(filterName);
			}
		});
	}

	/**
	 * Adds each ancestor's left offset until reaching the view whose parent is the root view: a
	 * view at 10 inside a parent at 50 directly under the root gives 60.
	 */
	private int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft()
					+ getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Same walk as getRelativeLeft for top offsets: a view at 8 inside a parent at 100 under the
	 * root gives 108.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Public, but setDownloadMode is what keeps both adapters and the button bar in step with it.
	 */
	public boolean isDownLoadMode = false;

	/**
	 * Does nothing when the mode is unchanged; otherwise it shows or hides the download button
	 * bar, copies the flag into both adapters and redraws both lists.
	 */
	public void setDownloadMode(boolean isDownloadMode) {
		if (this.isDownLoadMode != isDownloadMode) {
			if (isDownloadMode == true) {

				this.isDownLoadMode = true;

				myFolderButtonLinearLayout.setVisibility(View.VISIBLE);

			} else {
				this.isDownLoadMode = false;
				myFolderButtonLinearLayout.setVisibility(View.GONE);
			}

			if (studyLisyAdapter != null) {
				studyLisyAdapter.isDownLoadMode = this.isDownLoadMode;
			}

			if (seriesListAdapter != null) {
				seriesListAdapter.isDownLoadMode = this.isDownLoadMode;
			}
			reloadDataStudyList();
			reloadDataSeriesList();
		}
	}

	/**
	 * Remembers the search tab in server mode so changeWorkList can restore it after my-folder
	 * mode, which always shows page 2.
	 */
	public int lastSelectTabIndex = 0;

	/**
	 * Switches the screen between server mode and my-folder mode: it swaps title bars, backgrounds
	 * and the download and delete buttons, stores and loads the search form state, ends download
	 * mode, and reloads both lists from the source for that mode.
	 */
	public void changeWorkList(boolean isMyfolder) {

		CorePACSManager manager = CorePACSManager.getInstance();
		boolean hasReport;
		if (isMyfolder) {
			titlebarLinearLayout.setVisibility(View.GONE);
			myFolderTitlebarLinearLayout.setVisibility(View.VISIBLE);

			searchScreenLinearLayout.setBackgroundResource(R.drawable.my_search_bg_b);
			searchViewLinearLayout.setMyFolder(isMyfolder);
			
			// My-folder mode always shows the search-form page, and the filter and favorites tab
			// buttons are hidden with the button bar.
			switcher.setDisplayedChild(2);

			searchViewLinearLayout.Save(!isMyfolder);

			searchViewLinearLayout.load(isMyfolder);

			searchScreenButtonLinearLayout.setVisibility(View.GONE);
			myFolderButtonLinearLayout.setVisibility(View.GONE);

			downloadBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);

			setDownloadMode(false);

			// The first entry reads the study list from the my-folder table; later entries reuse
			// the manager's stored my-folder lists.
			if (!isInit) {
				Cursor c = myFolder_DBStudy.selectAllStudy();
				ArrayList<StudyInfo> list = myFolder_DBStudy
						.myFolderCursorToList(c);
				reloadStudyList(list);
				c.close();
				isInit = true;
			} else {
				reloadStudyList(manager.myFolderStudyList);
			}

			reloadStudyDetailsList(manager.myFolderSeriesList, null, false,
					null);
		} else {
			
			titlebarLinearLayout.setVisibility(View.VISIBLE);

			myFolderTitlebarLinearLayout.setVisibility(View.GONE);

			
			
			searchScreenLinearLayout.setBackgroundResource(R.drawable.search_bg_b);
			
			
			searchViewLinearLayout.setMyFolder(isMyfolder);
			
			// Returns to the tab the user last chose in server mode, which the tab buttons and
			// init set.
			switcher.setDisplayedChild(lastSelectTabIndex);

			searchViewLinearLayout.Save(!isMyfolder);

			searchViewLinearLayout.load(isMyfolder);

			searchScreenButtonLinearLayout.setVisibility(View.VISIBLE);
			myFolderButtonLinearLayout.setVisibility(View.GONE);

			downloadBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);

			// With no stored server study, the report flag is false; the series and report come
			// back from the manager's server copies.
			hasReport = manager.serverStudyInfo == null ? false : manager.serverStudyInfo.hasreport;

			setDownloadMode(false);

			reloadStudyList(manager.serverStudyList);
			reloadStudyDetailsList(manager.serverSeriesList,
					manager.reportList, hasReport, manager.serverStudyInfo);
		}

	}

	/**
	 * Progress callback for one item. It finds the list row of the reporting item, copies the
	 * downloader's success count onto its info and, in server mode, redraws that row's progress
	 * bar and "done / total" text if the row is on screen.
	 */
	@Override
	public synchronized void myFolderManagerDownloadCompleted(
			PACSClientMyFolderDownloader downloader, int infoType, String uid,
			int index, Object userData) {
		
		if(downloader==null){
			return;
		}
		
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager
				.getInstance();

		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();

		int downloadIndex = -1;
		boolean endFlag = false;

		// For a study, the match is made by uid against the reporting downloader's study; the
		// inner queue loop requires only that the queue hold some non-null study downloader.
		if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study) { // 스터디 다운로드
			for (int i = 0; i < searchStudyList.size(); i++) {
				StudyInfo info = searchStudyList.get(i);

				for (int j = 0; j < myFolderManager
						.getMyFolderDownloadQeueu().size(); j++) {
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);
					
					if (dl != null
							&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Study) {
						
						
						// The row whose uid equals the reporting downloader's study uid is matched.
						// That download's success count is copied onto the downloader's own
						// StudyInfo, which is the object the row later reads when progress is
						// drawn.
						if ((info.uid.equals(downloader.studyInfo.uid)) == true) {
							downloadIndex = i;
							endFlag = true;
							PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) userData;
							downloader.studyInfo.isDownLoading = true;
							downloader.studyInfo.successCnt = downloaderInfo.successCnt;
							break;
						}
					}
				}

				if (endFlag) {
					break;
				}
			}

			// The redraw divides in float, so 30 of 120 instances sets the bar to 0.25 with the
			// text "30 / 120"; an instance count of 0 gives NaN or Infinity instead of throwing.
			if (downloadIndex >= 0 && userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
				CorePACSManager manager = CorePACSManager.getInstance();
				if (manager.getIsMyFolder() == false) {
					final StudyInfo studyInfo = searchStudyList.get(downloadIndex);
					final int f = downloadIndex;
					mhandler.post(new Runnable() {
						public void run() {
							int first = studyListView.getFirstVisiblePosition();
							studyListView.getLastVisiblePosition();
							View vv1;
							// Children are indexed from the first visible row, so row f is child f
							// - first; a row off screen gives null and is skipped, and it is
							// redrawn from its info when it scrolls back.
							vv1 = studyListView.getChildAt(f - first);
							if (vv1 != null) {
								StudyLisyAdapter.ViewHolder vh1;
								vh1 = (StudyLisyAdapter.ViewHolder) vv1.getTag();// 차일드 가져옴. 대충! ,,Tag통해서
								vh1.progressView.setPosition((float) studyInfo.successCnt
										/ (float) studyInfo.instcnt);
								vh1.downCnt.setText(String.format("%d / %d",
										studyInfo.successCnt, studyInfo.instcnt));
							}
						}
					});
				}
			}
		} else if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series) { // 시리즈
			// Returns at once when no series list is loaded.
			if (searchSeriesList == null) {
				return;
			}
			for (int i = 0; i < searchSeriesList.size(); i++) {
				SeriesInfo info = searchSeriesList.get(i);
				
					for (int j = 0; j < myFolderManager
							.getMyFolderDownloadQeueu().size(); j++) {
						PACSClientMyFolderDownloader dl = downloadQueue.get(j);
						if (dl != null && dl.infoType == PACSClientMyFolderDownloader.InfoType_Series) {
							// The row whose uid equals the reporting downloader's series uid is
							// matched.
							if (dl == downloader && (info.uid.equals(dl.seriesInfo.uid)) == true) {
								PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) userData;
								downloadIndex = i;
								endFlag = true;

								dl.seriesInfo.isDownLoading = true;
								dl.seriesInfo.successCnt = downloaderInfo.successCnt;
								break;
							}
						}
					}
				

				if (endFlag) {
					break;
				}
			}

			// For a series, only the exact reporting downloader object with the same series uid
			// matches, so another queued download of the same series does not move this row.
			if (downloadIndex >= 0 && userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
				CorePACSManager manager = CorePACSManager.getInstance();
				if (manager.getIsMyFolder() == false) {
					final SeriesInfo seriseInfo = searchSeriesList
							.get(downloadIndex);
					final int f = downloadIndex;
					mhandler.post(new Runnable() {
						public synchronized void run() {

							int first = studyDetailListView
									.getFirstVisiblePosition();
							studyDetailListView
									.getLastVisiblePosition();
							View vv1;
							vv1 = studyDetailListView.getChildAt(f
									- first);
							// view가 없는경우 있음.
							if (vv1 != null) {
								SeriesListAdapter.ViewHolder vh1;
								vh1 = (SeriesListAdapter.ViewHolder) vv1
										.getTag();// 차일드 가져옴. 대충! ,,Tag통해서
								vh1.progressView
										.setPosition((float) seriseInfo.successCnt
												/ (float) seriseInfo.instcnt);
								vh1.downCnt.setText(String.format("%d / %d",
										seriseInfo.successCnt,
										seriseInfo.instcnt));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Download errors are ignored here; rows keep their current marks until an end or cancel
	 * callback changes them.
	 */
	public void myFolderManagerDownloadErrorr(
			PACSClientMyFolderDownloader downloader, int infoType, String uid,
			int index, Object userData) {

	}

	/**
	 * Final callback for one item. It finds the row of the finished study or series, stores the
	 * final success count, clears the downloading and checked marks, sets isCancel, and redraws a
	 * visible row with its cancel button hidden.
	 */
	public synchronized void myFolderManagerDownloadEnded(
			PACSClientMyFolderDownloader downloader, int infoType, String uid,
			int index, Object userData) {
		
		if(downloader==null){
			return;
		}
		
		
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager
				.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager
				.getMyFolderDownloadQeueu();
		int downloadIndex = -1;
		boolean endFlag = false;
		if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study) {
			for (int i = 0; i < searchStudyList.size(); i++) {
				StudyInfo info = searchStudyList.get(i);
				for (int j = 0; j < myFolderManager.getMyFolderDownloadQeueu()
						.size(); j++) {
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);
					if (dl != null
							&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Study) {
						if ((info.uid.equals(downloader.studyInfo.uid)) == true) {
							downloadIndex = i;
							endFlag = true;
							break;
						}
					}
				}

				if (endFlag) {
					break;
				}
			}

			// Only a MyFolderDownloaderInfo in userData updates the row; other userData leaves the
			// row as it was.
			if (downloadIndex >= 0
					&& userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
				PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) userData;
				StudyInfo info = searchStudyList.get(downloadIndex);
				info.successCnt = downloaderInfo.successCnt;
				info.isDownLoading = false;
				info.isCancel = true;
				info.isChecked = false;
				final int f = downloadIndex;
				mhandler.post(new Runnable() {
					public synchronized void run() {

						int first = studyListView.getFirstVisiblePosition();
						studyListView.getLastVisiblePosition();
						View vv;
						vv = studyListView.getChildAt(f - first);
						if (vv != null) {
							StudyLisyAdapter.ViewHolder vh;
							vh = (StudyLisyAdapter.ViewHolder) vv.getTag();// 차일드 가져옴. 대충! ,,Tag통해서
							vh.cancelBtn.setVisibility(View.INVISIBLE);
							// Binding the row again through getView with the existing view
							// refreshes just that row in place, without notifyDataSetChanged.
							studyLisyAdapter.getView(f, vv, studyListView);
						}

					}
				});
			}
		}
		// Unlike the study branch, this series branch does not check the series list for null
		// before looping over it.
		if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series) {
			for (int i = 0; i < searchSeriesList.size(); i++) {
				SeriesInfo info = searchSeriesList.get(i);
				for (int j = 0; j < myFolderManager.getMyFolderDownloadQeueu()
						.size(); j++) {
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);
					if (dl != null
							&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Series) {
						if (dl == downloader && (info.uid.equals(dl.seriesInfo.uid)) == true) {
							downloadIndex = i;
							endFlag = true;
							break;
						}
					}
				}

				if (endFlag) {
					break;
				}
			}

			if (downloadIndex >= 0
					&& userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
				PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) userData;
				SeriesInfo info = searchSeriesList.get(downloadIndex);
				info.successCnt = downloaderInfo.successCnt;
				info.isDownLoading = false;
				info.isCancel = true;
				info.isChecked = false;
				final int f = downloadIndex;

				mhandler.post(new Runnable() {
					public synchronized void run() {
						int first = studyDetailListView
								.getFirstVisiblePosition();
						studyDetailListView.getLastVisiblePosition();
						View vv;
						vv = studyDetailListView.getChildAt(f - first);
						if (vv != null) {
							SeriesListAdapter.ViewHolder vh;
							vh = (SeriesListAdapter.ViewHolder) vv.getTag();
							vh.cancelBtn.setVisibility(View.INVISIBLE);
							seriesListAdapter.getView(f, vv, studyDetailListView);
						}
					}
				});

			}
		}
	}

	/**
	 * After a downloader leaves the queue, an empty queue ends download mode and enables the
	 * download button again.
	 */
	@Override
	public void didRemoveMyFolderManagerDownloader(
			PACSClientMyFolderDownloader downloader, int infoType, String uid,
			int index, Object userData) {
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager
				.getInstance();
		int conut = myFolderManager.getMyFolderDownloadQeueu().size();
		if (conut <= 0) {
			setDownloadMode(false);
			downloadBtn.setEnabled(true);
		}
	}

	/**
	 * Clears the downloading and checked marks of every study and series row, sets isCancel,
	 * redraws both lists, ends download mode and enables the mode button again.
	 */
	@Override
	public void myFolderManagerDownloadCancelAll() {
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager
				.getInstance();
		myfolderManager.getMyFolderDownloadQeueu();

		if (searchStudyList != null) {
			for (int i = 0; i < searchStudyList.size(); i++) {
				StudyInfo info = searchStudyList.get(i);
				info.isCancel = true;
				info.isChecked = false;
				info.isDownLoading = false;
			}

			reloadDataStudyList();

		}

		if (searchSeriesList != null) {
			for (int i = 0; i < searchSeriesList.size(); i++) {
				SeriesInfo info = searchSeriesList.get(i);
				info.isCancel = true;
				info.isChecked = false;
				info.isDownLoading = false;
			}

			reloadDataSeriesList();
		}

		setDownloadMode(false);

		downloadModeBtn.setEnabled(true);
	}

	/**
	 * Runs after the whole queue finishes: ends download mode, enables the mode button again and
	 * redraws both lists so the final counts show.
	 */
	@Override
	public void myFolderManagerDownloadAllEnded() {
		setDownloadMode(false);

		downloadModeBtn.setEnabled(true);

		reloadDataStudyList();
		reloadDataSeriesList();

	}

	/**
	 * Sent as an item nears its end: marks the matching row as canceled and hides its cancel
	 * button if the row is on screen; the count and download marks wait for
	 * myFolderManagerDownloadEnded.
	 */
	@Override
	public void myFolderManagerDownloadWillEnded(
			final PACSClientMyFolderDownloader downloader, int infoType, String uid,
			int index, Object userData) {
		
		if(downloader==null){
			return;
		}
		
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();

		int downloadIndex = -1;
		boolean endFlag = false;
		Util.HLog("info", "devuser myFolderManagerDownloadWillEnded 1111");
		if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study) {
			for (int i = 0; i < searchStudyList.size(); i++) {
				StudyInfo info = searchStudyList.get(i);

				for (int j = 0; j < myFolderManager
						.getMyFolderDownloadQeueu().size(); j++) {
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);
					if (dl != null
							&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Study) {
						if (dl == downloader && (info.uid.equals(dl.studyInfo.uid)) == true) {
							downloadIndex = i;
							endFlag = true;
							break;
						}
					}
				}

				if (endFlag) {
					break;
				}
			}

			// In both branches, the match needs the same downloader object and the same uid.
			if (downloadIndex >= 0) {
				final StudyInfo info = searchStudyList.get(downloadIndex);
				info.isCancel = true;
				final int f = downloadIndex;
				mhandler.post(new Runnable() {
					public void run() {

						int first = studyListView.getFirstVisiblePosition();
						studyListView.getLastVisiblePosition();
						View vv = studyListView.getChildAt(f - first);

						if (vv != null) {

							downloader.getStateCodes();

							StudyLisyAdapter.ViewHolder vh = (StudyLisyAdapter.ViewHolder) vv
									.getTag();// 차일드 가져옴. 대충! ,,Tag통해서
							vh.cancelBtn.setVisibility(View.INVISIBLE);

						}

					}
				});
			}
		}
		if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series
				&& searchSeriesList != null) {
			for (int i = 0; i < searchSeriesList.size(); i++) {
				SeriesInfo info = searchSeriesList.get(i);

				for (int j = 0; j < myFolderManager
						.getMyFolderDownloadQeueu().size(); j++) {
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);
					if (dl != null
							&& dl.infoType == PACSClientMyFolderDownloader.InfoType_Series) {
						if (dl == downloader && (info.uid.equals(dl.seriesInfo.uid)) == true) {
							downloadIndex = i;
							endFlag = true;
							break;
						}
					}
				}

				if (endFlag) {
					break;
				}
			}

			if (downloadIndex >= 0) {
				SeriesInfo info = searchSeriesList.get(downloadIndex);
				info.isCancel = true;
				final int f = downloadIndex;

				mhandler.post(new Runnable() {
					public void run() {
						int first = studyDetailListView
								.getFirstVisiblePosition();
						studyDetailListView.getLastVisiblePosition();
						View vv = studyDetailListView.getChildAt(f - first);

						if (vv != null) {
							downloader.getStateCodes();

							SeriesListAdapter.ViewHolder vh = (SeriesListAdapter.ViewHolder) vv
									.getTag();// 차일드 가져옴. 대충! ,,Tag통해서
							vh.cancelBtn.setVisibility(View.INVISIBLE);

						}

					}
				});
			}
		}

	}

	/**
	 * Shows the storage toast at most once per download batch: it clears isShowPopup, which
	 * onDownloadBntClick sets again.
	 */
	@Override
	public void didStorageWarning() {
		mhandler.post(new Runnable() {
			public void run() {
				PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager
						.getInstance();
				if (manager.isShowPopup == true) {
					Toast.makeText(
							context,
							context.getString(R.string.DrivesWarning),
							Toast.LENGTH_SHORT).show();
					manager.isShowPopup = false;
				}
			}
		});

	}

	/**
	 * Posted because this callback may arrive off the view's thread; dialog 301 opens only while a
	 * listener is set.
	 */
	@Override
	public void didStorageFull() {
		mhandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.showDialog(301);
				}

			}
		});
	}

	/**
	 * Type 1 shows dialog 601, and type 2 replaces 601 with 602; other types do nothing. Unlike
	 * the storage callbacks, this calls the listener directly without posting or checking for
	 * null.
	 */
	@Override
	public void didNetworkWarning(int type) {
		if (type == 1) {
			listener.showDialog(601);
		} else if (type == 2) {
			listener.removeDialog(601);
			listener.showDialog(602);

		}
	}

	@Override
	public void didStudyCheckBoxClick(BaseAdapter adapter, View view,
			float position) {

	}

	/**
	 * Cancels the download behind a study row: the float position is truncated to a row index, the
	 * matching downloader that has not stopped is found, the row is marked canceled, and files are
	 * removed when the study never reached the my-folder table.
	 */
	@Override
	public synchronized void didStudyCancelClick(BaseAdapter adapter,
			View view, float position) {
		StudyInfo info = searchStudyList.get((int) position);
		PACSClientMyFolderDownloader dl = null;
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager
				.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager
				.getMyFolderDownloadQeueu();

		// The loop has no break, so when several downloaders that have not stopped share the uid,
		// the last one in the queue is chosen.
		for (int i = 0; i < downloadQueue.size(); i++) {
			PACSClientMyFolderDownloader d = downloadQueue.get(i);
			if (d != null
					&& d.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED
					&& (d.studyInfo.uid.equals(info.uid) == true)) {
				dl = d;
			}
		}

		if (dl != null) {

			info.isCancel = true;
			info.isChecked = false;
			info.isDownLoading = false;

			// Only a downloader that is started or initialized is canceled; in other states only
			// the row marks and the view are reset.
			if (dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_STARTED
					|| dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_INIT) {
				myfolderManager.cancel(dl);

				myFolder_DBStudy = MyFolder_DBStudy.getInstance();
				boolean hasStudy = myFolder_DBStudy.hasStudy(info.uid);
				// Files are removed by uid only when no study row exists in the my-folder table
				// after the cancel.
				if (!hasStudy) {
					CorePACSImageDownloadManager idManager = CorePACSImageDownloadManager
							.getInstance();
					idManager.deleteMyFolderStudyUid(info.uid);
				}

			}

			StudyLisyAdapter.ViewHolder vh = (StudyLisyAdapter.ViewHolder) view
					.getTag();// 차일드 가져옴. 대충! ,,Tag통해서

			// With no holder on the view, the method returns before the queue check below, so
			// download mode is not ended on this path.
			if (vh == null) {
				return;
			}

			vh.progressView.setPosition(0);
			vh.cancelBtn.setVisibility(View.INVISIBLE);
			studyLisyAdapter.notifyDataSetChanged();
		}

		int conut = myfolderManager.getMyFolderDownloadQeueu().size();
		if (conut <= 0) {
			setDownloadMode(false);
			downloadBtn.setEnabled(true);
		}

	}

	@Override
	public void didSeriesCheckBoxClick(BaseAdapter adapter, View view,
			float position) {

	}

	/**
	 * Same flow as didStudyCancelClick for a series row; files are removed through the series'
	 * image rows and the manager's current study, and an empty queue re-enables the mode button.
	 */
	@Override
	public void didSeriesCancelClick(BaseAdapter adapter, View view,
			float position) {
		SeriesInfo info = searchSeriesList.get((int) position);
		PACSClientMyFolderDownloader dl = null;
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager
				.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager
				.getMyFolderDownloadQeueu();

		for (int i = 0; i < downloadQueue.size(); i++) {
			PACSClientMyFolderDownloader d = downloadQueue.get(i);
			if (d != null
					&& d.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED
					&& d.seriesInfo != null
					&& (d.seriesInfo.uid.equals(info.uid) == true)) {
				dl = d;
			}
		}

		if (dl != null) {

			info.isCancel = true;
			info.isChecked = false;
			info.isDownLoading = false;

			if (dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_STARTED
					|| dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_INIT) {
				myfolderManager.cancel(dl);

				MyFolder_DBSeries myfolder_DBSeries = MyFolder_DBSeries
						.getInstance();
				boolean hasSeries = myfolder_DBSeries.hasSeries(info.uid);
				// The image list is read from the my-folder image table only when the series has
				// no stored row; any failure here is only printed.
				if (!hasSeries) {

					try {
						Cursor c = myFolder_DBImage
								.selectImageInfoSeriesUID(info.uid);

						ArrayList<ImageInfo> imageList = myFolder_DBImage
								.myFolderCursorToList(c);
						c.close();
						CorePACSManager manager = CorePACSManager
								.getInstance();

						CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager
								.getInstance();
						idmanager.deleteMyFolderImageInfo(imageList,
								manager.getCurrentStudyInfo(), info);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			SeriesListAdapter.ViewHolder vh = (SeriesListAdapter.ViewHolder) view
					.getTag();// 차일드 가져옴. 대충! ,,Tag통해서

			if (vh == null) {
				return;
			}

			vh.progressView.setPosition(0);
			vh.cancelBtn.setVisibility(View.INVISIBLE);
			seriesListAdapter.notifyDataSetChanged();
		}

		int conut = myfolderManager.getMyFolderDownloadQeueu().size();
		if (conut == 0) {
			setDownloadMode(false);
			downloadModeBtn.setEnabled(true);
		}

	}

	/**
	 * Forwards the email confirmation request to the listener as dialog 500; the listener must be
	 * set.
	 */
	@Override
	public void eamilComirmShowDialog() {
		listener.showDialog(500);
	}

	/**
	 * Dismisses the report popup and drops the reference, so the next popUpReportView builds a new
	 * window.
	 */
	@Override
	public void close() {

		if(reortPopup!=null){
			reortPopup.dismiss();
			reortPopup = null;
		}
	}

	/**
	 * Removes the dialog left up by a pending PDF download and clears the flag, so another report
	 * PDF can be requested after returning.
	 */
	public void onPause() {
		if (isNeedRemoveDialog) {
			Util.HLog("info", " onPause");
			listener.removeDialog(1);
			isNeedRemoveDialog = false;
		}
	}

	public void onDestroy() {

	}

	/**
	 * Opens the report in a focusable popup inset 127 px left and right and 65 px top and bottom:
	 * a 1280 by 800 view gives a 1026 by 670 window placed at 127, 65.
	 */
	private void popUpReportView(ReportInfo info, StudyInfo studyInfo) {
		final ReportView reportView = new ReportView(context, info, studyInfo);
		reportView.setListener(this);
		final int width = getWidth();
		final int height = getHeight();
		// A new popup is created only when none exists or the old one is no longer showing, so
		// repeated taps do not stack windows.
		if ((reortPopup == null) || (reortPopup.isShowing() == false)) {
			reortPopup = new PopupWindow(reportView, width - 127 - 127, height
					- 65 - 65, true);
			reortPopup.showAtLocation(searchViewLinearLayout, 0, 127, 65);
		}
	}

	/**
	 * Result of the report PDF download: a file path opens it with an ACTION_VIEW intent for
	 * application/pdf and leaves isNeedRemoveDialog set so onPause clears the dialog; a null path
	 * removes dialog 1 at once and clears the flag.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e,
			String url, String filePath, String uid) {
		
		synchronized (this) {
		
		// Locked on the view, which the click listener's synchronized block does not share.
		if (filePath != null) {
			Util.HLog("info", "onDownLoadFileCompleted pdf000");

			isNeedRemoveDialog = true;

			File f = new File(filePath);
			Uri uri = Uri.fromFile(f);

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setDataAndType(uri, "application/pdf");
			
			context.startActivity(intent);
			
		} else {
			Util.HLog("info", "onDownLoadFileCompleted pdf111");
			listener.removeDialog(1);
			isNeedRemoveDialog = false;
		  }
		}
	}

	/**
	 * Required by PACSClientImageDownloaderListener; byte data results are not used on this
	 * screen.
	 */
	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e,
			byte[] data) {

	}

	/**
	 * Disables all three search tabs, the search form controls and both lists, so no new search
	 * can start.
	 */
	public void disableSearch() {
		searchButton.setEnabled(false);
		searchFavorites.setEnabled(false);
		searchFilterButton.setEnabled(false);
		searchViewLinearLayout.diseableComponent();
		searchFavoritesListView.setEnabled(false);
		searchFilterListView.setEnabled(false);
	}

}
