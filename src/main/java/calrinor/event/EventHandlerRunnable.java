/*
 * Captures a handler, source and arguments so the handler call can run later as a Runnable, for
 * example on an executor.
 */
package calrinor.event;

public class EventHandlerRunnable<Handler extends EventHandler<Args>, Args extends EventArgs> implements Runnable
{
	private final Handler	handler;
	private final Object	source;
	private final Args		args;

	public EventHandlerRunnable(Handler handler, Object source, Args args)
	{
		this.handler = handler;
		this.source = source;
		this.args = args;
	}

	@Override
	public void run()
	{
		handler.invoke(source, args);
	}
}
