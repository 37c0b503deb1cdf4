package com.telrevia.core.dummy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import calrinor.client.Framework;

/**
 * View whose methods do nothing; the Framework argument is ignored.
 */
public class CorePACS3DViewer extends View {
	
	public CorePACS3DViewer(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	public CorePACS3DViewer(Context context, Framework framework)
	{
		super(context);
	}
	
	public void setViewName(String text)
	{
		
	}
	
	public void reset()
	{
		
	}
	
	public void resize()
	{
		
	}
	
	public void refresh()
	{
		
	}

}
