/*
 * Shows the settings list and lets the user pick one of three auto-logout intervals, saved as the
 * chosen index under "autologout" in the "defaultserver" preferences. While the screen is in
 * front, it registers itself as the listener of the shared auto-logout manager. When the manager
 * calls setAutoLogout, it logs out on a background thread and then shows a timeout dialog. That
 * dialog's OK button logs out again and opens the next screen, picked from the "isInterfaceCall"
 * and "isPhone" extras. Dialogs are built by id through showDialog and onCreateDialog, and a
 * "com.telrevia.action.FINISH" broadcast closes the screen.
 */
package com.telrevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevia.adapter.SettingAdapter;
import com.telrevia.network.PACSClientAutoLogoutManager;
import com.telrevia.network.PACSClientAutoLogoutManagerListener;
import com.telrevia.network.PACSClientLogout;

public class SettingActivity extends Activity implements PACSClientAutoLogoutManagerListener, OnItemClickListener {
	/**
	 * Dialog ids passed to showDialog/removeDialog and switched on in onCreateDialog.
	 */
	public final static int DIALOG_LOGOUT_PROGRESS = 0;
	public final static int DIALOG_AUTOLOGOUT = 1;
	public final static int DIALOG_SET_AUTOLOGOUT_TIME = 20;
	private SharedPreferences prefs; 
	/**
	 * Position checked when the interval dialog is built; reloaded from preferences on every
	 * onResume.
	 */
	int index;
	private ListView list;
	private SharedPreferences.Editor edit;
	/**
	 * Last committed interval index; Cancel re-checks this position so an uncommitted tap is
	 * discarded.
	 */
	private int preConut;
	/**
	 * Any sender of "com.telrevia.action.FINISH" closes this screen, so a single broadcast can
	 * tear down the whole stack.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}};

		/**
		 * Registered in onCreate and unregistered in onDestroy; each registration needs exactly
		 * one unregister, because a second unregisterReceiver call throws
		 * IllegalArgumentException.
		 */
		private void registerFinishReceiver()
		{
			IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
			registerReceiver(finishedReceiver, filter);
		}
		private void unregisterFinishReceiver()
		{
			IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");
			unregisterReceiver(finishedReceiver);
		}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		registerFinishReceiver();
		// Phone callers pass isPhone=true to lock the screen to portrait.
		boolean isPhone = getIntent().getBooleanExtra("isPhone", false);
		if (isPhone) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setting); 
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		// Mode 0 is MODE_PRIVATE; the editor is kept for the OK handler of the interval dialog.
		prefs  = getSharedPreferences("defaultserver", 0);    
		edit = prefs.edit();
		// Only preConut gets the stored value here; the field index is filled in onResume.
		int index = prefs.getInt("autologout", 0);
		preConut = index;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView list = (ListView) findViewById(R.id.list);
		// A missing key gives 0, the first interval.
		index = prefs.getInt("autologout", 0);
		boolean isPhone = this.getIntent().getBooleanExtra("isPhone", false);
		// The adapter is rebuilt on each resume, so the list reflects the current intent extras.
		SettingAdapter adapter = new SettingAdapter(this,this, isPhone);
		list.setAdapter(adapter);
		
		PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
        // The manager is a singleton, so this screen must claim the listener before forwarding
        // onResume, or timeouts would go to whichever screen set it last.
        am.setListener(this);
		am.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PACSClientAutoLogoutManager am = PACSClientAutoLogoutManager.getInstance();
        am.setListener(this);
		am.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		super.onDestroy();
	}

	/**
	 * Returns null for any id not handled below. Activity caches each returned dialog per id until
	 * removeDialog, so the interval dialog keeps the items and index it had when first built.
	 */
	protected Dialog onCreateDialog(int id) {
	      AlertDialog alert = null;
	      switch (id) {
	         case DIALOG_LOGOUT_PROGRESS:
				{
					ProgressDialog mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setMessage(getText(R.string.logout));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					// Back still cancels the spinner, because it is not made uncancelable; the
					// listener does nothing else.
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					});
				    alert = mProgressDialog;
				}
				break;
	         case DIALOG_SET_AUTOLOGOUT_TIME:
					// Positions 0, 1 and 2 map to these labels; choosing the second label stores
					// 1.
					String[] items ={getResources().getString(R.string.tenmin),getResources().getString(R.string.thirtymin),getResources().getString(R.string.sixtymin)};
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
								.setTitle(R.string.Configure_the_auto_logout)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog,
		                              int whichButton){
					    					AlertDialog alert = (AlertDialog) dialog;
					    					ListView lv = alert.getListView();
					    				    // Recorded before saving so a later Cancel restores
					    				    // this choice.
					    				    preConut = lv.getCheckedItemPosition();
											edit.putInt("autologout", lv.getCheckedItemPosition());
											// commit writes synchronously on the UI thread.
											edit.commit();
					    				}
									})
								.setSingleChoiceItems(items, index, null)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton)
									{
										// restore the previously saved selection
										AlertDialog alert = (AlertDialog) dialog;
										ListView lv = alert.getListView();
										// Example: saved 0, user taps 2 then Cancel; position 2 is
										// unchecked and 0 checked, so the cached dialog reopens on
										// 0.
										lv.setItemChecked(lv.getCheckedItemPosition(),false);
										lv.setItemChecked(preConut,true);
									}
								})
								.setCancelable(false);
					// show() displays the dialog at once, and the same instance is handed back to
					// showDialog for caching.
					alert = builder.show();
					break;
	         case DIALOG_AUTOLOGOUT:
	        	{
				    AlertDialog.Builder AutoLogoutbuilder = new AlertDialog.Builder(this)
							.setMessage(R.string.Yoursessionhastimedout_)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
										// The spinner covers the logout; removeDialog later drops
										// the cached instance so the next show builds a fresh one.
										showDialog(DIALOG_LOGOUT_PROGRESS);
										// Logout runs off the UI thread, and the dialog and
										// navigation go back through runOnUiThread because views
										// may only be touched there.
										new Thread(new Runnable() {
											public void run() {
												PACSClientLogout out = new PACSClientLogout();
												out.logout();
												runOnUiThread( new Runnable() {
													public void run() {
														removeDialog(DIALOG_LOGOUT_PROGRESS);
														boolean isInterfaceCall = getIntent().getBooleanExtra("isInterfaceCall", false);
														boolean isPhone = getIntent().getBooleanExtra("isPhone", false);
														// Interface callers go to WorklistTabbarActivity on
														// phones or FlipsideActivity otherwise, with
														// FinishSelf=true. All other callers go to
														// LoginActivity.
														if (isInterfaceCall) {
															Intent LoginViewIntent;
															if (isPhone){
															LoginViewIntent = new Intent(SettingActivity.this,WorklistTabbarActivity.class);
															} else {
																LoginViewIntent = new Intent(SettingActivity.this,FlipsideActivity.class);
															}
															// CLEAR_TOP with SINGLE_TOP finishes the activities
															// above an existing target instance, then delivers
															// the intent to it through onNewIntent.
															LoginViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															LoginViewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
															LoginViewIntent.putExtra("FinishSelf", true);
															startActivity(LoginViewIntent);
														} else {
															Intent LoginViewIntent = new Intent(SettingActivity.this,LoginActivity.class);
															LoginViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															LoginViewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
															startActivity(LoginViewIntent);
														}
													}
												});
											}
										}).start();	    		
							    	}
								}).setCancelable(false);
				    alert = AutoLogoutbuilder.show();
					// The message view exists only after show(), so centering must follow it.
					TextView AutoLogoutTextView = (TextView) alert.findViewById(android.R.id.message);
					AutoLogoutTextView.setGravity(Gravity.CENTER);
	        	}
				break;
	    	  default:
				break;
	      }
	      return alert;
	 }

	@Override
	public void setAutoLogout() {
    	new Thread(new Runnable() {
        public void run() {
    		PACSClientLogout out = new PACSClientLogout();
    		out.logout();
    		runOnUiThread(new Runnable() {
    			public void run() {
    				showDialog(DIALOG_AUTOLOGOUT);
    			}
    		});
            }
    	}).start();		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the row at position 3 opens the interval picker; other rows ignore clicks.
		if (position == 3) {
			showDialog(DIALOG_SET_AUTOLOGOUT_TIME);
		}
	}
}
