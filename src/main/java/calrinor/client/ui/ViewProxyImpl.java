/*
 * Exposes a View through the ViewProxy interface by forwarding each call, unchanged, to the single
 * View given at construction. The proxy adds no state, checks or conversions of its own, so
 * results, exceptions, threading rules and event timing all come from View. Handlers pass straight
 * through to the View's add and remove methods.
 */
package calrinor.client.ui;

import java.util.Map;

import calrinor.client.Framework;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

public class ViewProxyImpl implements ViewProxy
{
	/**
	 * The only state, and final, so a proxy is tied to one view for its whole life.
	 */
	private final View	view;

	/**
	 * No null check here: a null view fails only on the first forwarded call, with a
	 * NullPointerException.
	 */
	public ViewProxyImpl(View view)
	{
		this.view = view;
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#getFramework()
	 */
	@Override
	public Framework getFramework()
	{
		return view.getFramework();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#getViewName()
	 */
	@Override
	public String getViewName()
	{
		return view.getViewName();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#setViewName(java.lang.String)
	 */
	@Override
	public void setViewName(String viewName)
	{
		// The proxy raises no view-name-changed event itself; any notice to handlers added through
		// addViewNameChangedHandler must come from View.
		view.setViewName(viewName);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#loadBytes(java.lang.String, byte[], java.util.Map)
	 */
	@Override
	public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters) throws Exception
	{
		// Any exception from the view's loading propagates as is, and the proxy passes the byte
		// array and parameter map on without copying them.
		view.loadBytes(mimeType, bytes, parameters);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#repaint()
	 */
	@Override
	public void repaint()
	{
		view.repaint();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#getWidth()
	 */
	@Override
	public int getWidth()
	{
		// Read from the view on every call; the proxy caches no size.
		return view.getWidth();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#getHeight()
	 */
	@Override
	public int getHeight()
	{
		return view.getHeight();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#viewToImage(calrinor.client.CalriNorPoint)
	 */
	@Override
	public CalriNorPoint viewToImage(CalriNorPoint coordinate)
	{
		// The proxy neither checks nor alters the point or the result.
		return view.viewToImage(coordinate);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#imageToView(calrinor.client.CalriNorPoint)
	 */
	@Override
	public CalriNorPoint imageToView(CalriNorPoint coordinate)
	{
		return view.imageToView(coordinate);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#normalizeImagePoint(calrinor.client.CalriNorPoint)
	 */
	@Override
	public CalriNorPoint normalizeImagePoint(CalriNorPoint coordinate)
	{
		return view.normalizeImagePoint(coordinate);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#denormalizeImagePoint(calrinor.client.CalriNorPoint)
	 */
	@Override
	public CalriNorPoint denormalizeImagePoint(CalriNorPoint coordinate)
	{
		return view.denormalizeImagePoint(coordinate);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#isViewConnected()
	 */
	@Override
	public boolean isViewConnected()
	{
		// Asked of the view each time; the proxy stores no copy of the flag.
		return view.isViewConnected();
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#addIsViewConnectedChangedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		// The proxy keeps no list of the handlers it forwards, so discarding it does not
		// unregister them; call the matching remove method.
		view.addIsViewConnectedChangedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#removeIsViewConnectedChangedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		view.removeIsViewConnectedChangedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * calrinor.client.ViewProxy#addKeyboardEventQueuedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void addKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler)
	{
		// Same pattern as the other add methods: the handler goes to the view untouched, and the
		// remove method below takes it back.
		view.addKeyboardEventQueuedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * calrinor.client.ViewProxy#removeKeyboardEventQueuedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void removeKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler)
	{
		view.removeKeyboardEventQueuedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * calrinor.client.ViewProxy#addMouseEventQueuedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
	{
		// Mouse handlers follow the keyboard pattern above.
		view.addMouseEventQueuedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * calrinor.client.ViewProxy#removeMouseEventQueuedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
	{
		view.removeMouseEventQueuedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#addViewNameChangedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void addViewNameChangedHandler(EventHandler<EmptyArgs> handler)
	{
		view.addViewNameChangedHandler(handler);
	}

	/*
	 * (non-Javadoc)
	 * @see calrinor.client.ViewProxy#removeViewNameChangedHandler(calrinor.event.EventHandler)
	 */
	@Override
	public void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler)
	{
		view.removeViewNameChangedHandler(handler);
	}
}
