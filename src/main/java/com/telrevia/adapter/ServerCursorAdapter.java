/*
 * Loads the saved servers from DbServer into a list and shows each by name, followed by three
 * fixed action rows. The constructor and notifyDataSetChanged both rebuild the list from the
 * database cursor, so callers refresh the list by calling notifyDataSetChanged after changing
 * stored servers. getView labels a server as the default when both its name and its URL match the
 * "servername" and "serverurl" values in the "defaultserver" preferences.
 */
package com.telrevia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.data.ServerInfo;
import com.telrevia.database.DbServer;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class ServerCursorAdapter extends BaseAdapter {
	String TAG = "ServerCursorAdapter";
	private LayoutInflater mInflater;
	private Context context;
	private boolean useSetpasscode;
	private SharedPreferences prefs;
	/**
	 * Server rows in cursor order; its size is also the position where the action rows begin.
	 */
	private ArrayList<ServerInfo> list;

	public ServerCursorAdapter(Context context) {
		prefs = context.getSharedPreferences("defaultserver", Context.MODE_PRIVATE);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = new ArrayList<ServerInfo>();
		this.context = context;

		DbServer db = new DbServer(context);
		db.writeOpen();
		Cursor c = db.selectAllServer();
		// Cursor columns are read by index: 0 id, 1 name, 2 URL, 3 uid.
		while (c.moveToNext()) {
			int id = c.getInt(0);
			String serverName = c.getString(1);
			String serverUrl = c.getString(2);
			String uid = c.getString(3);

			ServerInfo info = new ServerInfo(id, serverName, serverUrl, uid);
			list.add(info);
		}
		db.close();
		c.close();
		prefs.getString("passcode", null);
		if(useSetpasscode){
			useSetpasscode = true;
		}else{
			useSetpasscode = false;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// A fresh list replaces the old one, so servers removed from the database drop out instead
		// of the reload appending duplicates.
		list = new ArrayList<ServerInfo>();
		DbServer db = new DbServer(context);
		db.writeOpen();
		Cursor c = db.selectAllServer();
		while (c.moveToNext()) {
			int id = c.getInt(0);
			String serverName = c.getString(1);
			String serverUrl = c.getString(2);
			String uid = c.getString(3);

			ServerInfo info = new ServerInfo(id, serverName, serverUrl, uid);
			list.add(info);
		}
		db.close();
		c.close();
		prefs.getString("passcode", null);
		if(useSetpasscode){
			useSetpasscode = true;
		}else{
			useSetpasscode = false;
		}
		Util.HLog("debug", "<^^> notifyDataSetChanged ");
		// The reload has to finish before super notifies observers, because they go on to call
		// getCount and getView.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Three action rows follow the servers: with 2 servers the count is 5, and positions 2, 3
		// and 4 are the action rows.
		return list.size()+3;
	}
	public int getRealItem(){
		return list.size();
	}
	@Override
	public ServerInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows are reused, so every branch below sets both text views to clear the
			// previous row's content.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
		}
		TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
		TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
		if (position <= list.size() - 1) {

			ServerInfo info = list.get(position);
			String servername = prefs.getString("servername", null);
			String serverurl = prefs.getString("serverurl", null);
			text1.setText(info.getName());

			// Both preference values must be present, and name and URL must match together, so two
			// servers that share a name are told apart by URL.
			if (servername != null&&serverurl != null) {
				if (info.getName().equals(servername) && info.getURL().equals(serverurl)) {
					text2.setText(context.getString(R.string.default1));
				} else {
					text2.setText("");
				}
			} else {
				text2.setText("");
			}
		} else {
			// The three rows after the servers: my folder, set passcode, add server
			text2.setText("");
			if (position == list.size()) {
				text1.setText(context.getString(R.string.MyFolder));
			} else if (position == list.size() + 1) {
				text1.setText(context.getString(R.string.SetMyPasscode));
			} else {
				text1.setText(context.getString(R.string.AddServer));
			}
		}

		return convertView;
	}

}
