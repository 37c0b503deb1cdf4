package calrinor.android.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.client.Framework;
import calrinor.client.MultipartHandlerCallback;
import calrinor.client.CalriNorPoint;
import calrinor.client.WebClient;
import calrinor.client.collaboration.AcetateToolset;
import calrinor.client.collaboration.CollaborationLayer;
import calrinor.client.ui.MouseFilterEventArgs;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.Profiler;
import calrinor.util.UiDispatcherUtil;

/**
 * The CalriNor {@link View}.
 */
public class View extends android.view.View
{
	private static final Logger log = LoggerFactory.getLogger("View");

	protected Framework framework;
	private final Profiler profiler;

	private final MultipartHandlerCallback multipartCallback;
	private String viewName;
	private boolean isViewConnected;
	private int cachedWidth;
	private int cachedHeight;

	private PointF lastMouseCoord;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isViewConnectedChanged;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> viewUpdated;
	private final MultiCastEventHandler<EventHandler<MouseFilterEventArgs>, MouseFilterEventArgs> mouseEventFiring;
	private final MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs> mouseEventQueued;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> viewNameChanged;
	private boolean inputTransmissionEnabled;

	// Multi-touch stuff
	private static final int INVALID_POINTER_ID = -1;

	private EnumSet<MouseButtons> NO_MOUSE_BUTTONS_ENUMSET = MouseButtons.enumSetFromInt(MouseButtons.None.toInt());
	private EnumSet<MouseButtons> LEFT_MOUSE_BUTTONS_ENUMSET = MouseButtons.enumSetFromInt(MouseButtons.Left.toInt());
	private EnumSet<Modifiers> NO_MODIFIERS_ENUMSET = Modifiers.enumSetFromInt(MouseButtons.None.toInt());

	private int activePointerId = INVALID_POINTER_ID;

	private float scaleX;
	private float scaleY;
	private int scaleToWidth;
	private int scaleToHeight;
	private int offsetX;
	private int offsetY;

	private CollaborationLayer collaborationLayer;
	private final OnClientIsConnectedChanged onClientIsConnectedChanged;
	private final ViewProxyImpl viewProxy;

	// Rendering primitives.
	private Bitmap renderBuffer;
	private Canvas renderCanvas;
	private final Object renderLock = new Object();
	private float dpi;

	/**
	 * The static blank bitmap.
	 */
	private static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

	/**
	 * Initializes a new instance of the {@link View} class.
	 * 
	 * @param context
	 *            the Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param framework
	 *            The CalriNor {@link Framework} instance.
	 */
	public View(Context context, Framework framework)
	{
		super(context);
		this.framework = framework;
		this.profiler = framework.getProfiler();

		this.multipartCallback = new MultipartCallback();
		this.cachedWidth = 0;
		this.cachedHeight = 0;
		this.isViewConnectedChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.viewUpdated = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.mouseEventFiring = new MultiCastEventHandler<EventHandler<MouseFilterEventArgs>, MouseFilterEventArgs>();
		this.mouseEventQueued = new MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs>();
		this.viewNameChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.inputTransmissionEnabled = true;

		this.collaborationLayer = new CollaborationLayer(new ViewProxyImpl(this));
		this.onClientIsConnectedChanged = new OnClientIsConnectedChanged();
		this.renderBuffer = EMPTY_BITMAP;
		this.renderCanvas = new Canvas(renderBuffer);

		this.setClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();

		this.dpi = context.getResources().getDisplayMetrics().xdpi;

		this.viewProxy = new ViewProxyImpl(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		log.debug("onDetachedFromWindow");
		// The render lock is the same one that onDraw and the multipart callback take. The shared
		// EMPTY_BITMAP is never recycled because every instance uses it.
		synchronized (this.renderLock)
		{
			renderCanvas.setBitmap(EMPTY_BITMAP);
			if (renderBuffer != EMPTY_BITMAP)
			{
				renderBuffer.recycle();
			}
			renderBuffer = null;
			renderCanvas = null;

			// The cached size drops to the 1x1 placeholder so that the next frame after reattach
			// reallocates the buffer.
			this.cachedWidth = EMPTY_BITMAP.getWidth();
			this.cachedHeight = EMPTY_BITMAP.getHeight();
		}
		super.onDetachedFromWindow();

		System.gc();
	}

	@Override
	protected void onAttachedToWindow()
	{
		log.debug("onAttachedToWindow");
		// renderBuffer is null only after a detach. Restoring the placeholder keeps the
		// drawing and setupBitmap from failing on null.
		if (renderBuffer == null)
		{
			renderBuffer = EMPTY_BITMAP;
			renderCanvas = new Canvas(renderBuffer);
		}
		super.onAttachedToWindow();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// The scale applies before drawing, so offsetX and offsetY are measured in image pixels,
		// not view pixels.
		canvas.scale(scaleX, scaleY);
		synchronized (this.renderLock)
		{
			// A pending cinematics frame takes precedence over the tiled render buffer.
			if (cineFrame != null)
				canvas.drawBitmap(cineFrame, offsetX, offsetY, null);
			else
				canvas.drawBitmap(this.renderBuffer, offsetX, offsetY, null);

			// Markup is only drawn once the collaboration manager is initialized.
			if (this.framework.getCollaborationManager().isInitialized())
				this.collaborationLayer.drawMarkup(new GraphicsAdapterImpl(this, canvas, dpi));

			// viewUpdated fires on every draw while the render lock is held, so handlers should
			// not block.
			this.viewUpdated.invoke(this, EmptyArgs.getInstance());
		}
	}

	/**
	 * Gets the CalriNor {@link Framework} instance.
	 * 
	 * @return the CalriNor {@link Framework} instance.
	 */
	public final Framework getFramework()
	{
		return this.framework;
	}

	/**
	 * Sets the view name.
	 * 
	 * @param newName
	 *            The view name.
	 */
	public void setViewName(String newName)
	{
		WebClient webClient = this.framework.getWebClient();
		boolean connected = webClient.isConnected();

		// The old name is unhooked first: the view is disconnected if the client is up, and its
		// handlers are removed. Only after that is the new name registered. A null name leaves the
		// view unregistered.
		if (viewName != null)
		{
			if (connected)
			{
				this.disconnectView();
			}

			webClient.removeConnectedChangedHandler(onClientIsConnectedChanged);
			webClient.removeMultipartHandler(viewName);
		}

		this.viewName = newName;

		if (newName != null)
		{
			webClient.addMultipartHandler(viewName, this.multipartCallback);
			webClient.addConnectedChangedHandler(onClientIsConnectedChanged);
			if (connected)
			{
				this.connectView();
			}
		}
		UiDispatcherUtil.invoke(viewNameChanged, this, EmptyArgs.getInstance());
	}

	/**
	 * Gets the view name.
	 * 
	 * @return the view name.
	 */
	public String getViewName()
	{
		return viewName;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		this.queueResize(w, h);
	}

	/**
	 * Calls the command queuing method to resize the view.
	 */
	public void resize()
	{
		this.queueResize(getWidth(), getHeight());
	}

	/**
	 * Sets up the bitmap.
	 * 
	 * @param width
	 *            the width of the bitmap.
	 * @param height
	 *            the height of the bitmap.
	 */
	protected void setupBitmap(int width, int height)
	{
		// A zero width or height, or an unchanged size, keeps the current buffer. If allocation
		// fails, renderBuffer stays as the 1x1 placeholder and renderCanvas still draws into it.
		if (width != 0 && height != 0 && (width != renderBuffer.getWidth() || height != renderBuffer.getHeight()))
		{
			synchronized (this.renderLock)
			{
				if (this.renderBuffer != EMPTY_BITMAP)
				{
					this.renderBuffer.recycle();
				}
				// The canvas is moved off the old bitmap before a new one is allocated, so it
				// never holds a recycled bitmap.
				this.renderBuffer = EMPTY_BITMAP;
				this.renderCanvas.setBitmap(this.renderBuffer);
				try
				{
					this.renderBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					this.renderCanvas = new Canvas(this.renderBuffer);
				}
				catch (OutOfMemoryError ex)
				{
					log.error("Bitmap allocation failed.", ex);
					System.gc();
				}
			}
		}
	}

	private void queueResize(int width, int height)
	{
		// Without a view name no resize is sent, and a later connectView sends it through
		// resize().
		if (viewName != null)
		{
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Path", this.viewName);
			parameters.put("Width", width);
			parameters.put("Height", height);
			this.framework.getWebClient().queueCommand("ResizeView", parameters);
		}
	}

	/**
	 * UI method for refreshing the view.
	 */
	public void refresh()
	{
		this.queueRefresh();
	}

	/**
	 * Queues a refresh command for the view if it has a non-empty size.
	 */
	private void queueRefresh()
	{
		if (this.viewName != null)
		{
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Path", this.viewName);
			parameters.put("Width", getWidth());
			parameters.put("Height", getHeight());
			// A refresh is skipped while the view has no laid-out size.
			if (getWidth() > 0 && getHeight() > 0)
				this.framework.getWebClient().queueCommand("RefreshView", parameters);
		}
	}

	private void connectView()
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Path", this.viewName);
		this.framework.getWebClient().queueCommand("ConnectView", parameters);
		// The resize follows ConnectView so that the server receives the current size after the
		// connection.
		this.resize();
		this.setIsViewConnected(true);
	}

	private void disconnectView()
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Path", this.viewName);
		this.framework.getWebClient().queueCommand("DisconnectView", parameters);
		this.setIsViewConnected(false);
	}

	/**
	 * Gets whether synchronized input from the UI will be sent to the server.
	 * 
	 * @return whether synchronized input from the UI will be sent to the server.
	 */
	public boolean isInputTransmissionEnabled()
	{
		return this.inputTransmissionEnabled;
	}

	/**
	 * Sets whether synchronized input from the UI will be sent to the server.
	 * 
	 * @param enable
	 *            whether synchronized input from the UI will be sent to the server.
	 */
	public void setInputTransmissionEnabled(boolean enable)
	{
		this.inputTransmissionEnabled = enable;
	}

	/**
	 * Determines whether the view is connected.
	 * 
	 * @return whether the view is connected.
	 */
	public boolean isViewConnected()
	{
		return this.isViewConnected;
	}

	private void setIsViewConnected(boolean connected)
	{
		// The event fires only on a real change, so repeated connect or disconnect calls stay
		// silent.
		if (connected != this.isViewConnected)
		{
			this.isViewConnected = connected;
			UiDispatcherUtil.invoke(this.isViewConnectedChanged, this, EmptyArgs.getInstance());
		}
	}

	/**
	 * Adds a handler that is called when the view connection is changed.
	 */
	public final void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.isViewConnectedChanged.add(handler);
	}

	/**
	 * Removes the view connection changed handler.
	 */
	public final void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.isViewConnectedChanged.remove(handler);
	}

	/**
	 * Adds a handler that is called when the view is updated.
	 */
	public final void addViewUpdatedHandler(EventHandler<EmptyArgs> handler)
	{
		this.viewUpdated.add(handler);
	}

	/**
	 * Removes the handler that is called when the view is updated.
	 */
	public final void removeViewUpdatedHandler(EventHandler<EmptyArgs> handler)
	{
		this.viewUpdated.remove(handler);
	}

	/**
	 * Adds a handler that is called when a mouse event is firing.
	 */
	public final void addMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler)
	{
		this.mouseEventFiring.add(handler);
	}

	/**
	 * Removes the handler that is called when a mouse event is firing.
	 */
	public final void removeMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler)
	{
		this.mouseEventFiring.remove(handler);
	}

	/**
	 * Adds a handler that is called when a mouse event is queued.
	 */
	public final void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
	{
		this.mouseEventQueued.add(handler);
	}

	/**
	 * Removes the handler that is called when a mouse event is queued.
	 */
	public final void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
	{
		this.mouseEventQueued.remove(handler);
	}

	/**
	 * Adds a handler that is called when the view name changed.
	 */
	public final void addViewNameChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.viewNameChanged.add(handler);
	}

	/**
	 * Removes the handler that is called when the view name changed.
	 */
	public final void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.viewNameChanged.remove(handler);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		{
			// Only the first finger drives the mouse. Further fingers are ignored until this
			// pointer lifts or the gesture is cancelled.
			activePointerId = event.getPointerId(0);

			lastMouseCoord = viewToImage(event.getX(), event.getY());

			// The same args object is queued twice. Enter and down share one position and carry
			// Left as the changed button.
			CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseEnter, lastMouseCoord.x, lastMouseCoord.y, 0, MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
			queueMouseEvent(e);
			// Send mouse down event.
			e.setEventType(MouseEventType.MouseDown);
			queueMouseEvent(e);
			break;
		}
		// Send mouse up event.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_3_UP:
		case MotionEvent.ACTION_UP:
		{
			// The pointer id is taken from the action bits. On ACTION_UP those bits are 0, which
			// matches a first finger whose id is 0.
			final int pointerId = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (activePointerId == pointerId)
			{
				lastMouseCoord = viewToImage(event.getX(), event.getY());
				CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseCoord.x, lastMouseCoord.y, 0, MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
				queueMouseEvent(e);
				e.setEventType(MouseEventType.MouseLeave);
				queueMouseEvent(e);
				activePointerId = INVALID_POINTER_ID;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		{
			if (activePointerId != INVALID_POINTER_ID)
			{
				// A cancel releases at the last known position so that the server never sees a
				// button stuck down.
				CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseCoord.x, lastMouseCoord.y, 0, MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
				queueMouseEvent(e);
				e.setEventType(MouseEventType.MouseLeave);
				queueMouseEvent(e);
			}
			activePointerId = INVALID_POINTER_ID;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if (activePointerId != INVALID_POINTER_ID)
			{
				int pointerIndex = event.findPointerIndex(activePointerId);
				lastMouseCoord = viewToImage(event.getX(pointerIndex), event.getY(pointerIndex));
				// During a move the Left button is reported as held, and no button is reported as
				// changed.
				CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseMove, lastMouseCoord.x, lastMouseCoord.y, 0, MouseButtons.None, LEFT_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
				queueMouseEvent(e);
			}
			break;
		}
		}

		return true;
	}

	/**
	 * Converts view coordinates to image coordinates.
	 * 
	 * @param x
	 *            the X-coordinate.
	 * @param y
	 *            the Y-coordinate.
	 * @return a {@link PointF} containing the image coordinates.
	 */
	protected PointF viewToImage(float x, float y)
	{
		// This inverts imageToView. Dividing by the scale first matches onDraw, which draws at the
		// offset on a scaled canvas. If no frame has set the scale yet, scaleX and scaleY are 0.
		return new PointF(x / scaleX - offsetX, y / scaleY - offsetY);
	}

	/**
	 * Converts view coordinates to image coordinates.
	 * 
	 * @param coordinate
	 *            a {@link CalriNorPoint} containing the view coordinates.
	 * @return a {@link CalriNorPoint} containing the image coordinates.
	 */
	public CalriNorPoint viewToImage(CalriNorPoint coordinate)
	{
		PointF pt = viewToImage((float) coordinate.getX(), (float) coordinate.getY());
		return new CalriNorPoint(pt.x, pt.y);
	}

	/**
	 * Converts image coordinates to view coordinates.
	 * 
	 * @param x
	 *            the X-coordinate.
	 * @param y
	 *            the Y-coordinate.
	 * @return a {@link PointF} containing the view coordinates.
	 */
	public PointF imageToView(float x, float y)
	{
		return new PointF((x + offsetX) * scaleX, (y + offsetY) * scaleY);
	}

	/**
	 * Converts image coordinates to view coordinates.
	 * 
	 * @param coordinate
	 *            a {@link CalriNorPoint} containing the image coordinates.
	 * @return a {@link CalriNorPoint} containing the view coordinates.
	 */
	public CalriNorPoint imageToView(CalriNorPoint coordinate)
	{
		PointF pt = imageToView((float) coordinate.getX(), (float) coordinate.getY());
		return new CalriNorPoint(pt.x, pt.y);
	}

	/**
	 * Converts an image coordinate to a normalized image coordinate.
	 * 
	 * @param coordinate
	 *            a {@link CalriNorPoint} containing image coordinate.
	 * @return a {@link CalriNorPoint} containing the normalized image coordinate.
	 */
	public CalriNorPoint normalizeImagePoint(CalriNorPoint coordinate)
	{
		// The coordinates are normalized against the scaled size, and a zero size gives (0, 0)
		// instead of dividing by zero.
		return (this.scaleToWidth != 0 && this.scaleToHeight != 0) ? new CalriNorPoint(coordinate.getX() / this.scaleToWidth, coordinate.getY() / this.scaleToHeight)
				: new CalriNorPoint(0, 0);
	}

	/**
	 * Converts a normalized image coordinate to an image coordinate.
	 * 
	 * @param coordinate
	 *            a {@link CalriNorPoint} containing normalized image coordinate.
	 * @return a {@link CalriNorPoint} containing the image coordinate.
	 */
	public CalriNorPoint denormalizeImagePoint(CalriNorPoint coordinate)
	{
		return (this.scaleToWidth != 0 && this.scaleToHeight != 0) ? new CalriNorPoint(coordinate.getX() * this.scaleToWidth, coordinate.getY() * this.scaleToHeight) : new CalriNorPoint(
				0, 0);
	}

	/**
	 * Gets the acetate toolset.
	 * 
	 * @return the acetate toolset.
	 */
	public AcetateToolset getAcetateToolset()
	{
		return this.collaborationLayer.getToolset();
	}

	/**
	 * Sets the acetate toolset.
	 * 
	 * @param toolset
	 *            The acetate toolset.
	 */
	public void setAcetateToolset(AcetateToolset toolset)
	{
		if (this.collaborationLayer.getToolset() != toolset)
		{
			this.collaborationLayer.setToolset(toolset);
			// Only a focused view claims the active-view slot in the new toolset. Focus gain
			// claims it later through onFocusChanged.
			if (this.hasFocus() && this.collaborationLayer.getToolset() != null)
				this.collaborationLayer.getToolset().setActiveView(this.viewProxy);
		}
	}

	/**
	 * Queues a mouse event for sending to the server.
	 * 
	 * @param e
	 *            the mouse event.
	 */
	protected void queueMouseEvent(CalriNorMouseEventArgs e)
	{
		// The connection state is sampled before any filter handlers run. The queued event is
		// reported only if the view was connected at that moment, even when transmission is
		// disabled.
		boolean viewConnected = this.isViewConnected();

		if (this.inputTransmissionEnabled)
		{
			if (this.mouseEventFiring.size() > 0)
			{
				MouseFilterEventArgs eventArgs = new MouseFilterEventArgs(e, false);
				this.mouseEventFiring.invoke(this, eventArgs);
				// A filter can cancel the event or substitute a different one. The substituted
				// event is what gets sent and reported.
				if (eventArgs.isCancelled())
				{
					return;
				}
				e = eventArgs.getEvent();
			}

			Map<String, Object> parameters = new HashMap<String, Object>();

			MouseEventType eventType = e.getEventType();
			parameters.put("EventType", eventType);
			parameters.put("Path", e.getViewName());
			// Coordinates are rounded to whole image pixels.
			parameters.put("X", Math.round(e.getX()));
			parameters.put("Y", Math.round(e.getY()));
			parameters.put("Buttons", MouseButtons.intFromEnumSet(e.getButtons()));

			if (eventType == MouseEventType.MouseWheel)
			{
				parameters.put("Delta", e.getDelta());
			}
			else
			{
				// Only button-transition events carry the Changed field.
				if (eventType == MouseEventType.MouseDown || eventType == MouseEventType.MouseUp || eventType == MouseEventType.MouseDoubleClick)
				{
					parameters.put("Changed", e.getChangedButton().toInt());
				}
			}

			if (log.isTraceEnabled())
			{
				log.trace("MouseEvent: " + parameters);
			}

			this.framework.getWebClient().queueCommand("InputEvent", parameters);
		}

		if (viewConnected)
		{
			this.notifyMouseEventQueued(e);
		}
	}

	/**
	 * Notifies listeners that a mouse event has been sent to the server.
	 * 
	 * @param e
	 *            the mouse event.
	 */
	protected void notifyMouseEventQueued(CalriNorMouseEventArgs e)
	{
		// Reporting a queued mouse event also pulls focus to this view, which makes it the
		// toolset's active view.
		this.requestFocus();

		UiDispatcherUtil.invoke(this.mouseEventQueued, this, e);
	}

	/**
	 * Loads image data as a cinematics frame.
	 * 
	 * @param mimeType
	 *            the MIME type.
	 * @param bytes
	 *            the byte array.
	 * @param parameters
	 *            the multipart parameters.
	 */
	public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters) throws Exception
	{
		// The cinematics flag is set while the render lock is held, so that the invoke it triggers
		// consumes the flag before another frame can arrive.
		synchronized (this.renderLock)
		{
			this.isCinematicsFrame.set(true);
			this.multipartCallback.invoke(mimeType, bytes, parameters);
		}
	}

	private AtomicBoolean isCinematicsFrame = new AtomicBoolean(false);
	private Bitmap cineFrame;

	final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	{
		// A 128 KiB scratch buffer is reused for every JPEG decode in this view.
		bitmapOptions.inTempStorage = new byte[128 * 1024];
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus)
		{
			if (this.getAcetateToolset() != null)
				this.getAcetateToolset().setActiveView(this.viewProxy);
		}
	}

	class MultipartCallback implements MultipartHandlerCallback
	{

		@Override
		public void invoke(String mimeType, byte[] b, Map<String, String> paramMap)
		{
			if (renderBuffer != null)
			{
				// The lock does not change when setupBitmap reassigns renderBuffer. The null
				// re-check covers a detach that cleared the field between the outer test and
				// taking the lock.
				synchronized (renderLock)
				{
					if (renderBuffer == null)
						return;

					if (cineFrame != null)
					{
						cineFrame.recycle();
						cineFrame = null;
					}
					if ("image/jpeg".equals(mimeType))
					{
						Bitmap image = null;
						try
						{
							image = BitmapFactory.decodeByteArray(b, 0, b.length, bitmapOptions);
						}
						catch (Throwable ex)
						{
							log.error("Bitmap decoding failed!", ex);
							System.gc();
						}
						if (image == null)
							return;

						int imageWidth = image.getWidth();
						int imageHeight = image.getHeight();

						// This fits the image inside the view while keeping its aspect ratio. For
						// example, a 400x300 image in an 800x480 view gives sx 2.0 and sy 1.6, so
						// scale is 1.6 and the scaled size is 640x480.
						double sx = (float) getWidth() / imageWidth;
						double sy = (float) getHeight() / imageHeight;
						double scale = Math.min(sx, sy);
						scaleToWidth = (int) Math.floor(imageWidth * scale);
						scaleToHeight = (int) Math.floor(imageHeight * scale);

						cachedHeight = imageHeight;
						cachedWidth = imageWidth;

						// setupBitmap must run before the scale and offset math. A same-size frame
						// keeps the existing buffer, and a new size recycles the old one and
						// allocates width x height ARGB_8888.
						setupBitmap(cachedWidth, cachedHeight);
						scaleX = (float) scaleToWidth / imageWidth;
						scaleY = (float) scaleToHeight / imageHeight;
						// The offset is in image pixels, because onDraw scales the canvas before
						// drawing at (offsetX, offsetY). For example, an 800-wide view showing a
						// 400-wide image scaled to 600 gives scaleX 1.5 and offsetX
						// (800-600)/2/1.5 = 66.
						offsetX = (int) ((getWidth() - scaleToWidth) / 2 / scaleX);
						offsetY = (int) ((getHeight() - scaleToHeight) / 2 / scaleY);
						// The flag set by loadBytes is consumed here, and only for a decoded JPEG.
						// The frame is kept as cineFrame and drawn in place of renderBuffer. Any
						// other multipart frame draws into renderBuffer and is recycled at once.
						if (isCinematicsFrame.get())
						{
							isCinematicsFrame.set(false);
							cineFrame = image;
						}
						else
						{
							renderCanvas.setBitmap(renderBuffer);
							renderCanvas.drawBitmap(image, 0, 0, null);
							image.recycle();
						}
					}
					else if ("image/x-tile".equals(mimeType))
					{
						long decodeTime = 0;
						try
						{
							ByteBuffer byteBuffer = ByteBuffer.wrap(b);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

							// Parse header info
							int offset = 0;
							// The little-endian header holds six int32 fields in this order: image
							// width, image height, scaled width, scaled height, tile count and
							// shared table length. Each value must be non-negative or getInt32
							// throws, which abandons the whole frame.
							int imageWidth = getInt32(byteBuffer, offset);
							offset += 4;
							int imageHeight = getInt32(byteBuffer, offset);
							offset += 4;
							scaleToWidth = getInt32(byteBuffer, offset);
							offset += 4;
							scaleToHeight = getInt32(byteBuffer, offset);
							offset += 4;
							int nTiles = getInt32(byteBuffer, offset);
							offset += 4;
							int spCount = getInt32(byteBuffer, offset);
							offset += 4;

							byte[] specialTable = new byte[spCount];
							System.arraycopy(b, offset, specialTable, 0, spCount);
							offset += spCount;

							cachedHeight = imageHeight;
							cachedWidth = imageWidth;

							setupBitmap(cachedWidth, cachedHeight);
							scaleX = (float) scaleToWidth / imageWidth;
							scaleY = (float) scaleToHeight / imageHeight;
							offsetX = (int) ((getWidth() - scaleToWidth) / 2 / scaleX);
							offsetY = (int) ((getHeight() - scaleToHeight) / 2 / scaleY);

							// Parse tile info
							for (int i = 0; i < nTiles; i++)
							{
								int tileX = getInt32(byteBuffer, offset);
								offset += 4;
								int tileY = getInt32(byteBuffer, offset);
								offset += 4;
								int width = getInt32(byteBuffer, offset);
								offset += 4;
								int height = getInt32(byteBuffer, offset);
								offset += 4;
								int tileSize = getInt32(byteBuffer, offset);
								offset += 4;

								// Each tile is decoded from the shared table followed by the
								// tile's own bytes. Tiles are drawn at (tileX, tileY) in image
								// pixels onto renderBuffer.
								byte[] jpegBytes = new byte[spCount + tileSize];
								System.arraycopy(specialTable, 0, jpegBytes, 0, spCount);
								System.arraycopy(b, offset, jpegBytes, spCount, tileSize);
								offset += tileSize;

								// Decode and draw tile
								final long tmr = System.currentTimeMillis();
								Bitmap tileCache = null;
								try
								{
									tileCache = TileDecoder.decode(jpegBytes);
									decodeTime += System.currentTimeMillis() - tmr;
									renderCanvas.drawBitmap(tileCache, tileX, tileY, null);
									tileCache.recycle();
								}
								catch (Exception e)
								{
									log.error("An exception occurred while decoding a tile: ", e);
								}
							}
						}
						catch (Throwable t)
						{
							log.error("An exception occurred while decoding a tile: ", t);
						}
						finally
						{
							// Only successful tile decodes add to decodeTime. The total is
							// recorded even when header parsing fails.
							profiler.record("JpegDecode", decodeTime);
						}
					}
				}
				// Don't get into lock statement!
				postInvalidate();
			}
		}

		/**
		 * Converts binary data within the ByteBuffer to Int32
		 * 
		 * @param buffer
		 *            source ByteBuffer
		 * @param offset
		 *            source offset
		 * @return Int32
		 */
		private int getInt32(ByteBuffer buffer, int offset)
		{
			// A negative value is rejected, so any size or count above Integer.MAX_VALUE read as a
			// signed value stops parsing.
			int val = buffer.getInt(offset);
			if (val < 0)
				throw new RuntimeException("Integer overflow occurred decoding multipart data");
			return val;
		}

	}

	private class OnClientIsConnectedChanged implements EventHandler<EmptyArgs>
	{
		@Override
		public void invoke(Object sender, EmptyArgs args)
		{
			// Each client connection change reconnects or disconnects this view under its current
			// name.
			if (framework.getWebClient().isConnected())
				connectView();
			else
				disconnectView();
		}
	}
}
