/*
 * Pairs a thumbnail ImageView with the grid position it was requested for.
 */
package com.telrevia.adapter;

import android.widget.ImageView;

class ThunbnailUserData
{
	ImageView imageView;
	int index;
	
	public ThunbnailUserData(ImageView _imageview, int _index)
	{
		imageView = _imageview;
		index = _index;
	}
}
