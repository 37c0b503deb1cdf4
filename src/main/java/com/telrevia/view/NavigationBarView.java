/*
 * A title bar that inflates its layout into itself, forwards back-button presses to a
 * WorklistTabbarActivityListener, and manages three mode buttons (download mode, edit, cancel).
 * Their visibility is decided from the server info held by the CorePACSManager singleton and from
 * whether the current screen is "my folder". Clicking download or edit asks the
 * NavigationBarListener to enter download mode and swaps to the cancel button, and cancel reverses
 * it. Outside callers drive the same state through setDownloadMode, which reapplies setMyFolder
 * only when the mode actually changes.
 */
package com.telrevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevia.R;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.core.CorePACSManager;
import com.telrevia.network.PACSClientServerStoredInfo;

/**
* @name  NavigationBarView.java
* @description  The view for navigation bar.
*/

public class NavigationBarView extends LinearLayout implements View.OnClickListener {
	/**
	 * Registered with this view as its click listener, so presses reach onClick below.
	 */
	ImageButton backButton;	
	TextView title;
	LinearLayout bg;
	/**
	 * Receives backView() when the back button is pressed; while null, back presses do nothing.
	 */
	WorklistTabbarActivityListener listener;
	/**
	 * Receives download-mode toggles from the mode buttons; while null, those clicks change
	 * nothing, not even button visibility.
	 */
	NavigationBarListener navigatingbarListener;

    ImageButton downloadmode;
    Button edit_btn;
    Button cancel_btn;

    /**
     * Last mode applied through setDownloadMode; it starts false, so an initial call with false is
     * ignored.
     */
    boolean isDownLoadMode;
    
	private Context context;
	private LayoutInflater mInflater;

	
	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NavigationBarView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setEnabled(true);

		// Passing this as root gives the inflated view LinearLayout params, and addView then
		// attaches it; the findViewById lookups below only succeed after this attachment.
		View v = mInflater.inflate(R.layout.navigationbar, this, false);
		addView(v);
		
		backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		title = (TextView)findViewById(R.id.titleTextView);
		bg = (LinearLayout)findViewById(R.id.bg);
		
		v.post(new Runnable() {
			
			@Override
			public void run() {
				int w = bg.getWidth();
				int bw = backButton.getWidth();
				int tx = (title.getLeft() + title.getWidth() / 2);
				int mx = (bg.getWidth()) / 2;
				
				int diff = tx - mx;
			}
		});
		
        // One listener is shared by the three mode buttons and tells them apart by identity
        // comparison with the fields looked up below.
        OnClickListener buttonListener = new OnClickListener() {
            public void onClick(View v) {
            	CorePACSManager pacs = CorePACSManager.getInstance();
            	
                // Download and edit both enter download mode: both entry buttons are hidden and
                // only cancel remains.
                if(v == downloadmode || v == edit_btn)
                {
                	if(navigatingbarListener != null)
                	{
                		navigatingbarListener.setDownloadMode(true);
                		downloadmode.setVisibility(View.INVISIBLE);
                        edit_btn.setVisibility(View.INVISIBLE);
                        cancel_btn.setVisibility(View.VISIBLE);                		
                	}
                }
                else if(v == cancel_btn)
                {
                	if(navigatingbarListener != null)
                	{
                		// Cancel restores the entry button that fits the current folder: edit
                		// inside my folder, download mode elsewhere.
                		if(pacs.getIsMyFolder() == true)
                		{
                			edit_btn.setVisibility(View.VISIBLE);
                		}
                		else
                		{
                			downloadmode.setVisibility(View.VISIBLE);	
                		}
                        cancel_btn.setVisibility(View.INVISIBLE);
                		navigatingbarListener.setDownloadMode(false);	
                	}
                }
            }
        };
        // These lookups run after the listener object is created but before it is attached, so the
        // identity checks in onClick compare against these instances.
        downloadmode = (ImageButton)findViewById(R.id.downloadmode);
        edit_btn = (Button)findViewById(R.id.edit_btn);
        cancel_btn = (Button)findViewById(R.id.cancel_btn);
        
        CorePACSManager pacs = CorePACSManager.getInstance();
        
        downloadmode.setOnClickListener(buttonListener);
        edit_btn.setOnClickListener(buttonListener);
        cancel_btn.setOnClickListener(buttonListener);

        PACSClientServerStoredInfo serverInfo = pacs.getServerStoredInfo();
        
        // With no stored server info, or with my folder turned off, all three mode buttons start
        // hidden; otherwise the layout's own visibility is kept.
        if(serverInfo != null)
        {
        	if(serverInfo.useMyFolder == false)
        	{
                downloadmode.setVisibility(View.INVISIBLE);	
                edit_btn.setVisibility(View.INVISIBLE);	
                cancel_btn.setVisibility(View.INVISIBLE);
        	}
        }
        else
        {
            downloadmode.setVisibility(View.INVISIBLE);	
            edit_btn.setVisibility(View.INVISIBLE);	
            cancel_btn.setVisibility(View.INVISIBLE);
        }

	}
	
	public void setBackButtonTitle(String theTitle){

	}
	
	public void setBackButtonTitle(int theTitle){

	}
	
	public void setTextColor(int theColor){

	}
	
	/**
	 * INVISIBLE, not GONE, keeps the button's space so the title does not shift.
	 */
	public void setBackButtonHidden(boolean theHidden){

		if (theHidden) {
			backButton.setVisibility(View.INVISIBLE);
		} else {
			backButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitle(String aTitle) {
		title.setText(aTitle);
	}
	
	public void setTitle(int aTitle) {
		title.setText(aTitle);
	}
	
	/**
	 * Only the bar and back-button drawables change here; setMyFolder also restyles the cancel
	 * button.
	 */
	public void setMyFolerBg(boolean isMyFoler)
	{
        if(isMyFoler == true)
        {
        	bg.setBackgroundResource(R.drawable.title_myfolder_bg);
        	backButton.setBackgroundResource(R.drawable.myfolder_back_btn_selector);
        }
        else
        {
        	bg.setBackgroundResource(R.drawable.title_bg);
        	backButton.setBackgroundResource(R.drawable.back_btn_selector);
        }
	}
	
	/**
	 * Decision table for the three buttons. With useMyFolder true, download mode shows only
	 * cancel; otherwise my folder shows edit and other screens show download. With useMyFolder
	 * false, only edit may appear, and only in my folder. Example: useMyFolder true,
	 * isDownLoadMode false, isMyForler false gives download visible, edit and cancel hidden.
	 * Missing server info shows edit alone.
	 */
	public void setMyFolder(boolean isDownLoadMode, boolean isMyForler)
	{
        CorePACSManager pacs =  CorePACSManager.getInstance();
        PACSClientServerStoredInfo serverInfo = pacs.getServerStoredInfo();
        
        if(serverInfo == null)
        {
            downloadmode.setVisibility(View.INVISIBLE);	
            edit_btn.setVisibility(View.VISIBLE);	
            cancel_btn.setVisibility(View.INVISIBLE);
        }
        else
        {
            if(serverInfo.useMyFolder == true)
            {
            	if(isDownLoadMode == true)
            	{
            		if(isMyForler == true)
            		{
                        downloadmode.setVisibility(View.INVISIBLE);	
                        edit_btn.setVisibility(View.INVISIBLE);	
                        cancel_btn.setVisibility(View.VISIBLE);	
            		}
            		else
            		{
                        downloadmode.setVisibility(View.INVISIBLE);	
                        edit_btn.setVisibility(View.INVISIBLE);	
                        cancel_btn.setVisibility(View.VISIBLE);	                			
            		}
            	}
            	else
            	{
            		if(isMyForler == true)
            		{
                        downloadmode.setVisibility(View.INVISIBLE);	
                        edit_btn.setVisibility(View.VISIBLE);	
                        cancel_btn.setVisibility(View.INVISIBLE);	
            		}
            		else
            		{
                        downloadmode.setVisibility(View.VISIBLE);	
                        edit_btn.setVisibility(View.INVISIBLE);	
                        cancel_btn.setVisibility(View.INVISIBLE);	                			
            		}
            	}
            }
            else
            {
            	if(serverInfo.useMyFolder == false)
            	{
            		if(isMyForler == true)
            		{
                        downloadmode.setVisibility(View.INVISIBLE);	
                        edit_btn.setVisibility(View.VISIBLE);	
                        cancel_btn.setVisibility(View.INVISIBLE);	
            		}
            		else
            		{
                        downloadmode.setVisibility(View.INVISIBLE);	
                        edit_btn.setVisibility(View.INVISIBLE);	
                        cancel_btn.setVisibility(View.INVISIBLE);	                			
            		}

                }
            }
        }
        
        // The styling depends only on isMyForler, whatever the server info says.
        if(isMyForler == true)
        {
        	bg.setBackgroundResource(R.drawable.title_myfolder_bg);
        	backButton.setBackgroundResource(R.drawable.myfolder_back_btn_selector);
        	cancel_btn.setBackgroundResource(R.drawable.title_btn_myfoler_selector);
        }
        else
        {
        	bg.setBackgroundResource(R.drawable.title_bg);
        	backButton.setBackgroundResource(R.drawable.back_btn_selector);
        	cancel_btn.setBackgroundResource(R.drawable.title_btn_selector);
        }
	}
	
	/**
	 * Changes only clickability; visibility stays as setMyFolder left it.
	 */
	public void setNaviDownLoadModeBtnEnable(boolean isEnable){
		downloadmode.setEnabled(isEnable);
	}
	
	/**
	 * Only this method writes the field; button clicks inside this view go to the
	 * NavigationBarListener instead. Example: field false, call with true → field becomes true and
	 * setMyFolder(true, current my-folder flag) shows only cancel when my folder is in use.
	 */
	public void setDownloadMode(boolean isDownLoadMode)
	{
		if(this.isDownLoadMode != isDownLoadMode)
		{
			if(isDownLoadMode == true)
				this.isDownLoadMode = true;
			else
				this.isDownLoadMode = false;
			
	        CorePACSManager pacs = CorePACSManager.getInstance();
			setMyFolder(this.isDownLoadMode, pacs.getIsMyFolder());
		}
	}

	/**
	 * Set an observer interface.
	 * backView() will be called if navigatingbar backButton is pushed.
	 * 
	 * @param theListener Listener instance
	 */
	public void setWorklistTabbarActivityListener(WorklistTabbarActivityListener theListener) {

		listener = theListener;
	}
	
	public void setNaviGationBarListener(NavigationBarListener theListener)
	{
		navigatingbarListener = theListener;
	}
	

	/**
	 * Only the back button registers this listener, so every call here is a back press.
	 */
	@Override
	public void onClick(View v) {

		if (listener != null)
			listener.backView();
	}
}
