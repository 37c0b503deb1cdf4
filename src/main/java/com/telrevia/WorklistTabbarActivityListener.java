/*
 * Callbacks a worklist tab screen exposes to its parts: showing dialogs, viewers and second-level
 * search screens, enabling tab buttons, and reloading study, series and report lists.
 */
package com.telrevia;

import com.telrevia.data.FavoriteInfo;
import com.telrevia.data.ReportInfo;
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;

import java.util.ArrayList;

public interface WorklistTabbarActivityListener {

	
	public void showPACSViewerNOChange();
	public void showPACSViewer();
	/**
	 * Dialog ids shown here are dismissed through removeDialog.
	 */
	public void showDialog(int dlgID);
	public void showDialog(int dlgID,String message);
	public void showDialog(String message,boolean isRequire);
	/**
	 * Adds a button title and two filter ids to the dialog request.
	 */
	public void showDialog(final int dlgID, final String message, final String buttonTitle, final int deletefilterID, final int detailfilterID);
	public void setViewerTabbutton(boolean enable);
	public void showReportView();
	public void showSearchfilterLevel2(SearchFilterInfo sLevel2SearchFilterInfo);
	public void showSearchfavoriteLevel2(FavoriteInfo SearchfavoriteLevel2);
	public void setTabbarbuttonEnable(boolean bEnable);
	public void reloadStudyList(ArrayList<StudyInfo> arrayListStudyInfo);
	/**
	 * Carries series and reports for one study, plus a PACS flag and the patient's StudyInfo.
	 */
	public void reloadStudyDetailsList(ArrayList<SeriesInfo> arrayListSeriesInfo,ArrayList<ReportInfo> arrayListReportInfo,boolean isPACS,StudyInfo txtPatientInfo);
	public void removeDialog(int dlgID);
	public void backView();
	public void removeStudyInfo(StudyInfo info);//del study.
	public void setPresetList();
	public void show3DViewer();
}
