package com.telrevia.network;

/**
 * Callbacks that a my-folder download manager calls while downloads run. Per-download events pass
 * the downloader, a result code, the URL, the HTTP status and the caller's tag, while the rest
 * report batch completion, cancellation, storage limits and network problems.
 */
public interface PACSClientMyFolderDownloadManagerListener {
	/**
	 * Reason codes passed to didNetworkWarning.
	 */
	public final static int Network_Warning_CannotConnectNetwork = 0x01;
	public final static int Network_Warning_ChangetWorking = 0x02;

	public void myFolderManagerDownloadErrorr(
		PACSClientMyFolderDownloader downloader, int result, String url,
		int httpStatusCode, Object downloadTag );

	public void myFolderManagerDownloadEnded(
		PACSClientMyFolderDownloader downloader, int result, String url,
		int httpStatusCode, Object downloadTag );

	public void myFolderManagerDownloadWillEnded(
		PACSClientMyFolderDownloader downloader, int result, String url,
		int httpStatusCode, Object downloadTag );

	public void myFolderManagerDownloadCompleted(
		PACSClientMyFolderDownloader downloader, int result, String url,
		int httpStatusCode, Object downloadTag );

	public void myFolderManagerDownloadAllEnded();

	public void myFolderManagerDownloadCancelAll();

	public void didRemoveMyFolderManagerDownloader(
		PACSClientMyFolderDownloader downloader, int result, String url,
		int httpStatusCode, Object downloadTag );

	public void didStorageWarning();

	public void didStorageFull();

	public void didNetworkWarning( int reason );
}
