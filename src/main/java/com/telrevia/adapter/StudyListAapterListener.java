/*
 * Callbacks that report clicks on a study row's checkbox or cancel control to a listener.
 */
package com.telrevia.adapter;

import android.view.View;
import android.widget.BaseAdapter;

public interface StudyListAapterListener {
	void didStudyCheckBoxClick(BaseAdapter adapter,View view,float position);
	void didStudyCancelClick(BaseAdapter adapter,View view,float position);
}
