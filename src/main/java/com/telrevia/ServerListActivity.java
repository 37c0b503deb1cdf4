/*
 * Lists the servers saved in DbServer and routes the user from that list. Tapping a server row
 * opens LoginActivity, the next two rows open the passcode view, and any later row opens
 * EditServerActivity to add a server. When the store is empty, onCreate seeds it with the custom
 * server from CorePACSManager. When the "defaultserver" preferences hold a default, onCreate posts
 * a jump straight to that server's login. Long-pressing a server opens a popup to edit it (saved
 * in onActivityResult) or delete it after confirmation. Back first closes the passcode view, then
 * finishes and broadcasts FINISH so the other screens listening for it close too.
 */
package com.telrevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.adapter.ServerCursorAdapter;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.ServerInfo;
import com.telrevia.database.DbServer;
import com.telrevia.hui.HUIServerActionPopup;
import com.telrevia.view.PassCodeView;
import com.telrevia.view.PassCodeViewListener;

public class ServerListActivity extends Activity implements KeyListener, AdapterView.OnItemClickListener, PassCodeViewListener, AdapterView.OnItemLongClickListener
{
	private static final String TAG = "ServerListActivity";
	private SharedPreferences prefs;

	/**
	 * Cursor used in onCreate only to count the servers. It is closed there at once and closed
	 * again in onItemClick and onPause.
	 */
	private Cursor c;
	private ListView listView;
	/**
	 * Database id of the server last tapped or picked in the popup. The edit path of
	 * onActivityResult and the delete dialog both act on it, so it must be set before they run.
	 */
	private int selectedItemID;
	private DbServer db;
	private PassCodeView passCodeView;
	/**
	 * List position saved on long press. The popup listener reads it to find which server to edit
	 * or delete.
	 */
	private int nPosition;
	private ServerInfo selectedServerInfo;
	private LinearLayout noServerList;
	private SharedPreferences.Editor edit;
	private Handler mHandler = null;
	/**
	 * Read from the launching intent. It sets the orientation, is passed on to LoginActivity, and
	 * picks the work-list screen in showWorkList.
	 */
	private boolean isPhone;

	private static final int GET_RESULT = 0;	

	/**
	 * MENU_EDIT and MENU_DELETE are also the popup item indices that the popup listener switches
	 * on.
	 */
	private static final int MENU_GROUP_ADD = Menu.FIRST;
	private static final int MENU_ADD = Menu.FIRST + 1;
	private static final int MENU_EDIT = Menu.FIRST + 2;
	private static final int MENU_DELETE = Menu.FIRST + 3;

	/**
	 * Menu.FIRST is 1. This is only a dialog id, so sharing the value with MENU_GROUP_ADD does not
	 * clash.
	 */
	static final int DIALOG_DELETE = Menu.FIRST;

	private HUIServerActionPopup ServerActionPopup;



	private BroadcastReceiver finishedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		registerReceiver(finishedReceiver,filter);
	}

	private void unregisterFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
		unregisterReceiver(finishedReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The receiver is registered before the null check below, so an early finish still reaches
		// onDestroy, which unregisters it.
		registerFinishReceiver();
		CorePACSManager pacsManager = CorePACSManager.getInstance();

		if( pacsManager == null) 
		{
			this.finish();
			return;
		}

		this.setContentView(R.layout.serverlist);

		isPhone = getIntent().getBooleanExtra("isPhone", false);
		if (isPhone)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		listView = (ListView) this.findViewById(R.id.list);
		listView.setFastScrollEnabled(true);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		noServerList = (LinearLayout) this.findViewById(R.id.noServerList);

		prefs = getSharedPreferences("defaultserver", Activity.MODE_PRIVATE);

		// The store is opened only to count rows. The cursor and the store are closed before any
		// seeding.
		db = new DbServer(this);
		db.writeOpen();
		c = db.selectAllServer();
		int count = c.getCount();
		c.close();
		db.close();

		if( count == 0) // No server stored yet
		{
			SharedPreferences.Editor ed = prefs.edit();

			// Seeding happens only when a custom server name is set. When customServerisDefault is
			// 1, it is also saved as the default, so the auto-login below fires on this same
			// launch.
			if (pacsManager.customServerName != null) {
				String servername = pacsManager.customServerName;
				String serverurl = pacsManager.customServerURL;

				// Add Server (when Custom Server Mode)
				ServerInfo servInfo = new ServerInfo(
						0, servername , serverurl , "");
				db = new DbServer(this);
				db.writeOpen();
				db.insertServer(servInfo);
				db.close();

				if (pacsManager.customServerisDefault == 1){
					ed.putString("servername", servername);
					ed.putString("serverurl", serverurl);
					ed.commit();
				}
			}
		}

		// Both values must be non-null for the auto-login. The delete dialog sets both to null
		// when the default server is removed.
		String servername = prefs.getString("servername", null);
		String serverurl = prefs.getString("serverurl", null);

		// Kept as a field because the delete dialog writes through it.
		edit = prefs.edit();

		passCodeView = (PassCodeView) this.findViewById(R.id.passcode);
		passCodeView.setPassCodeViewListneer(this);

		mHandler = new Handler();

		if( servername != null && serverurl != null ){
			// Posting runs the launch after onCreate returns. This activity is not finished, so it
			// stays under the login screen.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent in = new Intent(ServerListActivity.this, LoginActivity.class);
					in.putExtra("servername", servername);
					in.putExtra("serverurl", serverurl);
					in.putExtra("isPhone", isPhone);
					startActivity(in);
				}
			});			
		}

		ServerActionPopup = new HUIServerActionPopup(this);
		ServerActionPopup.setTitle(R.string.server_menu_title);
		ServerActionPopup.addItem(R.string.server_menu_edit, MENU_EDIT);
		ServerActionPopup.addItem(R.string.server_menu_delete, MENU_DELETE);

		ServerActionPopup.setOnServerActionPopupListener(new HUIServerActionPopup.OnServerActionPopupListener() {
			@Override
			public void onItemClick(Integer _index, String _name)
			{
				ServerCursorAdapter adapter = (ServerCursorAdapter) listView.getAdapter();

				// The server is looked up from the adapter at the long-pressed position and kept
				// for the delete dialog and onActivityResult.
				selectedServerInfo = adapter.getItem(nPosition);
				selectedItemID = selectedServerInfo.getId();				
				switch (_index) {
				case MENU_EDIT:
				{
					Intent in = new Intent(ServerListActivity.this, EditServerActivity.class);
					in.putExtra("servername", selectedServerInfo.getName());
					in.putExtra("serverurl", selectedServerInfo.getURL());
					in.putExtra("EditMode", true);
					// EditMode true makes onActivityResult update the selected row instead of
					// inserting. The edit path dismisses the popup here, while the delete path
					// dismisses it in the dialog's yes handler.
					startActivityForResult(in, GET_RESULT);

					ServerActionPopup.dismiss();
				}
				break;
				case MENU_DELETE:
				{
					showDialog(DIALOG_DELETE);
				}
				break;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(MENU_GROUP_ADD, MENU_ADD, 0, R.string.server_menu_add)
		.setIcon(android.R.drawable.ic_menu_add)
		.setAlphabeticShortcut('A');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case MENU_ADD:
		{
			Intent in = new Intent(this, EditServerActivity.class);
			in.putExtra("EditMode", false);			
			startActivityForResult(in, GET_RESULT);
		}
		return true;
		}	

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		ServerCursorAdapter adapter = (ServerCursorAdapter) listView.getAdapter();		

		// Rows 0 to getRealItem()-1 are servers. With getRealItem() = 3, rows 0-2 open login, row
		// 3 shows the passcode view in enter mode, row 4 shows it in set mode, and row 5 or later
		// adds a server. Both passcode rows fall back to new-passcode mode when no passcode is
		// stored.
		if( position <= adapter.getRealItem()-1 )
		{
			ServerInfo servInfo = (ServerInfo) listView.getAdapter().getItem(position);
			Intent in = new Intent(this, LoginActivity.class);
			selectedItemID = servInfo.getId();
			String servername = servInfo.getName();
			String serverurl = servInfo.getURL();

			in.putExtra("servername", servername);
			in.putExtra("serverurl", serverurl);
			in.putExtra("isPhone", isPhone);
			startActivity(in);
			c.close();
		}
		else if( position == adapter.getRealItem() )
		{
			String passCode = prefs.getString(PassCodeView.PASSCODE_KEY, null);
			if( passCode == null || passCode.length() == 0)
				passCodeView.passCodeViewMode = PassCodeView.PASSCodeState_NewPassCode;
			else
				passCodeView.passCodeViewMode = PassCodeView.PASSCodeState_EnterPassCode;
			passCodeView.show();
		}
		else
			if( position == adapter.getRealItem()+1)
			{
				String passCode = prefs.getString(PassCodeView.PASSCODE_KEY, null);
				if( passCode == null || passCode.length() == 0)
					passCodeView.passCodeViewMode = PassCodeView.PASSCodeState_NewPassCode;
				else
					passCodeView.passCodeViewMode = PassCodeView.PASSCodeState_SetPassCode;
				passCodeView.show();
			}
			else
			{
				Intent in = new Intent(this, EditServerActivity.class);
				in.putExtra("EditMode", false);			
				startActivityForResult(in, GET_RESULT);
			}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
	{		
		ServerCursorAdapter adapter = (ServerCursorAdapter) listView.getAdapter();
		// Only server rows open the popup. Returning true consumes the press, so no item click
		// follows it.
		if( position <= adapter.getRealItem()-1 )
		{
			nPosition = position;
			ServerActionPopup.show();
		}
		return true;	
	}	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {						
		case DIALOG_DELETE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Thisserverwillbedeleted)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ServerCursorAdapter adapter = (ServerCursorAdapter) listView.getAdapter();

					// A default that matches the deleted server is cleared. Writing null removes
					// the keys, so the next launch skips the auto-login.
					if( checkDefaultServer(selectedServerInfo.getName(), selectedServerInfo.getURL()) == true )
					{
						edit.putString("servername",null);
						edit.putString("serverurl",null);
						edit.commit();
					}
					db = new DbServer(ServerListActivity.this);
					db.writeOpen();
					db.deleteServer(selectedItemID);
					db.close();

					ServerActionPopup.dismiss();
					// The refresh is posted after the store is closed, so the adapter is told
					// about the change once the delete is done.
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							ServerCursorAdapter ca = (ServerCursorAdapter) listView.getAdapter();
							ca.notifyDataSetChanged();							
						}
					}); 					
				}
			})
			.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});			
			AlertDialog alert = builder.show();
			dialog = alert;
			((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			return dialog;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored. The returned data carries NAME and URL and
		// echoes EditMode, which decides between updating selectedItemID and inserting a new row.
		if( requestCode == GET_RESULT && resultCode == RESULT_OK )
		{
			String name = data.getStringExtra("NAME");
			String url = data.getStringExtra("URL");
			ServerInfo servInfo = new ServerInfo(name, url, "");
			db = new DbServer(this);
			db.writeOpen();
			if( data.getBooleanExtra("EditMode", false))
				db.updateServer(selectedItemID,name, url);
			else
				db.insertServer(servInfo);
			db.close();
			// onActivityResult already runs on the UI thread, so this runs at once.
			runOnUiThread(new Runnable() {
				public void run() {
					ServerCursorAdapter adapter = (ServerCursorAdapter) listView.getAdapter();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Returns true only when a default is stored and both its name and URL equal the arguments.
	 * For example, a default of ("A", "u") matches ("A", "u") but not ("A", "v").
	 */
	boolean checkDefaultServer(String name, String url)
	{
		boolean bFlag = false;

		String servername = prefs.getString("servername", null);
		String serverurl = prefs.getString("serverurl", null);

		if( servername != null && serverurl != null )
		{
			if (servername.equals(name) && serverurl.equals(url) )
				bFlag= true;
		}
		return bFlag;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}	

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();        

		// c is set only after db, so when c is non-null db is set too and both can be closed.
		if( c != null )
		{
			c.close();
			db.close();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new adapter on each start makes the list show the store as it is after returning from
		// other screens.
		ServerCursorAdapter adapter = new ServerCursorAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy()
	{
		unregisterFinishReceiver();
		super.onDestroy();
		if( this.isFinishing() )
			if( db != null )
				db.close();		
	}

	/**
	 * The back key goes to onBackPressed, and every other key goes to the activity's default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The remaining KeyListener methods do nothing. An input type of 0 is InputType.TYPE_NULL.
	 */
	@Override
	public void clearMetaKeyState(View view, Editable content, int states) {
	}
	@Override
	public int getInputType() {
		return 0;
	}
	@Override
	public boolean onKeyOther(View view, Editable text, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onBackPressed() {
		if(passCodeView.getVisibility() == View.VISIBLE){
			passCodeView.setVisibility(View.GONE);
		}
		else{
			ServerListActivity.this.finish();
			// Every screen that registered for this action finishes, ReportAvtivity included.
			Intent finish = new Intent("com.telrevia.action.FINISH");
			sendBroadcast(finish);
		}
	}

	@Override
	public void showWorkList() {
		passCodeView.setVisibility(View.GONE);
		CorePACSManager.getInstance().setIsMyFolder(true);
		if (isPhone) {
			Intent in = new Intent(ServerListActivity.this, WorklistTabbarActivity.class);
			in.putExtra("servername", "");
			startActivity(in);
		} else {
			Intent in = new Intent(ServerListActivity.this, FlipsideActivity.class);
			in.putExtra("servername", "");
			startActivity(in);
		}
	}
}
