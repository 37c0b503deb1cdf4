/*
 * Downloads one study, or one series, of images into local "my folder" storage on a background
 * thread and reports progress to a listener. The caller sets info, infoType, studyInfo, listener
 * and userData, then calls start(). start() casts info into studyInfo or seriesInfo and starts a
 * thread that runs startStudy or startSeries. The worker searches series and images, fetches
 * thumbnails and every frame to paths built by the image download manager, and skips files that
 * already exist. The caller and the worker share stateCode: pause makes the worker sleep at its
 * next check, resume or cancel interrupts that sleep, and the send methods drop callbacks once the
 * state is STOPPED.
 */
package com.telrevia.network;

import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.telrevia.core.CoreDownloadConnection;
import com.telrevia.core.CoreImageUtils;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.data.ThumbnailUidInfo;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PACSClientMyFolderDownloader {
	/**
	 * Kinds of item used as infoType and as the type argument of callbacks: Study and Series
	 * choose the worker routine, and Image tags the per-image progress and error reports.
	 */
	public  static final int InfoType_Unknown = 0;
	public  static final int InfoType_Study = 1;
	public  static final int InfoType_Series = 2;
	public  static final int InfoType_Image = 3;
	public  static final int InfoType_Thumbnail= 4;
	
	private static String TAG = "PACSClientMyFolderDownloader";
	
	public class DownloadItemInfo{
		public int funtionType;
		public String studyUid; 
		public String uid;
		public int contentType;
		public int width;
		public int height;
		public int frameIndex;
		public int windowcenter;
		public int windowwidth;
		public String dicomfilepath;
		public PACSClientMyFolderDownloaderListener listener;
		public Object userData; 
	}
	
	public class DownloaderInfo {
		public String studyUid;
		public String seriesUid;
		public int type;
		public int infoType;
		public int index;
		public int seriesIndex;
		public boolean isSend = true;
		
	}
	
	/**
	 * The item to download, set before start(): a StudyInfo when infoType is Study, a SeriesInfo
	 * when it is Series; start() casts it to match.
	 */
	public Object info;
	/**
	 * Filled by start() in series mode; the worker raises its successCnt for each image counted
	 * and may set its thumbnail_uid.
	 */
	public SeriesInfo seriesInfo;
	/**
	 * Must be non-null before start() even in study mode, because start() rejects a null value
	 * before replacing it from info; series mode uses its uid for every folder path.
	 */
	public StudyInfo studyInfo;
	/**
	 * Handed back unchanged as the last argument of every listener callback.
	 */
	public Object userData;
	public int infoType;
	/**
	 * Sent as the index of each per-image completion and error callback; the worker reads it but
	 * never changes it.
	 */
	public int downloadIndex;
	public int seriesIndex;
	/**
	 * Set from studyInfo.instcnt in study mode only.
	 */
	public int totalCount;
	
	public PACSClientMyFolderDownloaderListener listener;
		
	private Thread thread;
	/**
	 * Written by the caller through pause, resume and cancel and by the worker when it finishes;
	 * the worker polls it through checkThreadState between steps.
	 */
	private int stateCode = STATE_INIT;
	/**
	 * Lifecycle: INIT, then STARTED, switching between STARTED and SUSPENDED, and finally STOPPED,
	 * which cancel sets or the worker sets on a normal finish.
	 */
	public final static int STATE_INIT = 1;
	public final static int STATE_STARTED = 2;
	public final static int STATE_SUSPENDED = 4;
	public final static int STATE_STOPPED = 8;
	
	/**
	 * Image list of the series being fetched, kept so cancelWithDelete can remove those files; set
	 * only by startSeries and cleared when it finishes.
	 */
	private ArrayList<ImageInfo> currImgList;
	
	/**
	 * Each branch forwards type, uid and index to myFolderErrorr exactly as given; nothing is sent
	 * without a listener or once STOPPED.
	 */
	private synchronized void sendErrorMsg(int type, String uid, int index) {
		if(listener == null || !(listener instanceof PACSClientMyFolderDownloaderListener)) return;
		if(stateCode == STATE_STOPPED) return;
		
		if(type == InfoType_Study){
			listener.myFolderErrorr(this, InfoType_Study, uid,  index, userData);
		}else if(type == InfoType_Series){
			listener.myFolderErrorr(this, InfoType_Series, uid, index, userData);
		}else if(type == InfoType_Image){
			listener.myFolderErrorr(this, InfoType_Image, uid, index, userData);
		}else{
			listener.myFolderErrorr(this, type, uid, index, userData);
		}
	}
	
	/**
	 * Reports this downloader's own infoType, not a per-item type.
	 */
	private synchronized void sendEndMsg(String uid) {
		if(listener == null || !(listener instanceof PACSClientMyFolderDownloaderListener)) return;
		if(stateCode == STATE_STOPPED) return;
		
		listener.myFolderEnded(this, infoType, uid, userData);
	}
	
	/**
	 * Reads studyInfo.uid, so studyInfo must be set in both modes.
	 */
	private synchronized void sendSearchSeriesMsgInfo(SeriesInfo seriesInfo) {
		if(listener == null || !(listener instanceof PACSClientMyFolderDownloaderListener)) return;
		if(stateCode == STATE_STOPPED) return;
		
		listener.myFolderSearchSeriesInfo(this, studyInfo.uid, seriesInfo, userData);
	}
	
	private synchronized void sendSearchImageMsg(String seruid, ArrayList<ImageInfo> imgList) {
		if(listener == null || !(listener instanceof PACSClientMyFolderDownloaderListener)) return;
		if(stateCode == STATE_STOPPED) return;
		
		listener.myFolderSearchImage(this, studyInfo.uid, seruid, imgList, userData);
	}
	
	/**
	 * Per-item success report; the index is the caller's downloadIndex, not a running image count.
	 */
	private synchronized void sendMsg(int type, String uid, int index) {
		if(listener == null || !(listener instanceof PACSClientMyFolderDownloaderListener)) return;
		if(stateCode == STATE_STOPPED) return;
		
		listener.myFolderCompleted(this, type, uid, index, userData);
	}
	
	/**
	 * True only when the storage state string equals MEDIA_MOUNTED.
	 */
	public boolean externalMemoryAvailable() {
			return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

		}

		/**
		 * Free bytes are available blocks times block size, both long, so 1,000 blocks of 4,096
		 * bytes give 4,096,000; the result is -1 when storage isn't mounted.
		 */
		public long getAvailableExternalMemorySize() {
			
			long size = -1;
			if (externalMemoryAvailable()) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}
			return size;
		}

		/**
		 * Same block arithmetic over all blocks; the result is -1 when storage isn't mounted.
		 */
		public long getTotalExternalMemorySize() {
			long size = -1;
			if (externalMemoryAvailable()) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long totalBlocks = stat.getBlockCount();
				size = totalBlocks * blockSize;
			}
			return size;
		}
		
		/**
		 * Fraction in use: 25 GB free of 100 GB gives 1 - 0.25 = 0.75. When unmounted, both sizes
		 * are -1, so the result is 1 - 1 = 0.
		 */
		private float getUseStorageSpace(){
			long freeStorageSpace = getAvailableExternalMemorySize();
			long fullStorageSpace = getTotalExternalMemorySize();
			float useStorageSpace = 1 - ((float)freeStorageSpace / (float)fullStorageSpace);
			
			return useStorageSpace;
		}
		
		/**
		 * Compares the used fraction with the manager's auto-delete value. Above it, the
		 * downloader pauses and reports the free fraction. If pause throws, for example because
		 * the download is already stopped, the exception is swallowed and no warning is sent.
		 */
		private boolean isOverMaxStorageSpace(){
			CorePACSManager mng = CorePACSManager.getInstance();
			boolean isOver = false;
			float useStorageSpace = getUseStorageSpace();
			float freeStorageSpace = 1 - useStorageSpace;
			
			if(useStorageSpace > mng.getAutoDeleteValue()){
				isOver = true;
				try{
					pause();
					if(listener != null) {
						listener.storageWarning(PACSClientMyFolderDownloader.this, freeStorageSpace);
					}
				} catch (Exception e) {	}
			}
			
			return isOver;
		}
	  
	 /**
	  * Returns 0 only when the HTTP status is 200. A missing input stream gives -1. A file
	  * that cannot be opened or fully written is printed and yields -1.
	  */
	 private int download(String url, String path){
		 CoreDownloadConnection dc = new CoreDownloadConnection();
		 int result = -1;
		 
	     InputStream inputstream = dc.getDownloadConnection(url);
	     
	     if(inputstream == null){
	    	 Util.HLog("error", "syhan Error url null " + url);
	     } else {
	    	 // The storage check runs after the connection opens. It may pause the downloader, but
	    	 // this file is still written and the pause only takes hold at the worker's next state
	    	 // check.
	    	 isOverMaxStorageSpace();
	    	 
	    	 int responseCdde = dc.getStatusCode();
			 if (responseCdde != 200) {
			     Util.HLog("error", "Error " + responseCdde + " while retrieving bitmap from " + url);
			 } else {
				 
				 if (null == inputstream) {
					 Util.HLog("error", "PACSClientImageDownloader :: inputstream NULL !!");
				 } else {
					 Util.HLog("info", "PACSClientImageDownloader :: entity.writeTo path = " + path);
					 
					 try {
						// FileOutputStream creates or truncates the file at path before the body
						// is written into it.
						dc.writeFile(new FileOutputStream(path));
					 } catch (IOException e) {
						e.printStackTrace();
						return result;
					 }
					 
					 Util.HLog("verbos", "Download Success :: " + path);
					 result = 0;
				 }
			 }
	     }
	     
	     return result;
	 }
	
	 /**
	  * Looks up thumbnail uids for seruid (callers pass 1 for a study and 2 for a series) and
	  * downloads only the first one. The file is stored under studyInfo.uid and seruid. The method
	  * returns that thumbnail uid, or null if the lookup fails or finds none; the download's own
	  * result is ignored.
	  */
	 private String downloadThumbnail(String seruid, int thumtype){
		 CorePACSImageDownloadManager iMng = CorePACSImageDownloadManager.getInstance();
		 PACSClientThumbnailUid tMng = new PACSClientThumbnailUid();
		 String temp = null;
		 int ret = tMng.getThumbnailUid(seruid, thumtype);
		 
		 if(ret != 0){
			 Util.HLog("error", "downloadThumbnail Error");
		 } else {
			 ArrayList<ThumbnailUidInfo> thumList = tMng.getThumnailUidList();
			 if(thumList == null || thumList.size() <= 0) return temp;
			 ThumbnailUidInfo thumUidInfo = (ThumbnailUidInfo) thumList.get(0);
			 if(thumUidInfo != null){
				 temp = thumUidInfo.thumbUid;
				 Util.HLog("warning", "downloadThumbnail :: thumUidInfo = " + thumUidInfo.thumbUid);
				 download(iMng.makeThumbUrl(thumUidInfo.thumbUid), iMng.makeMyFolderThumbFilePath(studyInfo.uid, seruid));
			 }
		 }
		 
		 return temp;
	 }
	 
	 // 0은 진행, -1은 스레드 종료
	 private int checkThreadState(){
		 // While SUSPENDED, the worker sleeps for up to a day until resumeThread or stopThread
		 // interrupts it. It then returns 0 whatever the new state is, so a stop made during the
		 // sleep is only seen at the next check.
		 int isPause = 0;
		 
		 if (stateCode == STATE_SUSPENDED)	{
			 try {
				 Util.HLog("info", "[handle] suspending...");
				 Thread.sleep(86400000);
			 } catch (InterruptedException e) {
				 if (stateCode != STATE_SUSPENDED){
					 Util.HLog("info", "[handle] resuming...");
				 }
			 }
		 } else if(stateCode == STATE_STOPPED) {
			 Util.HLog("info", "[handle] stopping...");
			 
			 isPause = -1;
		 }
		 
		 return isPause;
	 }
	 
	 /**
	  * Study mode: search the study's series, then for each series fetch its thumbnail and images.
	  * The study gets one error and one end report if the series search fails. A stop exits at any
	  * check without an end message.
	  */
	 private void startStudy() {
		 
		 //thread check
		 if(checkThreadState() != 0) return;
		 
		 //init
		 CorePACSImageDownloadManager mng = CorePACSImageDownloadManager.getInstance();
		 // The study directory is created before any thumbnail or image is written into it.
		 mng.makeMyFolderStudyDir(studyInfo.uid);
		 
		 //exection command
		 PACSClientSearchSeries sMng = new PACSClientSearchSeries();
		 int ret = sMng.searchSeries(studyInfo.uid);
		 
		 //thread check
		 if(checkThreadState() != 0) return;
		 
		 //error
		 if (ret != 0){
			 // A failed series search for the study reports an error and an end message, and the
			 // state becomes STOPPED.
			 sendErrorMsg(InfoType_Study,studyInfo.uid, -1); 
			 sendEndMsg(studyInfo.uid);
			 stateCode = STATE_STOPPED; 
		 } else {
			 // The study thumbnail uses the study uid as both folder and item key and is fetched
			 // only if absent.
			 String temp = mng.makeMyFolderThumbFilePath(studyInfo.uid, studyInfo.uid);
			 
			 if(!mng.checkIfFileExists(temp)){
				 downloadThumbnail(studyInfo.uid, 1);
			 }
			 
			 ArrayList<SeriesInfo> seriesList = sMng.getSeriesList();
			 ArrayList<SeriesInfo> dummySerList = new ArrayList<SeriesInfo>();
			 
			 for (int i = 0; i < seriesList.size(); i++) {
			
				//thread check
			     if(checkThreadState() != 0) return;
			    
			     SeriesInfo seriesInfo = (SeriesInfo) seriesList.get(i);
			         
			     boolean isKO = false;
			     // KO series count only their first single-frame image toward successCnt.
			     if(seriesInfo.modality.compareTo("KO") == 0) isKO = true;
			        
			     // SR and PR series are not downloaded. Each one is reported as an error carrying
			     // its instcnt, followed by an image completion and its series info.
			     if(seriesInfo.modality.compareTo("SR") == 0 || seriesInfo.modality.compareTo("PR") == 0){
			    	 Util.HLog("info", "modality = " + seriesInfo.modality);
			    	 sendErrorMsg(InfoType_Study, seriesInfo.uid, seriesInfo.instcnt); 
			    	 sendMsg(InfoType_Image, seriesInfo.uid,downloadIndex);
			    	 sendSearchSeriesMsgInfo(seriesInfo);
			     } else {
			    	 PACSClientAuditLog auditLog = new PACSClientAuditLog();
			    	 
			    	 // Each downloaded series writes an audit entry with the series key, study key
			    	 // and patient fields.
			    	 auditLog.auditLog(seriesInfo.series_key, studyInfo.study_key, studyInfo.ptid, studyInfo.ptname);
				     
				     Util.HLog("info", "serise uid : " + seriesInfo.uid);       
				     if(!mng.checkIfFileExists(mng.makeMyFolderThumbFilePath(studyInfo.uid, seriesInfo.uid))){
				    	 seriesInfo.thumbnail_uid = downloadThumbnail(seriesInfo.uid, 2);
				     }
				     
				     //thread check
				     if(checkThreadState() != 0) return;
				     
				     PACSClientSearchImage siMng = new PACSClientSearchImage(); 
				     ret = siMng.searchImage(seriesInfo.uid, true);
				     
				     //thread check
				     if(checkThreadState() != 0) return;
				        
				     // A failed image search reports an error with the series position i and moves
				     // on to the next series.
				     if(ret != 0) {
				    	 sendErrorMsg(InfoType_Series, seriesInfo.uid, i);
				     } else {
				    	 ArrayList<ImageInfo> imgList = siMng.getImageList();
				            
				         sendSearchImageMsg(seriesInfo.uid, imgList);
				         for (int j = 0; j < imgList.size(); j++) {
				        	 //thread check
				        	if(checkThreadState() != 0) return;
				        	
				            ImageInfo imgInfo = (ImageInfo) imgList.get(j);
				            int type = mng.getDownloadContentsType(seriesInfo.modality, imgInfo, CorePACSManager.getInstance().useRawdownload());
				            // The image is scaled to fit a square of imageWidthMax per side. Size,
				            // frame and window all go into both the URL and the local path, so a
				            // cached file matches only the same request.
				            CoreImageUtils.ImageSize size = CoreImageUtils.getAspectFitScale((int)mng.imageWidthMax, (int)mng.imageWidthMax, imgInfo.width, imgInfo.height);
				            
				            // Multi-frame: frames 0 to framecnt-2 download inside the loop and
				            // their failures are counted. The last frame then decides the single
				            // report for the image: with framecnt 3, frames 0 and 1 loop and frame
				            // 2 follows.
				            if(imgInfo.framecnt > 1) {
				            	int errCtn = 0;
				            	for(int k = 0; k < imgInfo.framecnt - 1; k ++) {
				            		 //thread check
				            		 if(checkThreadState() != 0) return;
				            			            	
					            	 String url = mng.makeUrl(imgInfo.uid, type, size.width, size.height, k, imgInfo.windowcenter, imgInfo.windowwidth);
					            	 String path = mng.makeMyFolderFilePath(studyInfo.uid, imgInfo.uid, type, size.width, size.height, k, imgInfo.windowcenter, imgInfo.windowwidth);
					            	 		
					            	 // Frames that already exist are skipped and not counted as
					            	 // errors.
					            	 if(!mng.checkIfFileExists(path)) {
					            		 if(download(url, path) != 0) {
					            			 errCtn ++;
					            		 }
					            	 }
				            	}
				            	
				            	 String url = mng.makeUrl(imgInfo.uid, type, size.width, size.height, imgInfo.framecnt - 1, imgInfo.windowcenter, imgInfo.windowwidth);
				            	 String path = mng.makeMyFolderFilePath(studyInfo.uid, imgInfo.uid, type, size.width, size.height, imgInfo.framecnt - 1, imgInfo.windowcenter, imgInfo.windowwidth);
				            	 		
				            	 // If the last frame already exists, success is reported even when
				            	 // earlier frames failed.
				            	 if(mng.checkIfFileExists(path)) {
				            		 seriesInfo.successCnt ++;
				            		 
									sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
				            	 } else {
				            		if(download(url, path) != 0){
				            			errCtn ++;
				            		}
				            		
				            		// An error is reported only when every frame failed, for
				            		// example errCtn 3 with framecnt 3; any success counts the
				            		// image once.
				            		if(errCtn == imgInfo.framecnt){
				            			sendErrorMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
				            		} else {
				            			 seriesInfo.successCnt ++;
				            			
				            			sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
				            		}
				            	 }
				            } else {
				            	 String url = mng.makeUrl(imgInfo.uid, type, size.width, size.height, 0, imgInfo.windowcenter, imgInfo.windowwidth);
				            	 String path = mng.makeMyFolderFilePath(studyInfo.uid, imgInfo.uid, type, size.width, size.height, 0, imgInfo.windowcenter, imgInfo.windowwidth);
			            	 		
				            	 if(mng.checkIfFileExists(path)) {
				            		 if(isKO){
				            			 if(j == 0){ // KO 시리즈는 첫 번째 이미지만 카운트
				            				 seriesInfo.successCnt ++;
				            				 sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
				            			 }
				            		 } else {
				            			 seriesInfo.successCnt ++; 
				            			 sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
				            		 }
				            	 } else {
				            		if(download(url, path) == 0){
				            			if(isKO){
					           				 if(j == 0){ // KO 시리즈는 첫 번째 이미지만 카운트
					           					seriesInfo.successCnt ++;
					           				 	sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
					           				 }
					           			 } else {
					           				seriesInfo.successCnt ++;
					           				sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
					           			}
				            		} else {
				            			sendErrorMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
				            		}
				            	 }
				            }
				         }
				         
				         // After all its images, the series info is sent with the updated
				         // successCnt.
				         sendSearchSeriesMsgInfo(seriesInfo);
				      }
			     }
			 }
			 
			 // End is sent before the state becomes STOPPED, because the send methods drop
			 // messages once it is STOPPED.
			 sendEndMsg(studyInfo.uid);
			 stateCode = STATE_STOPPED; 
		 }
	 }
	 
	 
	 /**
	  * Series mode runs on the worker thread started by start(). SR and PR series, or a failed
	  * image search, send an error and an end and return. Otherwise each image is handled as in
	  * study mode, except that here the KO first-image rule applies to multi-frame images and not
	  * to single-frame ones.
	  */
	 public void startSeries() {
		 
		 //thread check
		 if(checkThreadState() != 0) return;
		 
		 if(seriesInfo.modality.compareTo("SR") == 0 || seriesInfo.modality.compareTo("PR") == 0){
			 Util.HLog("info", "modality = " + seriesInfo.modality);
			 sendErrorMsg(InfoType_Series, seriesInfo.uid, seriesInfo.instcnt); 
			 sendEndMsg(seriesInfo.uid);
		} else {
			CorePACSImageDownloadManager mng = CorePACSImageDownloadManager.getInstance();
			// The folder is keyed by studyInfo.uid, so a series download still needs studyInfo.
			mng.makeMyFolderStudyDir(studyInfo.uid);
			
			String temp = mng.makeMyFolderThumbFilePath(studyInfo.uid, studyInfo.uid);
			if(!mng.checkIfFileExists(temp)){
				downloadThumbnail(studyInfo.uid, 1);
			}
			
			temp = mng.makeMyFolderThumbFilePath(studyInfo.uid, seriesInfo.uid);
			if(!mng.checkIfFileExists(temp)){
				seriesInfo.thumbnail_uid = downloadThumbnail(seriesInfo.uid, 2);
			}
			
			PACSClientSearchImage siMng = new PACSClientSearchImage(); 
		   	int ret = siMng.searchImage(seriesInfo.uid, true);
		   	
		   	//thread check
		   	if(checkThreadState() != 0) return;
	   	
		   	 if(ret != 0) {
		    	sendErrorMsg(InfoType_Series, seriesInfo.uid, seriesInfo.instcnt);
		    	sendEndMsg(seriesInfo.uid);
		     } else {
		    	boolean isKO = false;
	             if(seriesInfo.modality.compareTo("KO") == 0) isKO = true;
		         
		    	PACSClientAuditLog auditLog = new PACSClientAuditLog();
		    	// The audit entry carries only the series key; the study and patient fields are
		    	// null.
		    	auditLog.auditLog(seriesInfo.series_key, null, null, null);
		    	 
		    	ArrayList<ImageInfo> imgList = siMng.getImageList();
		    	// Kept so cancelWithDelete can remove exactly these images while the download
		    	// runs.
		    	currImgList = imgList;
		            
		        sendSearchImageMsg(seriesInfo.uid, imgList);
		        for (int j = 0; j < imgList.size(); j++) {
		        	//thread check
		        	if(checkThreadState() != 0) return;
		        	
		        	ImageInfo imgInfo = (ImageInfo) imgList.get(j);
		            int type = mng.getDownloadContentsType(seriesInfo.modality, imgInfo, CorePACSManager.getInstance().useRawdownload());
		            CoreImageUtils.ImageSize size = CoreImageUtils.getAspectFitScale((int)mng.imageWidthMax, (int)mng.imageWidthMax, imgInfo.width, imgInfo.height);
		            
		            if(imgInfo.framecnt > 1) {
		            	int errCtn = 0;
		            	for(int k = 0; k < imgInfo.framecnt - 1; k ++) {
		            		 //thread check
		            		 if(checkThreadState() != 0) return;
		            			            	
			            	 String url = mng.makeUrl(imgInfo.uid, type, size.width, size.height, k, imgInfo.windowcenter, imgInfo.windowwidth);
			            	 String path = mng.makeMyFolderFilePath(studyInfo.uid, imgInfo.uid, type, size.width, size.height, k, imgInfo.windowcenter, imgInfo.windowwidth);
			            	 		
			            	 if(!mng.checkIfFileExists(path)) {
			            		 if(download(url, path) != 0) {
			            			 errCtn ++;
			            		 }
			            	 }
		            	}
		            	
		            	 String url = mng.makeUrl(imgInfo.uid, type, size.width, size.height, imgInfo.framecnt - 1, imgInfo.windowcenter, imgInfo.windowwidth);
		            	 String path = mng.makeMyFolderFilePath(studyInfo.uid, imgInfo.uid, type, size.width, size.height, imgInfo.framecnt - 1, imgInfo.windowcenter, imgInfo.windowwidth);
		            	 		
		            	 if(mng.checkIfFileExists(path)) {
		            		 if(isKO){
		            			 if(j == 0){ // KO 시리즈는 첫 번째 이미지만 카운트
		            				 seriesInfo.successCnt ++;
		            				 sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
		            			 }
		            		 } else {
		            			 seriesInfo.successCnt ++; 
		            			 sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
		            		 }
		            		
		            		 
		            	 } else {
		            		if(download(url, path) != 0){
		            			errCtn ++;
		            		}
		            		
		            		if(errCtn == imgInfo.framecnt){
		            			sendErrorMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
		            		} else {
		            			if(isKO){
			           				 if(j == 0){ // KO 시리즈는 첫 번째 이미지만 카운트
			           					seriesInfo.successCnt ++;
			           				 	sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
			           				 }
			           			 } else {
			           				seriesInfo.successCnt ++;
			           				sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
			           			}
		                  		// In series mode, the series info is also sent after each
		                  		// multi-frame image that is downloaded and counted.
		                  		sendSearchSeriesMsgInfo(seriesInfo);
		            		}
		            	 }
		            } else {
		            	 String url = mng.makeUrl(imgInfo.uid, type, size.width, size.height, 0, imgInfo.windowcenter, imgInfo.windowwidth);
		            	 String path = mng.makeMyFolderFilePath(studyInfo.uid, imgInfo.uid, type, size.width, size.height, 0, imgInfo.windowcenter, imgInfo.windowwidth);
	            	 		
		            	 if(mng.checkIfFileExists(path)) {
		            		 seriesInfo.successCnt ++; 
		            		 sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
		            	 } else {
		            		if(download(url, path) == 0){
		            			 seriesInfo.successCnt ++; 
		            			 sendMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
		            		} else {
		            			sendErrorMsg(InfoType_Image, seriesInfo.uid, downloadIndex);
		            		}
		            	 }
		            }
		        }
		        
		        // End, then series info, then STOPPED; both messages must be sent before the state
		        // change or they would be dropped.
		        sendEndMsg(seriesInfo.uid);
		        sendSearchSeriesMsgInfo(seriesInfo);
		        
		        currImgList = null;
		        stateCode = STATE_STOPPED; 
		     }
		}
	}

	private int getInstCount(int type, String uid){
		if(listener == null || !(listener instanceof PACSClientMyFolderDownloaderListener)) return -1;
		
		return listener.getMyFolderInstanceCount(this, type, uid);
	}
	
	/**
	 * A downloader starts only from INIT; a second start() throws unless init() resets the state
	 * first.
	 */
	private void startThread() {
		synchronized (this) {
			if(stateCode != STATE_INIT) {
				throw new IllegalStateException("already started");
			}
			thread.start();
			stateCode = STATE_STARTED;
		}
	}
	
	/**
	 * Setting STOPPED before the interrupt makes the worker's next state check return -1 and
	 * silences all further callbacks. A download that has already stopped, or ended, is left
	 * as it is.
	 */
	private void stopThread() {
		synchronized (this) {
			if (stateCode == STATE_STOPPED) {
				return;
			}
			stateCode = STATE_STOPPED;
			thread.interrupt();
		}
	}

	/**
	 * Only changes the state; the worker finishes its current step and sleeps at its next check.
	 * Pausing while already suspended does nothing, and pausing in INIT or STOPPED throws.
	 */
	private void suspendThread() {
		synchronized (this) {
			if (stateCode != STATE_SUSPENDED) {
				if (stateCode == STATE_INIT) {
					throw new IllegalStateException("not started yet");
				} else if (stateCode == STATE_STOPPED) {
					throw new IllegalStateException("already stopped");
				}
				stateCode = STATE_SUSPENDED;
			}
		}
	}

	/**
	 * From SUSPENDED, sets STARTED and interrupts the worker's sleep. It does nothing in STARTED
	 * or INIT and throws once STOPPED.
	 */
	private void resumeThread() {
		synchronized (this) {
			if (stateCode != STATE_STARTED && stateCode != STATE_INIT) {
				if (stateCode == STATE_STOPPED) {
					throw new IllegalStateException("already stopped");
				}
				stateCode = STATE_STARTED;
				thread.interrupt();
			}
		}
	}

	/**
	 * Android's Handler binds to the Looper of the thread that creates the downloader, so that
	 * thread must have one.
	 */
	private Handler handler = new Handler();
	
	public void start()	{
		Util.HLog("info", "start() :: START");
		// Start-up failures are reported on the caller's thread with a null uid, and no worker
		// thread is created.
		if(infoType == InfoType_Unknown || info == null || studyInfo == null){
			sendErrorMsg(infoType, null, -1);
			sendEndMsg(null);
			Util.HLog("info", "start() :: Fail < infoType = " + infoType + "studyInfo" + studyInfo + ">");
			return;
		}
		
		if(infoType == InfoType_Study ||  listener instanceof StudyInfo){
			studyInfo = ((StudyInfo)info);
			totalCount = studyInfo.instcnt;
		} else if(infoType == InfoType_Series ||  listener instanceof SeriesInfo){
			seriesInfo = ((SeriesInfo)info);
		} else {
			sendErrorMsg(infoType, null, -1);
			sendEndMsg(null);
			Util.HLog("info", "start() :: Fail < instanceof!! >");
		}
		
		// A new thread is built on every start(), so after init() the same object can run again.
		thread = new Thread() {
			@Override
			public void run() {
				Util.HLog("info", "start() :: Thread() -> run :: START");
				
				if(infoType == InfoType_Study){
					startStudy();
				} else if(infoType == InfoType_Series){
					startSeries();
				}
				
				Util.HLog("info", "start() :: Thread() -> run :: End");
			}
		};
		
		startThread();
		Util.HLog("info", "start() :: END");
	}
	
	/**
	 * Stops the download without an end callback, since the state is already STOPPED when the
	 * worker exits.
	 */
	public void cancel() {
		stopThread();
	}
	
	/**
	 * Study mode deletes the whole study folder by uid. Otherwise it deletes the images in
	 * currImgList, which is null before the image search and after the series finishes.
	 */
	public void cancelWithDelete() {
		stopThread();
		
		CorePACSImageDownloadManager mng = CorePACSImageDownloadManager.getInstance();
		if(infoType == InfoType_Study)
			mng.deleteMyFolderStudyUid(studyInfo.uid);
		else {
			mng.deleteMyFolderImageInfo(currImgList, studyInfo, seriesInfo);
		}
	}
	
	public void pause() {
		suspendThread();
	}
	
	public void resume() {
		resumeThread();
	}
	
	/**
	 * Returns one of the STATE_ values; STOPPED means either cancelled or finished.
	 */
	public int getStateCodes() {
		return stateCode;
	}
	
	/**
	 * Only resets the state to INIT; it doesn't stop a running thread.
	 */
	public void init() {
		stateCode = STATE_INIT;
	}
}
