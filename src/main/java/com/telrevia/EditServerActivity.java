/*
 * Lets the user enter or edit a server name and URL, then hands the entry back to the calling
 * screen as an activity result. When the caller sets "EditMode", the fields are pre-filled from
 * the Intent, and the two checkboxes are set from the stored default server and from the URL's
 * scheme. On Done the URL scheme is made to match the https checkbox. The "defaultserver"
 * preferences are then updated from the remember checkbox before the screen finishes.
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
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;

public class EditServerActivity extends Activity {
	/**
	 * Ids for the two validation alerts built in onCreateDialog: an empty server name and an empty
	 * URL.
	 */
	private static final int DIALOG_ALERT1 = 1;
	private static final int DIALOG_ALERT2 = 2;

	private EditText mServerNameText;
	private EditText mServerURLText;
	private Button mDoneButton;
	private Button mCacelButton;
	private CheckBox mPwdCheckBox;
	private CheckBox useHttpsCheckBox;
	private Boolean usehttps;
	/**
	 * Read from the "EditMode" extra and echoed back in the result, so the caller can tell an
	 * edited entry from a new one.
	 */
	private boolean isEditMode;

	/**
	 * Preference file holding the remembered default server under "servername" and "serverurl",
	 * plus "userid", which Done clears along with them.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private TextView deviceTypeText;

	/**
	 * Any broadcast of "com.telrevia.action.FINISH" closes this screen, which lets one broadcast
	 * close every screen that registers the same receiver.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");

		registerReceiver(finishedReceiver, filter);
	}

	private void unregisterFinishReceiver() {
		IntentFilter filter = new IntentFilter("com.telrevia.action.FINISH");

		unregisterReceiver(finishedReceiver);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Registered before the check below, so if the core manager is missing this screen also
		// receives the FINISH broadcast it sends; the rest of onCreate still runs.
		registerFinishReceiver();
		CorePACSManager corePACSManager = CorePACSManager.getInstance();
		if(corePACSManager==null)
		{
			Intent _intent = new Intent("com.telrevia.action.FINISH");
			sendBroadcast(_intent);
		}
		setContentView(R.layout.editerver);
		
	    
	    // The layout's own text picks the orientation: "phone" gives portrait, any other text or a
	    // missing view gives landscape.
	    deviceTypeText = (TextView)findViewById(R.id.t);
		if(deviceTypeText!=null)
		{
			if (deviceTypeText.getText().equals("phone")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}			
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}	

		
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = getSharedPreferences("defaultserver", 0);
		prefsEditor = prefs.edit();

		//Load UI controls
		mServerNameText = (EditText) findViewById(R.id.idText);
		mServerURLText = (EditText) findViewById(R.id.passwardText);
		mPwdCheckBox = (CheckBox) findViewById(R.id.checkboxKeepPassword);
		// Starts unchecked; only edit mode can check it, when the opened entry equals the stored
		// default.
		mPwdCheckBox.setChecked(false);
		
		useHttpsCheckBox = (CheckBox) findViewById(R.id.usehttps);
		
		

		//If coming from an existing record, set values in fields
		isEditMode = getIntent().getBooleanExtra("EditMode", false);
		if (isEditMode) {
			mServerNameText.setText(getIntent().getStringExtra("servername"));
			mServerURLText.setText(getIntent().getStringExtra("serverurl"));

			String servername = prefs.getString("servername", null);
			String serverurl = prefs.getString("serverurl", null);

			//In this case server stored in prefs matches current server
			if (servername != null && serverurl != null && mServerNameText.getText().toString().equals(servername) 
					&& mServerURLText.getText().toString().equals(serverurl))
				mPwdCheckBox.setChecked(true);
			
			if(mServerURLText.getText().toString().indexOf("https://")!=-1)
			{
				useHttpsCheckBox.setChecked(true);
				usehttps=true;
			}
			else
			{				
				useHttpsCheckBox.setChecked(false);
				usehttps=false;
			}
		}		
		
		//Done button: validate the fields, normalize the URL scheme and return the entry
		mDoneButton = (Button) findViewById(R.id.btn_done);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String str = mServerNameText.getText().toString();
				// The name is checked before the URL, so when both are empty only the name alert
				// is shown.
				if(str.length()==0) {
					showDialog(DIALOG_ALERT1);
				}
				else if (mServerURLText.getText().toString().length()==0) {	
					showDialog(DIALOG_ALERT2);
				} 
				else {
					//Prefix or switch the scheme to match the https checkbox
					StringBuffer ss = new StringBuffer(mServerURLText.getText().toString());
					if(useHttpsCheckBox.isChecked()){
						if (ss.indexOf("https://")<=-1){
							if( ss.indexOf("http://")!=0 ) {
								ss=new StringBuffer("https://"+ss);
							} else {
								ss.replace(0, 7, "https://");	
							}
						} 

					} else {
						if (ss.indexOf("https://")>-1) {
							ss.replace(0, 8, "http://");	
						} else if (ss.indexOf("http://")<=-1) {
							ss=new StringBuffer("http://"+ss);								
						}
					}
					
					Intent in = new Intent();
					in.putExtra("NAME", mServerNameText.getText().toString());
					in.putExtra("URL",ss.toString());
					in.putExtra("EditMode",isEditMode);
					// The normalized URL is stored, not the text as typed.
					if(mPwdCheckBox.isChecked())
					{
						prefsEditor.putString("servername", mServerNameText.getText().toString());
						prefsEditor.putString("serverurl", ss.toString());
					}else {
						// The stored default is cleared when it is the server this form opened
						// with, whatever name and URL were typed over it.
						if(checkDefaultServer(getIntent().getStringExtra("servername"), getIntent().getStringExtra("serverurl"))) {
							// Putting null removes the key from the preferences, so the remembered
							// login id is dropped with the server.
							prefsEditor.putString("servername", null);
							prefsEditor.putString("serverurl", null);
							prefsEditor.putString("userid",null);
						}
					}
					// commit writes the preferences synchronously, before the result is set and
					// the screen closes.
					prefsEditor.commit();
					setResult(Activity.RESULT_OK, in);
					finish();
				} 
			}
		});

	
		
		mCacelButton = (Button) findViewById(R.id.btn_discard);
		// Cancel finishes without setResult, so the caller receives RESULT_CANCELED and no data.
		mCacelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		
		
	}

	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		
		super.onDestroy();
	}
	
	/**
	 * True only when both stored values exist and equal the arguments; a null argument never
	 * matches, because equals(null) is false.
	 */
	private boolean checkDefaultServer(String name, String url) {
		String servername = prefs.getString("servername", null);
		String serverurl = prefs.getString("serverurl", null);

		//In this case server stored in prefs matches argument
		if (servername != null && serverurl != null && servername.equals(name) && (serverurl.equals(url)))
			return true;
		else
			return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id) {
		case DIALOG_ALERT1: {
			TextView messageText;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Servernamerequired)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});	

			// The dialog is shown first so that its message view can be looked up and centered.
			AlertDialog alert = builder.show();
			messageText = (TextView)alert.findViewById(android.R.id.message); 
			messageText.setGravity(Gravity.CENTER);

			return alert; 		
		}
		case DIALOG_ALERT2: {
			TextView messageText;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ServerURLrequired)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});				

			AlertDialog alert = builder.show();
			messageText = (TextView)alert.findViewById(android.R.id.message); 
			messageText.setGravity(Gravity.CENTER);

			return alert; 		
		} 
		}
		// Any other id goes to the default handling.
		return super.onCreateDialog(id);
	}			
}
