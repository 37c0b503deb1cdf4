package calrinor.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans one invoke call out to several handlers in the order they were added. The set ignores
 * duplicate handlers.
 */
public class MultiCastEventHandler<Handler extends EventHandler<Args>, Args extends EventArgs> implements EventHandler<Args>
{
	private final static Logger		log	= LoggerFactory.getLogger(MultiCastEventHandler.class);
	private final Set<Handler>		handlers;

	public MultiCastEventHandler()
	{
		handlers = new LinkedHashSet<Handler>();
	}

	public synchronized void add(Handler handler)
	{
		handlers.add(handler);
	}

	public synchronized void remove(Handler handler)
	{
		handlers.remove(handler);
	}

	public synchronized void addAll(List<Handler> handlers)
	{
		this.handlers.addAll(handlers);
	}

	public synchronized void removeAll()
	{
		handlers.clear();
	}
	
	/**
	 * Returns a snapshot copy, so callers may iterate it while handlers are added or removed.
	 */
	public synchronized List<Handler> getInvocationList()
	{
		final List<Handler> handlerList = new ArrayList<Handler>(handlers.size());
		handlerList.addAll(handlers);
		return handlerList;
	}

	public synchronized int size()
	{
		return handlers.size();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.event.EventHandler#invoke(java.lang.Object,
	 * calrinor.event.EventArgs)
	 */
	@Override
	public synchronized void invoke(Object source, Args args)
	{
		// The lock is held while handlers run, so a handler that calls add or remove on another
		// thread waits until invoke finishes. A call from the same thread succeeds because the
		// lock is reentrant, and the loop runs over a snapshot, so the change applies to later calls.
		for (Handler handler : getInvocationList())
		{
			try
			{
				// A failing handler is logged and skipped, so it does not stop the handlers after
				// it.
				handler.invoke(source, args);
			}
			catch (Throwable t)
			{
				// Catch any error thrown by the handler and log it
				log.warn("exception invoking handler", t);
			}
		}
	}
}
