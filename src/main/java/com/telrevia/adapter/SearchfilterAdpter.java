/*
 * Lists top-level search filters on the searchfilter_item row: the image shows for default
 * filters, the name's text color follows the filter's lock flag, and the button appears only when
 * the filter has sub-items. Tapping the button hands that filter to a SearchfilterAdpterListener,
 * supplied at construction or replaced through setListener, to request its second-level pop-up.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.SearchFilterInfo;

import java.util.ArrayList;

public class SearchfilterAdpter extends ArrayAdapter<SearchFilterInfo> {
	
	private LayoutInflater	mInflater;
	Context context;
	private ArrayList<SearchFilterInfo>	list;
	private boolean isPhone;
	SearchfilterAdpterListener listener;

	public SearchfilterAdpter(Context context, ArrayList<SearchFilterInfo> list, SearchfilterAdpterListener listener) {
		super(context, 0, list);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.listener = listener;
		this.isPhone = isPhone;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public SearchFilterInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final SearchFilterInfo item = getItem(position);
		if (v == null){
			v = (View)mInflater.inflate(R.layout.searchfilter_item, null);
		}
		
		ImageView 	imageView = (ImageView)v.findViewById(R.id.imageView);
		TextView 	textView = (TextView)v.findViewById(R.id.textView);
		// Declared final so the click handler can pass this button as the view argument.
		final ImageButton buttom = (ImageButton)v.findViewById(R.id.button);
		
		if(item.defaultFilter == false){
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
		}
		
		
        XmlResourceParser xpp = null;
		try {
			
			// Locked filters get the ffff00 selector and all others the e6ecf4 one. Any exception
			// while loading or parsing the selector is discarded, leaving the row's previous text
			// color, and the row is still filled in below.
			if (item.search_filter_lock)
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
		catch (Exception e) {
		}
		

		textView.setText(item.name);
		if(item.hasSubItems == false){
			buttom.setVisibility(View.INVISIBLE);
		} else {
			buttom.setVisibility(View.VISIBLE);
		}
		// Keeping the button unfocusable stops it from taking focus away from the row, so the row
		// itself still responds to selection.
		buttom.setFocusable(false);
		
		// Rebound on every call so a recycled row reports the filter now at its position.
		buttom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null)
					listener.showSearchFilterLevel2PopUp(buttom, item);
			}
		});
		
		return v;
	}

	public void setListener(SearchfilterAdpterListener listener){
		this.listener = listener;
	}
}
