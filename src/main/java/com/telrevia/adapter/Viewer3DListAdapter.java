/*
 * Lists fixed strings as a single-choice menu with row selectedIndex highlighted. The selected row
 * shows its arrow button only when isThickness is true. Other rows hide the arrow and get one of
 * two selector backgrounds, chosen by isTransparentBG. Callers change these public fields and call
 * notifyDataSetChanged to redraw.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.R;

public class Viewer3DListAdapter extends BaseAdapter
{
	String TAG = "ServerCursorAdapter";

	private LayoutInflater mInflater;

	private Context context;

	private SharedPreferences prefs;

	private String[] list;

	public int selectedIndex;

	public boolean isThickness;
	public boolean isTransparentBG;

	public Viewer3DListAdapter(Context context2, String[] _list, int _selectedindex)
	{
		this.prefs = context2.getSharedPreferences("defaultserver", 0);

		mInflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = _list;

		this.selectedIndex = _selectedindex;

	}

	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	public int getCount()
	{
		// list must be non-null. The adapter holds the caller's array itself, so edits to that
		// array show on the next redraw.
		return this.list.length;
	}

	public String getItem(int position)
	{
		return this.list[position];
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.viewer_3d_list_item, null);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		Button arrowBtn = (Button) convertView.findViewById(R.id.arrowBtn);
		LinearLayout rootview = (LinearLayout) convertView.findViewById(R.id.rootView);

		// A focusable Button in a row would take focus and stop the list from delivering row
		// clicks, so it is made unfocusable.
		arrowBtn.setFocusable(false);

		textView.setText(list[position]);

		// Background and arrow are set on every call, because a recycled row may still carry the
		// previous row's state.
		if (this.selectedIndex == position)
		{
			rootview.setBackgroundResource(R.drawable.listselected);
			if (this.isThickness == true)
			{
				arrowBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				arrowBtn.setVisibility(View.GONE);
			}
		}
		else
		{
			arrowBtn.setVisibility(View.GONE);
			if (this.isTransparentBG)
			{
				rootview.setBackgroundResource(R.drawable.list_selector2);
			}
			else
			{
				rootview.setBackgroundResource(R.drawable.list_selector);
			}

		}

		return convertView;
	}
}
