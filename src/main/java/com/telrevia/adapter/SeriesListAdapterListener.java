/*
 * Callbacks for a series row's checkbox or cancel button, passing adapter, row view and float
 * position.
 */
package com.telrevia.adapter;

import android.view.View;
import android.widget.BaseAdapter;

public interface SeriesListAdapterListener {
	public void didSeriesCheckBoxClick(BaseAdapter seriesListAdapter, View seriesView, float fseriesData);
	public void didSeriesCancelClick(BaseAdapter seriesListAdapter, View seriesView, float fseriesData);
}
