/*
 * Feeds a list or grid of color-map swatches: a fixed array of drawable resource ids sets both the
 * row count and, by position, the background of each inflated colormap_item row. getItem returns
 * the resource id itself, so a selection handler can recover the chosen drawable from the position
 * alone.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.telrevia.R;

public class ColorMapAdapter extends BaseAdapter {
	
	/**
	 * Order matters: a selected position maps straight to this index, so position 0 is gray and
	 * the last of the 26 entries is skin_2, and reordering changes which map each position means.
	 */
	Integer[] pColorMapFilePath =
		{ 
		R.drawable.gray,
		R.drawable.grayscale_inverted,
		R.drawable.blue_yellow,
		R.drawable.light_blue_1,
		R.drawable.light_bule_2, 
		R.drawable.sepia_1,
		R.drawable.sepia_2,
		R.drawable.wine_red,
		R.drawable.yellow,
		R.drawable.apricot,
		R.drawable.carnation,
		R.drawable.ether,
		R.drawable.grayscale_banded,
		R.drawable.hot_metal,
		R.drawable.lava_waves,
		R.drawable.malachite,
		R.drawable.purple_haze,
		R.drawable.rainbow,
		R.drawable.rainbow_banded,
		R.drawable.rainbow_inverted,
		R.drawable.saturn,
		R.drawable.seismic,
		R.drawable.space,
		R.drawable.supernova,
		R.drawable.skin_1,
		R.drawable.skin_2
	};	
	
	LayoutInflater mInflater;
	
	public ColorMapAdapter(Context context)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return pColorMapFilePath.length;
	}

	@Override
	public Object getItem(int position) {
		return pColorMapFilePath[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
		{
			// A recycled row is reused as is; only its background is reset below, which covers
			// everything getView changes per position.
			convertView = mInflater.inflate(R.layout.colormap_item, null);
		}
		
		convertView.setFocusable(false);
		convertView.requestFocus();
		
		// The swatch is a LinearLayout whose background is set to the color-map drawable.
		LinearLayout imageView = (LinearLayout)convertView.findViewById(R.id.image);
		imageView.setBackgroundResource(pColorMapFilePath[position]);
		return convertView;
	}
	
}
