/*
 * Callbacks a work list view implements to replace its study list, replace one study's series and
 * report lists with report visibility, or clear itself.
 */
package com.telrevia.view;

import com.telrevia.data.ReportInfo;
import com.telrevia.data.SeriesInfo;
import com.telrevia.data.StudyInfo;

import java.util.ArrayList;

public interface WorkListViewListener {
    public void reloadStudyList(ArrayList<StudyInfo> studies);

    public void reloadStudyDetailsList(
            ArrayList<SeriesInfo> serieses,
            ArrayList<ReportInfo> reportList,
            boolean reportVisible, StudyInfo study);

    public void clearList();

}
