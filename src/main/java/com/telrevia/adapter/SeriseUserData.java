/*
 * Pairs a thumbnail ImageView with its row index for download callbacks.
 */
package com.telrevia.adapter;

import android.widget.ImageView;

class SeriseUserData {
	
	ImageView imageView; 
	int index;
	public SeriseUserData(ImageView imageview, int i_index) {
		imageView = imageview;
		index = i_index;
	}
}
