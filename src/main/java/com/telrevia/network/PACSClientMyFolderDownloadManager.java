/*
 * Runs a one-at-a-time queue of study and series downloads into the local MyFolder store and
 * writes what each download reports into the study, series and image tables. Callers enqueue
 * through myFolderDownload, and only the head of singlebgQueue runs. That downloader calls back
 * into this object as it finds series and images, and each call becomes a DBInfo record on
 * dbInsertQueue. When a downloader ends, a DBInsertThread drains that queue into the database,
 * adjusts the study's series and instance totals, and posts executingNextDownLoader back to the
 * handler's thread to drop the finished entry and start the next one. Events go to listener for
 * study downloads and to seriesListener for series downloads.
 */
package com.telrevia.network;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.DBInfo;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.database.MyFolder_DBImage;
import com.telrevia.database.MyFolder_DBSeries;
import com.telrevia.database.MyFolder_DBStudy;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class PACSClientMyFolderDownloadManager implements PACSClientMyFolderDownloaderListener
{
	/**
	 * Process-wide instance shared by getInstance and CreateInstance; replacing it through
	 * CreateInstance cancels the old instance's work first.
	 */
	private static PACSClientMyFolderDownloadManager singleton = null ;
	private boolean isCanceling;
	/**
	 * Receives events for downloaders whose infoType is InfoType_Study, plus the storage and
	 * network notices, which go only here.
	 */
	private PACSClientMyFolderDownloadManagerListener listener;
	/**
	 * Receives events for downloaders whose infoType is InfoType_Series; the cancel-all and
	 * all-ended notices go to both listeners.
	 */
	private PACSClientMyFolderDownloadManagerListener seriesListener;
	private String TAG = "PACSClientMyFolderDownloadManager";
	private Handler handler = new Handler();
	public boolean isDownloading = false;
	/**
	 * Holds the insert thread started by myFolderEnded, so cancelAllDownload can interrupt and
	 * join it; executingNextDownLoader sets it back to null.
	 */
	private DBInsertThread dBInsertThread = null;

	/**
	 * The no-argument constructor binds this handler to the Looper of the thread that builds the
	 * manager. DBInsertThread posts executingNextDownLoader through it, so queue advancing runs on
	 * that thread and not on the insert thread.
	 */
	private Handler mHandler = new Handler();
	public boolean isShowPopup = false;

	/**
	 * Pending downloaders in start order; index 0 is the one running or about to run, and it stays
	 * in the list until executingNextDownLoader or a cancel removes it.
	 */
	private ArrayList<PACSClientMyFolderDownloader> singlebgQueue = new ArrayList<PACSClientMyFolderDownloader>();
	/**
	 * Records queued by the downloader callbacks and consumed front to back by DBInsertThread;
	 * type 0 carries a study, 1 a series, 3 an image list and 4 a study update.
	 */
	private ArrayList<DBInfo> dbInsertQueue = new ArrayList<DBInfo>();
	
	private boolean isStudyDownLoading = false;
	private boolean isStudyDownLoadMode = false;
	private boolean studyDoneButtonEnable = true;	
	
	private boolean isSeriesDownLoading = false;
	private boolean isSeriesDownLoadMode = false;
	private boolean seriesDoneButtonEnable = true;
	
	private MyFolder_DBStudy myFolder_DBStudy = MyFolder_DBStudy.getInstance();
	private MyFolder_DBSeries myFolder_DBSeries = MyFolder_DBSeries.getInstance();
	private MyFolder_DBImage myFolder_DBImage = MyFolder_DBImage.getInstance();

	
	/**
	 * Creates the instance lazily on first call; later calls return the same object until
	 * CreateInstance replaces it.
	 */
	public static PACSClientMyFolderDownloadManager getInstance( )
	{
		if( singleton == null )
		{
			singleton = new PACSClientMyFolderDownloadManager();
		}
		return singleton;
	}

	/**
	 * Cancels every download of the current instance, including the pending database thread,
	 * before swapping in a fresh one, so the old queue cannot keep starting downloaders.
	 */
	public static PACSClientMyFolderDownloadManager CreateInstance( )
	{
		if( singleton != null )
		{
			singleton.cancelAllDownload();
		}
		singleton = new PACSClientMyFolderDownloadManager();
		return singleton;
	}
	
	private PACSClientMyFolderDownloadManager()
	{
	}


	public void setListener(PACSClientMyFolderDownloadManagerListener listener)
	{
		this.listener = listener;
	}
	
	public void setSeriesListener(PACSClientMyFolderDownloadManagerListener listener)
	{
		this.seriesListener = listener;
	}
	
	/**
	 * Routes a per-item completion to the study or series listener by the downloader's own
	 * infoType. The index handed on is always -1, and a downloader of any other type produces no
	 * event.
	 */
	private void sendMyFoldermyFolderCompleted(PACSClientMyFolderDownloader downloader, int infoType, String uid, Object userData)
	{
		if ( downloader != null )
		{
			if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study )
			{
				if ( listener != null )
					listener.myFolderManagerDownloadCompleted( downloader,  infoType,  uid,  -1,  userData);
			}
			else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series )
			{
				if ( this.seriesListener != null )
					this.seriesListener.myFolderManagerDownloadCompleted( downloader,  infoType,  uid,  -1,  userData);
			}
		}
	}
	
	
	/**
	 * Same routing as the completion notice, for item errors reported by a downloader.
	 */
	private void sendMyFoldermyFolderError(PACSClientMyFolderDownloader downloader, int infoType, String uid, Object userData)
	{
		if ( downloader != null )
		{
			if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study )
			{
				if (listener != null )
					listener.myFolderManagerDownloadErrorr( downloader,  infoType,  uid,  -1,  userData);
			}
			else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series )
			{
				if ( this.seriesListener != null )
					this.seriesListener.myFolderManagerDownloadErrorr(downloader, infoType, uid, -1, userData);
			}
		}
	}
	
	
	/**
	 * Reads the uid from downloader.info, cast to StudyInfo or SeriesInfo according to infoType.
	 * Because the study listener check wraps both branches, a series end notice is sent only when
	 * listener and seriesListener are both set.
	 */
	private void sendEndMsg( PACSClientMyFolderDownloader downloader, Object userData )
	{
		if ( downloader != null )
		{
			
			if (listener != null ){
				if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study )
				{ 	
					StudyInfo studyInfo = (StudyInfo)downloader.info;
					listener.myFolderManagerDownloadEnded( downloader, downloader.infoType, studyInfo.uid, -1, userData );
				}
				else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series && seriesListener != null )
				{
					SeriesInfo seriesInfo =  (SeriesInfo)downloader.info;;
					seriesListener.myFolderManagerDownloadEnded( downloader, downloader.infoType, seriesInfo.uid, -1, userData );
				}
			}
		}
	}

	/**
	 * Unlike the other senders it does not check downloader for null; its callers
	 * (executingNextDownLoader) already guarantee a non-null downloader.
	 */
	private void sendRemoveMsg( PACSClientMyFolderDownloader downloader,  Object userData )
	{
		if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study )
		{ 	
			if ( this.listener != null )
			{
				StudyInfo studyInfo = (StudyInfo)downloader.info;
				this.listener.didRemoveMyFolderManagerDownloader( downloader ,  downloader.infoType,  studyInfo.uid,  -1,  userData );
			}
		}
		else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series )
		{ 
			if ( this.seriesListener != null )
			{
				SeriesInfo studyInfo = (SeriesInfo)downloader.info;
				this.seriesListener.didRemoveMyFolderManagerDownloader( downloader ,  downloader.infoType,  studyInfo.uid,  -1,  userData );
			}
		}
	}
	
	private void sendMyFolderAllCencelMsg()
	{
		if (this.listener != null )
			this.listener.myFolderManagerDownloadCancelAll();

		if (this.seriesListener != null )
			this.seriesListener.myFolderManagerDownloadCancelAll();
	}
	private void sendMyFolderAllEnded(PACSClientMyFolderDownloader downloader)
	{
		if (this.listener != null )
			this.listener.myFolderManagerDownloadAllEnded();
		
		if (this.seriesListener != null )
			this.seriesListener.myFolderManagerDownloadAllEnded();
	}
	
	private void sendWillEndMsg(PACSClientMyFolderDownloader downloader, Object userData)
	{
		if ( downloader != null )
		{
			
			if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study )
			{
				StudyInfo studyInfo = (StudyInfo)downloader.info;
				if (this.listener != null )
					this.listener.myFolderManagerDownloadWillEnded( downloader, downloader.infoType, studyInfo.uid, -1, userData );
			}
			else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series )
			{
				SeriesInfo seriesInfo = (SeriesInfo)downloader.info;
				if (this.seriesListener != null )
					this.seriesListener.myFolderManagerDownloadWillEnded( downloader, downloader.infoType, seriesInfo.uid, -1, userData );
			}
		}
	}

    private void sendStorageWarning()
	{
		if (this.listener != null )
			this.listener.didStorageWarning();
	}
	private   void didStorageFull()
	{
		if (this.listener != null )
			this.listener.didStorageFull();
	}

	/**
	 * Forwards to the study listener only; executingNextDownLoader calls it with type 1 when
	 * neither mobile data nor Wi-Fi is available.
	 */
	public  void didNetworkWarning( int nType )
	{
		Util.HLog("info", "devuser didNetworkWarning" + nType  );
		if (this.listener != null )
			this.listener.didNetworkWarning( nType );
	}


	/**
	 * Answers the downloader with the instance count stored in the MyFolder series table for
	 * series lookups and returns 0 for every other info type.
	 */
	@Override
	public int getMyFolderInstanceCount(PACSClientMyFolderDownloader downloader, int infoType, String uid) {

		if (infoType == PACSClientMyFolderDownloader.InfoType_Series )
			return this.myFolder_DBSeries.getInstCnt( uid );
		else
            return 0;
	}
	
	@Override
	public void myFolderSearchSeries(PACSClientMyFolderDownloader downloader, String studyUid, ArrayList<SeriesInfo> infoList, Object userData)
	{
	}
	
	@Override
    public void myFolderSearchSeriesInfo(PACSClientMyFolderDownloader downloader,String studyUid, SeriesInfo seriesInfo, Object userData)
    {
		// Queues a series row (type 1) tied to the downloader's study; the actual write happens
		// later in DBInsertThread.
		DBInfo dbInfo = new DBInfo();
		dbInfo.type = 1;
		dbInfo.seriesInfo = seriesInfo;
		dbInfo.studyInfo = downloader.studyInfo;
		dbInsertQueue.add(dbInfo);
	}

	@Override
    public void myFolderSearchImage( PACSClientMyFolderDownloader downloader, String studyUid, String uid, ArrayList<ImageInfo> infoList,Object userData)
	{
		// Queues an image list (type 3) keyed by the given uid, with no series info attached;
		// DBInsertThread inserts or updates each image in one transaction.
		DBInfo dbInfo = new DBInfo();
		dbInfo.studyInfo = downloader.studyInfo;
		dbInfo.uid = uid;
		dbInfo.list =  infoList;
		dbInfo.type = 3;
		dbInsertQueue.add(dbInfo);
	}
	
	@Override
    public void myFolderUpdateInfo(PACSClientMyFolderDownloader downloader, String studyUid, String uid, int infoType, Object info, Object userData)
	{
		if ( infoType == PACSClientMyFolderDownloader.InfoType_Series )
		{
			// Only series updates are queued; updates for other info types are ignored here.
			DBInfo dbInfo = new DBInfo();
			dbInfo.type = 1;
			dbInfo.seriesInfo = (SeriesInfo)info;
			dbInfo.studyInfo = downloader.studyInfo;
			dbInsertQueue.add(dbInfo);
		}
	}
	
	@Override
    public void myFolderUpdateList(PACSClientMyFolderDownloader downloader, String studyUid, String uid, int infoType, Object list, Object userData)
    {
		if ( infoType == PACSClientMyFolderDownloader.InfoType_Image )
		{
			// Only image lists are queued; the series and study come from the downloader so the
			// image rows can be tied to the study uid.
			DBInfo dbInfo = new DBInfo();
			dbInfo.studyInfo = null;
			dbInfo.uid = uid;
			dbInfo.seriesInfo = downloader.seriesInfo;
			dbInfo.studyInfo = downloader.studyInfo;
			dbInfo.list = (ArrayList<ImageInfo>) list;			
			dbInfo.type = 3;
			dbInsertQueue.add(dbInfo);
		}
	}
	
	/**
	 * Synchronized so the per-downloader success counter is not incremented by two callbacks at
	 * once.
	 */
	@Override
    public synchronized void myFolderCompleted(PACSClientMyFolderDownloader downloader, int infoType, String uid, int index, Object userData)
	{
		if ( downloader != null && userData instanceof MyFolderDownloaderInfo )
		{
			MyFolderDownloaderInfo downloaderInfo = (MyFolderDownloaderInfo)userData;
			// Counts each completed item on the downloader's own MyFolderDownloaderInfo, which
			// myFolderEnded later reads as the success total.
			downloaderInfo.successCnt++;
			Util.HLog ("info", "myFolderCompleted :: type = " + infoType + ", uid = " + uid + ", index = " + index + ", count = " + downloaderInfo.successCnt );
			
			sendMyFoldermyFolderCompleted( downloader, infoType, uid, userData );
		}
	}

	@Override
    public void myFolderErrorr(PACSClientMyFolderDownloader downloader, int infoType, String uid, int index, Object userData)
	{
		sendMyFoldermyFolderError( downloader, infoType, uid, userData);
	}

	/**
	 * Runs once when a downloader finishes. It queues the final study (and series) records, tells
	 * the listener the download will end, and starts the DBInsertThread that writes everything and
	 * then advances the queue.
	 */
	@Override
    public void myFolderEnded(PACSClientMyFolderDownloader downloader, int infoType, String uid, Object userData)
	{
		
		if ( downloader != null && userData instanceof MyFolderDownloaderInfo )
		{
			
			MyFolderDownloaderInfo downloaderInfo = (MyFolderDownloaderInfo)userData;
			// The count is read before one more increment, so after 5 completed items the stored
			// successCnt is 5 while the counter becomes 6.
			int count = downloaderInfo.successCnt;
			downloaderInfo.successCnt++;

			// A study download queues only its study record; any other type queues the parent
			// study and then the series with its success count, so the study record reaches
			// DBInsertThread first.
			if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study )
			{
				DBInfo dbInfo = new DBInfo();
				dbInfo.studyInfo = (StudyInfo)downloader.info;
				((StudyInfo)downloader.info).successCnt = count;
				dbInfo.type = 0;
				dbInsertQueue.add(dbInfo);

			}
			else
			{
				DBInfo dbInfo = new DBInfo();
				dbInfo.studyInfo = downloader.studyInfo;
				dbInfo.type = 0;
				dbInsertQueue.add(dbInfo);
						
				dbInfo = new DBInfo();
				dbInfo.studyInfo = downloader.studyInfo;
				dbInfo.type = 1;
				dbInfo.seriesInfo = ((SeriesInfo)downloader.info);
				((SeriesInfo)downloader.info).successCnt = count;
				dbInsertQueue.add(dbInfo);					
				
			}
			// userData is null here, so listeners get no MyFolderDownloaderInfo with this notice.
			sendWillEndMsg( downloader, null );
			
			// A new thread is started per finished downloader and replaces the previous reference;
			// it drains whatever is on dbInsertQueue at that moment.
			dBInsertThread = new DBInsertThread(downloader);
			dBInsertThread.start();
		}
	}

	/**
	 * Called when the downloader reports low space. With auto-delete on, the oldest MyFolder study
	 * is removed from all three tables and from the image download store, then the same downloader
	 * is restarted; otherwise, or when no study is left, the listener is told storage is full.
	 */
	@Override
    public void storageWarning(PACSClientMyFolderDownloader downloader,	float avable)
	{
		CorePACSImageDownloadManager idmanager ;
		CorePACSManager manager = CorePACSManager.getInstance() ;
		idmanager = CorePACSImageDownloadManager.getInstance();
		boolean isStorageAutoSetting = manager.useAutoDelete() ;
		MyFolder_DBStudy myFolder_DBStudy;
		MyFolder_DBSeries myFolder_DBSeries;
		MyFolder_DBImage myFolder_DBImage;
		myFolder_DBStudy = MyFolder_DBStudy.getInstance();
		myFolder_DBSeries = MyFolder_DBSeries.getInstance();
		myFolder_DBImage = MyFolder_DBImage.getInstance();
		
		String tempUid = null;

		if ( isStorageAutoSetting == true )
		{
			Util.HLog("info", "devuser  storageWarning start" );
			// myFolder 방 이미지 삭제.
			
			tempUid = myFolder_DBStudy.oldestStudyUid();
			// No study is left to delete, so freeing space is impossible and the full notice is
			// sent instead.
			if( tempUid == null )
			{
				Util.HLog("info", "devuser  storageWarning uid  null" );
				didStorageFull();
			}
			else
			{
				// Any failure while deleting only logs; neither the warning nor the restart is
				// sent then.
				try
				{
					myFolder_DBStudy.deleteStudy( tempUid);
					myFolder_DBSeries.deleteSeriesByStudyUid(tempUid);
					myFolder_DBImage.deleteImageByStudyUid(tempUid);
					idmanager.deleteMyFolderStudyUid( tempUid );
					
					sendStorageWarning();
					downloader.start();
				}
				catch (Exception e)
				{
					   Util.HLog("info", "devuser  storageWarning catch" );
				}

		 		Util.HLog("info", "devuser  storageWarning end" );
			}
		}
		else
		{
			didStorageFull();
		}

	}

	/**
	 * Called on the handler's thread after the database work of a finished or cancelled
	 * downloader. It sends the end and remove notices, drops the downloader, then starts the first
	 * queued one that is not stopped.
	 */
	private void executingNextDownLoader(PACSClientMyFolderDownloader downloader)
	{
        CorePACSManager manager = CorePACSManager.getInstance() ;

		if ( downloader != null )
		{
			synchronized ( this )
			{
				this.dBInsertThread = null;
				sendEndMsg( downloader, (Object)downloader.userData );
				singlebgQueue.remove( downloader );
				sendRemoveMsg( downloader, null );
				
				// Stopped downloaders at the head are discarded until a startable one is found or
				// the list empties; only one is started per call.
				while ( singlebgQueue.size() > 0 )
				{
					PACSClientMyFolderDownloader dl = singlebgQueue.get(0);
					if ( dl.getStateCodes() == PACSClientMyFolderDownloader.STATE_STOPPED )
					{
						singlebgQueue.remove(dl);
						continue;
					}
                    // Without mobile data or Wi-Fi the method leaves the next downloader unstarted
                    // and returns before isDownloading is updated; it stays queued at index 0 for
                    // a later resume.
                    if (( !manager.Is3GAvailable() ) && (!manager.IsWifiAvailable()))
                    {
                        didNetworkWarning(1);
                        return;
                    }
					
					dl.start();
					break;
				}
				// An empty queue means the whole batch is over, so both listeners get the
				// all-ended notice.
				if ( singlebgQueue.size() <= 0 )
				{
					this.isDownloading = false;
					sendMyFolderAllEnded( downloader );
				}
				else
				{
					this.isDownloading = true;
				}
			}
		}
	}

	/**
	 * A running downloader is cancelled and the queue moves to the next one through
	 * executingNextDownLoader; one still in init or already stopped is simply removed without any
	 * notices.
	 */
	public void cancel( PACSClientMyFolderDownloader downloader )
	{
		if ( downloader != null )
		{
			if ( downloader.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED
				 && downloader.getStateCodes() != PACSClientMyFolderDownloader.STATE_INIT
				 )
			{
				downloader.cancel();
				executingNextDownLoader(downloader);
			}
			else
			{
				singlebgQueue.remove( downloader );
			}
			
			if ( singlebgQueue.size() <= 0 )
			{
				this.isDownloading = false;
			}
			else
			{
				this.isDownloading = true;
			}
		}
	}
	
	public void cancelAllDownload()
	{
		synchronized ( this ){
            Util.HLog ("info", "devuser cancelAllDownload" );
                
			// The insert thread is interrupted so its loop stops taking records, and join waits
			// for it to finish the final study write; an InterruptedException from join is
			// swallowed.
			if ( dBInsertThread != null )
            {
                try {
                    Util.HLog("info", "devuser dBInsertThread.join");
                    dBInsertThread.interrupt();
                    dBInsertThread.join();
                }catch ( Exception e )
                {

                }

            }

            // Only downloaders past init and not yet stopped get a cancel call; the rest are
            // dropped with the list.
            for ( int i = 0 ; i < singlebgQueue.size(); i++ )
			{
				PACSClientMyFolderDownloader dl = singlebgQueue.get(i);
				if ( dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED
					 && dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_INIT )
					dl.cancel();
			}
			
			this.isDownloading = false;
			// Removing the list from itself empties it; the insert queue is cleared too so
			// leftover records are not written by a later thread.
			singlebgQueue.removeAll( singlebgQueue );
			dbInsertQueue.clear();
			
			sendMyFolderAllCencelMsg();
		}
	}


	/**
	 * Returns the live list, not a copy, so callers see and can change the queue that the manager
	 * uses.
	 */
	public ArrayList<PACSClientMyFolderDownloader> getMyFolderDownloadQeueu()
	{
		return singlebgQueue;
	}
	

	/**
	 * Builds a downloader for one study or series with a fresh success counter of 0 and appends
	 * it. It starts at once only when the queue was empty; otherwise executingNextDownLoader
	 * starts it after the ones ahead finish.
	 */
	public void myFolderDownload(int infoType, StudyInfo studyInfo, SeriesInfo seriesInfo, Object info, int downloaderIndex, boolean hasInfo, int insnt, int dbInsntCnt)
	{
		PACSClientMyFolderDownloader myFolderDL = null;
		myFolderDL = new PACSClientMyFolderDownloader();
		myFolderDL.infoType = infoType;
		myFolderDL.listener = this;
		myFolderDL.studyInfo = studyInfo;
		myFolderDL.seriesInfo = seriesInfo;
		myFolderDL.info = info;
		myFolderDL.downloadIndex = downloaderIndex;
		myFolderDL.studyInfo = studyInfo;

		MyFolderDownloaderInfo userInfo = new MyFolderDownloaderInfo( myFolderDL, 0 );
		myFolderDL.userData = userInfo;
		myFolderDL.listener = this;
		this.isDownloading = true;
		
		if ( singlebgQueue.size() > 0 )
		{
			singlebgQueue.add(myFolderDL);
		}
		else {
			singlebgQueue.add(myFolderDL);
			myFolderDL.start();
		}
	}
	
	public void pause()
	{
		synchronized( this ){
			if (singlebgQueue.size() > 0)
			{
				// Only the head is touched, since it is the only downloader that can be running.
				PACSClientMyFolderDownloader dl = singlebgQueue.get(0);
				// A head downloader that has started (not 1) and is not stopped (8) or suspended (4)
				// is stopped; resume() initialises and starts it again.
				if ( dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_INIT
				   && dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_STOPPED
				   && dl.getStateCodes() != PACSClientMyFolderDownloader.STATE_SUSPENDED )
					singlebgQueue.get(0).cancel();
			}
		}
	}
	
	/**
	 * Re-initialises the head downloader before starting it, whatever its current state, so a
	 * paused or network-blocked head starts over.
	 */
	public void resume()
	{
		synchronized (this)
		{
			if (singlebgQueue.size() > 0 )
			{
				singlebgQueue.get(0).init();
				singlebgQueue.get(0).start();
			}
		}
	}
	

	/**
	 * Per-downloader counter passed as userData; myFolderCompleted increments it and myFolderEnded
	 * copies it into the study or series successCnt.
	 */
	public class MyFolderDownloaderInfo
	{
		public int successCnt = 0;
		public PACSClientMyFolderDownloader myFolderDownloader;
		MyFolderDownloaderInfo( PACSClientMyFolderDownloader downloader, int successCnt)
		{
			this.myFolderDownloader = downloader;
			this.successCnt = successCnt;
		}
		
	}
	

	/**
	 * Drains dbInsertQueue into the MyFolder tables for one finished downloader, totalling new
	 * series and instances as it goes, then writes the study row with adjusted counts. It ends by
	 * posting executingNextDownLoader to the handler.
	 */
	private class DBInsertThread extends Thread
	{
		private PACSClientMyFolderDownloader downloader;
		private DBInfo tempDBinfo;
		

		public DBInsertThread( PACSClientMyFolderDownloader downloader )
		{
			this.downloader = downloader;
		}
		
		@Override
		public void run()
		{
			MyFolder_DBImage myFolder_DBImage = MyFolder_DBImage.getInstance();
			MyFolder_DBStudy myFolder_DBStudy = MyFolder_DBStudy.getInstance();
			MyFolder_DBSeries myFolder_DBSeries = MyFolder_DBSeries.getInstance();

			if (this.downloader != null)
			{
				DBInfo dbInfo = null;
				int seriesCnt = 0; 
				int seriesInsetCnt = 0;
				
				// stops draining the queue when interrupted, but still finishes the study update below
				while (dbInsertQueue.size() > 0 && !currentThread().isInterrupted())
				{
					// The record is read but left in the queue until its case finishes, so the 771
					// removal always takes the head.
					dbInfo = dbInsertQueue.get(0);
					switch (dbInfo.type)
					{
					
						// Study records are not written here; the last one seen is kept in
						// tempDBinfo for the final study insert or update after the loop.
						case 0:
						{
							tempDBinfo = dbInfo;
                            try
                            {
                                // For a study already stored with a non-zero success count, the
                                // instances still missing are added: stored instcnt 120 and this
                                // run's successCnt 100 add 20 to seriesInsetCnt.
                                if( myFolder_DBStudy.hasStudy(dbInfo.studyInfo.uid) ){
                                    Cursor c = myFolder_DBStudy.selectStudy(dbInfo.studyInfo.uid);
                                    c.moveToFirst();
                                    StudyInfo studyinfotemp = new StudyInfo(c, true) ;
                                    c.close() ;
                                    if (studyinfotemp != null &&  studyinfotemp.successCnt != 0)
                                    {
                                        if (studyinfotemp.instcnt > dbInfo.studyInfo.successCnt )
                                            seriesInsetCnt += studyinfotemp.instcnt - dbInfo.studyInfo.successCnt ;
                                    }
                                }
                            }
                            catch (Exception e )
                            {
                                e.getStackTrace() ;
                                Util.HLog ("error",  "devuser DBInfo_Insert_StudyInfo SQLException 1" +  e ) ;
                            }

						}
						break;

						// Series records with no series info are dropped; continue skips the
						// removal at the end of the loop because it was done here.
						case 1:
						{
							if (dbInfo.seriesInfo == null) {
								dbInsertQueue.remove(dbInfo);
								continue;
							}
							
							SQLiteDatabase mDatabase = myFolder_DBSeries.getDb();
							mDatabase.beginTransaction();
							
							try
							{
								// For an existing series, when the stored row still has more
								// instances than successes, the stored instcnt minus this run's
								// successCnt is added, e.g. stored 200 and incoming 180 add 20,
								// and the row is updated.
								if( myFolder_DBSeries.hasSeries(dbInfo.seriesInfo.uid))
								{
									Cursor c = myFolder_DBSeries.selectSeriesBySeriesUID(dbInfo.seriesInfo.uid);
									c.moveToFirst();
									SeriesInfo series = new SeriesInfo(c, true);
									c.close();
									
									if ( series != null )
									{
										if ( series.instcnt > series.successCnt )
											seriesInsetCnt += series.instcnt - dbInfo.seriesInfo.successCnt;
									}
									myFolder_DBSeries.updateSeriesInfo(dbInfo.seriesInfo, dbInfo.studyInfo.uid);
									mDatabase.setTransactionSuccessful();
								}
								else
								{
									// A new series is stored with instcnt set to its success
									// count, then the in-memory value is restored; with instcnt
									// 200 and successCnt 150 the row holds 150, the object keeps
									// 200, and seriesInsetCnt grows by 150.
									int orgCnt = dbInfo.seriesInfo.instcnt;
									dbInfo.seriesInfo.instcnt = dbInfo.seriesInfo.successCnt ;
									long value = myFolder_DBSeries.insertSeries(dbInfo.seriesInfo, dbInfo.studyInfo.uid);
									if(  value == -1 )
									{
										Util.HLog ("error", "devuser DBInfo_Insert_SeriesInfo  insertSeries SQLException 1");
									}
									
									// This path always marks the transaction successful, even when
									// insertSeries returns -1.
									mDatabase.setTransactionSuccessful();
									dbInfo.seriesInfo.instcnt = orgCnt ;
									seriesCnt++;
									seriesInsetCnt += dbInfo.seriesInfo.successCnt;
									Util.HLog ("info", "devuser DBInfo_Insert_SeriesInfo : " + seriesInsetCnt );
								}
							}
							catch(Exception e)
							{
								e.getStackTrace();
								Util.HLog ("error", "devuser DBInfo_Insert_SeriesInfo SQLException 1"+  e );
							}
							finally
							{
								mDatabase.endTransaction();
							}
						}
						break;
						
						// Image lists are written in one transaction: each image is inserted when
						// absent for that uid and updated otherwise, so a repeated list does not
						// duplicate rows.
						case 3:
						{
							if ( dbInfo.list == null )
							{
								dbInsertQueue.remove(dbInfo);
								continue;
							}

							SQLiteDatabase mDatabase = myFolder_DBImage.getDb();
							mDatabase.beginTransaction();
							
							try
							{
								for (int i = 0; i < dbInfo.list.size(); i++)
								{
									ImageInfo info = dbInfo.list.get(i);
									if (!myFolder_DBImage.hasImageEx(dbInfo.uid, info.uid))
									{
										long iR =  myFolder_DBImage.insertImageInfo( dbInfo.list.get(i), dbInfo.uid, dbInfo.studyInfo.uid);
										Util.HLog ("error", "devuser DBInfo_Insert_ImageList insertImageInfo" );
										if(  iR == -1 ) {
											Util.HLog("error", "devuser DBInfo_Insert_ImageList insertImageInfo SQLException 1");
										}

									}
									else
									{
										boolean br =  myFolder_DBImage.updateImageInfo( dbInfo.list.get(i), dbInfo.uid, dbInfo.studyInfo.uid);

										Util.HLog ("error", "devuser DBInfo_Insert_ImageList  updateImageInfo SQLException 1" + br );
										if(  br == false ) {
											Util.HLog ("error", "devuser DBInfo_Insert_ImageList  updateImageInfo SQLException 1" + br );
										}

									}
								}
								mDatabase.setTransactionSuccessful();
							}
							catch(Exception e)
							{
								
								e.getStackTrace();
								Util.HLog ("error", "devuser DBInfo_Insert_ImageList SQLException 1"+  e );
								dbInsertQueue.remove(dbInfo);
							}
							finally
							{
								mDatabase.endTransaction();
							}

						}
						break;
						
						// Type 4 updates the study row directly inside its own transaction.
						case 4:
						{
							
							SQLiteDatabase mDatabase = myFolder_DBStudy.getDb();
							mDatabase.beginTransaction();
							
							try
							{
								boolean br =  myFolder_DBStudy.updateStudyInfo(dbInfo.studyInfo);
								if(  br == false ) {
									Util.HLog ("error", "devuser DBInfo_Update_StudyInfo SQLException 1" );
								}
								mDatabase.setTransactionSuccessful();
							}
							catch(Exception e)
							{
								e.getStackTrace();
								Util.HLog ("error", "devuser DBInfo_Update_StudyInfo SQLException 1"+  e );
							}
							finally
							{
								mDatabase.endTransaction();
							}

						}
						break;
					}
					// Records leave the queue in FIFO order after their case ends.
					dbInsertQueue.remove(dbInfo);
				}
				try {
					// Runs only if a study record was seen, and runs even after an interrupt, so
					// the study row reflects what was written so far.
					if ( tempDBinfo != null   ){


						// The original counts are saved because the StudyInfo object is shared
						// with the caller and is restored at the end of this block.
						int orgStudySeriesCnt =  tempDBinfo.studyInfo.seriescnt ;
						int orgStudyInsetCnt = tempDBinfo.studyInfo.instcnt ;

						// A study not yet stored is inserted with the totals gathered in this run.
						if (myFolder_DBStudy.hasStudy(tempDBinfo.studyInfo.uid) == false) {

							if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study)
							{
								Util.HLog ("info", "devuser tempDBinfo : " + seriesInsetCnt );
								tempDBinfo.studyInfo.seriescnt = seriesCnt ;
								tempDBinfo.studyInfo.instcnt = seriesInsetCnt ;
								tempDBinfo.studyInfo.successCnt = seriesInsetCnt;
								//  슬리이스가 넘어가는 경우가 있어, orininal Study Info Count로 바꿈.

								if ( tempDBinfo.studyInfo.seriescnt > orgStudySeriesCnt  )
									tempDBinfo.studyInfo.seriescnt = seriesCnt  ;

								// Instance totals are capped at the study's original count: 320
								// gathered against an original 300 stores 300.
								if (tempDBinfo.studyInfo.instcnt > orgStudyInsetCnt )
									tempDBinfo.studyInfo.instcnt =orgStudyInsetCnt  ;
							}
							else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series)
							{
								tempDBinfo.studyInfo.seriescnt = seriesCnt ;
								tempDBinfo.studyInfo.instcnt = seriesInsetCnt ;
								// For series downloads the study's successCnt keeps whatever value
								// the object already had.
								tempDBinfo.studyInfo.successCnt = tempDBinfo.studyInfo.successCnt;
								//  슬리이스가 넘어가는 경우가 있어, orininal Study Info Count로 바꿈.

								if ( tempDBinfo.studyInfo.seriescnt > orgStudySeriesCnt  )
									tempDBinfo.studyInfo.seriescnt = seriesCnt  ;

								if (tempDBinfo.studyInfo.instcnt > orgStudyInsetCnt )
									tempDBinfo.studyInfo.instcnt =orgStudyInsetCnt  ;

							}

							SQLiteDatabase mDatabase = myFolder_DBStudy.getDb();
							mDatabase.beginTransaction();
							try
							{
								long value = myFolder_DBStudy.insertStudy(tempDBinfo.studyInfo);

								if(  value == -1 )
								{
									Util.HLog ("error", "devuser last insertStudy SQLException 1");
								}
								mDatabase.setTransactionSuccessful();
							}
							catch(Exception e)
							{
								e.getStackTrace() ;
								Util.HLog ("error", "devuser last insertStudy SQLException 2" +  e );
							}
							finally
							{
								mDatabase.endTransaction();
							}

						} else {  // if Study Table has_uid .

                           // A stored study has this run's totals added to its stored counts; when
                           // a sum passes the original, seriescnt falls back to this run's
                           // seriesCnt and instcnt to the original count.
                           if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Study)
                           {
							   Cursor c;
							   c = myFolder_DBStudy.selectStudy( tempDBinfo.studyInfo.uid );
                               c.getCount() ;
							   c.moveToFirst();
							   StudyInfo studyTemp = new StudyInfo( c,true );

								tempDBinfo.studyInfo.seriescnt = studyTemp.seriescnt + seriesCnt ;
                                tempDBinfo.studyInfo.instcnt =   studyTemp.instcnt + seriesInsetCnt ;

                                //  슬리이스가 넘어가는 경우가 있어, orininal Study info Count로 바꿈.
                               if ( tempDBinfo.studyInfo.seriescnt > orgStudySeriesCnt  )
                                   tempDBinfo.studyInfo.seriescnt = seriesCnt  ;

                               // Example: stored instcnt 80 plus 50 new gives 130; against an
                               // original 100 the stored value becomes 100.
                               if (tempDBinfo.studyInfo.instcnt > orgStudyInsetCnt )
                               tempDBinfo.studyInfo.instcnt =orgStudyInsetCnt  ;

                            } else if ( downloader.infoType == PACSClientMyFolderDownloader.InfoType_Series)
                            {
                                Cursor c;
                                c = myFolder_DBStudy.selectStudy( tempDBinfo.studyInfo.uid );
                                c.getCount() ;
                                c.moveToFirst();
                                StudyInfo studyTemp = new StudyInfo( c,true );

                                tempDBinfo.studyInfo.seriescnt = studyTemp.seriescnt + seriesCnt ;
                                tempDBinfo.studyInfo.instcnt =   studyTemp.instcnt + seriesInsetCnt ;

								//  슬리이스가 넘어가는 경우가 있어, orininal Study Info Count로 바꿈.
								if ( tempDBinfo.studyInfo.seriescnt > orgStudySeriesCnt  )
									tempDBinfo.studyInfo.seriescnt = seriesCnt  ;

								if (tempDBinfo.studyInfo.instcnt > orgStudyInsetCnt )
									tempDBinfo.studyInfo.instcnt =orgStudyInsetCnt  ;
							}

							SQLiteDatabase mDatabase = myFolder_DBStudy.getDb();
							mDatabase.beginTransaction();
							try
							{
								boolean value = myFolder_DBStudy.updateStudyInfo(tempDBinfo.studyInfo);

								if(  value == false )
								{
									Util.HLog ("error", "devuser last updateStudyInfo SQLException 1");
								}
								mDatabase.setTransactionSuccessful();
							}
							catch(Exception e)
							{
								e.getStackTrace() ;
								Util.HLog ("error", "devuser last updateStudyInfo SQLException 2" +  e );
							}
							finally
							{
								mDatabase.endTransaction();
							}

						}
                        // Restores the shared StudyInfo to its original counts so later records or
                        // callers do not see the adjusted totals.
                        tempDBinfo.studyInfo.seriescnt = orgStudySeriesCnt ;
                        tempDBinfo.studyInfo.instcnt = orgStudyInsetCnt ;

					}
				}catch (Exception e)
				{
					e.getStackTrace() ;
					Util.HLog ("error", "devuser last SQLException 1"+  e );
				}

				// Advancing the queue is posted rather than called here so it runs on the
				// handler's thread, after all database work for this downloader is done.
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						executingNextDownLoader( DBInsertThread.this.downloader );
					}
				});
			}
		}
	}
}
