/*
 * Lists plain strings, the second-level choices of a search filter, of a favorite, or of a given
 * array, on the searchfilter_item row with its image and button hidden. When built from a
 * SearchFilterInfo, the text color comes from that filter's level-2 lock flag: the ffff00 selector
 * when locked, the e6ecf4 selector otherwise. Only that constructor stores the context and filter,
 * so rows built through the other two keep whatever text color the row already had.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.FavoriteInfo;
import com.telrevia.data.SearchFilterInfo;

import java.util.ArrayList;

public class SearchFilterLevel2Adapter extends BaseAdapter {
	
	private LayoutInflater	mInflater;
	private Context context;
	private SearchFilterInfo searchFilterInfo;
	
	private ArrayList<String>	list;
	

	public SearchFilterLevel2Adapter(Context context, SearchFilterInfo info) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchFilterInfo= info;
		// The filter's own subItems list is shared, not copied.
		list = info.subItems;
		this.context = context;
	}
	
	public SearchFilterLevel2Adapter(Context context, FavoriteInfo info) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = info.subItems;
	}

	/**
	 * The array is copied into a new list so getCount and getItem work the same way for every
	 * constructor.
	 */
	public SearchFilterLevel2Adapter(Context context, String[] list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<String> temp = new ArrayList<String>();
		for(int i=0; i<list.length; i++){
			temp.add((String)list[i]);
		}
		this.list = temp;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		String item = getItem(position);
		
		if (null == v)
		{
			v = mInflater.inflate(R.layout.searchfilter_item, null);			
		}
		
		ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
		TextView textView = (TextView)v.findViewById(R.id.textView);
		ImageButton buttom = (ImageButton)v.findViewById(R.id.button);
		
		
        XmlResourceParser xpp = null;
        try
        {
        	// The unlocked color is set here and set again below when the item is non-null; both
        	// use the e6ecf4 selector, so the outcome depends only on the lock flag.
        	if(searchFilterInfo != null)
        		if (!searchFilterInfo.search_filter_level2_lock)
        		{
	        		// The selector XML is parsed into a ColorStateList so the text color can
	        		// differ by view state, such as pressed.
	        		xpp = context.getResources().getXml(R.color.color_e6ecf4_selector);
	        		ColorStateList cl = ColorStateList.createFromXml(context.getResources(), xpp);
	        		textView.setTextColor(cl);
        		}
        		
        	if( item != null)
        	{
	            if (searchFilterInfo.search_filter_level2_lock)
	        	{
	    			xpp = context.getResources().getXml(R.color.color_ffff00_selector);
	                ColorStateList cl = ColorStateList.createFromXml(context.getResources(), xpp);
	    			textView.setTextColor(cl);
	        	}
	    		else
	    		{
	    			xpp = context.getResources().getXml(R.color.color_e6ecf4_selector);
	                ColorStateList cl = ColorStateList.createFromXml(context.getResources(), xpp);
	    			textView.setTextColor(cl);
	    		}	        		
        	}
        }        		
        catch (Exception e)
        {
        }
        

		// Image and button are hidden on every row, whichever constructor built the adapter.
		imageView.setVisibility(View.INVISIBLE);
		textView.setText(item);
		buttom.setVisibility(View.INVISIBLE);
		
		return v;
	}
	
}
