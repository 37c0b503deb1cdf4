/*
 * Shows a list of imaging studies under a navigation bar and handles the actions on them. Outside
 * MyFolder mode, checked studies are queued on the shared PACSClientMyFolderDownloadManager, and
 * its callbacks update the rows. In MyFolder mode, checked studies are deleted from the local
 * study, series and image tables. Tapping a row loads that study's series on a worker thread, from
 * the MyFolder tables or from a cached series database filled from the server, and posts the
 * result to the listener through a Handler. A long press builds an encrypted share link. The
 * StudyInfo objects in studyList carry the isChecked, isDownLoading, isCancel and successCnt flags
 * that every path reads and writes, and the adapter draws rows from them.
 */
package com.telrevia.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telrevia.R;
import com.telrevia.mobilepacsviewer;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.adapter.StudyListAapterListener;
import com.telrevia.adapter.StudyListAdapter2;
import com.telrevia.adapter.StudyListAdapter2.ViewHolder;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.DbSeries;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo;
import com.telrevia.network.PACSClientMyFolderDownloadManagerListener;
import com.telrevia.network.PACSClientMyFolderDownloader;
import com.telrevia.network.PACSClientReport;
import com.telrevia.network.PACSClientSearchSeries;
import com.telrevia.utils.Util;

import java.util.ArrayList;

/**
 * Serves as the list's view and also as the listener for row clicks, scrolling, long presses,
 * adapter buttons, the navigation bar and the download manager.
 */
public class StudyListView extends LinearLayout implements 
		OnItemClickListener, OnScrollListener, OnItemLongClickListener,
		PACSClientMyFolderDownloadManagerListener,
		NavigationBarListener,
		StudyListAapterListener 
{
	private String TAG = "StudyListView";
	// key used to encrypt the parameters of the shared study link
	private static final String SMS_LINK_KEY = mobilepacsviewer.SMS_LINK_KEY;
	/**
	 * Set in init and used for resources, toasts, the cached series database and the adapter.
	 */
	private Context context;	
	
	private ListView	studyListView;
	
	/**
	 * Built over the same studyList instance, so flag changes on a StudyInfo only appear once
	 * notifyDataSetChanged runs, directly or through reloadDataStudyList.
	 */
	private StudyListAdapter2	studyLisyAdapter;
	
	public NavigationBarView	navi;
	
	private LayoutInflater		mInflater;
	
	private CorePACSManager	manager = CorePACSManager.getInstance();
	
	/**
	 * The adapter and CorePACSManager.setStudyList share this list by reference. List positions
	 * from callbacks and clicks index straight into it.
	 */
	private ArrayList<StudyInfo> studyList;
	/**
	 * Written by the worker thread in onItemClick and read later in the Runnable that thread posts
	 * to mhandle.
	 */
	private ArrayList<SeriesInfo> seriesList;
	/**
	 * True when the cached series database already held rows for the tapped study, so no server
	 * search was needed.
	 */
	private boolean isDbSeriesDataSet;
	/**
	 * Changed only through setDownloadMode, which keeps it in step with the adapter flag and the
	 * button bar.
	 */
	private boolean		isDownLoadMode;
	
	/**
	 * mErrorType and mErrorMessage come from the bundle that getErrorMessage returns for res. A
	 * res of 0 means the series lookup succeeded.
	 */
	private String mErrorType;
	private String mErrorMessage;
	private int    res;
	/**
	 * Created in init on the constructing thread and used to post row and dialog updates from the
	 * worker thread and the download callbacks.
	 */
	private Handler mhandle;
	
	private LinearLayout		myFolderButtonLinearLayout;
	private ImageButton			selectAllBtn;
	private ImageButton			downloadBtn;
	private ImageButton			deleteBtn;
	private Button				editModeBtn;
	
	private WorklistTabbarActivityListener listener;
	
	private MyFolder_DBStudy myFolder_DBStudy;
	private MyFolder_DBImage myFolder_DBImage;
	private MyFolder_DBSeries	myFolder_DBSeries;
	
	/**
	 * The listener must be stored before init runs, because init hands it to the navigation bar.
	 */
	public StudyListView(Context context, ArrayList<StudyInfo> studyList, WorklistTabbarActivityListener listener)
	{
		super(context);
		this.studyList = studyList;
		this.listener = listener;
		init(context);
	}
	
	/**
	 * Only replaces the field. The navigation bar keeps the listener it was given in init.
	 */
	public void setWorklistTabbarActivityListener(WorklistTabbarActivityListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * init reads studyList.size() for the title, so this constructor starts with an empty list
	 * before init runs.
	 */
	public StudyListView(Context context)
	{
		super(context);
		this.studyList = new ArrayList<StudyInfo>();
		init(context);
	}
	
	/**
	 * Same setup as the one-argument constructor, with layout attributes passed to LinearLayout.
	 */
	public StudyListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.studyList = new ArrayList<StudyInfo>();
		init(context);
	}
	
	//#2. 초기 스터디 데이터 초기화
	@SuppressWarnings("static-access")
	private void init(Context context)
	{	
		// Registers this view with the download manager first, then inflates the layout and wires
		// the list, the buttons and their click handlers.
		this.context = context;
		
		mhandle = new Handler();
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		setEnabled(true);
		
		PACSClientMyFolderDownloadManager myfolerManager = PACSClientMyFolderDownloadManager.getInstance();
		myfolerManager.setListener(this);
		
		myFolder_DBStudy = myFolder_DBStudy.getInstance();
		myFolder_DBImage = myFolder_DBImage.getInstance();
		myFolder_DBSeries = myFolder_DBSeries.getInstance();
		
		CorePACSManager t_manager = CorePACSManager.getInstance();
		boolean useSMS = false;
		// useSMS is read from the server info only outside MyFolder mode. It decides whether a
		// long press shares a link (see the end of init).
		if(t_manager.getServerStoredInfo() != null && !manager.getIsMyFolder() )
			useSMS = t_manager.getServerStoredInfo().useSMS;
		
		// Inflated without attaching and then added, so the layout's root view becomes this view's
		// child.
		View v = mInflater.inflate(R.layout.studylistview, this, false);
		this.addView(v);
		
		//view components
		navi = (NavigationBarView)this.findViewById(R.id.navi);				
		String str = context.getResources().getString(R.string.studylists);
		// The title carries the study count; for three studies it reads the string followed by "
		// (3)".
		navi.setTitle(str+"  "+"("+studyList.size()+")");		
		navi.setBackButtonTitle(R.string.Search);
		navi.setWorklistTabbarActivityListener(this.listener);
		navi.setNaviGationBarListener(this);
		navi.setMyFolder(false, t_manager.getIsMyFolder());
		
		// successCnt is computed first and downloadSetting runs second, so studies with a running
		// download show the downloader's live count instead. Any exception is swallowed, and the
		// list is still built.
		try {
			updateStudySuccessCnt();
			downloadSetting();
		} catch (Exception e) {
		}
		
		studyListView = (ListView)this.findViewById(R.id.list);		
		studyLisyAdapter = new StudyListAdapter2(context, studyList);
		studyLisyAdapter.setListview(studyListView);
		studyLisyAdapter.setListener(this);
		studyListView.setAdapter(studyLisyAdapter);		
		studyListView.setOnItemClickListener(this);
		studyListView.setOnScrollListener(this);
		
		selectAllBtn = (ImageButton)this.findViewById(R.id.selectAllBtn);
		downloadBtn = (ImageButton)this.findViewById(R.id.downloadBtn);
		deleteBtn = (ImageButton)this.findViewById(R.id.deleteBtn);
		myFolderButtonLinearLayout = (LinearLayout)this.findViewById(R.id.myFolderButtonLinearLayout);
		
		// MyFolder mode offers deletion of local studies; otherwise the bar offers download.
		if(t_manager.getIsMyFolder()) {
			deleteBtn.setVisibility(VISIBLE);
			downloadBtn.setVisibility(GONE);	
		} else {
			deleteBtn.setVisibility(GONE);
			downloadBtn.setVisibility(VISIBLE);
		}
		
		// Toggles the whole list. With 3 of 5 checked, all 5 become checked; with 5 of 5, all
		// become unchecked. An empty list gives 0 == 0 and takes the uncheck branch, which changes
		// nothing.
		selectAllBtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View paramView) {
				if(studyList==null) return;				
				int t =0;
				
				for(int i=0; i<studyList.size(); i++) {
					StudyInfo studyInfo = studyList.get(i);
					if(studyInfo.isChecked==true) {
						t++;
					}
				}				
				
				if(studyList.size() == t) {
					for(int i=0; i<studyList.size(); i++) {
						StudyInfo studyInfo = studyList.get(i);
						studyInfo.isChecked = false;
					}		
					reloadDataStudyList();	
				}
				else {
					for(int i=0; i<studyList.size(); i++) {
						StudyInfo studyInfo = studyList.get(i);
						studyInfo.isChecked = true;
					}
					
					reloadDataStudyList();
				}

			}
		});
		
		downloadBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				CorePACSManager manaer = CorePACSManager.getInstance();
				PACSClientMyFolderDownloadManager myfolderManager= PACSClientMyFolderDownloadManager.getInstance();										
				
				// On mobile data without Wi-Fi, dialog 600 is shown when 3G download is not
				// allowed; with no network at all, 601. Otherwise the download starts directly.
				if(manaer.getIsMyFolder()==false && 
						manaer.use3GDownload()==false &&
						manaer.IsWifiAvailable()==false &&
						manaer.Is3GAvailable()==true){
					listener.showDialog(600);					
				}else if(manaer.getIsMyFolder()==false &&
						manaer.IsWifiAvailable()==false &&
						manaer.Is3GAvailable()==false){
					listener.showDialog(601);
				}else{
					onDownloadBntClick();						
				}										
			}
		});

		// Deletes every checked study from the study, series and image tables and from the list,
		// then asks the image manager to delete the stored images. The finally block refreshes the
		// list and the title even when a delete throws part way through.
		deleteBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				CorePACSImageDownloadManager		dl = CorePACSImageDownloadManager.getInstance();
				CorePACSManager						manaer = CorePACSManager.getInstance();
				ArrayList<StudyInfo>	checkList = new ArrayList<StudyInfo>();
				// tcheckList keeps the full selection, because checkList is emptied by the loop
				// below and the image deletion still needs every study.
				ArrayList<StudyInfo>	tcheckList = new ArrayList<StudyInfo>();
				
				try {
					studyList.size();
					for(int i=0; i<studyList.size(); i++) {
						StudyInfo studyInfo = studyList.get(i);
						if(studyInfo.isChecked) {
							checkList.add(studyInfo);
							tcheckList.add(studyInfo);
						}
					}
					
					// Each pass takes the head item and removes it from both lists, so the loop
					// ends once checkList is empty.
					for(; checkList.size() > 0;) {
						StudyInfo studyInfo = checkList.get(0);
						
						//study Delete
						myFolder_DBStudy.deleteStudy(studyInfo.uid);
						//series Delete
						myFolder_DBSeries.deleteSeriesByStudyUid(studyInfo.uid);
						//image Delete
						myFolder_DBImage.deleteImageByStudyUid(studyInfo.uid);		
						
						studyList.remove(studyInfo);
						checkList.remove(studyInfo);
					}
					
					CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
					idmanager.deleteMyFolderStudyImage(tcheckList);
				} catch (Exception e) {
					Util.HLog("error", e.toString());
				} finally {
					reloadDataStudyList();
					String str = (String)context.getResources().getString(R.string.studylists);
					navi.setTitle(str+"  "+"("+studyList.size()+")");	
				}
			}
		});
		
		// Long-press sharing is enabled only when the server info allows SMS outside MyFolder
		// mode.
		if(useSMS)
			studyListView.setOnItemLongClickListener(this);
		else
			studyListView.setOnItemLongClickListener(null);
	}
	
	//#2. Successcnt Logic
	private void updateStudySuccessCnt() {
		// Only outside MyFolder mode, each study's successCnt becomes the larger of the study
		// table count and the sum of its series counts. Example: the study row says 40 and the
		// series say 25 + 30 = 55, so successCnt is 55.
		CorePACSManager manager = CorePACSManager.getInstance();
		if(!manager.getIsMyFolder()) {
			for(int i=0; i < studyList.size(); i++) {
				StudyInfo studyInfo = studyList.get(i);
				int studySuccessCnt = myFolder_DBStudy.getSuccessCnt(studyInfo.uid);
				
				int seriesCount = 0;					
				// If the query throws, c stays null and is passed to myFolderCursorToList as is.
				// The close further down is guarded for that case.
				Cursor c = null; 
				try {	 										
					c = myFolder_DBSeries.selectSeriesByStudyUID(studyInfo.uid);					
				} catch(Exception e) {
					e.printStackTrace();					
				}												
				
				ArrayList<SeriesInfo> list = myFolder_DBSeries.myFolderCursorToList(c);
				for(int k=0; k<list.size(); k++) {
					SeriesInfo seriesInfo = list.get(k);
					seriesCount =  seriesCount + seriesInfo.successCnt;
				}
				
				if(c!= null){ c.close(); }	
				
				if(studySuccessCnt>seriesCount)
					studyInfo.successCnt = studySuccessCnt;
				else 
					studyInfo.successCnt = seriesCount;
			}	
		}
	}
	
	//#1. Downloader 세팅값
	private void downloadSetting() {
		// Outside MyFolder mode, clears the download flags on every study. It then restores
		// progress for studies that have a study-type downloader in the queue that is not stopped,
		// so a reopened list shows downloads still running. The break stops at the first matching
		// downloader.
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager.getMyFolderDownloadQeueu();
		
		if(!CorePACSManager.getInstance().getIsMyFolder()) {
			for(int i=0; i<studyList.size(); i++) {
				StudyInfo info = studyList.get(i);
				info.isDownLoading = false;
				info.isChecked = false;
				info.isCancel = true;
				
				for(int j=0; j<downloadQueue.size(); j++) {
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);
					if(dl!=null && dl.infoType==PACSClientMyFolderDownloader.InfoType_Study &&
							dl.getStateCodes()!=PACSClientMyFolderDownloader.STATE_STOPPED) {						 						 
						if(info.uid.equals(dl.studyInfo.uid)) {							
							if(dl.userData instanceof  MyFolderDownloaderInfo) {
								MyFolderDownloaderInfo downloaderInfo = (MyFolderDownloaderInfo) dl.userData;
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
	
	
	
	//#4, 다운로드 시작 버튼 클릭
	public void onDownloadBntClick() {
		// Queues each checked study as a study-type download and marks it downloading from zero.
		// The call also receives the list index, whether the study already exists in MyFolder, the
		// expected instance count and the count already stored. This does nothing in MyFolder mode
		// or when the list is null.
		CorePACSManager manaer = CorePACSManager.getInstance();
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		
		if(manaer.getIsMyFolder() || studyList == null) return;
		
		ArrayList<PACSClientMyFolderDownloader>	singlebgQueue = myFolderManager.getMyFolderDownloadQeueu();
		if(singlebgQueue !=null){
			for (int i=0; i<studyList.size(); i++) {
				StudyInfo studyInfo = studyList.get(i);
				if (studyInfo.isChecked) {
					studyInfo.isDownLoading = true;
					studyInfo.isCancel = false;
					studyInfo.successCnt = 0;
					
					// Looked up before the duplicate check because it is one of the queue
					// arguments.
					boolean hasStudy = myFolder_DBStudy.hasStudy(studyInfo.uid);
					boolean flag = false;
																
					// A study already queued by its uid is not queued again; the myFolderDownload
					// call below is made only when no queued downloader matched.
					for(int j=0; j<singlebgQueue.size(); j++)
					{											
						PACSClientMyFolderDownloader mdl = singlebgQueue.get(j);
						
						if(mdl.infoType == PACSClientMyFolderDownloader.InfoType_Study && mdl.studyInfo.uid.equals(studyInfo.uid)) {
							flag = true;
							break;						
						}
					}	
					
					if(!flag) {		
						//parameter setting								
						myFolderManager.myFolderDownload(PACSClientMyFolderDownloader.InfoType_Study, studyInfo, null, studyInfo, i,
								hasStudy, studyInfo.instcnt,
								myFolder_DBStudy.getInstCnt(studyInfo.uid));							
					}
				}
			}
			
			// Once anything is queued, the button bar is hidden and the navigation download button
			// is disabled. didStudyCancelClick, myFolderManagerDownloadCancelAll and
			// myFolderManagerDownloadAllEnded re-enable it.
			ArrayList<PACSClientMyFolderDownloader>	singleQueue = myFolderManager.getMyFolderDownloadQeueu();								
			if(singleQueue.size() > 0)	 {					
				setDownloadMode(false);
				myFolderButtonLinearLayout.setVisibility(GONE);
				navi.setNaviDownLoadModeBtnEnable(false);
			}
			reloadDataStudyList();
			// Arms the one-time low-storage toast in didStorageWarning.
			myFolderManager.isShowPopup = true;
		}
		
	
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// Dialog 1 is shown here, and the worker's finally block always posts its removal,
		// whatever path the loading takes.
		if (listener!=null)
			listener.showDialog(1);
		
		int postion = (int)position;			
		StudyInfo	studyInfo = studyList.get(postion);	
		CorePACSManager	manager = CorePACSManager.getInstance();
		// The tapped study is stored in CorePACSManager before the worker starts, so later screens
		// can read it.
		manager.setStudyList(studyList, postion);				
		manager.setCurrentStudyInfo(studyInfo);		
		
		try 
		{							
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						Boolean hasReport = studyInfo.hasreport;
						
						String uid = studyInfo.uid;					
						
						// MyFolder mode reads series only from the local MyFolder tables. An empty
						// result shows the description for error code 10000 instead of the details
						// screen.
						if(manager.getIsMyFolder()) 
						{							
							try 
							{
								Cursor c = myFolder_DBSeries.selectSeriesByStudyUID(studyInfo.uid);								
								seriesList = myFolder_DBSeries.myFolderCursorToList(c);						
								c.close();
							} 
							catch(Exception e) 
							{
								e.printStackTrace();
							}
							
							mhandle.post(new Runnable() 
							{									
								@Override
								public void run() 
								{										
									if(seriesList.size()<=0) {
										res = 10000;
										Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
										mErrorType = data.getString("Classification");								
										mErrorMessage = data.getString("Description");
										listener.showDialog(2, mErrorType, mErrorMessage, 0, res);	
									}else {
										listener.reloadStudyDetailsList(seriesList, null, false, studyInfo);
									}																											
								}
							});		
						} 
						else 
						{
							//#2. DBSeries Access
							DbSeries db = new DbSeries(context);							
							PACSClientSearchSeries series = new PACSClientSearchSeries();
							PACSClientReport report = new PACSClientReport();																		
							
							db.writeOpen();
							Cursor c = db.selectSeriesByUID(uid);
							
							//#3. if series count is 0													
							isDbSeriesDataSet = true;
							// No cached series for this study: fetch them from the server and
							// cache them. A nonzero result sets the error text that is shown
							// instead of the list; the cache step still runs with whatever
							// series.list holds.
							res = 0;
							if(c.getCount() == 0) 
							{
								res = series.searchSeries(uid);
								
								if(res != 0) 
								{							
									Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
									mErrorType = data.getString("Classification");								
									mErrorMessage = data.getString("Description");
								}
								isDbSeriesDataSet = false;
							} 
												
							//#4. DataSet Exist							
							if(isDbSeriesDataSet) 
							{
								seriesList = new ArrayList<SeriesInfo>();
								while(c.moveToNext()) {
									SeriesInfo info = new SeriesInfo(c);
									seriesList.add(info);       			    			
								}  
							}
							else 
							{																																			
									SQLiteDatabase sqldb = db.getDb();
									// Groups the inserts. If an SQLException skips
									// setTransactionSuccessful, endTransaction rolls the batch
									// back. An insert that returns -1 is only logged and does not
									// stop the others.
									sqldb.beginTransaction();																			
								
									try {																				
										for(int i=0; i < series.list.size(); i++) {
											long i_res = db.insertSeries(series.list.get(i), uid);
											if(i_res == -1) {
												Util.HLog("error", "SQLException 1");											
											}
										}	
										sqldb.setTransactionSuccessful();																				  
									}
									catch(SQLException e) {
										Util.HLog("error", "SQLException");													
									}
									finally {
										sqldb.endTransaction();																				
									}															
								
								// Re-queries after caching, so seriesList is built from stored
								// rows just as in the cached path.
								c = db.selectSeriesByUID(uid);
								seriesList = new ArrayList<SeriesInfo>();
								while(c.moveToNext()) {
									SeriesInfo info = new SeriesInfo(c);
									seriesList.add(info);
								}								
							}																				
									
							// The report is fetched only for studies flagged as having one. Its
							// list goes to reloadStudyDetailsList together with the hasReport
							// flag.
							if(hasReport)
								report.searchReport(uid);					
						
							c.close();
							db.close();
							
							mhandle.post(new Runnable() {									
								@Override
								public void run() {
									// A nonzero res shows an error dialog with mode 1 (the
									// MyFolder branch passes 0). Otherwise the series and report
									// open the details screen.
									if(listener!= null && res != 0)
										listener.showDialog(2, mErrorType, mErrorMessage, 1, res);
									else if(listener!= null)
										listener.reloadStudyDetailsList(seriesList, report.list, hasReport, studyInfo);									
								}
							});											
						}					
					}
					finally {
						mhandle.post(new Runnable() {									
							@Override
							public void run() {
								if (listener!=null)
									listener.removeDialog(1);									
							}
						});
					}
				}
			}).start();
						
		} catch(Exception e) {
			e.getStackTrace();
		}
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While a touch scroll or fling is in progress, the adapter is marked busy and pending
		// thumbnail downloads are cleared. When scrolling stops, busy is cleared and getView runs
		// again on each visible child, so those rows are rebound with current data.
		CorePACSImageDownloadManager manager = CorePACSImageDownloadManager.getInstance();
		switch (scrollState) 
		{		
			// 스크롤 멈추고 나서
			case OnScrollListener.SCROLL_STATE_IDLE:
	
				if(view==studyListView)
					studyLisyAdapter.setBusy(false);
				
				// Child i of the ListView is at adapter position first + i; with first 9, child 3
				// is position 12.
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
					
				for (int i=0; i<count; i++) 
				{
					View v = view.getChildAt(i);
					if(view==studyListView)
						studyLisyAdapter.getView(first+i, v, view);				
				}
				
				break;
				//스크롤 진행중일때		
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:								
				//스크롤 제스쳐중일때
				if(view==studyListView)
					studyLisyAdapter.setBusy(true);
				
				manager.clearThumbnailDownload();
				
				break;
			
			case OnScrollListener.SCROLL_STATE_FLING:			
				if(view==studyListView)
					studyLisyAdapter.setBusy(true);
				
				manager.clearThumbnailDownload();
				
				break;			
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		
		// Each link parameter is encrypted with the shared key. If one encryption throws, the ones
		// not yet done stay empty strings. The message is the intro line, then patient name and
		// ID, then the link, then the signature line, shown in dialog 16.
		CorePACSManager	manager = CorePACSManager.getInstance();
		StudyInfo info = studyList.get(position);
		
		String accno			= "";
		String serverURL		= "";
		String type				= "";
		String study_key		= "";
		String isSms			= "";
		
		try {
			accno = 		SimpleCrypto.encrypt(SMS_LINK_KEY , info.accessno);
			serverURL = 	SimpleCrypto.encrypt(SMS_LINK_KEY , manager.getServerURL());
			type = 			SimpleCrypto.encrypt(SMS_LINK_KEY , "study");
			study_key = 	SimpleCrypto.encrypt(SMS_LINK_KEY , info.study_key);
			isSms = 		SimpleCrypto.encrypt(SMS_LINK_KEY , "1");
		} catch (Exception e1) {					
			e1.printStackTrace();
		}
		
		
		String url = "";		
		try {
			
			String str = 
					"igxp://link.example?" +
					"serverurl=" + serverURL + "&" +
					"accno=" + accno + "&" +
					"type=" + type + "&" +
					"study_key=" + study_key + "&" +
					"issms=" + isSms;
			
			str.trim();			

			Resources res 	= this.context.getResources();
			String str1		= (String)res.getString(R.string.Refer_to_the_following_link);
			String str2		= (String)res.getString(R.string.sent_by_TELREVIA_Mobile_Viewer);
			url = str1 + 	"\n\n" +
				  info.ptname + " / " +	info.ptid + "\n\n" + 
				  str + "\n\n" +
				  str2;
			
		} catch (Exception e) {					
			e.printStackTrace();
		}						
		
		if (listener!=null)
			listener.showDialog(16, url.trim());
		
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void setDownloadMode(boolean downloadMode) {
		// Acts only on a real change, so repeated calls with the same value leave the view alone.
		// Since the field starts false, setDownloadMode(false) on a fresh view does nothing.
		if(isDownLoadMode!=downloadMode) {		
			
			if(downloadMode) {						
				isDownLoadMode = true;
				myFolderButtonLinearLayout.setVisibility(VISIBLE);
			}
			else {
				isDownLoadMode = false;
				myFolderButtonLinearLayout.setVisibility(GONE);				
			}
			
			if(studyLisyAdapter!=null) {
				studyLisyAdapter.isDownLoadMode = isDownLoadMode;
			}
			
			navi.setDownloadMode(isDownLoadMode);
			
			
			reloadDataStudyList();								
		}
	}

	public void reloadDataStudyList() {
		
		// Redraws every row from the shared StudyInfo flags and updates the count in the title.
		studyLisyAdapter.notifyDataSetChanged();
		String str = (String)context.getResources().getString(R.string.studylists);
		navi.setTitle(str+"  "+"("+studyList.size()+")");
		if (studyList !=null)
		{
			navi.setTitle(str+"  "+"("+studyList.size()+")");
		}			
		else
		{
			navi.setTitle(str+"  "+"("+0+")");
		}
	}
	
	

	
	
//#3. Study List View Update	
	@SuppressWarnings("static-access")
	@Override
	public synchronized void myFolderManagerDownloadCompleted(PACSClientMyFolderDownloader downloader,
			int infoType, String uid, int index, Object userData) {					
		
		// Finds the list position of the study whose queued study-type downloader is this
		// downloader. It copies the downloader's successCnt into that downloader's studyInfo, then
		// updates the visible row's progress and count in place instead of redrawing the whole
		// list.
		if (downloader!=null)
		{					
			PACSClientMyFolderDownloadManager	myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
			ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
			final int listIndex;
			int downloadIndex = -1;
			boolean endFlag = false;
			if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study)
			{				
				for(int i=0; i<studyList.size(); i++) {
					StudyInfo info = studyList.get(i);
					
					for(int j=0; j < myFolderManager.getMyFolderDownloadQeueu().size(); j++) {					
						PACSClientMyFolderDownloader dl = downloadQueue.get(j);														
						
						if(dl!=null && dl.infoType==PACSClientMyFolderDownloader.InfoType_Study) {							
							if(dl == downloader && info.uid.equals(dl.studyInfo.uid)) {								
								downloadIndex = i;
								endFlag = true;
								MyFolderDownloaderInfo downloaderInfo = (MyFolderDownloaderInfo)userData;
								
								dl.studyInfo.isDownLoading = true;
								dl.studyInfo.successCnt = downloaderInfo.successCnt;
								break;
							}
						} 
					}
					
					if(endFlag) break;
				}						
				
				if (downloadIndex>=0)			
				{
					if (userData instanceof MyFolderDownloaderInfo)				
					{	
						CorePACSManager	manager = CorePACSManager.getInstance();
						if(!manager.getIsMyFolder()) {
							final StudyInfo studyInfo = studyList.get(downloadIndex);
							listIndex = downloadIndex;
							mhandle.post(new Runnable() {								
								@Override
								public void run() {
									int first = studyListView.getFirstVisiblePosition();
									int last  = studyListView.getLastVisiblePosition(); 
									
									// Converts a list position to a child index: position 12 with
									// first 9 gives child 3. Rows scrolled out of view give null
									// and are skipped.
									View vv = studyListView.getChildAt(listIndex -first);
									int offset = listIndex - first;
									if(vv!=null) {
										ViewHolder vh = (ViewHolder) vv.getTag();										
										// Progress is the fraction done: 30 of 120 instances gives
										// 0.25 and the text "30 / 120".
										vh.progressView.setPosition((float)studyInfo.successCnt/studyInfo.instcnt);
										vh.downCnt.setText(String.format("%d / %d", studyInfo.successCnt, studyInfo.instcnt));
									}
								}
							});
						}
					}
				}					
			}
		}
	}

	@Override
	public synchronized void myFolderManagerDownloadErrorr(PACSClientMyFolderDownloader downloader,
			int infoType, String uid, int index, Object userData) {
		
	}

	@Override
	public void myFolderManagerDownloadEnded(PACSClientMyFolderDownloader downloader,
			int infoType, String uid, int index, Object userData) {
				
		// Resets the study that belongs to this downloader: final count, not downloading, cancel
		// hidden, unchecked. It then rebinds the visible row through the adapter on the UI thread.
		PACSClientMyFolderDownloadManager	myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
		
		final int	listIndex;
		int downloadIndex = -1;
		
		boolean	endFlag = false;
		if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study)
		{					
			for(int i=0; i<studyList.size(); i++) {
				StudyInfo info = studyList.get(i);
				for(int j=0; j < myFolderManager.getMyFolderDownloadQeueu().size(); j++) {					
					PACSClientMyFolderDownloader dl = downloadQueue.get(j);														
							
					if(dl!=null && dl.infoType==PACSClientMyFolderDownloader.InfoType_Study) {							
						if(dl == downloader && info.uid.equals(dl.studyInfo.uid)) {							
							downloadIndex = i;
							endFlag = true;
							break;
						}
					} 
				}
					
				if(endFlag) {
					break;
				}
			}
			
			// Nothing changes when the study is no longer in the list or userData is not a
			// MyFolderDownloaderInfo.
			if (downloadIndex<0) return;
						
			if (!(userData instanceof MyFolderDownloaderInfo)) {
				return;
			}								
					
			
			MyFolderDownloaderInfo downloaderInfo = (MyFolderDownloaderInfo) userData;
			final StudyInfo studyInfo = studyList.get(downloadIndex);
			studyInfo.successCnt = downloaderInfo.successCnt;
			studyInfo.isDownLoading = false;
			studyInfo.isCancel = true;
			studyInfo.isChecked = false;
			listIndex = downloadIndex;
			
			mhandle.post(new Runnable() {								
				@Override
				public void run() {
					int first = studyListView.getFirstVisiblePosition();
					int last  = studyListView.getLastVisiblePosition();
					//listView + n - first
					View vv = studyListView.getChildAt(listIndex -first);
					if(vv!=null)  {
						ViewHolder vh = (ViewHolder) vv.getTag();										
						vh.cancelBtn.setVisibility(View.INVISIBLE);
						studyLisyAdapter.getView(listIndex, vv, studyListView);
					}
				}
			});
					
		}							
	}
	
	@Override
	public void didRemoveMyFolderManagerDownloader(
			PACSClientMyFolderDownloader downloader, int infoType, String uid,
			int index, Object userData) {
			
		// When the queue is empty after a removal, download mode is left and the download button
		// is enabled again.
		PACSClientMyFolderDownloadManager	myFolderManager = PACSClientMyFolderDownloadManager.getInstance();								
		int conut = myFolderManager.getMyFolderDownloadQeueu().size();
		if(conut <= 0) {
			setDownloadMode(false);					
			downloadBtn.setEnabled(true);						
		}
	}

	@Override
	public void myFolderManagerDownloadCancelAll() {
		// Clears the download and check flags on every study and redraws the list, then leaves
		// download mode and re-enables the navigation download button.
		PACSClientMyFolderDownloadManager	myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
		
		if (studyList!=null)
		{
			for (int i = 0; i < studyList.size(); i++) {
				StudyInfo	info = studyList.get(i);
				info.isCancel= true;
				info.isChecked = false;
				info.isDownLoading = false;
			}				
			studyLisyAdapter.notifyDataSetChanged();
		}
		setDownloadMode(false);	
		navi.setNaviDownLoadModeBtnEnable(true);
	}
	
	@Override
	public void myFolderManagerDownloadAllEnded() {		
		setDownloadMode(false);	
		navi.setNaviDownLoadModeBtnEnable(true);
	}
	
	

//#5 StudyList View Update
	@Override
	public void myFolderManagerDownloadWillEnded(PACSClientMyFolderDownloader downloader, int infoType,
			String uid, int index, Object userData) {
		
		// Marks the matching study as no longer cancellable and hides the cancel button on its
		// visible row. This uses the same downloader-to-position search as the other callbacks.
		if (downloader!=null)
		{					
			PACSClientMyFolderDownloadManager	myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
			ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
			final int listIndex;
			int downloadIndex = -1;
			boolean endFlag = false;
			if (downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study)
			{				
				for(int i=0; i<studyList.size(); i++) {
					StudyInfo info = studyList.get(i);
					
					for(int j=0; j < myFolderManager.getMyFolderDownloadQeueu().size(); j++) {					
						PACSClientMyFolderDownloader dl = downloadQueue.get(j);														
						
						if(dl!=null && dl.infoType==PACSClientMyFolderDownloader.InfoType_Study) {							
							if(dl == downloader && info.uid.equals(dl.studyInfo.uid)) {								
								downloadIndex = i;
								endFlag = true;
								break;
							}
						} 
					}
					
					if(endFlag) break;
				}						
				
				if (downloadIndex>=0)			
				{
					StudyInfo studyInfo = studyList.get(downloadIndex);
					studyInfo.isCancel = true;
					listIndex = downloadIndex;
					
					mhandle.post(new Runnable() {
						@Override
						public void run() {
							int first = studyListView.getFirstVisiblePosition();
							int last  = studyListView.getLastVisiblePosition(); 
							//listView + n - first 
							View vv = studyListView.getChildAt(listIndex -first);
							
							if(vv!=null) {
								downloader.getStateCodes();																	
								ViewHolder vh = (ViewHolder) vv.getTag();
								vh.cancelBtn.setVisibility(View.INVISIBLE);
							}
						}
					});									
				}					
			}
		}	
	}

	//#6 Low Storage Handler
	@Override
	public void didStorageWarning() {		
		// The toast is shown only while isShowPopup is true and then disarms it, so it appears
		// once for each batch started in onDownloadBntClick.
		mhandle.post(new Runnable() {			
			@Override
			public void run() {		
				PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager.getInstance();
				if(manager.isShowPopup) {
					Toast.makeText(context, context.getString(R.string.DrivesWarning) , Toast.LENGTH_SHORT).show();
					manager.isShowPopup = false;
				}
			}
		});
	}	
	
	@Override
	public void didStorageFull() {
		// Posted through mhandle, so the storage-full dialog 301 is shown on the UI thread.
		mhandle.post(new Runnable() {			
			@Override
			public void run() {
				if (listener!=null)				
					listener.showDialog(301);				
			}
		});
	}

//#7 3G/Wifi Connection Hanlder
	@Override
	public void didNetworkWarning(int type) {		
		// Type 1 shows dialog 601, and type 2 replaces 601 with 602. Other types are ignored. The
		// listener is called directly, not through mhandle.
		if(type == 1) {			
			listener.showDialog(601);			
		}else if(type == 2) {
			listener.removeDialog(601);
			listener.showDialog(602);
		}
	}

	@Override
	public void didStudyCheckBoxClick(BaseAdapter adapter, View view, float position) {		
	}

	@Override
	public void didStudyCancelClick(BaseAdapter adapter, View view,	float position) {		
		
		// Takes the last queued downloader that is not stopped and whose study uid matches the
		// tapped row. Only a started or initialising downloader is cancelled, and if the study is
		// not yet saved in MyFolder, its partly downloaded images are deleted.
		StudyInfo info = studyList.get((int)position);
		
		PACSClientMyFolderDownloader dl = null;
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager.getMyFolderDownloadQeueu();
		
		for(int i=0; i<downloadQueue.size(); i++) {
			PACSClientMyFolderDownloader d = downloadQueue.get(i);
			if (d!=null && d.getStateCodes()!=PACSClientMyFolderDownloader.STATE_STOPPED)
			{
				if (d.studyInfo.uid.equals(info.uid)) {
					dl = d;						
				}
			}
		}
		
		if (dl!=null)
		{								
			info.isCancel = true;
			info.isChecked = false;
			info.isDownLoading = false;								
			
			if(dl.getStateCodes()==PACSClientMyFolderDownloader.STATE_STARTED ||
				dl.getStateCodes()==PACSClientMyFolderDownloader.STATE_INIT) 
			{
				myfolderManager.cancel(dl);
				
				//send delete image
				myFolder_DBStudy = MyFolder_DBStudy.getInstance();
				boolean hasStudy = myFolder_DBStudy.hasStudy(info.uid);
				
				if(!hasStudy) 
				{
					CorePACSImageDownloadManager	idManager = CorePACSImageDownloadManager.getInstance();
					idManager.deleteMyFolderStudyUid(info.uid);					
				}
			}
			
			ViewHolder vh = (ViewHolder)view.getTag();
			// A row view without a holder returns here, before the empty-queue check below.
			if(vh == null)return;
			vh.progressView.setPosition((float)0.0f);
			vh.cancelBtn.setVisibility(View.INVISIBLE);
			studyLisyAdapter.notifyDataSetChanged();				
		}						
		
		// If the cancel left the queue empty, download mode ends and the navigation download
		// button is enabled again.
		int conut = myfolderManager.getMyFolderDownloadQeueu().size();
		if(conut <= 0) {
			setDownloadMode(false);					
			navi.setNaviDownLoadModeBtnEnable(true);						
		}
	} 
	
	/**
	 * Removes by object identity or equals and refreshes the rows and the title count.
	 */
	public void removeStudyInfo(StudyInfo info) {
		if (studyList != null)
		{
			studyList.remove(info);
			reloadDataStudyList();
		}
	}
	
	public void setDownloadbtnEnable(boolean isEnable) {
		if (isEnable)
		{
			navi.setNaviDownLoadModeBtnEnable(true);
		}
		else
		{
			navi.setNaviDownLoadModeBtnEnable(false);
		}
	}



}
