/*
 * Callback a filter row uses to request the second-level pop-up for its filter.
 */
package com.telrevia.adapter;

import android.view.View;

import com.telrevia.data.SearchFilterInfo;

public interface SearchfilterAdpterListener {

	public void showSearchFilterLevel2PopUp(View view, SearchFilterInfo filter);

}
