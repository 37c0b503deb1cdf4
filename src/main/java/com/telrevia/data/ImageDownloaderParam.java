/*
 * Bundles one image download request: url, a type of FILE, DATA or PDF, a target filePath, the
 * downloader and its listener, caller userData, downType and uid; viewIndex starts at 0.
 */
package com.telrevia.data;

import com.telrevia.network.PACSClientImageDownloader;
import com.telrevia.network.PACSClientImageDownloaderListener;

public class ImageDownloaderParam
{	
	public static int FILE = 0;
	public static int DATA = 1;
	public static int PDF = 2;
	
	public static int DT_DIRECT = 0;
	public static int DT_BACKIMG = 1;
	public static int DT_BACKTHUMB = 2;
	
	public String url;
	public int type;
	public int funtionType;
	public String filePath;
	public Object userData;
	public PACSClientImageDownloader downloader;
	public PACSClientImageDownloaderListener listener;
	
	public int downType;
	public int viewIndex = 0;
	public String uid;
}
