/*
 * Mutable holder pairing a mouse event with a cancel flag; a filter may replace the event or
 * cancel it, and later code reads both back.
 */
package calrinor.client.ui;

import calrinor.event.EventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

public final class MouseFilterEventArgs implements EventArgs
{
	private CalriNorMouseEventArgs	event;
	private boolean					isCancelled;

	/**
	 * Public, unlike the keyboard variant's constructor.
	 */
	public MouseFilterEventArgs(CalriNorMouseEventArgs event, boolean isCancelled)
	{
		this.event = event;
		this.isCancelled = isCancelled;
	}

	public CalriNorMouseEventArgs getEvent()
	{
		return event;
	}

	public void setEvent(CalriNorMouseEventArgs event)
	{
		this.event = event;
	}

	public boolean isCancelled()
	{
		return isCancelled;
	}

	public void setCancelled(boolean isCancelled)
	{
		this.isCancelled = isCancelled;
	}
}
