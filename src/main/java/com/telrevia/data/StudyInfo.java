/*
 * Holds one study's patient, exam and count metadata for listing and download, set either field by
 * field or from a database cursor row. One cursor constructor takes the row as stored, and the
 * other decrypts most text columns with MyFolder_DBStudy.CRYPTO_KEY. Both constructors leave every
 * field at its default when the cursor is null. The setters turn stored text or integer flags into
 * the count fields and the hasreport and hasStudyComments booleans.
 */
package com.telrevia.data;

import android.database.Cursor;

import com.telrevia.core.SimpleCrypto;
import com.telrevia.database.MyFolder_DBStudy;

public class StudyInfo {

	public String modalities;
	public String datetime;
	public String ptname;
	public String ptid;
	public String desc;
	public String bodyparts;
	public String uid;
	public String accessno;
	public String thumbnailUid;
	
	public String sex;	
	public String age;	
	public boolean hasreport;
	public int seriescnt;
	public int instcnt;
	public int examstat;
	public long folderSize;
	public String study_key;	
	public boolean isChecked;
	
	public boolean hasStudyComments;
	public String study_comments;
	
	//download mode
	public boolean isDownLoading;
	public int successCnt;
	
	public boolean isCancel;
	
	public StudyInfo(){
		
	}
	
	/**
	 * Column 16 is skipped here: the comment flag comes from column 17 and the exam status from
	 * column 18, and study_comments is not read.
	 */
	public StudyInfo(Cursor cr) {
		if (cr != null) {
			uid = cr.getString(1);
			accessno = cr.getString(2);
			datetime = cr.getString(3);
			modalities = cr.getString(4);
			bodyparts = cr.getString(5);
			setSeriesCount(cr.getInt(6));
			setInstCount(cr.getInt(7));
			ptname = cr.getString(8);
			ptid = cr.getString(9);
			desc = cr.getString(10);
			setHasReport(cr.getString(11));			
			sex = cr.getString(12);			
			age = cr.getString(13);
			thumbnailUid = cr.getString(14);
			study_key = cr.getString(15);
			setHasStudyComment(cr.getInt(17));
			examstat = cr.getInt(18);
		}
	}

	/**
	 * Unlike the plain constructor, this one reads the comment flag from column 16, the comment
	 * text from 17 and successCnt from 18. modalities is read without decryption, and bdec only
	 * selects this overload.
	 */
	public StudyInfo(Cursor cr, boolean bdec) throws Exception {
		if (cr != null) {
			uid = SimpleCrypto.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(1));
			accessno = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(2));
			datetime = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(3));
			modalities = cr.getString(4);
			bodyparts = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(5));
			setSeriesCount(cr.getInt(6));
			setInstCount(cr.getInt(7));
			ptname = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(8));
			ptid = SimpleCrypto.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(9));
			desc = SimpleCrypto.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(10));
			setHasReport(cr.getString(11));			
			sex = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(12));
			age = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(13));
			thumbnailUid = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(14));
			
			study_key = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(15));
			setHasStudyComment(cr.getInt(16));
			study_comments = SimpleCrypto
					.decrypt(MyFolder_DBStudy.CRYPTO_KEY, cr.getString(17));
			successCnt = cr.getInt(18);
		}
	}

	public void setSeriesCount(String cnt) {
		seriescnt = Integer.parseInt(cnt);
	}

	public void setInstCount(String cnt) {
		instcnt = Integer.parseInt(cnt);
	}	

	public void setSeriesCount(int cnt) {
		seriescnt = cnt;
	}

	public void setInstCount(int cnt) {
		instcnt = cnt;
	}
	
	/**
	 * Parses the text as an integer: 1 gives true, any other number such as 0 or 2 gives false,
	 * and non-numeric text throws NumberFormatException.
	 */
	public void setHasReport(String bhasreport){
		int br =0;
		
		br = Integer.parseInt(bhasreport);
		if(br ==1){
			hasreport = true; 
		}else{
			hasreport = false;
		}			
	}
	
	/**
	 * Only "false" in any letter case clears the flag; every other string, even "0", sets it, and
	 * a null argument throws NullPointerException.
	 */
	public void setHasStudyComment(String _hasStudyComment){
		
		
		if(_hasStudyComment.equalsIgnoreCase("false")){
			hasStudyComments = false;
		}else{
			hasStudyComments = true;
		}			
	}
	
	/**
	 * Integer form used by the cursor constructors, where only 1 sets the flag.
	 */
	public void setHasStudyComment(int _hasStudyComment){
		if(_hasStudyComment ==1){
			hasStudyComments = true; 
		}else{
			hasStudyComments = false;
		}			
	}
	
	
}
