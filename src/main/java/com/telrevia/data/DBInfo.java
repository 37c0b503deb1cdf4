/*
 * Carries one database operation: type picks an insert (0 to 3) or an update (4 to 6) of study,
 * series or image data, with uid, payload fields, userData and successCnt alongside.
 */
package com.telrevia.data;

import java.util.ArrayList;

public class DBInfo {
	
	public static final int DBInfo_Insert_StudyInfo = 0;
	public static final int DBInfo_Insert_SeriesInfo = 1;
	public static final int DBInfo_Insert_SeriesList = 2;
	public static final int DBInfo_Insert_ImageList = 3;
	
	public static final int DBInfo_Update_StudyInfo = 4;
	public static final int DBInfo_Update_SeriesInfo = 5;
	public static final int DBInfo_Update_ImageList = 6;
	
	public int type;
	public String uid;
	public StudyInfo studyInfo;
	public SeriesInfo seriesInfo;
	public ArrayList<ImageInfo> list;
	public Object userData;
	public int successCnt;

}
