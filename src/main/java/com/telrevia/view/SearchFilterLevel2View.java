/*
 * Lists the second-level entries of one search filter under a navigation bar and runs a study
 * search when one is tapped. A tap builds a combined filter name, sets the shared manager's
 * selectedSearchFilterLock, and calls setSearchfilter. That method searches on a worker thread and
 * posts the outcome through a Handler to the listener. Only the three-argument constructor
 * supplies the filter data and the listener before init runs.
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
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.network.PACSClientSearchStudy;

public class SearchFilterLevel2View extends LinearLayout implements AdapterView.OnItemClickListener {

	private Context context;
	private LayoutInflater mInflater;
	private NavigationBarView navi;
	private ListView searchFilterLevel2ListView;
	private CorePACSManager manager = CorePACSManager.getInstance();
	private SearchFilterInfo searchFilterInfo = null;
	private Handler mhandle;
	/**
	 * Result code of the last search, set on the worker thread and read in the runnable it posts;
	 * zero means success.
	 */
	private int res;
	private String mErrorType;
	private String mErrorMessage;
	WorklistTabbarActivityListener listener;
	
	
	
	public SearchFilterLevel2View(Context context) {
		super(context);
		init(context);
	}
	
	public SearchFilterLevel2View(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SearchFilterLevel2View(Context context,SearchFilterInfo  searchFilterInfo, WorklistTabbarActivityListener listener) {
		super(context);
		this.searchFilterInfo = searchFilterInfo;
		this.listener = listener;
		init(context);
	}
	
	public void setWorklistTabbarActivityListener(WorklistTabbarActivityListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Reads searchFilterInfo and listener, so both must be assigned before it runs, and it hands
	 * the listener to the navigation bar. A later setWorklistTabbarActivityListener call updates
	 * only this view's field, not the bar's.
	 */
	private void init(Context context) {
		this.context = context;
		mhandle = new Handler();
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setEnabled(true);
		
		View v = mInflater.inflate(R.layout.serchfilter_level2, this,false);
		
		addView(v);
		
		navi = (NavigationBarView)findViewById(R.id.navi);
		// searchFilterInfo is only set by the three-argument constructor, so the one- and
		// two-argument constructors reach this line with null.
		if (searchFilterInfo != null)
			navi.setTitle(searchFilterInfo.name);
		navi.setBackButtonTitle(R.string.Prev);
		
		navi.setWorklistTabbarActivityListener(listener);
		
		navi.setMyFolerBg(false);
		
		
		searchFilterLevel2ListView = (ListView) findViewById(R.id.list);
		if (searchFilterInfo != null) {
			SearchFilterLevel2Adapter adapter = new SearchFilterLevel2Adapter(context, searchFilterInfo);
			searchFilterLevel2ListView.setAdapter(adapter);
		}
		searchFilterLevel2ListView.setOnItemClickListener(this);
	}
	
	/**
	 * Shows dialog 1 and runs searchFilterStudy on a new thread. On the Handler's thread it then
	 * removes the dialog and either shows dialog 2 with the error classification, description and
	 * code, or passes the study list to reloadStudyList.
	 */
	void setSearchfilter(final String searchFilterName) {
		
		

		if (listener != null)
		listener.showDialog(1);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					PACSClientSearchStudy study = new PACSClientSearchStudy();
					
					res = study.searchFilterStudy(searchFilterName);
					
					if (res != 0) {
						Bundle data = CorePACSManager.getInstance().getErrorMessage(
								res);
						
						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");
					}
					mhandle.post(new Runnable() {									
						
						public void run() {
							if (listener != null)
							listener.removeDialog(1);
							if(res != 0){
							
								if (listener != null)
								listener.showDialog(2,mErrorType, mErrorMessage, 0,res);
							}else{
								
								if (listener != null)
								listener.reloadStudyList(study.getStudyList());
							}
						}
					});
					
					
				} finally {
					// Runs even if the search throws, so dialog 1 is still removed; on success it
					// is removed a second time.
					mhandle.post(new Runnable() {
						
						public void run() {
							if (listener != null)
							listener.removeDialog(1);
						}
					});
				}
			}
		}).start();
		
		
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Joins the parent name and the tapped sub-item with "!@", e.g. "A" and "B" give "A!@B",
		// or "A > B" as the lock label below.
		String filterName = searchFilterInfo.name + "!@" + searchFilterInfo.subItems.get(position);

		if(searchFilterInfo.search_filter_level2_lock){
			manager.selectedSearchFilterLock = String.format("%s > %s", searchFilterInfo.name, searchFilterInfo.subItems.get(position));
		}else{
			manager.selectedSearchFilterLock = manager.deflaultSearchFilterLock;
		}
		
		setSearchfilter(filterName);
	}

}
