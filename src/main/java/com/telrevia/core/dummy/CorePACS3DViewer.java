package com.telrevia.core.dummy;

import android.content.Context;

import calrinor.client.Framework;

/**
 * The 3D render view: calrinor's view, which sends the view commands and draws the frames the
 * server sends for its view name.
 */
public class CorePACS3DViewer extends calrinor.android.client.ui.View {

	public CorePACS3DViewer(Context context, Framework framework)
	{
		super(context, framework);
	}

	/**
	 * Asks the server for a new frame of the view after the Reset command.
	 */
	public void reset()
	{
		refresh();
	}

}
