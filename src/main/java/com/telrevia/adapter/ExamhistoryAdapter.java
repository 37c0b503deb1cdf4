/*
 * Shows study records as one-line text rows, building each label from the record's modality,
 * date-time and body parts. getCount and getItem treat a null or empty list as having no rows, and
 * getView fills the text only when items exist. The list is kept by reference, so later changes to
 * it appear once the adapter is refreshed.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.StudyInfo;

import java.util.ArrayList;

public class ExamhistoryAdapter extends BaseAdapter {
	private LayoutInflater	mInflater;
	
	private ArrayList<StudyInfo>	list;
	

	public ExamhistoryAdapter(Context context, ArrayList<StudyInfo> list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public StudyInfo getItem(int position) {
		return list != null && list.size() != 0 ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (null == v)
		{
			// Rows use the preset_item layout and are inflated only when no recycled view is
			// given.
			v = mInflater.inflate(R.layout.preset_item, null);			
		}
		
		if (list != null && list.size() != 0)
		{
			StudyInfo item = getItem(position);
			
			TextView textView = (TextView)v.findViewById(R.id.textView);
			textView.setText(getExamTitle(item));
		}
		
		return v;
	}	
	
	/**
	 * Builds "modality, datetime" with ", bodyparts" appended when body parts are present. A null
	 * or empty modality or date becomes "Unknown", while missing body parts drop that segment
	 * entirely. For example, modality "CT", empty datetime and bodyparts "CHEST" give "CT,
	 * Unknown, CHEST"; the same record with null bodyparts gives "CT, Unknown".
	 */
	private String getExamTitle(StudyInfo info)
	{
		String examtitle = null;
		
		String modality = null;
		String datetime = null;
		String bodyparts = null;
		boolean isBodyparts = false;
		
		if (null == info.modalities)
		{
			modality = "Unknown" ;
		}
		else if (info.modalities.length() == 0)
		{
			modality = "Unknown";
		}
		else
		{
			modality = info.modalities;
		}
		
		if (null == info.datetime)
		{
			datetime = "Unknown";
		}
		else if (info.datetime.length() == 0)
		{
			datetime = "Unknown";
		}
		else
		{
			datetime = info.datetime;
		}		
		
		if (null == info.bodyparts)
		{
			isBodyparts = false;
		}
		else if (info.bodyparts.length() == 0)
		{
			isBodyparts = false;
		}
		else
		{
			isBodyparts = true;
			bodyparts = info.bodyparts;
		}
		
		
		if (isBodyparts)
		{
			examtitle = new StringBuilder(modality).
					append(", ").
					append(datetime).
					append(", ").
					append(bodyparts).
					toString();
		}
		else
		{
			examtitle = new StringBuilder(modality).
					append(", ").
					append(datetime).
					toString();		
		}


		return examtitle;
	}
}
