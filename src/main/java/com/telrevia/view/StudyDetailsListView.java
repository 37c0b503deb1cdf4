/*
 * Shows the series of one study as a list, and lets the user open a series in the image viewer,
 * queue checked series for download into the local folder, delete stored series, or share a series
 * link on long press. init builds the screen, and needs list and listner set first. It wires the
 * navigation bar, an adapter over the list of SeriesInfo objects, and the button handlers. The
 * adapter draws rows from the isChecked, isDownLoading, isCancel and successCnt flags that this
 * class sets and later redraws. The view registers itself with the shared download manager. Its
 * callbacks find the affected row by matching the downloader's series uid and post row updates
 * through mhandle. CorePACSManager.getIsMyFolder decides whether the list is the local folder or a
 * server list, and so which buttons and flows apply.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.mobilepacsviewer;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.adapter.SeriesListAdapter2;
import com.telrevia.adapter.SeriesListAdapterListener;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.core.SimpleCrypto;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.DbSearchImage;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientMyFolderDownloadManagerListener;
import com.telrevia.network.PACSClientMyFolderDownloader;
import com.telrevia.network.PACSClientSearchImage;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;

import java.util.ArrayList;

/**
 * One instance takes the list's click and long-click events, the download manager callbacks, and
 * the navigation bar and adapter listener events for this screen.
 */
public class StudyDetailsListView extends LinearLayout implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,PACSClientMyFolderDownloadManagerListener,NavigationBarListener,SeriesListAdapterListener{
	
	private CorePACSManager manager = CorePACSManager.getInstance();
	private String TAG = "StudyDetailsListView";
	private ListView studyDetailsListView;
	private SeriesListAdapter2 seriesListAdapter;
	private LinearLayout myFolderButtonLinearLayout;
	private NavigationBarView navi;
	/**
	 * Row objects are shared with SeriesListAdapter2, so flag changes here only show after
	 * reloadDataSeriesList. The one- and two-argument constructors leave this null.
	 */
	private ArrayList<SeriesInfo> list;
	private MyFolder_DBStudy myFolder_DBStudy;
	private MyFolder_DBSeries myFolder_DBSeries;
	private MyFolder_DBImage myFolder_DBImage;
	private ImageButton  selectAllBtn,downloadBtn,deleteBtn;
	private LinearLayout reportview;
	private Context context;
	private ArrayList<ReportInfo> reportList;
	private boolean hasReport;
	private TextView time,creator;
	private Button editModeBtn;
	private StudyInfo studyInfo;
	private WorklistTabbarActivityListener listner;
	private LayoutInflater mInflater;
	/**
	 * Images of the tapped series, later handed to CorePACSManager.setImageList. For the local
	 * folder it is filled on the UI thread; otherwise it is filled on a worker thread.
	 */
	private ArrayList<ImageInfo> searchImageList;
	private boolean debugMode;
	private boolean isDbImageDataSet;
	/**
	 * Created in init, so it posts to the looper of the thread that ran init; row, dialog and
	 * button updates go through it.
	 */
	private Handler mhandle;
	/**
	 * Result code of the last image lookup. 0 means success, and any other value is passed to
	 * getErrorMessage to get the dialog texts.
	 */
	private int res;
	private String mErrorType;
	private String mErrorMessage;
	/**
	 * Whether the checkbox button bar is shown; change it only through setDownloadMode so the
	 * adapter and navigation bar stay in step.
	 */
	private boolean isDownLoadMode;
	
	public StudyDetailsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StudyDetailsListView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * The fields are assigned before init because init reads list, hasReport, reportList and
	 * listner.
	 */
	public StudyDetailsListView(Context context,ArrayList<SeriesInfo> list,ArrayList<ReportInfo> reportList,boolean hasReport,StudyInfo studyInfo,WorklistTabbarActivityListener listner) {
		super(context);
		this.list = list;
		this.reportList = reportList;
		this.hasReport = hasReport;
		this.studyInfo = studyInfo;
		this.listner = listner;
		init(context);
		
	}

	
	/**
	 * Inflates the layout and syncs each series' download state from the local database and the
	 * running download queue. Only after that does it build the adapter over list, so the first
	 * draw already shows progress.
	 */
	private void init(Context context) {
		this.context = context;
		mhandle = new Handler();
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setEnabled(true);
		CorePACSManager manager = CorePACSManager.getInstance();
		// useSMS is false when no server info is stored or the local folder is shown; otherwise it
		// takes the server's flag. It decides whether long press shares a link.
		boolean useSMS = (manager.getServerStoredInfo()==null || manager.getIsMyFolder())?false:manager.getServerStoredInfo().useSMS;
		PACSClientMyFolderDownloadManager myfolerManager = PACSClientMyFolderDownloadManager.getInstance();
		// Registers this view for series download callbacks from the shared download manager
		// singleton.
		myfolerManager.setSeriesListener(this);

		myFolder_DBStudy = MyFolder_DBStudy.getInstance();
		myFolder_DBImage = MyFolder_DBImage.getInstance();
		myFolder_DBSeries = MyFolder_DBSeries.getInstance();
		
		View v = mInflater.inflate(R.layout.studydetailslistview, this, false);
		this.addView(v);
		navi = (NavigationBarView) findViewById(R.id.navi);
		navi.setTitle(R.string.StudyDetails);
		navi.setBackButtonTitle(R.string.StudyLists);
		navi.setWorklistTabbarActivityListener(listner);
		navi.setNaviGationBarListener(this);
		navi.setMyFolder(false, manager.getIsMyFolder());
		studyDetailsListView = (ListView) findViewById(R.id.list);
		reportview = (LinearLayout) findViewById(R.id.reportView);
		time = (TextView) findViewById(R.id.time);
		creator = (TextView) findViewById(R.id.creator);
		
		// Any failure here is swallowed, so the rows keep their incoming flags. A null list makes
		// updateSeriesSuccessCnt throw, and downloadSetting is then skipped.
		try{
			if(!manager.getIsMyFolder()){
				updateSeriesSuccessCnt();
				downloadSetting();
			}
		}catch (Exception e) {
		}
		
		seriesListAdapter = new SeriesListAdapter2(context, list);
		seriesListAdapter.setListview(studyDetailsListView);
		seriesListAdapter.setSeriesListAdapterListener(this);
		studyDetailsListView.setAdapter(seriesListAdapter);
		studyDetailsListView.setOnItemClickListener(this);
		// The long-press handler is attached only when link sharing is on; otherwise it is
		// cleared.
		if(useSMS){
			studyDetailsListView.setOnItemLongClickListener(this);
		}else{
			studyDetailsListView.setOnItemLongClickListener(null);
		}
		
		// The report panel starts hidden, and only the "Normal" custom mode can show it.
		reportview.setVisibility(View.GONE);
		if(manager.CustomMode.equals("Normal")){
			try{
				int display_reporticon_status = manager.getServerStoredInfo().display_ReportIcon_status;
				int exam_stat =	manager.getCurrentStudyInfo().examstat;
				PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
				if(serverInfo != null){
					// The panel is shown when a report exists, the server enables reports, and the
					// exam status has reached the server's threshold. For example, examstat 3
					// against a threshold of 2 shows it, while examstat 1 does not.
					if(hasReport == true&&manager.getServerStoredInfo().useReport == true&&exam_stat >= display_reporticon_status ){
						creator.setText(reportList.get(0).reportername);
						time.setText(reportList.get(0).createdttm);
						
						CorePACSManager mangaer = CorePACSManager.getInstance();
						if(reportList != null && reportList.size() > 0 ){
							// The first report becomes the current report in CorePACSManager.
							mangaer.setCurrReport(reportList.get(0));
						}
						reportview.setVisibility(View.VISIBLE);				
					}else{
						reportview.setVisibility(View.GONE);				
					}
				}else{
					reportview.setVisibility(View.GONE);				
				}
			}catch (Exception e) {
				e.getStackTrace();
			}


			// Tapping the panel asks the activity listener to show the report view, if one is set.
			reportview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(listner != null){
						listner.showReportView();
					}
				}
			});
		}
		
		selectAllBtn = (ImageButton) findViewById(R.id.selectAllBtn);
		downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
		deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
		myFolderButtonLinearLayout = (LinearLayout) findViewById(R.id.myFolderButtonLinearLayout);
		// The local folder offers delete and hides download; a server list does the reverse.
		if(manager.getIsMyFolder() == true){
			deleteBtn.setVisibility(View.VISIBLE);
			downloadBtn.setVisibility(View.GONE);
		}else{
			deleteBtn.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.VISIBLE);
		}
		// Toggles the selection. If every row is checked, all are unchecked; otherwise all are
		// checked. For example, 3 rows with 2 checked become 3 checked, and a second press clears
		// them.
		selectAllBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int t = 0;
				
				if (list != null){
					for(int i = 0; i < list.size();i++){
						SeriesInfo seriesInfo = list.get(i);
						if(seriesInfo.isChecked){
							t++;
						}
					}
					if(list.size() == t){
						for(int i = 0; i < list.size();i++){
							list.get(i).isChecked = false;
						}
						reloadDataSeriesList();
					}else{
						for(int i = 0; i < list.size();i++){
							list.get(i).isChecked = true;
						}
						reloadDataSeriesList();
					}
				}
			}
		});
		
		downloadBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CorePACSManager manaer = CorePACSManager.getInstance();
				PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
				
				// Dialog 600 is shown when the view is not the local folder, mobile-data download
				// is not allowed, Wi-Fi is down and mobile data is up. The download runs straight
				// away for the local folder, or when Wi-Fi or mobile data is up. With no network
				// at all it gets dialog 601.
				if(!manaer.getIsMyFolder() && !manaer.use3GDownload() && !manaer.IsWifiAvailable() && manaer.Is3GAvailable()){
					listner.showDialog(600);
				}else if(manaer.getIsMyFolder() || (manaer.IsWifiAvailable() || manaer.Is3GAvailable())){
					
					onDownloadBntClick();
					
				}else{
					listner.showDialog(601);
					
				}
			}
		});
		
		// Removes checked series from the local folder. If only some rows are checked, each is
		// deleted on its own and the study counts go down. If every row is checked, the whole
		// study is removed and the screen goes back.
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CorePACSImageDownloadManager im = CorePACSImageDownloadManager.getInstance();
				CorePACSManager manager = CorePACSManager.getInstance();
				ArrayList<SeriesInfo> checkList = new ArrayList<SeriesInfo>();
				try{
					StudyInfo info = manager.getCurrentStudyInfo();
					int checkCnt = 0;
					if(list != null){
						for(int i = 0;i< list.size();i++){
							SeriesInfo seriesInfo = list.get(i);
							if(seriesInfo.isChecked){
								checkList.add(seriesInfo);
							}
						}
						// With nothing checked the loop never runs and studyInfo stays null, so no
						// counts change. An empty list takes the whole-study branch, because 0 < 0
						// is false.
						if(checkList.size() < list.size()){
							StudyInfo studyInfo = null;
							// Each pass takes the head of checkList and removes it, so the loop
							// ends once every checked series is handled.
							while(checkList.size()>0){
								SeriesInfo seriesInfo = checkList.get(0);
								
								

								// The stored study and series rows give the image counts to
								// subtract. For example, a study with instcnt 120 and a series of
								// 40 leaves 80, in both the database copy and the in-memory
								// current study.
								Cursor c = myFolder_DBStudy.selectStudy(info.uid);
								c.moveToFirst();
								studyInfo = new StudyInfo(c,true);
								c.close();
								
								Cursor cc = myFolder_DBSeries.selectSeriesBySeriesUID(seriesInfo.uid);
								cc.moveToFirst();
								SeriesInfo dbInfo = new SeriesInfo(cc,true);
								cc.close();
								
								if(dbInfo != null && studyInfo != null ){
									studyInfo.instcnt = studyInfo.instcnt - dbInfo.instcnt;
									info.instcnt =  info.instcnt - dbInfo.instcnt;
								}
								
								
								// The row leaves the shown list before its files are deleted, so a
								// failed file delete still hides the row.
								list.remove(seriesInfo);
								checkList.remove(seriesInfo);
								checkCnt++;

								// Failures while deleting one series' image rows and files are
								// only printed; the loop goes on with the next series.
								try{

									Cursor c1 = myFolder_DBImage.selectImageInfoSeriesUID(seriesInfo.uid);
									ArrayList<ImageInfo> imageList = myFolder_DBImage.myFolderCursorToList(c1);
									c1.close();
									myFolder_DBSeries.deleteSeries(seriesInfo.uid);
									im.deleteMyFolderImageInfo(imageList,info,seriesInfo);
									
								}catch (Exception e) {
									e.printStackTrace();
								}
								
							}
							// The series count drops by the number deleted, e.g. 5 series with 2
							// removed gives 3. Only the study row is written back.
							if(studyInfo != null ){

								studyInfo.seriescnt =  studyInfo.seriescnt - checkCnt;
								info.seriescnt =  info.seriescnt - checkCnt;
								myFolder_DBStudy.updateStudyInfo(studyInfo);
							}
							
						}else{
							// Whole-study branch: removes image files for manager.getStudyList(),
							// then the study, series and image rows by study uid. It then drops
							// the study from the caller's list and returns to the previous view.
							CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
							idmanager.deleteMyFolderStudyImage(manager.getStudyList());
							myFolder_DBStudy.deleteStudy(info.uid);
							myFolder_DBSeries.deleteSeriesByStudyUid(info.uid);
							myFolder_DBImage.deleteImageByStudyUid(info.uid);
							listner.removeStudyInfo(info);
							listner.backView();
						}
						
					}
				}catch (Exception e) {
					Util.HLog("error", e.toString());
				}finally{
					// The adapter is refreshed even when deletion failed partway.
					reloadDataSeriesList();
				}
				
				
			}
		});
		
	}
	/**
	 * Copies each series' stored success count from the local folder database into its row. It
	 * throws when list is null, and init catches that.
	 */
	private void updateSeriesSuccessCnt() throws Exception{
		CorePACSManager manager = CorePACSManager.getInstance();
		if(!manager.getIsMyFolder()){
			for(int i = 0; i < list.size();i++){
				SeriesInfo seriesInfo = list.get(i);
				seriesInfo.successCnt = this.myFolder_DBSeries.getSuccessCnt(seriesInfo.uid);
			}
		}
	}
	/**
	 * First resets every row to idle, unchecked and cancelled. Then it marks as downloading any
	 * row that has a non-stopped series downloader in the queue, and copies that downloader's
	 * success count. This lets a reopened screen show downloads already running.
	 */
	private void downloadSetting(){
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager.getInstance();
			ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager.getMyFolderDownloadQeueu();
		if(!CorePACSManager.getInstance().getIsMyFolder() && list != null){
			for(int i = 0;i < list.size();i++){
				SeriesInfo info = list.get(i);
				info.isDownLoading = false;
				info.isChecked = false;
				info.isCancel  = true;
				// The search stops at the first matching downloader whose userData is a
				// MyFolderDownloaderInfo; others leave the row idle.
				for(int j = 0; j < downloadQueue.size();j++){
					PACSClientMyFolderDownloader dl = (PACSClientMyFolderDownloader)downloadQueue.get(j);
					if(dl != null && dl.infoType == PACSClientMyFolderDownloader.InfoType_Series){
						if(dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED ){
							if(info.uid.equals(dl.seriesInfo.uid)){
								if(dl.userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo){
									PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo = (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo)dl.userData;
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
	/**
	 * Server lists only. Each checked series is marked downloading with successCnt reset to 0,
	 * then queued with myFolderDownload. The call passes its list index, whether the database
	 * already has the series, the expected instcnt and the count already stored.
	 */
	public void onDownloadBntClick(){
		CorePACSManager manaer = CorePACSManager.getInstance();
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> singlebgQueue = new ArrayList<PACSClientMyFolderDownloader>();
		if(!manaer.getIsMyFolder()){
			if (list != null) {
				for(int i = 0; i < list.size();i++){
					SeriesInfo seriesInfo = list.get(i);
					if(seriesInfo.isChecked){
						seriesInfo.isDownLoading = true;
						seriesInfo.isCancel = false;
						seriesInfo.successCnt = 0;
						boolean hasSeries = myFolder_DBSeries.hasSeries(seriesInfo.uid);
						boolean flag = false;
						for(int j = 0; j < singlebgQueue.size();j++){
							PACSClientMyFolderDownloader mdl = singlebgQueue.get(j);
							if(mdl.infoType == PACSClientMyFolderDownloader.InfoType_Series && mdl.seriesInfo.uid.equals(seriesInfo.uid)){
								flag = true;
								break;
						}
					}
					if(!flag){
							myFolderManager.myFolderDownload(PACSClientMyFolderDownloader.InfoType_Series, manaer.getCurrentStudyInfo(), seriesInfo,seriesInfo, i,hasSeries,seriesInfo.instcnt,myFolder_DBSeries.getInstCnt(seriesInfo.uid));
					}
						
					}
				}
			}
			ArrayList<PACSClientMyFolderDownloader> singleQueue = myFolderManager.getMyFolderDownloadQeueu();
			// When anything is queued, the screen leaves selection mode and hides the button bar.
			// It also disables the navigation bar's download-mode button until the cancel-all or
			// all-ended callbacks enable it again.
			if(singleQueue.size() >0 ){
				setDownloadMode(false);
				myFolderButtonLinearLayout.setVisibility(View.GONE);
				navi.setNaviDownLoadModeBtnEnable(false);
			}
			reloadDataSeriesList();
			// isShowPopup being set is what lets didStorageWarning show dialog 300.
			myFolderManager.isShowPopup = true;
		}
	
	}
	
	/**
	 * Builds share text from a header, the patient name and id, a link and a footer, then shows it
	 * in dialog 16. Each link parameter is first passed through SimpleCrypto.encrypt with the link
	 * key. This is only reached when init attached the long-click listener.
	 */
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		try{
			CorePACSManager manager = CorePACSManager.getInstance();
			SeriesInfo seriesuid = list.get(arg2);

			Util.HLog("info", "dbg ddd"+seriesuid.uid);
			StudyInfo studyInfo = manager.getCurrentStudyInfo();
			String  accno ="";
			String  serverURL ="";
			String  type ="";
			String  study_key ="";
			String  series_key ="";
			String  series_uid ="";
			String  isSms ="";
			// If one encryption throws, that parameter and every one after it stay empty strings,
			// and the text is still built.
			try {
				 accno = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, studyInfo.accessno);
				 serverURL = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, manager.getServerURL());
				 type = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, "series");
				 study_key = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, studyInfo.study_key);
				 series_key = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, seriesuid.series_key);
				 series_uid = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, seriesuid.uid);
				 isSms = SimpleCrypto.encrypt(mobilepacsviewer.SMS_LINK_KEY, "1");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			Resources res =  context.getResources();
			String str1 = res.getString(R.string.Refer_to_the_following_link);
			String str2 = res.getString(R.string.sent_by_TELREVIA_Mobile_Viewer);
			
			String url = str1+"\n"
					+"\n" 
					+studyInfo.ptname+" / "+studyInfo.ptid+"\n"
					+"\n"
					+"igxp://mobileviewer.example?"  
					+"serverurl=" +serverURL // 서버 서비스 URL
					+"&accno="+ accno  // accno
					+"&type="+ type // type
					+"&seriesuid="+ series_uid // series uid
					+"&study_key="+ study_key //  study_key
					+"&series_key="+ series_key //  series_key
					+"&issms="+ isSms //  issms
					+"\n"+"\n"
					+str2;
			Util.HLog("info", url);
			if(listner != null){
				listner.showDialog(16,url.trim());
			}
		}catch (Exception e) {
			Util.HLog("info", "dbg "+e);
			Util.HLog("info", "dbg "+e.getStackTrace());
		}
		// Returning true consumes the long press.
		return true;
	}
	
	/**
	 * Stores the tapped index and series in CorePACSManager, then loads the series images and
	 * opens the viewer or an error dialog. The list is disabled to block repeat taps until a
	 * result path enables it again, and dialog 1 is shown as progress.
	 */
	public void onItemClick(AdapterView<?> p, View v, int pst, long id) {
		final int postion = pst;
		studyDetailsListView.setEnabled(false);
		CorePACSManager manager = CorePACSManager.getInstance();
		manager.setSeriesIndex(pst);
		manager.setSeriesInfo(list.get(pst));
		
		if(listner != null){
			listner.showDialog(1);
		}
		
		
		try {
			// Local folder path: images are read at once from the local folder database. An empty
			// result shows the error for code 10000; otherwise the images are stored in
			// CorePACSManager and the viewer opens.
			if(manager.getIsMyFolder()){
				try{
					Cursor c = myFolder_DBImage.selectImageInfoSeriesUID(list.get(postion).uid);
					searchImageList = myFolder_DBImage.myFolderCursorToList(c);
					c.close();
					if(listner != null){
						listner.removeDialog(1);
					}
					studyDetailsListView.setEnabled(true);
					if (searchImageList.size() <= 0) {
						
						res = 10000;
						Bundle data = CorePACSManager.getInstance().getErrorMessage(
								res);
						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");
						listner.showDialog(2,
								mErrorType, mErrorMessage,
								2, res);
					}else{

						manager.setImageList(searchImageList);
						if(listner != null){
							listner.showPACSViewer();
						}
					}
					
				}catch (Exception e) {
					e.getStackTrace();
					studyDetailsListView.setEnabled(true);
				}
				
				
				
			}else{
				
			
				
				// Server path, run on a worker thread. The image cache database is checked first,
				// and the server is searched only when no rows are cached. Either way
				// searchImageList is filled from database rows.
				new Thread(new Runnable() {
					
					public void run() {
						
						SeriesInfo seriesInfo = list.get(postion);

						PACSClientSearchImage image = new PACSClientSearchImage();
						DbSearchImage db = new DbSearchImage(context);
						db.writeOpen();
						isDbImageDataSet = true; // true while the images can be read from the local DB
						res = 0;
						Cursor c = db.selectImageInfoSeriesUID(seriesInfo.uid);
						// A series already cached needs no network call, so res stays 0 and only
						// stored rows are used.
						if (c.getCount() == 0) {
							
								res = image.searchImage(
										seriesInfo.uid
										);
								CorePACSManager manager = CorePACSManager.getInstance();
								// The series list and index are stored in CorePACSManager only on
								// the network path.
								manager.setSeriesList(list,postion);
								if(res != 0){
									Bundle data = CorePACSManager.getInstance().getErrorMessage(res);
									mErrorType = data.getString("Classification");
									mErrorMessage = data.getString("Description");
								}
							
							isDbImageDataSet = false; // nothing stored yet, so the search result is written to the DB
						}
						if (isDbImageDataSet) {
							searchImageList = new ArrayList<ImageInfo>();
							while (c.moveToNext()) {
								ImageInfo info = new ImageInfo(c);
								searchImageList.add(info);
							}
						} else {
							// insert all images in a single transaction
							SQLiteDatabase sqldb = db.getDb();
							sqldb.beginTransaction();
							try {
								// An insert returning -1 is logged and the loop goes on. A thrown
								// SQLException skips setTransactionSuccessful, so endTransaction
								// rolls back every insert of this batch.
								for (int i = 0; i < image.list.size(); i++) {
									if (db.insertImageInfo(
											(ImageInfo) image.list.get(i),
											seriesInfo.uid) == -1) {
										Util.HLog("error", "SQLException 1");
									}
								}
								sqldb.setTransactionSuccessful();
							} catch (SQLException e) {
								Util.HLog("error", "SQLException");
							} finally {
								sqldb.endTransaction();
							}
							Util.HLog("error", "insert end");
							// The rows are read back from the database, so the viewer gets stored
							// rows. If the batch was rolled back, the list comes out empty.
							c = db.selectImageInfoSeriesUID(seriesInfo.uid);
							searchImageList = new ArrayList<ImageInfo>();
							while (c.moveToNext()) {
								ImageInfo info = new ImageInfo(c);
								searchImageList.add(info);
							}
						}
						c.close();
						db.close();
						CorePACSManager manager = CorePACSManager.getInstance();
						manager.setImageList(searchImageList);
						
						// Views may only be touched on the handler's thread. There the progress
						// dialog is removed and the list enabled again, then either the error
						// dialog with code res is shown or the viewer opens.
						mhandle.post(new Runnable() {
							
							public void run() {
								if(listner != null){
									listner.removeDialog(1);
								}
								studyDetailsListView.setEnabled(true);
								if(res != 0){
									if(listner != null){
										listner.showDialog(2, mErrorType,mErrorMessage,2,res);
									}
								}else{
									if(listner != null){
										listner.showPACSViewer();
									}
								}
								
								
								
							}
						});
						
					
					}
				}).start();
	
		}
			
		} catch (Exception e) {
			// A failure before the worker starts still enables the list again.
			e.getStackTrace();
			studyDetailsListView.setEnabled(true);
		}

		
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise it toggles the button bar, pushes the
	 * mode to the adapter and navigation bar, and redraws the rows.
	 */
	public void setDownloadMode(boolean downloadMode){
		if(isDownLoadMode != downloadMode){
			if(downloadMode){
				isDownLoadMode = true;
				myFolderButtonLinearLayout.setVisibility(View.VISIBLE);
			}else{
				isDownLoadMode = false;
				myFolderButtonLinearLayout.setVisibility(View.GONE);
			}
			if(seriesListAdapter != null){
				seriesListAdapter.isDownLoadMode = isDownLoadMode;
			}
			navi.setDownloadMode(isDownLoadMode);
			reloadDataSeriesList();
		}
	}
	
	
	/**
	 * The adapter redraws from the current row flags; the null check covers calls made before init
	 * has built the adapter.
	 */
	private void reloadDataSeriesList(){
		if(seriesListAdapter != null){
			seriesListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Finds the row whose series belongs to this exact downloader object in the queue, then stores
	 * the downloader's success count on it. The progress bar and count text of that row are
	 * updated only if it is on screen.
	 */
	public void myFolderManagerDownloadCompleted(PACSClientMyFolderDownloader downloader, int infoType, String studyInfoUID, int state, Object userData) {
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
		int downloadIndex = -1;
		boolean endFlag = false;
		PACSClientMyFolderDownloader dl;
		if(downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series){
			if(list != null){
				for (int i = 0; i < list.size(); i++) {
					SeriesInfo info = list.get(i);
					for(int j = 0; j < myFolderManager.getMyFolderDownloadQeueu().size();j++){
						 dl = downloadQueue.get(j);
						if(dl != null && dl.infoType == PACSClientMyFolderDownloader.InfoType_Series){
							if(dl == downloader && info.uid.equals(dl.seriesInfo.uid)){
								downloadIndex = i;
								endFlag = true;
								break;
							}
						}
						
						
					}
					if(endFlag){
						break;
					}
				}
				if(downloadIndex >= 0){
					if (userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
						PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo= (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) userData;
						
						final int f = downloadIndex;
						final SeriesInfo seriseInfo = list.get(f);
							seriseInfo.isDownLoading = true;
							seriseInfo.successCnt = downloaderInfo.successCnt;
							mhandle.post(new Runnable() {
								
								public void run() {
									int first = studyDetailsListView.getFirstVisiblePosition();
									int last = studyDetailsListView.getLastVisiblePosition();
									// Child views are indexed from the first visible row. An
									// off-screen row gives null and is skipped, and it shows the
									// new count when the adapter next binds it.
									View vv = studyDetailsListView.getChildAt(f-first);
									if(vv != null){
										SeriesListAdapter2.ViewHolder vh = (SeriesListAdapter2.ViewHolder)vv.getTag();
										// Progress is the share of images done, e.g. successCnt 15
										// of instcnt 60 gives 0.25 and the text "15 / 60".
										vh.progressView.setPosition((seriseInfo.successCnt)/(float)seriseInfo.instcnt);
										vh.downCnt.setText(String.format("%d / %d",seriseInfo.successCnt,seriseInfo.instcnt));
									}
								}
							});
						
					}
					
				}
			}
		}
	}
	/**
	 * Download errors need no handling on this screen.
	 */
	public void myFolderManagerDownloadErrorr(PACSClientMyFolderDownloader downloader, int infoType, String studyInfoUID, int state, Object userData) {}
	/**
	 * Uses the same lookup as the completed callback. It writes the final success count onto the
	 * downloader's SeriesInfo and sets it back to idle, unchecked and cancelled. On a server list
	 * it hides the row's cancel button and rebinds the visible row.
	 */
	public void myFolderManagerDownloadEnded(PACSClientMyFolderDownloader downloader, int infoType, String studyInfoUID, int state, Object userData) {
		if(downloader != null){
			PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
			ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
			int downloadIndex = -1;
			boolean endFlag = false;
			PACSClientMyFolderDownloader dl;
			if(downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series){
				if(list != null){
					for (int i = 0; i < list.size(); i++) {
						SeriesInfo info = list.get(i);
						for(int j = 0; j < myFolderManager.getMyFolderDownloadQeueu().size();j++){
							 dl = downloadQueue.get(j);
							if(dl != null && dl.infoType == PACSClientMyFolderDownloader.InfoType_Series){
								if(dl == downloader && info.uid.equals(dl.seriesInfo.uid)){
									downloadIndex = i;
									endFlag = true;
									
									if (userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
										PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo downloaderInfo= (PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) userData;
										dl.seriesInfo.successCnt = downloaderInfo.successCnt;
									}
									dl.seriesInfo.isDownLoading = false;
									dl.seriesInfo.isCancel = true;
									dl.seriesInfo.isChecked = false;

									break;
								}
							}
						}
						if(endFlag){
							break;
						}
					}
					if(downloadIndex >= 0){
						if (userData instanceof PACSClientMyFolderDownloadManager.MyFolderDownloaderInfo) {
							CorePACSManager manager = CorePACSManager.getInstance();
							if(!manager.getIsMyFolder()){
								final int f = downloadIndex;
								mhandle.post(new Runnable() {
									
									public void run() {
										int first = studyDetailsListView.getFirstVisiblePosition();
										int last = studyDetailsListView.getLastVisiblePosition();
										View vv = studyDetailsListView.getChildAt(f-first);
										if(vv != null){
											SeriesListAdapter2.ViewHolder vh = (SeriesListAdapter2.ViewHolder)vv.getTag();
											vh.cancelBtn.setVisibility(View.INVISIBLE);
											// Passing the existing child as convertView makes the
											// adapter rebind that row in place from the updated
											// flags.
											seriesListAdapter.getView(f, vv, studyDetailsListView);
										}
									}
								});
								
							}
							
						}
					}
				}
			}
		}
		
	}
	/**
	 * Once the queue is empty, selection mode is left and the download button is enabled again.
	 */
	public void didRemoveMyFolderManagerDownloader(PACSClientMyFolderDownloader downloader,  int infoType, String studyInfoUID, int state, Object userData) {
		PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
		int conut = myFolderManager.getMyFolderDownloadQeueu().size();
		if(conut <= 0){
			setDownloadMode(false);
			downloadBtn.setEnabled(true);
		}
	}
	
	
	
	/**
	 * Every row goes back to idle and unchecked. The list redraws, selection mode ends and the
	 * navigation bar's download-mode button is enabled again.
	 */
	public void myFolderManagerDownloadCancelAll() {
		if (list != null) {
			for(int i = 0; i < list.size();i++){
				SeriesInfo info = list.get(i);
				info.isCancel = true;
				info.isChecked = false;
				info.isDownLoading = false;
			}
			seriesListAdapter.notifyDataSetChanged();
		}

		setDownloadMode(false);
		navi.setNaviDownLoadModeBtnEnable(true);
	}
	/**
	 * After all downloads end, the screen leaves selection mode and re-enables the navigation
	 * bar's download-mode button.
	 */
	public void myFolderManagerDownloadAllEnded() {
		setDownloadMode(false);
		navi.setNaviDownLoadModeBtnEnable(true);
	}
	/**
	 * Marks the matching row as cancelled and hides its cancel button if the row is visible; the
	 * other flags are left to the ended callback.
	 */
	public void myFolderManagerDownloadWillEnded(PACSClientMyFolderDownloader downloader, int infoType, String studyInfoUID, int state, Object userData) {
		if(downloader != null){
			PACSClientMyFolderDownloadManager myFolderManager = PACSClientMyFolderDownloadManager.getInstance();
			ArrayList<PACSClientMyFolderDownloader> downloadQueue = myFolderManager.getMyFolderDownloadQeueu();
			int downloadIndex = -1;
			boolean endFlag = false;
			PACSClientMyFolderDownloader dl;
			if(downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series){
				if(list != null){
					for (int i = 0; i < list.size(); i++) {
						SeriesInfo info = list.get(i);
						for(int j = 0; j < myFolderManager.getMyFolderDownloadQeueu().size();j++){
							 dl = downloadQueue.get(j);
							if(dl != null && dl.infoType == PACSClientMyFolderDownloader.InfoType_Series){
								if(dl == downloader && info.uid.equals(dl.seriesInfo.uid)){
									downloadIndex = i;
									endFlag = true;
									break;
								}
							}
						}
						if(endFlag){
							break;
						}
					}
					if(downloadIndex >= 0){
						list.get(downloadIndex).isCancel = true;
						final int f = downloadIndex;
						mhandle.post(new Runnable() {
							
							public void run() {
								int first = studyDetailsListView.getFirstVisiblePosition();
								int last = studyDetailsListView.getLastVisiblePosition();
								View vv = studyDetailsListView.getChildAt(f-first);
								if(vv != null){
									downloader.getStateCodes();
									SeriesListAdapter2.ViewHolder vh = (SeriesListAdapter2.ViewHolder)vv.getTag();
									vh.cancelBtn.setVisibility(View.INVISIBLE);
								}
							}
						});
					}
				}
			}
		}
		
	}
	
	/**
	 * Dialog 300 appears only when isShowPopup is set, which onDownloadBntClick does.
	 */
	public void didStorageWarning() {
		mhandle.post(new Runnable() {
			
			public void run() {
				PACSClientMyFolderDownloadManager manager = PACSClientMyFolderDownloadManager.getInstance();
				if(manager.isShowPopup){
					listner.showDialog(300);
				}
			}
		});
	}
	
	/**
	 * Network warnings are ignored here.
	 */
	public void didNetworkWarning(int type) {}
	public void didSeriesCheckBoxClick(BaseAdapter a, View view, float position) {
		
	}
	/**
	 * Handles the cancel button of one row; the float position from the adapter is cast to an int
	 * index. The loop has no break, so when several non-stopped downloaders match the series uid,
	 * the last one in the queue is used.
	 */
	public void didSeriesCancelClick(BaseAdapter a, View view, float position) {
		SeriesInfo info = list.get((int) position);
		PACSClientMyFolderDownloader dl = null;
		PACSClientMyFolderDownloadManager myfolderManager = PACSClientMyFolderDownloadManager.getInstance();
		ArrayList<PACSClientMyFolderDownloader> downloadQueue = myfolderManager.getMyFolderDownloadQeueu();
		for (int i = 0; i < downloadQueue.size(); i++) {
			PACSClientMyFolderDownloader d = (PACSClientMyFolderDownloader)downloadQueue.get(i);
			if (d != null) {
				if(d.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED ){
					if (d.seriesInfo != null && d.seriesInfo.uid.equals(info.uid)) {
						dl = d;
					}
				}
			}
		}
		if(dl != null){
			info.isCancel = true;
			info.isChecked = false;
			info.isDownLoading = false;
			
			// Only a downloader that is started or initialised is cancelled. Other states just get
			// the row reset.
			if(dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_STARTED || dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_INIT ){
				
				myfolderManager.cancel(dl);
				MyFolder_DBSeries myfolder_DBSeries = MyFolder_DBSeries.getInstance();
				boolean hasSeries = myfolder_DBSeries.hasSeries(info.uid);
				// With no stored series row, image files already written for this series are
				// deleted, so partial downloads leave nothing behind.
				if(!hasSeries){
					try{

						Cursor c = myFolder_DBImage.selectImageInfoSeriesUID(info.uid);
						ArrayList<ImageInfo> imageList = myFolder_DBImage.myFolderCursorToList(c);
						c.close();
						CorePACSManager manager = CorePACSManager.getInstance();
						CorePACSImageDownloadManager idmanager = CorePACSImageDownloadManager.getInstance();
						idmanager.deleteMyFolderImageInfo(imageList,manager.getCurrentStudyInfo(),info);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			
			SeriesListAdapter2.ViewHolder vh = (SeriesListAdapter2.ViewHolder)view.getTag();
			// A row view without a holder returns early, and then the empty-queue check below is
			// skipped.
			if(vh == null) return;
			vh.progressView.setPosition(0);
			vh.cancelBtn.setVisibility(View.INVISIBLE);
			seriesListAdapter.notifyDataSetChanged();
		}
		
		// As in didRemoveMyFolderManagerDownloader, an empty queue ends selection mode and enables
		// the download button.
		int conut = myfolderManager.getMyFolderDownloadQeueu().size();
		if(conut <= 0){
			setDownloadMode(false);
			downloadBtn.setEnabled(true);
		}
	}
	/**
	 * Storage-full always shows dialog 301 through the handler, without the isShowPopup check used
	 * for warnings.
	 */
	public void didStorageFull() {
		mhandle.post(new Runnable() {
			
			public void run() {
				if(listner != null){
					listner.showDialog(301);
				}
			}
		});
	}
	
	/**
	 * Passes the enable state straight to the navigation bar's download-mode button.
	 */
	public void setDownloadbtnEnable(boolean isEnable){
		if(isEnable){
			navi.setNaviDownLoadModeBtnEnable(true);
		}else{
			navi.setNaviDownLoadModeBtnEnable(false);
		}
	}
}
