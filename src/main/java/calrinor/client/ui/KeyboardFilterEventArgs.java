/*
 * Mutable holder pairing a keyboard event with a cancel flag; a filter may replace the event or
 * cancel it, and later code reads both back.
 */
package calrinor.client.ui;

import calrinor.event.EventArgs;
import calrinor.ui.CalriNorKeyboardEventArgs;

public final class KeyboardFilterEventArgs implements EventArgs
{
	private CalriNorKeyboardEventArgs	event;
	private boolean						isCancelled;

	/**
	 * Package-private, so only classes in this package build these.
	 */
	KeyboardFilterEventArgs(CalriNorKeyboardEventArgs event, boolean isCancelled)
	{
		this.event = event;
		this.isCancelled = isCancelled;
	}

	public CalriNorKeyboardEventArgs getEvent()
	{
		return event;
	}

	public void setEvent(CalriNorKeyboardEventArgs event)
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
