/*
 * Declares the callbacks a host screen implements for tab changes, search results, errors,
 * dialogs, SMS text and viewer switching, along with the tab codes 1 to 5 that HelpActivity
 * returns as its activity result code.
 */
package com.telrevia;

public interface FlipsideActivityListener {
	int FlipsideActivityListener_Tab_MyFolderServer_Toggle =1;
	int FlipsideActivityListener_Tab_ImageViewer = 2;	
	int FlipsideActivityListener_Tab_Help = 3;	
	int FlipsideActivityListener_Tab_EXIT = 4;	
	int FlipsideActivityListener_Tab_NoChange_ImageViewer = 5;	

	
	public void setrequsetType(int index);
	public void setSearchResult(int index);
	public void setErrorMessge(String msg);
	public void setErrorType(String errorType);
	public void removeDialog(int id);
	public void showDialog(int id);
	public void selectedTabButtonChange(int flag);
	public void setSmsText(String smsString);
	public void showHelpViewer();
	public void show3DViewer();
	public void showPACSViewerNOChange();
}
