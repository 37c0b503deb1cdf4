/*
 * Lists favorite search entries on the searchfilter_item row: the image shows only for default
 * entries, the name fills the text, and the button appears only when the entry has sub-items.
 * Tapping that button passes the clicked view and its FavoriteInfo to a
 * SearchFavoriteAdpterListener, supplied at construction or replaced later through setListener.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.FavoriteInfo;

import java.util.ArrayList;

public class SearchFavoriteAdpter extends ArrayAdapter<FavoriteInfo> {
	
	private LayoutInflater	mInflater;
	
	private ArrayList<FavoriteInfo>	list;
	
	SearchFavoriteAdpterListener listener;

	public SearchFavoriteAdpter(Context context, ArrayList<FavoriteInfo> list, SearchFavoriteAdpterListener listener) {
		// The superclass gets the same list and resource 0, because getView inflates the row
		// layout itself.
		super(context, 0, list);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public FavoriteInfo getItem(int position) {
		// No null check here; with a null list getCount reports 0, so the list never asks for a
		// position.
		return list.get(position);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final FavoriteInfo item = getItem(position);
		if (v == null){
			v = (View)mInflater.inflate(R.layout.searchfilter_item, null);
		}
		ImageView 	imageView = (ImageView)v.findViewById(R.id.imageView);
		TextView 	textView = (TextView)v.findViewById(R.id.textView);
		ImageButton buttom = (ImageButton)v.findViewById(R.id.button);
		if(item.defaultFilter == false){
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
		}
		textView.setText(item.name);
		if(item.hasSubItems == false){
			buttom.setVisibility(View.INVISIBLE);
		} else {
			buttom.setVisibility(View.VISIBLE);
		}
		// Keeping the button unfocusable stops it from taking focus away from the row, so taps on
		// the rest of the row still select it in the list.
		buttom.setFocusable(false);
		
		// A new handler is attached on every bind so a recycled row always reports its current
		// item. The view passed on is the clicked button, because the handler's parameter hides
		// the row view.
		buttom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null)
					listener.showSearchFavoritesLevel2PopUp(v, item);
			}
		});
		
		return v;
	}
	
	public void setListener(SearchFavoriteAdpterListener listener){
		this.listener = listener;
	}
}
