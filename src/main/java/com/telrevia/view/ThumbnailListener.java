/*
 * Callbacks ThumbnailView uses to show or remove dialogs and to report a loaded series.
 */
package com.telrevia.view;

public interface ThumbnailListener {
	public void seriesChange();
	public void thumbnailshowDialog(int viewType);
	public void thumbnailshowDialog();	
	public void thumbnailremoveDialog(int viewType);	
	public void thumbnailremoveDialog();	
}
