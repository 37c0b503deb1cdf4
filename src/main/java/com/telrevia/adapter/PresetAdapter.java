/*
 * Shows one row per PresetInfo in a list widget: each row is a view inflated from preset_item
 * whose TextView gets the preset's title.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.PresetInfo;

import java.util.ArrayList;

/**
 * Lists window presets by title, using the preset_item layout.
 */
public class PresetAdapter extends BaseAdapter {
	private LayoutInflater	mInflater;
	
	private ArrayList<PresetInfo>	list;

	public PresetAdapter(Context context, ArrayList<PresetInfo> list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the widget asks for no items.
		return list == null ? 0 : list.size();
	}

	@Override
	public PresetInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids never tell presets apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row view is reused as is; only its text is replaced.
		if (null == v)
		{
			v = mInflater.inflate(R.layout.preset_item, null);			
		}
		TextView textView = (TextView)v.findViewById(R.id.textView);
		textView.setText(getItem(position).title);
		return v;
	}
}
