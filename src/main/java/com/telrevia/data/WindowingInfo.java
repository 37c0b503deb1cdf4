/*
 * Keeps per-image window level and width lists, index-aligned with the image list they were built
 * from, and lets single entries be read or replaced by image number.
 */
package com.telrevia.data;

import java.util.ArrayList;

public class WindowingInfo {

	private ArrayList<Integer> WLList;
	private ArrayList<Integer> WWList;

	public WindowingInfo(ArrayList<ImageInfo> imageList) {
		if (imageList != null) {
			WLList = new ArrayList<Integer>();
			WWList = new ArrayList<Integer>();

			for (int i = 0; i < imageList.size(); i++) {
				ImageInfo im = imageList.get(i);

				WWList.add(im.windowwidth);
				WLList.add(im.windowcenter);
			}
		}
	}

	/**
	 * from the windowing modify.
	 * 
	 * @param imageList
	 * @param wl
	 * @param ww
	 */
	public WindowingInfo(ArrayList<ImageInfo> imageList, int wl, int ww) {
		// Gives every image the same pair: for 3 images with wl 40 and ww 400, getWL(0), getWL(1)
		// and getWL(2) all return 40.
		if (imageList != null) {
			WLList = new ArrayList<Integer>();
			WWList = new ArrayList<Integer>();

			for (int i = 0; i < imageList.size(); i++) {
				ImageInfo im = imageList.get(i);

				WWList.add(ww);
				WLList.add(wl);
			}
		}
	}

	public int getWL(int imageNo) {
		// An index at or past the list end returns -1 instead of throwing.
		return imageNo < WLList.size() ? WLList.get(imageNo) : -1;
	}

	public int getWW(int imageNo) {
		return imageNo < WWList.size() ? WWList.get(imageNo) : -1;
	}

	public void replaceWWL(int imageNo, int wl, int ww) {
		
		WLList.set(imageNo, wl);
		WWList.set(imageNo, ww);		
	}

}
