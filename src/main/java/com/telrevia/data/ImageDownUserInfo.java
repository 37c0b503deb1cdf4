/*
 * Describes a download: downType takes one of the DT_ constants 0 to 4, along with the image, wl,
 * ww, a view index and a folder flag.
 */
package com.telrevia.data;

public class ImageDownUserInfo
{
	public static final int DT_UNKOWN = 0;
	public static final int DT_VIEWER = 1;
	public static final int DT_SINGLE_BG = 2;
	public static final int DT_MULTY_BG = 3;
	public static final int DT_PDF = 4;
	
	public int downType;
	public boolean isMyFolder;
	public ImageInfo imgInfo;
	public int wl;
	public int ww;
	
	public int viewIndex;
}
