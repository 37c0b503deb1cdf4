/*
 * An AsyncTask that downloads one item described by an ImageDownloaderParam and reports the result
 * to a listener on the UI thread. doInBackground calls download. For function types 1 and 2,
 * download first resolves a thumbnail UID through PACSClientThumbnailUid and rewrites the url and
 * uid in the param. It then fetches the url with CoreDownloadConnection. FILE and PDF items are
 * written to filePath, and DATA items are kept in dataBuf. onPostExecute then passes the url, path
 * and uid, or the bytes, to the listener.
 */
package com.telrevia.network;

import android.os.AsyncTask;

import com.telrevia.core.CoreDownloadConnection;
import com.telrevia.core.CorePACSImageDownloadManager;
import com.telrevia.data.ImageDownloaderParam;
import com.telrevia.data.ThumbnailUidInfo;
import com.telrevia.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PACSClientImageDownloader extends AsyncTask<ImageDownloaderParam, Void, ImageDownloaderParam> {
	
	private static String TAG = "PACSClientImageDownloader";
	/**
	 * Filled in the background only for DATA downloads and read in onPostExecute; AsyncTask runs
	 * onPostExecute after doInBackground returns.
	 */
	private byte[]  dataBuf;
	
	/**
	 * If no listener is set before the task finishes, the result is reported to no one.
	 */
	private com.telrevia.network.PACSClientImageDownloaderListener listener;
	private ImageDownloaderParam param;
	
	/**
	 * Returns 0 on success and -1 on failure, and changes p in place, so the listener's event sees
	 * the rewritten url and uid.
	 */
	private int download(ImageDownloaderParam p) {

		//URL값이 비었을 경우 Active하지 않음.
		if( p.url == null || p.url.length() <= 0 ) return -1;

		switch(p.funtionType)
		{
		case 1:
		case 2:
			// resolve the thumbnail UID first and download that instead
			PACSClientThumbnailUid tuid = new PACSClientThumbnailUid();
			int ret = tuid.getThumbnailUid(p.uid, p.funtionType);
			if(ret != 0) {
				Util.HLog("error", "getThumbnailUid Error" + ret);
				return -1;
			}

			ArrayList<ThumbnailUidInfo> tuidList = tuid.getThumnailUidList();
			if(tuidList == null || tuidList.size() == 0) return -1;

			// Only the first thumbnail entry is used; any others are ignored.
			ThumbnailUidInfo tuidInfo = tuidList.get(0);
			if(tuidInfo == null) {
				Util.HLog("error", "ThumbnailUidInfo NULL!!");
				return -1;
			}
			Util.HLog("info", "Thumb UID :: " + tuidInfo.thumbUid);
			CorePACSImageDownloadManager cm = CorePACSImageDownloadManager.getInstance();
			// The url is replaced before the KO, SR and PR checks below, so it is already
			// rewritten when those return early.
			p.url = cm.makeThumbUrl(tuidInfo.thumbUid);
			Util.HLog("info", "devlog filePath = " + p.filePath);

			p.uid = tuidInfo.thumbUid;
			// For these three UIDs the method returns success without downloading anything, so no
			// file is written and dataBuf is not set.
			if (p.uid != null && p.uid.equalsIgnoreCase("KO")) return 0;
			if (p.uid != null && p.uid.equalsIgnoreCase("SR")) return 0;
			if (p.uid != null && p.uid.equalsIgnoreCase("PR")) return 0;
			break;

		default:
			break;
		}

		Util.HLog("info", "devlog URL = " + p.url);

		CoreDownloadConnection dcon = new CoreDownloadConnection();
		InputStream inputstream = dcon.getDownloadConnection(p.url);
		if (inputstream == null) {
			Util.HLog("error", "devlog Error url null " + p.url);
			return -1;
		}
		// Any status other than 200, including other 2xx codes, counts as a failure.
		int error = dcon.getStatusCode();
		if (error != 200) {
			Util.HLog("error", "devlog Error " + error + " while retrieving bitmap from " + p.url);
			return -1;
		}

		if (inputstream != null) {
			// For FILE and PDF, an existing file at filePath is replaced. The data is written under
			// a temporary name and renamed when complete, so a reader never sees the file while a
			// second download of the same image (queued right behind the first) rewrites it.
			if (p.type == ImageDownloaderParam.FILE || p.type == ImageDownloaderParam.PDF ) {
				Util.HLog("info", "devlog tracer >> File Down : " + p.filePath);

				File file = new File(p.filePath);
				File part = new File(p.filePath + ".part");
				FileOutputStream fOut = null;

				try {
					fOut = new FileOutputStream(part);
					dcon.writeFile(fOut);
					part.renameTo(file);

				} catch (IOException e1) {
					e1.printStackTrace();
					return -1;
				}


			} else if (p.type == ImageDownloaderParam.DATA) {
				Util.HLog("info", "devlog tracer >> Data Down");

				// Only DATA keeps the bytes in memory; any type other than FILE, PDF or DATA
				// downloads but stores nothing, yet still returns 0.
				dataBuf = dcon.getDataArray();
			}

		} else {
			Util.HLog("error", "devlog PACSClientImageDownloader :: inputstream NULL !!");
			return -1;
		}

		return 0;
	}

	@Override
	protected ImageDownloaderParam doInBackground(ImageDownloaderParam... params) {
		// Only the first parameter is used, and it is kept for onPostExecute.
		this.param = params[0];
		if (download(this.param) != 0) {
			return null;
		}
		return this.param;
	}

	@Override
	protected void onPostExecute(ImageDownloaderParam result) {
		
		if (this.param == null) {
			if (listener != null) {
				PACSClientImageDownloaderEvent e = new PACSClientImageDownloaderEvent(this, -1, this.param);
				if (this.param.type == ImageDownloaderParam.FILE)
					listener.onDownLoadFileCompleted(e, null, null, null);
				else if (this.param.type == ImageDownloaderParam.DATA)
					listener.onDownLoadDataCompleted(e, null);
			}
			Util.HLog("info", "devlog onPostExecute param == null");
		}
		
		// A cancelled task sends no callback to the listener.
		if (isCancelled()) {
			Util.HLog("info", "devlog onPostExecute param == isCancelled");
		} else {
			// A failed download (null result) is reported with code -1 and a null path or data.
			if (listener != null) {
				// The event carries -1 for a failed download and 0 for a successful one. For types
				// 1 and 2, the uid passed on is the thumbnail UID.
				PACSClientImageDownloaderEvent e = new PACSClientImageDownloaderEvent(this, result == null ? -1 : 0, this.param);
				if (this.param.type == ImageDownloaderParam.FILE || this.param.type == ImageDownloaderParam.PDF)
					if (result == null)
						listener.onDownLoadFileCompleted(e, null, null, null);
					else
						listener.onDownLoadFileCompleted(e, this.param.url, this.param.filePath, this.param.uid);
				else if (this.param.type == ImageDownloaderParam.DATA)
					listener.onDownLoadDataCompleted(e, result == null ? null : dataBuf);
				
			}
			super.onPostExecute(this.param);
		}
	}

	public void setPACSClientImageDownloaderListener(
			PACSClientImageDownloaderListener listener) {
		this.listener = listener;
	}
}
