/*
 * Callbacks through which the my-folder downloader reports errors, progress, search results,
 * completion and low storage, each passing the sender and the caller's userData. Most arrive on
 * the downloader's worker thread, but start-up failures arrive on the thread that called start().
 */
package com.telrevia.network;

import com.telrevia.data.ImageInfo;
import com.telrevia.data.SeriesInfo;

import java.util.ArrayList;

public interface PACSClientMyFolderDownloaderListener {
	/**
	 * count is -1 for start-up or study failures, instcnt for SR and PR series, the series
	 * position, or downloadIndex for images.
	 */
	void myFolderErrorr(PACSClientMyFolderDownloader sender, int infoType, String uid, int count, Object userData);
	void myFolderEnded(PACSClientMyFolderDownloader sender, int infoType, String uid, Object userData);
	void myFolderSearchSeriesInfo(PACSClientMyFolderDownloader sender, String studyuid, SeriesInfo seriesInfo, Object userData);
	void myFolderSearchImage(PACSClientMyFolderDownloader sender, String studyuid, String seruid, ArrayList<ImageInfo> imageList, Object userData);
	void myFolderSearchSeries(PACSClientMyFolderDownloader sender, String studyuid, ArrayList<SeriesInfo> serieslist, Object userData);
	void myFolderUpdateInfo(PACSClientMyFolderDownloader sender, String studyuid, String seruid, int count, Object News, Object userData);
	void myFolderUpdateList(PACSClientMyFolderDownloader sender, String studyuid, String seruid, int count, Object list, Object userData);
	/**
	 * Called once per image counted as done, with the downloader's downloadIndex.
	 */
	void myFolderCompleted(PACSClientMyFolderDownloader sender, int infoType, String uid, int count, Object userData);
	int getMyFolderInstanceCount(PACSClientMyFolderDownloader sender, int infoType, String uid);
	/**
	 * size is the free fraction of external storage, from 0 to 1, not a byte count.
	 */
	void storageWarning(PACSClientMyFolderDownloader sender, float size);
}
