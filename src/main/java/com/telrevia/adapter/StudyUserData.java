package com.telrevia.adapter;

import android.widget.ImageView;

import com.telrevia.data.StudyInfo;

/**
 * Passed with each thumbnail download so the callback knows which row position and image view to
 * update.
 */
class StudyUserData {
	ImageView imageView;
	int index;
	/** The study the request was made for, so a callback after the list changed still finds it. */
	StudyInfo studyInfo;
	
	public StudyUserData(ImageView imageView, int index){
		this.imageView = imageView;
		this.index = index;
	}
}
