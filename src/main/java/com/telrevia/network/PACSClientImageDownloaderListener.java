/*
 * Callbacks PACSClientImageDownloader makes on the UI thread when a file, PDF or in-memory
 * download ends; failures pass null arguments.
 */
package com.telrevia.network;

public interface PACSClientImageDownloaderListener {
	void onDownLoadFileCompleted(PACSClientImageDownloaderEvent event, String url, String path, String uid);
	void onDownLoadDataCompleted(PACSClientImageDownloaderEvent event, byte[] dataBuf);
}
