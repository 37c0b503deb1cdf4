/*
 * Shows a splash image, optionally replaced with a custom image and background color from
 * CorePACSManager, and opens ServerListActivity 3 seconds later with the phone flag. Phone mode is
 * read from the text of view t and also locks portrait. The extras FinishSelf and ReStart, read in
 * onCreate and again in onNewIntent, close the splash right away or skip the wait. The delayed
 * launch is posted in onStart and removed in onStop. A "com.telrevia.action.FINISH" broadcast also
 * closes it.
 */
package com.telrevia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevia.core.CorePACSManager;

public class SplashActivity extends Activity {
	/**
	 * Copies of the FinishSelf and ReStart extras from the latest intent.
	 */
	private boolean bFinish ;
	private boolean mReStart ;
	/**
	 * Created on the UI thread, so the delayed launch runs there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Assigned only on the plain start path, when neither extra is set.
	 */
	private StartRunnable sr;
	private String TAG = "SplashActivity";
	private TextView t;
	private boolean isPhone = false;
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}};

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
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		
		registerFinishReceiver();
		
		CorePACSManager manager = CorePACSManager.createInstance(this);
		// An id of 0 leaves the layout's default image and background; the RGB parts are passed to
		// Color.rgb (0–255 each).
		if (manager.customSplashImgID != 0){
			ImageView imgView = (ImageView) findViewById(R.id.splashImg);
			if (imgView != null)
			{
				imgView.setImageDrawable( getResources().getDrawable(manager.customSplashImgID));
				View splashView = findViewById(R.id.splashView);
				splashView.setBackgroundColor(Color.rgb(manager.customSplashR, manager.customSplashG, manager.customSplashB));
			}
		}
		
		t = (TextView) findViewById(R.id.t);
		if (t != null)
		{
			// Text "phone" selects phone mode; any other text, or no view t, leaves isPhone false.
			if(t.getText().equals("phone"))
			{
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				isPhone = true;
			}
			else
				isPhone = false;
		}
		
		Intent i = getIntent();
		bFinish = i.getBooleanExtra("FinishSelf", false);
		mReStart = i.getBooleanExtra("ReStart", false);
		// FinishSelf takes priority over ReStart.
		if (bFinish)
			finish();
		else if (mReStart)
			startLoginView();
		else
			sr = new StartRunnable();
	}
	/**
	 * Divides by the font scaled density: 30 px at scaledDensity 1.5 gives 20. A null argument
	 * fails when unboxed.
	 */
	public float pixelsToSp(Float px)
	{
		Context mContext = getApplicationContext();
		Resources r = mContext.getResources();
		float scaledDensity = r.getDisplayMetrics().scaledDensity;
		float sp = px / scaledDensity;
		return sp;
	}
	/**
	 * applyDimension with COMPLEX_UNIT_DIP multiplies by density: 10 at density 2.0 returns 20.
	 */
	public float pixelsToDp(Float px)
	{
	    Resources resources = this.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics);
	}
	/**
	 * Scales points by dpi then halves: 72 at 320 dpi gives (72/72)*320/2 = 160.
	 */
	public float convertPixelsToDp(float pt) {
        Context context = getApplicationContext();
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = (pt / 72.0F) * metrics.densityDpi / 2;
        return dp;
	}
	private class StartRunnable implements Runnable {
		public void run() {
			startLoginView();
		}

	}
	/**
	 * Passes isPhone on so the next screen can pick its layout and orientation.
	 */
	private void startLoginView(){
		Intent in = new Intent(this, ServerListActivity.class);
		in.putExtra("isPhone", isPhone);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
	}
	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Stops the pending launch when leaving, so a backgrounded splash never opens the server
		// list later. A window over the splash only pauses it, and the launch stays.
		mHandler.removeCallbacks(sr);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reposted on every start, so returning from the background restarts the full 3000 ms
		// wait.
		mHandler.postDelayed(sr, 3000);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		bFinish = intent.getBooleanExtra("FinishSelf", false);
		mReStart = intent.getBooleanExtra("ReStart", false);
		if (bFinish)
			finish();
		else if (mReStart)
			startLoginView();
	}

}
