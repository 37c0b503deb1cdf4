/*
 * Shows the legal text screen. The "isPhone" extra picks the orientation and, on phones, hides the
 * window title. The "servername" extra becomes the navigation bar title, and the close button or a
 * FINISH broadcast ends the screen.
 */
package com.telrevia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.telrevia.view.NavigationBarView;

public class LegalActivity extends Activity {
	private NavigationBarView navi;
	private boolean isPhone;
	Button close; 
	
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation and the no-title request come before super.onCreate and setContentView,
		// because requestWindowFeature must be called before the content is set.
		Intent in = getIntent();
		isPhone = in.getBooleanExtra("isPhone", false);
		if(isPhone)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		}	
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 
		}	
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		setContentView(R.layout.legal);
		navi = (NavigationBarView)findViewById(R.id.navi);
		// The title is set only when the loaded layout contains a navigation bar; its back button
		// is hidden, so the close button is the way out.
		if(navi!=null){
			navi.setBackButtonHidden(true);
			navi.setTitle(in.getStringExtra("servername"));
		}
		
		close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate, so the receiver does not outlive the screen.
		unregisterFinishReceiver();
		
		super.onDestroy();
	}
    
}
