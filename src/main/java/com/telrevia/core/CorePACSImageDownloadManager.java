/*
 * Builds WADO request URLs and matching local file paths for study images, thumbnails and PDF
 * reports, starts PACSClientImageDownloader tasks for them, and deletes the files it stored. One
 * instance, made by createInstance, holds the root folders that its constructor creates under the
 * app's external files directory; the timestamped cache folder exists only after deleteImage runs.
 * Each download is described by an ImageDownloaderParam and handed to a downloader whose listener
 * is this manager. onDownLoadFileCompleted records the finished path in ImageCache, forwards the
 * event to the caller's listener and, for background requests, starts the next queued one. Callers
 * get a path back at once only when it is already known, and otherwise null, with the result
 * arriving later through their listener.
 */
package com.telrevia.core;

import android.content.Context;
import android.os.Handler;

import com.telrevia.FlipsideActivityListener;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.data.ImageDownloaderParam;
import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;
import com.telrevia.network.PACSClientImageDownloader;
import com.telrevia.network.PACSClientImageDownloaderEvent;
import com.telrevia.network.PACSClientImageDownloaderListener;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Sits between callers and the downloader: it receives every download completion itself, then
 * routes the result to the listener stored in the request.
 */
public class CorePACSImageDownloadManager implements PACSClientImageDownloaderListener {
	private String PacsImageDownloadManager = "PACSClientImageDownloadManager";
	/**
	 * Base URL for every WADO request; it stays null until setServerURL runs, and the URL builders
	 * concatenate it as it is.
	 */
	private String DefaultServerURL = null;
	private String rootImagePath = null;
	/**
	 * Timestamped folder under rootImagePath that receives cache-mode images and thumbnails; it is
	 * null until deleteImage runs, so makeFilePath, makeThumbFilePath and the thumbnail downloads
	 * need deleteImage to have been called first.
	 */
	private String currImagePath = null;
	private String rootMyFolderPath = null;
	private String rootReportPath = null;
	
	/**
	 * These remove fields carry the arguments of the My Folder delete methods into their worker
	 * threads, which read them when they run; a later call that sets them again before a thread
	 * reads them changes what that thread deletes.
	 */
	private ArrayList<StudyInfo> removeStudyList = null;
	private StudyInfo removeStudyInfo = null;
	private SeriesInfo removeSeriresInfo = null;
	private ArrayList<ImageInfo> removeImageList = null;
	private String removeStudyUid = null;
	
	/**
	 * Set to the most recently queued background request of each kind, and to the next one when
	 * the completion handler starts it; the clear methods cancel its downloader when it has one.
	 */
	private ImageDownloaderParam currThumbDownloaderParam = null;
	private ImageDownloaderParam currImageDownloaderParam = null;
	
	/**
	 * Thumbnail width, sent as the WADO columns value and written into thumbnail file names, as in
	 * fi0w128h0wl0ww0<uid>.jmw.
	 */
	private int ImageColumns = 128; 
	
	/**
	 * Both sides of the box that deleteMyFolderImageInfo fits each image into when it rebuilds the
	 * My Folder file name.
	 */
	public float imageWidthMax = 1024;	
	
	/**
	 * Background thumbnail requests in arrival order; the request started when the queue was empty
	 * stays at entry 0 while it runs, and the completion handler removes it and starts the new
	 * entry 0.
	 */
	private ArrayList<ImageDownloaderParam> thumbnailDownloadBgQueue = null;
	
	/**
	 * Same scheme as the thumbnail queue, for background full-size images.
	 */
	private ArrayList<ImageDownloaderParam> imageDownloadBgQueue = null;
	
	/**
	 * Maps a local file path to the request that produced it; it is filled only by
	 * onDownLoadFileCompleted for finished downloads other than PDF and DATA, and a hit lets the
	 * download methods return the path without a request.
	 */
	private HashMap<String, ImageDownloaderParam> ImageCache = null;
	
	Handler handler;
	
	protected static CorePACSImageDownloadManager singleton = null;
	
	/**
	 * Values for _contenttype: makeUrl maps 0, 1 and 2 to image/jpeg, application/raw and
	 * application/dicom, and the path builders map them to .jmw, .raw and .dcm.
	 */
	public static final int ContentType_JPEG = 0;
	public static final int ContentType_RAW = 1;
	public static final int ContentType_DICOM = 2;
	
	public static final int FuntionType_IMAGE = 0;
	public static final int FuntionType_STUDY = 1;
	public static final int FuntionType_SERIES = 2;
	
	public static final int PACSClientImageDownloadManager_DT_PDF = 0;
	public static final String PDFREPORT_File_Name = "pdf.pdf";
	
	/**
	 * Values for _downloadtype: 0 stores under the timestamped cache folder and adds a dicom
	 * parameter to the URL, 1 stores under My_Folder/<study uid>/.
	 */
	public static final int PACSClientImageDownloadManager_DT_Cache = 0;
	public static final int PACSClientImageDownloadManager_DT_MyFolder = 1;

	private Thread FileRemoveThread = null;
	private Thread FileRemoveMyFolderThread = null;
	
	/**
	 * Always builds a new instance and replaces the previous one, whose queues and cache stay with
	 * whoever still holds it; getInstance returns null until this runs and again after
	 * deleteInstance.
	 */
	public static CorePACSImageDownloadManager createInstance(Context _context){
		if(singleton != null){
			singleton = null;
		}
		singleton = new CorePACSImageDownloadManager(_context);
		return singleton;
	}
	
	public static void deleteInstance(){
		singleton = null;
	}
	
	public static CorePACSImageDownloadManager getInstance(){
		return singleton;
	}
	
	public CorePACSImageDownloadManager(Context _context){
		// 폴더 이미지
		rootImagePath = _context.getExternalFilesDir(null).getAbsolutePath()+"/TELREVIA/Folder/";
		currImagePath = null;
					
		rootMyFolderPath = _context.getExternalFilesDir(null).getAbsolutePath()+"/TELREVIA/My_Folder/";
		// PDF 저장 경로
		rootReportPath = _context.getExternalFilesDir(null).getAbsolutePath()+"/TELREVIA/.report/";
		
		// Created empty for each instance and nothing is read from disk, so a new instance starts
		// with an empty ImageCache even when earlier files remain.
		thumbnailDownloadBgQueue = new ArrayList<ImageDownloaderParam>();
		imageDownloadBgQueue = new ArrayList<ImageDownloaderParam>();		
		ImageCache = new HashMap<String, ImageDownloaderParam>();
		
		// File.mkdir makes only the last path element, so TELREVIA has to exist before Folder,
		// My_Folder and .report can be made inside it.
		File tmpdir = new File(_context.getExternalFilesDir(null).getAbsolutePath()+"/TELREVIA");
	
		if(!tmpdir.isDirectory()){
			tmpdir.mkdir();
		}
		
		File tmpdir1 = new File(rootImagePath);
		if(!tmpdir1.isDirectory()){
				tmpdir1.mkdir();
		}
		
		File tmpdir2 = new File(rootMyFolderPath);
		if(!tmpdir2.isDirectory()){
			tmpdir2.mkdir();
		}

		File tmpdir3 = new File(rootReportPath);
		if(!tmpdir3.isDirectory()){
			tmpdir3.mkdir();
		}
		
	}
	
	/**
	 * Starts a new cache folder named by the current time to 14 digits, then empties everything
	 * else under rootImagePath on a background thread; every cache path built afterwards points
	 * into the new folder.
	 */
	public void deleteImage(){
		// 이미지 저장 경로
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		currImagePath = rootImagePath + sdf.format(new Date()) +"/";
		File tmpdir = new File(currImagePath);	
		if(!tmpdir.isDirectory()){
			tmpdir.mkdir();
		}
		
		// Folder 이미지 Path 재귀 호출 하여 하부 파일 삭제 처리 
		FileRemoveThread = new Thread(){
			@Override
			public void run() {
				removeFile(rootImagePath);
				super.run();
			}
			
			private void removeFile(String _removepath) {
				File removeDir = new File(_removepath);
				File[] InFiles = removeDir.listFiles();
				
				// listFiles gives null for a path that is not a readable directory, which ends
				// that branch.
				if(InFiles == null) return;
				
				for(int i = 0; i < InFiles.length; i++){
					File tmpFile = InFiles[i];
					if(tmpFile.isDirectory()){
						// Skips the folder just made so the new session's files survive; the
						// appended slash matches the trailing slash in currImagePath, and the
						// field is read when the thread reaches that folder.
						if((tmpFile.getAbsolutePath() +"/").equals(currImagePath)) continue;
						// The recursive call empties the folder first so the delete after it can
						// succeed.
						removeFile(tmpFile.getAbsolutePath());
						tmpFile.delete();
					}else{
						tmpFile.delete();
						Util.HLog("info", "삭제 파일 : "+tmpFile.getAbsolutePath());
					}
				}
			}
		};
		// The thread is started and not joined, so the method returns while deletion continues;
		// the new folder already exists, so downloads can go into it at once.
		FileRemoveThread.start();
	}
	
	/**
	 * Deletes the My Folder directory of each study in the list on one background thread and
	 * returns before any file is gone.
	 */
	public void deleteMyFolderStudyImage(ArrayList<StudyInfo> _studylist){

		removeStudyList = _studylist;
		FileRemoveMyFolderThread = new Thread(){
			@Override
			public void run() {
				for(int i = 0 ; i < removeStudyList.size() ; i++){
					deleteMyFolderStudyFolder(removeStudyList.get(i).uid);
				}
				super.run();
			}
		};
		FileRemoveMyFolderThread.start();
	}
	
	public void deleteMyFolderStudyImage(ArrayList<StudyInfo> _studylist, WorklistTabbarActivityListener worklisttabbaractivitylistener){
	}
	
	public void deleteMyFolderStudyImage(ArrayList<StudyInfo> arraylist, FlipsideActivityListener flipsideactivitylistener){
	}
	
	// Deletes rootMyFolderPath plus the study uid. File.delete removes only an empty directory,
	// so the study's image files go first.
	private void deleteMyFolderStudyFolder(String _uid){
		File tmpFile = new File(rootMyFolderPath+_uid);
		File[] InFiles = tmpFile.listFiles();
		for(int j = 0; InFiles != null && j < InFiles.length; j++) InFiles[j].delete();
		tmpFile.delete();
	}
	
	/**
	 * Removes a single study's My Folder directory on a background thread.
	 */
	public void deleteMyFolderStudyUid(String _uid){
		
		removeStudyUid = _uid;
		FileRemoveMyFolderThread = new Thread(){
			@Override
			public void run() {
				deleteMyFolderStudyFolder(removeStudyUid);
				super.run();
			}
		};
		FileRemoveMyFolderThread.start();
	}
	
	/**
	 * Deletes the stored My Folder files of the given images on a background thread and leaves the
	 * study directory. Each name is rebuilt from the same inputs a download would use: the content
	 * type from getDownloadContentsType with the manager's useRawDownload flag, and a size fitted
	 * into imageWidthMax by imageWidthMax. A file saved with other dimensions or window values is
	 * therefore not matched.
	 */
	public void deleteMyFolderImageInfo(ArrayList<ImageInfo> _imagelist, StudyInfo _studyinfo, SeriesInfo _seriesinfo){
	
		removeImageList = _imagelist;
		removeStudyInfo = _studyinfo;
		removeSeriresInfo = _seriesinfo;
		
		FileRemoveMyFolderThread = new Thread(){
			@Override
			public void run() {
				CorePACSManager manager = CorePACSManager.getInstance();
				for(int i = 0 ; i < removeImageList.size() ; i++){
					ImageInfo imageinfo = removeImageList.get(i);
					int ContentType = getDownloadContentsType(removeSeriresInfo.modality, imageinfo, manager.useRawDownload);
		 			CoreImageUtils.ImageSize size = CoreImageUtils.getAspectFitScale(imageWidthMax, imageWidthMax, imageinfo.width, imageinfo.height);
		 				    			
		 			// 파일 경로 생성
		 			String FilePath = makeMyFolderFilePath(removeStudyInfo.uid, imageinfo.uid, ContentType, 
		    				size.width, size.height, imageinfo.framecnt, imageinfo.windowcenter , imageinfo.windowwidth);
	    			File file = new File(FilePath);
	    			
	    			if(file.exists()){
						file.delete();
					}
				}
				super.run();
			}
		};
		FileRemoveMyFolderThread.start();
	}
	
	/**
	 * Same as the StudyInfo form, but takes the study uid directly.
	 */
	public void deleteMyFolderImageInfo(ArrayList<ImageInfo> _imagelist, String _studyuid, SeriesInfo _seriesinfo){
		
		removeImageList = _imagelist;
		removeStudyUid = _studyuid;
		removeSeriresInfo = _seriesinfo;

		FileRemoveMyFolderThread = new Thread(){
			@Override
			public void run() {
				CorePACSManager manager = CorePACSManager.getInstance();
				for(int i = 0 ; i < removeImageList.size() ; i++){
					ImageInfo imageinfo = removeImageList.get(i);
					int ContentType = getDownloadContentsType(removeSeriresInfo.modality, imageinfo, manager.useRawDownload);
		 			CoreImageUtils.ImageSize size = CoreImageUtils.getAspectFitScale(imageWidthMax, imageWidthMax, imageinfo.width, imageinfo.height);
		 				    			
		 			// 파일 경로 생성
		 			String FilePath = makeMyFolderFilePath(removeStudyUid, imageinfo.uid, ContentType, 
		    				size.width, size.height, imageinfo.framecnt, imageinfo.windowcenter , imageinfo.windowwidth);
	    			File file = new File(FilePath);
	    			
	    			if(file.exists()){
						file.delete();
					}
				}
				super.run();
			}
		};
		FileRemoveMyFolderThread.start();
	}
	
	public void deleteMyFolderImageInfo(ArrayList<ImageInfo> _imagelist, StudyInfo _studyinfo, SeriesInfo _seriesinfo, FlipsideActivityListener flipsideactivitylistener){
	}
	
	public void deleteMyFolderImageInfo(ArrayList<ImageInfo> _imagelist, StudyInfo _studyinfo, SeriesInfo _seriesinfo, WorklistTabbarActivityListener worklisttabbaractivitylistener){
	}
	
	public String getServerURL(){
		return DefaultServerURL;
	}
	
	public void setServerURL(String _url){
		DefaultServerURL = _url;
	}
	
	/**
	 * With ImageColumns 128 and uid U this gives
	 * <server>?requestType=WADO&contentType=image/jpeg&columns=128&objectUID=U, with the uid
	 * appended as given.
	 */
	public String makeThumbUrl(String _interface){
		
		String rtnUrl = DefaultServerURL + "?requestType=WADO&";
		rtnUrl += "contentType=image/jpeg&";
		rtnUrl += "columns="+ImageColumns+"&";
		rtnUrl += "objectUID="+ _interface;
		return rtnUrl;
	}
	
	/**
	 * Names a thumbnail inside currImagePath, e.g. thumbU.jmw for uid U;
	 * backgroundDownloadThumbnailImageFile and getThumbCache both use this form.
	 */
	public String makeThumbFilePath(String _filename){
		
		String rtnUrl = currImagePath + "thumb"+_filename+".jmw";
		return rtnUrl;
	}
	
	/**
	 * Builds the WADO query for one rendered frame; height is accepted but only columns is sent.
	 * Type 1, width 512, frame 0, wc 40, ww 400 and uid U give
	 * ...contentType=application/raw&columns=512&frameNumber=0&windowCenter=40&windowWidth=400&objectUID=U,
	 * and a type outside 0 to 2 leaves contentType empty.
	 */
	public String makeUrl(String _imageuid, int _contenttype, int _imageafwidth, int _imageafheight, int _framecnt, int _wc, int _ww){
		
		String MineType = "";
		if(_contenttype == 0){
			MineType = "image/jpeg";
		}else if(_contenttype == 1){
			MineType = "application/raw";
		}else if(_contenttype == 2){
			MineType = "application/dicom";
		}
		
		String rtnUrl = DefaultServerURL+"?requestType=WADO&";
		rtnUrl += "contentType="+MineType+"&";
		rtnUrl += "columns="+_imageafwidth+"&";
		rtnUrl += "frameNumber="+_framecnt+"&";
		rtnUrl += "windowCenter="+_wc+"&";
		rtnUrl += "windowWidth="+_ww+"&";
		rtnUrl += "objectUID="+_imageuid;
		
		return rtnUrl;
	}
	
	/**
	 * Puts every value that changes the pixels into the name, so each rendering has its own file
	 * and ImageCache key. A JPEG of frame 2, 512 by 512, wc 40, ww 400 and uid U gives
	 * currImagePath + fi2w512h512wl40ww400U.jmw; RAW and DICOM names drop the window values, and
	 * an unknown type returns the bare folder path.
	 */
	public String makeFilePath(String _imageuid, int _contenttype, int _imageafwidth, int _imageafheight, int _framecnt, int _wc, int _ww){
		
		String rtnPath = "";
		if(_contenttype == ContentType_JPEG){
			rtnPath = "fi"+_framecnt+"w"+_imageafwidth+"h"+_imageafheight+"wl"+_wc+"ww"+_ww+_imageuid+".jmw";
		}else if(_contenttype == ContentType_RAW){
			rtnPath = "fi"+_framecnt+"w"+_imageafwidth+"h"+_imageafheight+_imageuid+".raw";
		}else if(_contenttype == ContentType_DICOM){
			rtnPath = "fi"+_framecnt+"w"+_imageafwidth+"h"+_imageafheight+_imageuid+".dcm";
		}
		
		return currImagePath+ rtnPath;
	}
	
	/**
	 * Makes the study's My Folder directory on demand, then names the series thumbnail
	 * thumb<series uid>.jmw inside it.
	 */
	public String makeMyFolderThumbFilePath(String _studyinfouid, String _seriesinfouid){
		String rtnPath = rootMyFolderPath+_studyinfouid+"/";
		File dir = new File(rtnPath);
		if(!dir.isDirectory()){
			dir.mkdir();
		}
			
		rtnPath = rootMyFolderPath+_studyinfouid+"/thumb"+_seriesinfouid+".jmw";
		return rtnPath;
	}
	
	/**
	 * Unlike makeFilePath, the number after fi is the width, and the frame follows h: a JPEG with
	 * width 512, height 256, frame 2, wc 40, ww 400 and uid U gives fi512w256h2wl40ww400U.jmw.
	 * Downloads, removeCache and deleteMyFolderImageInfo all build names here, so they find the
	 * same files only while this order holds.
	 */
	public String makeMyFolderFilePath(String _studyuid, String _imageuid, int _contenttype, int _imageafwidth, int _imageafheight, int _framecnt, int _wc, int _ww){
		
		String rtnPath = rootMyFolderPath+_studyuid+"/";
		
		File dir = new File(rtnPath);
		if(!dir.isDirectory()){
			dir.mkdir();
		}
			
		if(_contenttype == 0){
			rtnPath += "fi"+_imageafwidth+"w"+_imageafheight+"h"+_framecnt+"wl"+_wc+"ww"+_ww+_imageuid+".jmw";
		}else if(_contenttype == 1){
			rtnPath += "fi"+_imageafwidth+"w"+_imageafheight+"h"+_framecnt+_imageuid+".raw";
		}else if(_contenttype == 2){
			rtnPath += "fi"+_imageafwidth+"w"+_imageafheight+"h"+_framecnt+_imageuid+".dcm";
		}
		
		return rtnPath;
	}
	
	/**
	 * An empty string counts as a missing file.
	 */
	public boolean checkIfFileExists(String _path){
		File TargetFile = new File(_path);
		boolean rtnValue = false;
		if(_path == null || _path.equals("")){
		}else{
			rtnValue = TargetFile.exists();
		}
		
		return rtnValue;
	}
	
	public void makeMyFolderStudyDir(String _studyinfouid){
		String DirPath = rootMyFolderPath+_studyinfouid+"/";
		File TargetFile = new File(DirPath);
		if(TargetFile.exists()){
			TargetFile.mkdir();
		}
	}
	
	public int getThumbnailWidth(){
		return ImageColumns;
	}
	
	/**
	 * Chooses RAW (1) only when _use is set and the image is MONOCHROME1 or MONOCHROME2 or has 16
	 * bits allocated; in every other case it returns JPEG (0), and it never returns DICOM (2).
	 */
	public int getDownloadContentsType(String _modality, ImageInfo _imageinfo, boolean _use){
		int rtnValue = 0;
		if(_use) {
			if(_imageinfo.photometricinterpretation.equals("MONOCHROME1") || _imageinfo.photometricinterpretation.equals("MONOCHROME2")  || _imageinfo.bitsallocated == 16) {
				rtnValue = 1;
			}
		}
		
		return rtnValue;
	}
	
	public String getMyFolderRootPath(){
		return rootMyFolderPath;
	}
	
	
	/**
	 * Returns a local path at once when the file is known; otherwise it starts a direct download
	 * and returns null, and the caller's listener gets the result later through
	 * onDownLoadFileCompleted. In cache mode "known" means an ImageCache entry from a download
	 * this instance finished, not a check on disk. A download type other than 0 or 1, or a failed
	 * URL encoding, also returns null.
	 */
	public String downloadImageFile(StudyInfo _studyinfo, String _imageuid, int _width, int _height, int _wc, int _ww, int _frameindex, int _downloadtype, int _contenttype, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata) {
		String FilePath = null;
		String dwUrl = null;
		
		if(_downloadtype == PACSClientImageDownloadManager_DT_Cache){
			FilePath = makeFilePath(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			
			try {
				// The dicom path is URL-encoded as UTF-8 and sent only in cache mode.
				dwUrl = makeUrl(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww) + "&dicom="+URLEncoder.encode(_dicompath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();	
				return null;
			}
		}else if(_downloadtype == PACSClientImageDownloadManager_DT_MyFolder){
			FilePath = makeMyFolderFilePath(_studyinfo.uid, _imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			dwUrl = makeUrl(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			// A My Folder image already on the device is shown from its file, without the server.
			if(checkIfFileExists(FilePath))
				return FilePath;
		}else{
			return null;
		}
			
		Util.HLog("info","CoreDownManager > downloadImageFile > FilePath : "+FilePath);
		Util.HLog("info","CoreDownManager > downloadImageFile > dwUrl : "+dwUrl);
		ImageDownloaderParam param = new ImageDownloaderParam(); 
		param.url = dwUrl;
		param.filePath = FilePath;
		param.type = ImageDownloaderParam.FILE;
		param.funtionType = FuntionType_IMAGE;
		param.listener = _pacsclientimagedownloaderlistener; 
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_DIRECT;
		
		// The key is the file path, so requests that differ in any value written into the name are
		// separate entries.
		ImageDownloaderParam cacheImage = ImageCache.get(param.filePath);
		
		if(cacheImage != null){
			Util.HLog("info","CoreDownManager > downloadImageFile > 캐시에 있음");
			return param.filePath;
		}else{
			Util.HLog("info","CoreDownManager > downloadImageFile > 캐시에 없음");
			// The downloader reports to this manager rather than to the caller; the completion
			// handler casts the event's userData back to the request and uses its listener and
			// downType.
			param.downloader = new PACSClientImageDownloader();
			param.downloader.setPACSClientImageDownloaderListener(this);
			ImageDownloaderParam[] parameter = {param};
			param.downloader.execute(parameter);
			
			return null;
		}
	}
	
	/**
	 * Cache-mode form of the method above: the same file name, a URL with the dicom parameter, the
	 * ImageCache check and the null return while the download is pending.
	 */
	public String downloadImageFile(String _imageuid, int _width, int _height, int _wc, int _ww, int _frameindex, int _contenttype, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata) {
		
		String FilePath = makeFilePath(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
		String dwUrl = "";
		
		try {
			dwUrl = makeUrl(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww) + "&dicom="+URLEncoder.encode(_dicompath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
			return null;
		}
				
		Util.HLog("info","CoreDownManager > downloadImageFile > FilePath : "+FilePath);
		Util.HLog("info","CoreDownManager > downloadImageFile > dwUrl : "+dwUrl);
		ImageDownloaderParam param = new ImageDownloaderParam(); 
		param.url = dwUrl;
		param.filePath = FilePath;
		param.type = ImageDownloaderParam.FILE;
		param.funtionType = FuntionType_IMAGE;
		param.listener = _pacsclientimagedownloaderlistener; 
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_DIRECT;
		
		ImageDownloaderParam cacheImage = ImageCache.get(param.filePath);
		
		if(cacheImage != null){
			Util.HLog("info","CoreDownManager > downloadImageFile > 캐시에 있음");
			return param.filePath;
		}else{
			Util.HLog("info","CoreDownManager > downloadImageFile > 캐시에 없음");
			param.downloader = new PACSClientImageDownloader();
			param.downloader.setPACSClientImageDownloaderListener(this);
			ImageDownloaderParam[] parameter = {param};
			param.downloader.execute(parameter);
			
			return null;
		}
	}
	
	/**
	 * Asks the report service for the study's PDF and saves it under .report as a 14-digit
	 * timestamp followed by pdf.pdf. The name changes every second, so the exists check returns a
	 * path only for a file saved under the same timestamp; otherwise a download starts and null is
	 * returned. The completion handler keeps PDFs out of ImageCache.
	 */
	public String downloadPDFFile(String _studyuid, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata){
		CorePACSManager manager = CorePACSManager.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		String FilePath = rootReportPath+sdf.format(new Date())+PDFREPORT_File_Name;
		String dwUrl = manager.generateFullURL("GetReportPdf")+"?session_key="+manager.getSessionKey()+"&uid="+_studyuid;
		Util.HLog("info", "CoreDownManager > downloadPDFFile > FilePath : "+FilePath);
		Util.HLog("info", "CoreDownManager > downloadPDFFile > dwUrl : "+dwUrl);
		
		ImageDownloaderParam param = new ImageDownloaderParam();
		param.url = dwUrl;
		param.filePath = FilePath;
		param.type = ImageDownloaderParam.PDF;
		param.funtionType = FuntionType_IMAGE;
		param.listener = _pacsclientimagedownloaderlistener;
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_DIRECT;
		
		File path = new File(param.filePath);
		if(!path.exists()){
			param.downloader = new PACSClientImageDownloader();
			param.downloader.setPACSClientImageDownloaderListener(this);
			ImageDownloaderParam[] parameter = {param};
			param.downloader.execute(parameter);
			
			return null;
		}else{
			return param.filePath;
		}
	}
	
	/**
	 * Names the file as makeFilePath would for a JPEG with frame 0, width ImageColumns, height 0
	 * and window 0 and 0: fi0w128h0wl0ww0U.jmw for uid U. A full-image request with exactly those
	 * values therefore shares this file and cache entry, while the URL carries only columns,
	 * objectUID and dicom.
	 */
	public String downloadThumbnailImageFile(String _imageuid, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata) {
		
		String FilePath = currImagePath+String.format("fi0w%dh0wl0ww0%s.jmw", ImageColumns, _imageuid);
		String dwUrl = "";
		
		try {
			dwUrl = DefaultServerURL + "?requestType=WADO&";
			dwUrl += "contentType=image/jpeg&";
			dwUrl += "columns="+ImageColumns+"&";
			dwUrl += "objectUID="+ _imageuid+ "&";
			dwUrl += "dicom="+URLEncoder.encode(_dicompath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
			return null;
		}
		
		Util.HLog("info","CoreDownManager > downloadThumbnailImageFile > FilePath : "+FilePath);
		Util.HLog("info","CoreDownManager > downloadThumbnailImageFile > dwUrl : "+dwUrl);
		
		ImageDownloaderParam param = new ImageDownloaderParam();
		param.url = dwUrl;
		param.filePath = FilePath;
		param.type = ImageDownloaderParam.FILE;
		param.funtionType = FuntionType_IMAGE;
		param.listener = _pacsclientimagedownloaderlistener; 
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_DIRECT;
		
		ImageDownloaderParam cacheImage = ImageCache.get(param.filePath);
		
		if(cacheImage != null){
			Util.HLog("info","CoreDownManager > downloadThumbnailImageFile > 캐시에 있음");
			return param.filePath;
		}else{
			Util.HLog("info","CoreDownManager > downloadThumbnailImageFile > 캐시에 없음");
			param.downloader = new PACSClientImageDownloader();
			param.downloader.setPACSClientImageDownloaderListener(this);
			ImageDownloaderParam[] parameter = {param};
			param.downloader.execute(parameter);
			
			return null;
		}
		
	}
	
	/**
	 * Downloads an image into memory instead of a file: no path, no ImageCache lookup, and the
	 * bytes reach the listener through onDownLoadDataCompleted. Returns 0 once the download is
	 * started and -1 when encoding the dicom path fails.
	 */
	public int downloadImageData(String _imageuid, int _width, int _height, int _wc, int _ww, int _frameindex, int _contenttype, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata){
		String dwUrl = "";
		try {
			String MineType = "";
			if(_contenttype == 0){
				MineType = "image/jpeg";
			}else if(_contenttype == 1){
				MineType = "application/raw";
			}else if(_contenttype == 2){
				MineType = "application/dicom";
			}
			
			// Same query as makeUrl, plus the dicom parameter.
			dwUrl = DefaultServerURL+"?requestType=WADO&";
			dwUrl += "contentType="+MineType+"&";
			dwUrl += "columns="+_width+"&";
			dwUrl += "frameNumber="+_frameindex+"&";
			dwUrl += "windowCenter="+_wc+"&";
			dwUrl += "windowWidth="+_ww+"&";
			dwUrl += "objectUID="+_imageuid+"&";
			dwUrl += "dicom="+URLEncoder.encode(_dicompath, "UTF-8");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
			return -1;
		}
		
		Util.HLog("info","CoreDownManager > downloadImageData > dwUrl : "+dwUrl);
		ImageDownloaderParam param = new ImageDownloaderParam(); 
		param.url = dwUrl;
		param.type = ImageDownloaderParam.DATA;
		param.funtionType = FuntionType_IMAGE;
		param.listener = _pacsclientimagedownloaderlistener; 
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_DIRECT;
		
		param.downloader = new PACSClientImageDownloader();
		param.downloader.setPACSClientImageDownloaderListener(this);
		ImageDownloaderParam[] parameter = {param};
		param.downloader.execute(parameter);
		
		return 0;
		
	}
	
	/**
	 * Queues a thumbnail download so that one queued thumbnail runs at a time; later requests wait
	 * until onDownLoadFileCompleted starts them in order. The file uses the thumb<uid>.jmw form,
	 * unlike downloadThumbnailImageFile, so the two never share cache entries. Returns the path on
	 * an ImageCache hit, else null.
	 */
	public String backgroundDownloadThumbnailImageFile(int _funtiontype, String _uid, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata){
		String dwUrl = "";
		String FilePath = makeThumbFilePath(_uid);
		
		try {
			dwUrl = DefaultServerURL + "?requestType=WADO&";
			dwUrl += "contentType=image/jpeg&";
			dwUrl += "columns="+ImageColumns+"&";
			dwUrl += "objectUID="+ _uid;
			
			// A null or empty dicom path leaves the parameter out instead of encoding it.
			if(_dicompath != null && !_dicompath.equals("")){
				dwUrl += "&dicom="+URLEncoder.encode(_dicompath, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
			return null;
		}
		Util.HLog("info","CoreDownManager > backgroundDownloadThumbnailImageFile > FilePath : "+FilePath);
		Util.HLog("info","CoreDownManager > backgroundDownloadThumbnailImageFile > dwUrl : "+dwUrl);
		
		ImageDownloaderParam param = new ImageDownloaderParam(); 
		param.url = dwUrl;
		param.filePath = FilePath;
		param.type = ImageDownloaderParam.FILE;
		// Unlike the other downloads, this one passes the caller's function type through.
		param.funtionType = _funtiontype;
		param.listener = _pacsclientimagedownloaderlistener; 
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_BACKTHUMB;
		param.uid = _uid;
		
		ImageDownloaderParam cacheImage = ImageCache.get(param.filePath);
		
		if(cacheImage != null){
			Util.HLog("info","CoreDownManager > backgroundDownloadThumbnailImageFile > 캐시에 있음");
			return param.filePath;
		}else{
			Util.HLog("info","CoreDownManager > backgroundDownloadThumbnailImageFile > 캐시에 없음");
			// Only a request that finds the queue empty starts here; the rest are started by the
			// completion handler.
			if(thumbnailDownloadBgQueue.size() == 0){
				thumbnailDownloadBgQueue.add(param);
				currThumbDownloaderParam = param;
				
				param.downloader = new PACSClientImageDownloader();
				param.downloader.setPACSClientImageDownloaderListener(this);
				ImageDownloaderParam[] parameter = {param};
				param.downloader.execute(parameter);	
			}else{
				thumbnailDownloadBgQueue.add(param);
				currThumbDownloaderParam = param;
			}
			return null;
		}
	}
	
	// 받아 볼 이미지의 다운로드 타입 설정 
	public String backgroundDownloadImageFile(StudyInfo _studyinfo, String _imageuid, int _width, int _height, int _wc, int _ww, int _frameindex, int _downloadtype, int _contenttype, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata, int _viewindex) {
		String FilePath = null;
		String dwUrl = null;
		
		if(_downloadtype == PACSClientImageDownloadManager_DT_Cache){
			FilePath = makeFilePath(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			try {
				dwUrl = makeUrl(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww) + "&dicom="+URLEncoder.encode(_dicompath, "UTF-8");
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();	
				return null;
			}
			Util.HLog("info","CoreDownManager > backgroundDownloadImageFile> FilePath : "+FilePath);
			Util.HLog("info","CoreDownManager > backgroundDownloadImageFile> dwUrl : "+dwUrl);
			
			ImageDownloaderParam param = new ImageDownloaderParam(); 
			param.url = dwUrl;
			param.filePath = FilePath;
			param.type = ImageDownloaderParam.FILE;
			param.funtionType = FuntionType_IMAGE;
			param.listener = _pacsclientimagedownloaderlistener; 
			param.userData = _userdata;
			param.downType = ImageDownloaderParam.DT_BACKIMG;
			param.viewIndex = _viewindex;
			
			ImageDownloaderParam cacheImage = ImageCache.get(param.filePath);
			
			if(cacheImage != null){
				Util.HLog("info","CoreDownManager > backgroundDownloadImageFile> 캐시에 있음");
				return param.filePath;
			}else{
				Util.HLog("info","CoreDownManager > backgroundDownloadImageFile> 캐시에 없음");
				if(imageDownloadBgQueue.size() == 0){
					imageDownloadBgQueue.add(param);
					currImageDownloaderParam = param;
					
					param.downloader = new PACSClientImageDownloader();
					param.downloader.setPACSClientImageDownloaderListener(this);
					ImageDownloaderParam[] parameter = {param};
					param.downloader.execute(parameter);
				}else{
					imageDownloadBgQueue.add(param);
					currImageDownloaderParam = param;
				}
				
				return null;
			}
		}else if(_downloadtype == PACSClientImageDownloadManager_DT_MyFolder){
			FilePath = makeMyFolderFilePath(_studyinfo.uid, _imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			dwUrl = makeUrl(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
		}else{
			return null;
		}
		
		return FilePath;
	}
	
	/**
	 * Cache-mode form of the method above.
	 */
	public String backgroundDownloadImageFile(String _imageuid, int _width, int _height, int _wc, int _ww, int _frameindex, int _contenttype, String _dicompath, PACSClientImageDownloaderListener _pacsclientimagedownloaderlistener, Object _userdata, int _viewindex) {
		
		String FilePath = makeFilePath(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
		String dwUrl = "";
		
		try {
			dwUrl = makeUrl(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww) + "&dicom="+URLEncoder.encode(_dicompath, "UTF-8");
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
			return null;
		}
		Util.HLog("info","CoreDownManager > backgroundDownloadImageFile > FilePath : "+FilePath);
		Util.HLog("info","CoreDownManager > backgroundDownloadImageFile > dwUrl : "+dwUrl);
		
		ImageDownloaderParam param = new ImageDownloaderParam(); 
		param.url = dwUrl;
		param.filePath = FilePath;
		param.type = ImageDownloaderParam.FILE;
		param.funtionType = FuntionType_IMAGE;
		param.listener = _pacsclientimagedownloaderlistener; 
		param.userData = _userdata;
		param.downType = ImageDownloaderParam.DT_BACKIMG;
		param.viewIndex = _viewindex;
		
		ImageDownloaderParam cacheImage = ImageCache.get(param.filePath);
		
		if(cacheImage != null){
			Util.HLog("info","CoreDownManager > backgroundDownloadImageFile > 캐시에 있음");
			return param.filePath;
		}else{
			Util.HLog("info","CoreDownManager > backgroundDownloadImageFile > 캐시에 없음");
			if(imageDownloadBgQueue.size() == 0){
				imageDownloadBgQueue.add(param);
				currImageDownloaderParam = param;
				
				param.downloader = new PACSClientImageDownloader();
				param.downloader.setPACSClientImageDownloaderListener(this);
				ImageDownloaderParam[] parameter = {param};
				param.downloader.execute(parameter);
			}else{
				imageDownloadBgQueue.add(param);
				currImageDownloaderParam = param;
			}
			
			return null;
		}
	}
	
	/**
	 * Checks the disk rather than ImageCache, so a thumbnail in the current cache folder is found
	 * even when this instance did not download it.
	 */
	public String getThumbCache(String _uid){
		String path = makeThumbFilePath(_uid);
		if(!checkIfFileExists(path)){
			path = null;
		}
		
		return path;
	}
	
	/**
	 * Forgets one rendering so the next request downloads it again. In cache mode only the
	 * ImageCache entry goes and the file stays on disk; in My Folder mode the file is deleted too,
	 * and any other type just logs an empty path.
	 */
	public void removeCache(StudyInfo _studyinfo, String _imageuid, int _width, int _height, int _wc, int _ww, int _frameindex, int _downloadtype , int _contenttype){
		
		String FilePath = "";
		if(_downloadtype == PACSClientImageDownloadManager_DT_Cache){
			FilePath = makeFilePath(_imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			ImageCache.remove(FilePath);
		}else if(_downloadtype == PACSClientImageDownloadManager_DT_MyFolder){
			FilePath = makeMyFolderFilePath(_studyinfo.uid, _imageuid, _contenttype, _width, _height, _frameindex, _wc, _ww);
			ImageCache.remove(FilePath);
			File file = new File(FilePath);
			if(file.exists()){
				file.delete();
			}
		}
		Util.HLog("info", "CoreDownManager > removeCache : "+FilePath);	
	}
	
	/**
	 * Drops a thumbnail's ImageCache entry and its file, so the next request fetches it again.
	 */
	public void deleteThumbCacheAndFile(String _path){
		Util.HLog("info","CoreDownManager > deleteThumbCacheAndFile : "+_path);
		// A failed download has no path to forget.
		if(_path == null) return;
		ImageCache.remove(_path);
		File file = new File(_path);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Emptying the queue first means the completion handler, which starts entry 0, has nothing
	 * left to start.
	 */
	public void clearThumbnailDownload(){
		thumbnailDownloadBgQueue.clear();
		if(currThumbDownloaderParam != null && currThumbDownloaderParam.downloader != null){
			currThumbDownloaderParam.downloader.cancel(true);
		}
	}
	
	/**
	 * Same for the background image queue.
	 */
	public void clearBackDownload(){
		imageDownloadBgQueue.clear();
		if(currImageDownloaderParam != null && currImageDownloaderParam.downloader != null){
			currImageDownloaderParam.downloader.cancel(true);
		}
	}
	
	/**
	 * Handles the completion of every file download this manager starts. It caches finished paths
	 * except PDF and DATA, passes the caller a new event built from the request and the caller's
	 * userData, and for background requests removes the finished one and starts the new first
	 * entry after the caller has been told. A null filePath is not cached, but the caller is still
	 * notified and the queue still advances.
	 */
	@Override
	public void onDownLoadFileCompleted(PACSClientImageDownloaderEvent e, String url,
			String filePath, String uid) {
		Util.HLog("info","CoreDownManager : onDownLoadFileCompleted");
		
		ImageDownloaderParam param = (ImageDownloaderParam) e.userData;
		if(filePath != null && param.type != ImageDownloaderParam.PDF && param.type != ImageDownloaderParam.DATA){
			Util.HLog("info","CoreDownManager > 캐시에 저장 : "+filePath);
			ImageCache.put(filePath, param);
		}

		PACSClientImageDownloaderEvent userparam = new PACSClientImageDownloaderEvent(param, 0, param.userData);
		
		if(param.downType == ImageDownloaderParam.DT_DIRECT){
			param.listener.onDownLoadFileCompleted(userparam, url, filePath, uid);
		}else if(param.downType == ImageDownloaderParam.DT_BACKTHUMB){
			param.listener.onDownLoadFileCompleted(userparam, url, filePath, uid);
			
			Util.HLog("info","CoreDownManager > 썸네일 백그라운드 큐에 제거");
			thumbnailDownloadBgQueue.remove(param);
			if(thumbnailDownloadBgQueue.size() > 0){
				Util.HLog("info","CoreDownManager > 썸네일 백그라운드 큐에 데이터 남음 : "+thumbnailDownloadBgQueue.size());
				ImageDownloaderParam nextparam = thumbnailDownloadBgQueue.get(0);
				currThumbDownloaderParam = nextparam;
				
				nextparam.downloader = new PACSClientImageDownloader();
				nextparam.downloader.setPACSClientImageDownloaderListener(this);
				ImageDownloaderParam[] parameter = {nextparam};
				nextparam.downloader.execute(parameter);
			}
		}else if(param.downType == ImageDownloaderParam.DT_BACKIMG){
			param.listener.onDownLoadFileCompleted(userparam, url, filePath, uid);
			Util.HLog("info","CoreDownManager > 이미지 백그라운드 큐에 제거");
			imageDownloadBgQueue.remove(param);
			if(imageDownloadBgQueue.size() > 0){
				Util.HLog("info","CoreDownManager > 이미지 백그라운드 큐에 데이터 남음 : "+imageDownloadBgQueue.size());
				
				ImageDownloaderParam nextparam = imageDownloadBgQueue.get(0);
				currImageDownloaderParam = nextparam;
				
				nextparam.downloader = new PACSClientImageDownloader();
				nextparam.downloader.setPACSClientImageDownloaderListener(this);
				ImageDownloaderParam[] parameter = {nextparam};
				nextparam.downloader.execute(parameter);
			}
			
		}
	}

	@Override
	public void onDownLoadDataCompleted(PACSClientImageDownloaderEvent e, byte[] data) {
		Util.HLog("info","CoreDownManager : onDownLoadDataCompleted");		
		ImageDownloaderParam param = (ImageDownloaderParam) e.userData;

		if(param.downType == ImageDownloaderParam.DT_DIRECT){
			PACSClientImageDownloaderEvent userparam = new PACSClientImageDownloaderEvent(param, 0, param.userData);
			
			param.listener.onDownLoadDataCompleted(userparam, data);
		}
	}
}
