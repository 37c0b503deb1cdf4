package com.telrevia.adapter;

import android.widget.ImageView;

/**
 * Passed with each thumbnail download so the callback knows which row position and image view to
 * update.
 */
class StudyUserData {
	ImageView imageView;
	int index;
	
	public StudyUserData(ImageView imageView, int index){
		this.imageView = imageView;
		this.index = index;
	}
}
