/*
 * A second-level favourites page: a navigation bar titled with a FavoriteInfo's name, above a list
 * of its sub-items. Tapping an item builds a search key from level0, the name and that sub-item,
 * joined by "!@". The favourite search then runs on a background thread. Its result is posted back
 * through a Handler to the thread that created the view, where the WorklistTabbarActivityListener
 * receives either an error dialog or the new study list. A progress dialog with id 1 is shown
 * before the search and removed when it ends.
 */
package com.telrevia.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telrevia.R;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.adapter.SearchFilterLevel2Adapter;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.FavoriteInfo;
import com.telrevia.network.PACSClientSearchStudy;

public class SearchFavoritesLevel2  extends LinearLayout implements AdapterView.OnItemClickListener{

	private LayoutInflater mInflater;
	private NavigationBarView navi;
	private CorePACSManager manager;

	
	/**
	 * Outcome of the last search: written by the worker thread and read in the Runnable it posts
	 * to mhandle.
	 */
	private int res;
	private String mErrorMessage;
	private String mErrorType;

	private ListView searchFavoritesLevel2ListView;
	private Handler mhandle;
	private Context context;
	private FavoriteInfo favoriteInfo;
	
	WorklistTabbarActivityListener listener;

	public SearchFavoritesLevel2(Context context) {
		super(context);
		manager = CorePACSManager.getInstance();
		favoriteInfo = null;
		init(context);
	}

	public SearchFavoritesLevel2(Context context, AttributeSet attrs) {
		super(context, attrs);
		manager = CorePACSManager.getInstance();
		favoriteInfo = null;
		init(context);
	}
	
	/**
	 * favoriteInfo supplies the title and list; the other constructors pass null and leave both empty.
	 */
	public SearchFavoritesLevel2(Context context, FavoriteInfo favoriteInfo, WorklistTabbarActivityListener listner) {
		super(context);
		manager = CorePACSManager.getInstance();
		this.favoriteInfo = favoriteInfo;
		this.listener = listner;
		init(context);
	}
	
	/**
	 * Only this view's field changes; the navigation bar keeps the listener it received in init.
	 */
	public void setWorklistTabbarActivityListener(WorklistTabbarActivityListener listener)
	{
		this.listener = listener;
	}
	/**
	 * init reads favoriteInfo and listener, so each constructor assigns them before calling it;
	 * with the one- and two-argument constructors the navigation bar gets a null listener.
	 */
	private void init(Context context) {
		this.context = context;
		mhandle = new Handler();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setEnabled(true);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		View v = li.inflate(R.layout.serchfilter_level2, this, false);
		addView(v);
		
		navi = (NavigationBarView) findViewById(R.id.navi);
		if (favoriteInfo != null)
			navi.setTitle(favoriteInfo.name);
		navi.setBackButtonTitle(R.string.Prev);
		navi.setWorklistTabbarActivityListener(this.listener);
		navi.setMyFolerBg(false);
		
		searchFavoritesLevel2ListView = (ListView) findViewById(R.id.list);
		if (favoriteInfo != null) {
			SearchFilterLevel2Adapter a = new SearchFilterLevel2Adapter(context, favoriteInfo);
			searchFavoritesLevel2ListView.setAdapter(a);
		}
		searchFavoritesLevel2ListView.setOnItemClickListener(this);
	}

	
	/**
	 * Shows progress dialog 1 on the calling thread, then searches off it; the Handler lets the
	 * worker touch the listener on the view's thread.
	 */
	void setSearchFavorites(final String searchFavoriteName)
	{
		if(listener != null)
			listener.showDialog(1);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					final PACSClientSearchStudy studyList = new PACSClientSearchStudy();
					// A non-zero res is an error code, which CorePACSManager maps to a Bundle
					// holding "Classification" and "Description".
					res = studyList.searchFavortieStudy(searchFavoriteName);
					if (res != 0) {
						Bundle error = CorePACSManager.getInstance().getErrorMessage(res);
						mErrorType = error.getString("Classification");
						mErrorMessage = error.getString("Description");
					}
					
					// On the view's thread: dismiss the progress dialog, then show error dialog 2
					// with type, message, 0 and the code, or hand the found studies to the
					// listener.
					mhandle.post(new Runnable() {
						
						@Override
						public void run() {
							if (listener != null) {
								listener.removeDialog(1);
							}

							if (res != 0) 
							{
								if (listener != null) {
									listener.showDialog(2, mErrorType,  mErrorMessage, 0, res);
								}
							} 
							else 
							{
								if (listener != null) {
									listener.reloadStudyList(studyList.getStudyList());
								}
							}
		
						}
					});
					
					
				} finally {
					// Runs even when the search throws, so the progress dialog is still dismissed
					// in that case.
					mhandle.post(new Runnable() {
						
						@Override
						public void run() {
							if (listener != null) {
								listener.removeDialog(1);
							}
						}
					});
				}
				
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		{
			try
			{
				// For example, level0 "A", name "B" and sub-item "C" give "A!@B!@C". Any exception
				// while building the key, such as a null favoriteInfo, is caught and no search
				// starts.
				String searchFavorite = favoriteInfo.level0 + "!@" + favoriteInfo.name + "!@" + favoriteInfo.subItems.get(position);
				setSearchFavorites(searchFavorite);

			} 
			catch (Exception e2)
			{
				e2.getStackTrace();
			}
		}
	}

	
}
