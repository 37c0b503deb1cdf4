package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Event data for an exception thrown by a MultipartHandlerCallback. Reading of the response
 * stream goes on unless a listener asks to abort it.
 */
public class MultipartHandlerExceptionEventArgs implements EventArgs
{
	private final Throwable exception;

	/**
	 * Starts false, so a handler failure is not fatal unless some listener sets it.
	 */
	private boolean abortResponseHandling;

	/**
	 * Any Throwable the callback throws is stored here as given, Errors included, without being
	 * wrapped. A null exception is not rejected.
	 */
	public MultipartHandlerExceptionEventArgs(Throwable exception)
	{
		this.exception = exception;
	}

	/**
	 * Gets whether the exception should stop the reading of server responses.
	 */
	public boolean getAbortResponseHandling()
	{
		return this.abortResponseHandling;
	}

	/**
	 * Sets whether the exception should stop the reading of server responses.
	 */
	public void setAbortResponseHandling(boolean abortResponseHandling)
	{
		this.abortResponseHandling = abortResponseHandling;
	}
}
