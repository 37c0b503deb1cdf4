/*
 * Shows a remotely rendered view inside a Swing panel and sends local keyboard and mouse input
 * back over the framework's web client. Setting a view name registers a multipart handler for that
 * name and, while the client is connected, queues ConnectView followed by a resize. Incoming
 * image/x-tile or image/jpeg payloads are decoded into tiles keyed by position, and a shared
 * affine transform is updated to center and scale them before a repaint is posted to the UI
 * thread. AWT input is translated into CalriNor event args (mouse positions mapped into
 * source-image pixels), passed through filter handlers, stripped of exact repeats and queued as
 * InputEvent commands. The tile map and the transform are the state shared between decoding and
 * painting, and collaboration markup is drawn on top in panel coordinates.
 */
package calrinor.client.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.action.Action;
import calrinor.client.Framework;
import calrinor.client.MultipartHandlerCallback;
import calrinor.client.CalriNorPoint;
import calrinor.client.WebClient;
import calrinor.client.collaboration.AcetateToolset;
import calrinor.client.collaboration.CollaborationLayer;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.KeyCode;
import calrinor.ui.KeyboardEventType;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.Profiler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

@SuppressWarnings({"serial","unused"})
public class View extends JPanel {
	private static final Logger log = LoggerFactory.getLogger(View.class);
	// Pixel size of the most recently decoded source image. normalizeImagePoint and
	// denormalizeImagePoint return (0,0) while either value is still zero, and in tile mode a
	// change of size empties the tile map.
	private int cachedHeight, cachedWidth;
	private boolean isViewConnected;
	// Last keyboard event and type actually sent; queueKeyEvent drops an event equal to these, so
	// repeated identical callbacks do not produce duplicate commands.
	private CalriNorKeyboardEventArgs lastKeyboardEvent;
	private KeyboardEventType lastKeyboardEventType;
	// Mime type of the previous multipart payload, compared in MultipartCallback to decide when
	// old tiles must be wiped.
	private String lastMimeType;
	// Last mouse event and type sent, used the same way as the keyboard pair except that wheel
	// events are never dropped.
	private CalriNorMouseEventArgs lastMouseEvent;
	private MouseEventType lastMouseEventType;

	private String viewName;
	private final Framework framework;
	private final MultipartCallback multipartCallback;
	// Decoded tiles keyed by their top-left point in source-image pixels. Insertion order sets
	// paint order, and a new tile at an existing point replaces the old one without changing its
	// position in that order. Every access synchronizes on this map.
	private final LinkedHashMap<Point, Tile> tiles;
	// Maps source-image pixels to panel pixels and starts as an identity scale. updateTransform
	// publishes a new instance instead of mutating the current one, so each reader gets a complete
	// transform.
	private AtomicReference<AffineTransform> transformRef;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isViewConnectedChanged,
			viewUpdated;
	// Filter handlers receive a mutable args object and may cancel the input or substitute a
	// different event before it is sent.
	private final MultiCastEventHandler<EventHandler<KeyboardFilterEventArgs>, KeyboardFilterEventArgs> keyboardEventFiring;
	private final MultiCastEventHandler<EventHandler<MouseFilterEventArgs>, MouseFilterEventArgs> mouseEventFiring;
	private final MultiCastEventHandler<EventHandler<CalriNorKeyboardEventArgs>, CalriNorKeyboardEventArgs> keyboardEventQueued;
	private final MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs> mouseEventQueued;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> viewNameChanged;
	private boolean focusFollowsMouse, inputTransmissionEnabled;
	private CollaborationLayer collaborationLayer;
	private final OnClientIsConnectedChanged onClientIsConnectedChanged;
	private final ViewProxyImpl viewProxy;

	public View(Framework framework) {
		this.framework = framework;

		// One handler instance serves the button, motion and wheel listeners, so every mouse path
		// goes through the same translation.
		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addMouseWheelListener(mouseHandler);

		// Key events only reach a component that can hold focus.
		setFocusable(true);

		addKeyListener(new KeyboardHandler());
		addFocusListener(new FocusHandler());
		addComponentListener(new ComponentChangeListener());
		// A border change alters the insets and therefore the content size, so the size is sent
		// again.
		addPropertyChangeListener("border", new BorderChangeListener());

		multipartCallback = new MultipartCallback();
		tiles = new LinkedHashMap<>();
		transformRef = new AtomicReference<AffineTransform>(AffineTransform.getScaleInstance(1, 1));

		isViewConnectedChanged = new MultiCastEventHandler<>();
		viewUpdated = new MultiCastEventHandler<>();
		keyboardEventFiring = new MultiCastEventHandler<>();
		mouseEventFiring = new MultiCastEventHandler<>();
		keyboardEventQueued = new MultiCastEventHandler<>();
		mouseEventQueued = new MultiCastEventHandler<>();
		viewNameChanged = new MultiCastEventHandler<>();

		focusFollowsMouse = true;
		inputTransmissionEnabled = true;
		collaborationLayer = new CollaborationLayer(new ViewProxyImpl(this));

		onClientIsConnectedChanged = new OnClientIsConnectedChanged();
		viewProxy = new ViewProxyImpl(this);
	}

	// Sends the content area, meaning the panel size minus the border insets, as a ResizeView
	// command. It is also called after connecting and when the border changes.
	public final void resize() {
		Dimension size = getSizeMinusInsets();

		queueResize((int) size.getWidth(), (int) size.getHeight());
	}

	// Clamps each dimension at zero: a 10-pixel-wide panel with 8-pixel left and right insets
	// yields width 0, not -6.
	private Dimension getSizeMinusInsets() {
		Dimension size = getSize();

		Insets insets = getInsets();

		int width = (int) size.getWidth() - insets.left - insets.right;

		if (width < 0) {
			width = 0;
		}

		int height = (int) size.getHeight() - insets.top - insets.bottom;

		if (height < 0) {
			height = 0;
		}

		return new Dimension(width, height);
	}

	public final void refresh() {
		queueRefresh();
	}

	// Only the local tiles are dropped; nothing is sent to the server.
	public final void clear() {
		clearTiles();
		repaint();
	}

	public final Framework getFramework() {
		return framework;
	}

	public final String getViewName() {
		return viewName;
	}

	// The old name is disconnected first (only if the client is connected), and its multipart and
	// connection handlers are removed before the new name is registered. If the client is not yet
	// connected, OnClientIsConnectedChanged connects later. Passing null just detaches the view.
	// viewNameChanged fires on every call, even when the name does not change.
	public final void setViewName(String newName) {
		WebClient webClient = framework.getWebClient();
		boolean connected = webClient.isConnected();

		if (viewName != null) {
			// Disconnect the existing view name
			if (connected) {
				disconnectView();
			}

			webClient.removeConnectedChangedHandler(onClientIsConnectedChanged);
			webClient.removeMultipartHandler(viewName);
		}

		viewName = newName;

		if (newName != null) {
			webClient.addMultipartHandler(viewName, multipartCallback);
			webClient.addConnectedChangedHandler(onClientIsConnectedChanged);

			if (connected) {
				connectView();
			}
		}

		UiDispatcherUtil.invoke(viewNameChanged, this, EmptyArgs.getInstance());
	}

	// The resize follows ConnectView so the server renders at the panel's current content size;
	// the connected flag is set last.
	private void connectView() {
		Map<String, Object> parameters = new HashMap<>();

		parameters.put("Path", viewName);

		framework.getWebClient().queueCommand("ConnectView", parameters);

		// Now send a resize
		resize();

		setIsViewConnected(true);
	}

	private void disconnectView() {
		Map<String, Object> parameters = new HashMap<>();

		parameters.put("Path", viewName);

		framework.getWebClient().queueCommand("DisconnectView", parameters);

		setIsViewConnected(false);
	}

	public final boolean getFocusFollowsMouse() {
		return focusFollowsMouse;
	}

	public final void setFocusFollowsMouse(boolean focusFollowsMouse) {
		this.focusFollowsMouse = focusFollowsMouse;
	}

	public boolean isInputTransmissionEnabled() {
		return inputTransmissionEnabled;
	}

	public void setInputTransmissionEnabled(boolean enable) {
		inputTransmissionEnabled = enable;
	}

	public boolean isViewConnected() {
		return isViewConnected;
	}

	// Raises isViewConnectedChanged on the UI dispatcher only on a real transition, so repeated
	// connects or disconnects stay silent.
	private void setIsViewConnected(boolean connected) {
		if (connected != isViewConnected) {
			isViewConnected = connected;

			UiDispatcherUtil.invoke(isViewConnectedChanged, this, EmptyArgs.getInstance());
		}
	}

	public final void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
		isViewConnectedChanged.add(handler);
	}

	public final void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
		isViewConnectedChanged.remove(handler);
	}

	public final void addViewUpdatedHandler(EventHandler<EmptyArgs> handler) {
		viewUpdated.add(handler);
	}

	public final void removeViewUpdatedHandler(EventHandler<EmptyArgs> handler) {
		viewUpdated.remove(handler);
	}

	public final void addKeyboardEventFiringHandler(EventHandler<KeyboardFilterEventArgs> handler) {
		keyboardEventFiring.add(handler);
	}

	public final void removeKeyboardEventFiringHandler(
			EventHandler<KeyboardFilterEventArgs> handler) {
		keyboardEventFiring.remove(handler);
	}

	public final void addMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler) {
		mouseEventFiring.add(handler);
	}

	public final void removeMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler) {
		mouseEventFiring.remove(handler);
	}

	public final void addKeyboardEventQueuedHandler(
			EventHandler<CalriNorKeyboardEventArgs> handler) {
		keyboardEventQueued.add(handler);
	}

	public final void removeKeyboardEventQueuedHandler(
			EventHandler<CalriNorKeyboardEventArgs> handler) {
		keyboardEventQueued.remove(handler);
	}

	public final void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
		mouseEventQueued.add(handler);
	}

	public final void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
		mouseEventQueued.remove(handler);
	}

	public final void addViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
		viewNameChanged.add(handler);
	}

	public final void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
		viewNameChanged.remove(handler);
	}

	public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters)
			throws Exception {
		throw new IllegalStateException("Not yet implemented");
	}

	// Inverts the panel transform for a point given in panel pixels. Scale factors below 1 are
	// treated as 1, so when the image is shrunk only the translation is removed. Example with
	// translate (10,5) and scale 2: (30,25) becomes ((30-10)/2, (25-5)/2) = (10,10); with scale
	// 0.5 the same point gives (20,20).
	public CalriNorPoint viewToImage(CalriNorPoint coordinate) {
		AffineTransform transform = transformRef.get();

		// Account for scaling up
		double xScaleTransform = transform.getScaleX();
		double yScaleTransform = transform.getScaleY();
		double xScale = (xScaleTransform >= 1.0d) ? xScaleTransform : 1.0d;
		double yScale = (yScaleTransform >= 1.0d) ? yScaleTransform : 1.0d;

		double xTranslate = transform.getTranslateX();
		double yTranslate = transform.getTranslateY();

		return new CalriNorPoint((coordinate.getX() - xTranslate) / xScale,
				(coordinate.getY() - yTranslate) / yScale);
	}

	// Mirrors viewToImage with the same clamp: (10,10) under translate (10,5) and scale 2 maps
	// back to (30,25).
	public CalriNorPoint imageToView(CalriNorPoint coordinate) {
		AffineTransform transform = transformRef.get();

		double xScaleTransform = transform.getScaleX();
		double yScaleTransform = transform.getScaleY();
		double xScale = (xScaleTransform >= 1.0d) ? xScaleTransform : 1.0d;
		double yScale = (yScaleTransform >= 1.0d) ? yScaleTransform : 1.0d;

		return new CalriNorPoint(coordinate.getX() * xScale + transform.getTranslateX(),
				coordinate.getY() * yScale + transform.getTranslateY());
	}

	// Divides by the cached source size, so a 1024x768 image maps (512,384) to (0.5,0.5). Before
	// any image has arrived, the result is (0,0).
	public CalriNorPoint normalizeImagePoint(CalriNorPoint coordinate) {
		return (cachedWidth != 0 && cachedHeight != 0)
				? new CalriNorPoint(coordinate.getX() / cachedWidth, coordinate.getY() / cachedHeight)
				: new CalriNorPoint(0, 0);
	}

	// Reverse of normalizeImagePoint: (0.5,0.5) on a 1024x768 image gives (512,384). It also
	// returns (0,0) when no size is cached.
	public CalriNorPoint denormalizeImagePoint(CalriNorPoint coordinate) {
		return (cachedWidth != 0 && cachedHeight != 0)
				? new CalriNorPoint(coordinate.getX() * cachedWidth,
						coordinate.getY() * cachedHeight)
				: new CalriNorPoint(0, 0);
	}

	public AcetateToolset getAcetateToolset() {
		return collaborationLayer.getToolset();
	}

	// Setting the same toolset again does nothing. A new toolset is pointed at this view only if
	// the panel already has focus; otherwise the focus handler does it later.
	public void setAcetateToolset(AcetateToolset toolset) {
		if (collaborationLayer.getToolset() == toolset) {
			return;
		}

		collaborationLayer.setToolset(toolset);

		if (hasFocus() && toolset != null) {
			toolset.setActiveView(viewProxy);
		}
	}

	// Besides requesting focus, this points the acetate toolset at this view immediately rather
	// than waiting for focusGained.
	@Override
	public void requestFocus() {
		super.requestFocus();

		setToolsetActiveView();
	}

	private void setToolsetActiveView() {
		AcetateToolset toolset = getAcetateToolset();

		if (toolset != null) {
			toolset.setActiveView(viewProxy);
		}
	}

	// Input is sent only while the view is connected and transmission is enabled. Filter handlers
	// run first and may cancel the event or replace it. An event equal to the last one sent, with
	// the same type, is dropped; both cancellation and dropping end the call without notifying
	// queued handlers. Queued handlers still fire when transmission is disabled.
	protected void queueKeyEvent(CalriNorKeyboardEventArgs event) {
		boolean viewConnected = isViewConnected();

		if (viewConnected && inputTransmissionEnabled) {
			if (keyboardEventFiring.size() > 0) {
				KeyboardFilterEventArgs eventArgs = new KeyboardFilterEventArgs(event, false);

				keyboardEventFiring.invoke(this, eventArgs);

				if (eventArgs.isCancelled()) {
					return;
				}

				event = eventArgs.getEvent();
			}

			final KeyboardEventType eventType = event.getEventType();

			if (eventType.equals(lastKeyboardEventType) && event.equals(lastKeyboardEvent)) {
				return;
			}

			lastKeyboardEventType = eventType;
			lastKeyboardEvent = event;

			Map<String, Object> parameters = new HashMap<>();

			parameters.put("EventType", eventType);
			parameters.put("Path", event.getViewName());
			parameters.put("KeyCode", event.getKeyCode().getKeyCode());

			int charCode = event.getCharacterCode();

			// 65535 is KeyEvent.CHAR_UNDEFINED, which AWT reports for keys with no character, so
			// CharacterCode is omitted for those keys.
			if (charCode != 65535) {
				parameters.put("CharacterCode", charCode);
			}

			parameters.put("Modifiers", Modifiers.intFromEnumSet(event.getModifiers()));

			framework.getWebClient().queueCommand("InputEvent", parameters);
		}

		if (viewConnected) {
			UiDispatcherUtil.invoke(keyboardEventQueued, this, event);
		}
	}

	protected void queueMouseEvent(CalriNorMouseEventArgs event) {
		boolean viewConnected = isViewConnected();

		if (viewConnected && inputTransmissionEnabled) {
			if (mouseEventFiring.size() > 0) {
				MouseFilterEventArgs eventArgs = new MouseFilterEventArgs(event, false);

				mouseEventFiring.invoke(this, eventArgs);

				if (eventArgs.isCancelled()) {
					return;
				}

				event = eventArgs.getEvent();
			}

			final MouseEventType eventType = event.getEventType();

			// Wheel events skip deduplication because consecutive identical ticks are separate
			// scroll steps.
			if (eventType != MouseEventType.MouseWheel && eventType.equals(lastMouseEventType)
					&& event.equals(lastMouseEvent)) {
				return;
			}

			lastMouseEventType = eventType;
			lastMouseEvent = event;

			Map<String, Object> parameters = new HashMap<>();

			parameters.put("EventType", eventType.toString());
			parameters.put("Path", event.getViewName());
			parameters.put("X", event.getX());
			parameters.put("Y", event.getY());
			parameters.put("Buttons", MouseButtons.intFromEnumSet(event.getButtons()));
			parameters.put("Modifiers", Modifiers.intFromEnumSet(event.getModifiers()));

			if (eventType == MouseEventType.MouseWheel) {
				// The rotation is negated, so a positive AWT rotation (toward the user) is sent as
				// a negative delta.
				parameters.put("Delta", -event.getDelta());
			} else if (eventType == MouseEventType.MouseDown || eventType == MouseEventType.MouseUp
					|| eventType == MouseEventType.MouseDoubleClick) {
				// Only press, release and double-click carry the button that changed.
				parameters.put("Changed", event.getChangedButton().toInt());
			}

			framework.getWebClient().queueCommand("InputEvent", parameters);
		}

		if (viewConnected) {
			UiDispatcherUtil.invoke(mouseEventQueued, this, event);
		}
	}

	// Maps AWT buttons 1, 2 and 3 to Left, Middle and Right; any other value, including NOBUTTON
	// on move and wheel events, becomes None.
	private MouseButtons translateChangedMouseButton(MouseEvent e) {
		int mouseButton = e.getButton();

		return (mouseButton == MouseEvent.BUTTON1) ? MouseButtons.Left
				: (mouseButton == MouseEvent.BUTTON2) ? MouseButtons.Middle
						: (mouseButton == MouseEvent.BUTTON3) ? MouseButtons.Right
								: MouseButtons.None;
	}

	// Reads the extended modifier masks, which report the buttons held at the time of the event.
	// None is added to an empty list because EnumSet.copyOf throws on an empty plain collection.
	private EnumSet<MouseButtons> translateMouseButtons(MouseEvent e) {
		ArrayList<MouseButtons> buttons = new ArrayList<>();

		int modifiersEx = e.getModifiersEx();

		if ((modifiersEx & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
			buttons.add(MouseButtons.Left);
		}

		if ((modifiersEx & InputEvent.BUTTON2_DOWN_MASK) == InputEvent.BUTTON2_DOWN_MASK) {
			buttons.add(MouseButtons.Middle);
		}

		if ((modifiersEx & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK) {
			buttons.add(MouseButtons.Right);
		}

		if (buttons.isEmpty()) {
			buttons.add(MouseButtons.None);
		}

		return EnumSet.copyOf(buttons);
	}

	// Same pattern for Shift, Control and Alt; other modifiers such as Meta are not reported.
	private EnumSet<Modifiers> translateModifiers(InputEvent e) {
		ArrayList<Modifiers> modifiers = new ArrayList<>();

		int modifiersEx = e.getModifiersEx();

		if ((modifiersEx & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
			modifiers.add(Modifiers.Shift);
		}

		if ((modifiersEx & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
			modifiers.add(Modifiers.Control);
		}

		if ((modifiersEx & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
			modifiers.add(Modifiers.Alternate);
		}

		if (modifiers.isEmpty()) {
			modifiers.add(Modifiers.None);
		}

		return EnumSet.copyOf(modifiers);
	}

	private void queueResize(int width, int height) {
		Map<String, Object> parameters = new HashMap<>();

		parameters.put("Path", viewName);
		parameters.put("Width", width);
		parameters.put("Height", height);

		framework.getWebClient().queueCommand("ResizeView", parameters);
	}

	// Sends RefreshView with the same Path, Width and Height parameters that a resize uses,
	// measured at call time.
	private void queueRefresh() {
		Dimension size = getSizeMinusInsets();
		Map<String, Object> parameters = new HashMap<>();

		parameters.put("Path", viewName);
		parameters.put("Width", (int) size.getWidth());
		parameters.put("Height", (int) size.getHeight());

		framework.getWebClient().queueCommand("RefreshView", parameters);
	}

	// Payload layout, with every integer little-endian and rejected if negative: imageWidth,
	// imageHeight, scaleToWidth, scaleToHeight, tileCount, headerLength, then headerLength bytes
	// of shared header. Each tile follows as x, y, tile width, tile height and size, then size
	// data bytes, and is decoded from the header plus its own bytes. Returns false after clearing
	// tiles when a target dimension is zero. Parse errors propagate, while a tile that fails to
	// decode is logged and skipped.
	private boolean decodeTiles(byte[] bytes) {
		Profiler profiler = framework.getProfiler();

		try {
			profiler.begin("MultipartHandlerCallback");
			profiler.record("TileBytes", bytes.length);

			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			int offset = 0;
			int imageWidth, imageHeight, scaleToWidth, scaleToHeight, tileCount, headerLength;
			byte[] header;

			// Each profiler section is ended on the failure path before rethrowing and on the
			// success path after the try, so begin and end stay paired either way.
			try {
				profiler.begin("ReadHeader");
				imageWidth = getInt32(byteBuffer, offset);
				offset += 4;
				imageHeight = getInt32(byteBuffer, offset);
				offset += 4;
				scaleToWidth = getInt32(byteBuffer, offset);
				offset += 4;
				scaleToHeight = getInt32(byteBuffer, offset);
				offset += 4;
				tileCount = getInt32(byteBuffer, offset);
				offset += 4;
				headerLength = getInt32(byteBuffer, offset);
				offset += 4;
				checkRemaining(bytes, offset, headerLength);
				header = new byte[headerLength];

				System.arraycopy(bytes, offset, header, 0, headerLength);
			} catch (Throwable e) {
				profiler.end("ReadHeader");
				throw e;
			}

			offset += headerLength;

			profiler.end("ReadHeader");

			if (scaleToWidth == 0 || scaleToHeight == 0) {
				clearTiles();

				return false;
			}

			// A new source size invalidates every existing tile position, so the map is emptied
			// before the new tiles are merged.
			if (cachedWidth != imageWidth || cachedHeight != imageHeight) {
				clearTiles();

				cachedWidth = imageWidth;
				cachedHeight = imageHeight;
			}

			// Example: a 1024x768 image shown at 512x384 gives a scale of 0.5 on both axes.
			double scaleX = ((double) scaleToWidth / (double) imageWidth);
			double scaleY = ((double) scaleToHeight / (double) imageHeight);
			updateTransform(scaleX, scaleY, scaleToWidth, scaleToHeight);

			// Each tile record carries at least five 32-bit fields
			ArrayList<Tile> tileList = new ArrayList<>(Math.min(tileCount, (bytes.length - offset) / 20));

			// The list's capacity is capped by the remaining bytes divided by 20, the size of the
			// five per-tile integers, so a tileCount of 1000 with 200 bytes left reserves only 10
			// slots.
			for (int i = 0; i < tileCount; ++i) {
				int x, y, size;
				byte[] jpegBytes;

				try {
					profiler.begin("ReadTile");

					x = getInt32(byteBuffer, offset);
					offset += 4;
					y = getInt32(byteBuffer, offset);
					offset += 4;
					getInt32(byteBuffer, offset); // tileWidth
					offset += 4;
					getInt32(byteBuffer, offset); // tileHeight
					offset += 4;
					size = getInt32(byteBuffer, offset);
					offset += 4;
					// Rejects a declared size that runs past the buffer before anything is
					// allocated or copied.
					checkRemaining(bytes, offset, size);
					jpegBytes = new byte[headerLength + size];

					System.arraycopy(header, 0, jpegBytes, 0, headerLength);
					System.arraycopy(bytes, offset, jpegBytes, headerLength, size);
				} catch (Throwable e) {
					profiler.end("ReadTile");
					throw e;
				}

				offset += size;

				profiler.end("ReadTile");

				try {
					profiler.begin("JpegDecode");

					try {
						Point point = new Point(x, y);

						Tile tile = new Tile();

						tile.point = point;
						tile.image = TileDecoder.decodeAvi1(jpegBytes);

						tileList.add(tile);
					} catch (Exception e) {
						log.error("An exception occurred while decoding a tile: ", e);
					}
				} finally {
					profiler.end("JpegDecode");
				}
			}

			// Tiles are merged under one lock after the loop, so a paint sees either none or all
			// of this frame's tiles. A frame with no decodable tiles leaves the map unchanged.
			if (!tileList.isEmpty()) {
				synchronized (tiles) {
					for (Tile tile : tileList) {
						tiles.put(tile.point, tile); // replace existing tiles
					}
				}
			}
		} finally {
			profiler.end("MultipartHandlerCallback");
		}

		// True is returned even when no tile decoded, so a repaint is still scheduled.
		return true;
	}

	// Decodes a whole JPEG as one tile at (0,0) and fits it to the content area, keeping its
	// aspect ratio. Example: an 800x600 area and a 1600x900 image give sx 0.5 and sy 0.667, so
	// scale is 0.5, the target is 800x450, and the image is centered 75 pixels down. Returns false
	// only when the target size floors to zero; a decode error is logged and still returns true.
	private boolean decodeJpeg(byte[] bytes) {
		Profiler profiler = framework.getProfiler();

		try {
			profiler.begin("MultipartHandlerCallback");
			profiler.record("JpegBytes", bytes.length);
			profiler.begin("JpegDecode");

			try {
				BufferedImage image = TileDecoder.decode(bytes);
				int imageWidth = image.getWidth(), imageHeight = image.getHeight();

				cachedWidth = imageWidth;
				cachedHeight = imageHeight;

				Dimension size = getSizeMinusInsets();
				double sx = (double) size.width / (double) imageWidth;
				double sy = (double) size.height / (double) imageHeight;
				double scale = Math.min(sx, sy);
				int scaleToWidth = (int) Math.floor((double) imageWidth * scale);
				int scaleToHeight = (int) Math.floor((double) imageHeight * scale);

				if (scaleToWidth == 0 || scaleToHeight == 0) {
					return false;
				}

				updateTransform(scale, scale, scaleToWidth, scaleToHeight);

				Point point = new Point(0, 0);

				Tile tile = new Tile();

				tile.point = point;
				tile.image = image;

				synchronized (tiles) {
					// replace existing tiles
					tiles.put(point, tile);
				}
			} catch (Exception e) {
				log.error("An exception occurred decoding a JPEG: ", e);
			} finally {
				profiler.end("JpegDecode");
			}
		} finally {
			profiler.end("MultipartHandlerCallback");
		}

		return true;
	}

	// Reads an absolute int at the offset using the buffer's little-endian order. Negative values
	// are rejected because every field is a size, count or coordinate. An offset past the end
	// makes ByteBuffer throw IndexOutOfBoundsException.
	private int getInt32(ByteBuffer byteBuffer, int offset) {
		int intValue = byteBuffer.getInt(offset);

		if (intValue < 0) {
			throw new RuntimeException("Integer overflow occurred decoding multipart data");
		}

		return intValue;
	}

	// Compares length against the bytes remaining instead of computing offset + length, a sum that
	// could overflow int.
	private void checkRemaining(byte[] bytes, int offset, int length) {
		if (offset > bytes.length || length > bytes.length - offset) {
			throw new RuntimeException("Declared length exceeds the multipart data");
		}
	}

	// Centers the scaled image in the content area and shifts it by the left and top insets.
	// Example: an 800x600 area with no insets and a 640x600 target gives translate (80,0). A new
	// transform is published only when a component differs, with each component compared via
	// Double.compare.
	private void updateTransform(double scaleX, double scaleY, int scaleToWidth, int scaleToHeight) {
		Dimension size = getSizeMinusInsets();
		Insets insets = getInsets();
		double xTranslate = (size.width - scaleToWidth) / 2.00 + insets.left;
		double yTranslate = (size.height - scaleToHeight) / 2.00 + insets.top;
		AffineTransform transform = transformRef.get();

		if (Double.compare(xTranslate, transform.getTranslateX()) != 0
				|| Double.compare(yTranslate, transform.getTranslateY()) != 0
				|| Double.compare(scaleX, transform.getScaleX()) != 0
				|| Double.compare(scaleY, transform.getScaleY()) != 0) {
			transform = AffineTransform.getTranslateInstance(xTranslate, yTranslate);

			transform.scale(scaleX, scaleY);

			transformRef.set(transform);
		}
	}

	// Tiles are drawn under the panel transform, which is then restored so the markup is drawn in
	// panel coordinates. Antialiasing is switched on only for the markup, and the previous hint is
	// put back afterwards.
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2D = (Graphics2D) g;
		AffineTransform saveTransform = g2D.getTransform();

		g2D.transform(transformRef.get());

		synchronized (tiles) {
			for (Tile tile : tiles.values()) {
				g2D.drawImage(tile.image, tile.point.x, tile.point.y, null);
			}
		}

		g2D.setTransform(saveTransform);

		Object hint = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		if (hint != RenderingHints.VALUE_ANTIALIAS_ON) {
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}

		// Markup is drawn only once the collaboration manager reports it is initialized.
		if (framework.getCollaborationManager().isInitialized()) {
			collaborationLayer.drawMarkup(new GraphicsAdapterImpl(this, g2D));
		}

		if (hint != RenderingHints.VALUE_ANTIALIAS_ON) {
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
		}
	}

	// Number of tiles currently held, read under the map lock.
	int tileCount() {
		synchronized (tiles) {
			return tiles.size();
		}
	}

	private void clearTiles() {
		synchronized (tiles) {
			tiles.clear();
		}
	}

	// A decoded image and its top-left point in source-image pixels; the point is also its key in
	// the tile map.
	private static class Tile {
		BufferedImage image;
		Point point;
	}

	private class BorderChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			resize();
		}
	}

	private class MultipartCallback implements MultipartHandlerCallback {

		@Override
		public void invoke(String mimeType, byte[] bytes, Map<String, String> parameters) {
			// If the mimeType has changed we need to wipe the existing tiles
			if (!StringUtil.equal(lastMimeType, mimeType)) {
				lastMimeType = mimeType;

				clearTiles();
			}

			boolean updated;

			// Unknown types are logged and trigger no repaint, but the tiles have already been
			// cleared if this type differs from the last one.
			if ("image/x-tile".equals(mimeType)) {
				updated = decodeTiles(bytes);
			} else if ("image/jpeg".equals(mimeType)) {
				updated = decodeJpeg(bytes);
			} else {
				log.error("Unknown mime type {} ", mimeType);

				updated = false;
			}

			if (updated) {
				// Both the repaint and the notification are posted to the UI thread.
				// paintImmediately paints synchronously there, so viewUpdated handlers run after
				// the new frame is on screen.
				UiDispatcherUtil.beginInvoke(new Action() {
					@Override
					public void invoke() {
						paintImmediately(0, 0, getWidth(), getHeight());
						viewUpdated.invoke(this, EmptyArgs.getInstance());
					}
				});
			}
		}
	}

	private class ComponentChangeListener implements ComponentListener {
		@Override
		public void componentHidden(ComponentEvent e) {
		}

		@Override
		public void componentMoved(ComponentEvent e) {
		}

		/**
		 * Resends the content size on every resize, the same way resize() does.
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			Dimension size = getSizeMinusInsets();

			queueResize((int) size.getWidth(), (int) size.getHeight());
		}

		@Override
		public void componentShown(ComponentEvent e) {
		}
	}

	private class FocusHandler implements FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			// Whenever focus arrives, by any route, this view becomes the toolset's active view.
			setToolsetActiveView();
		}

		@Override
		public void focusLost(FocusEvent e) {
		}
	}

	private class KeyboardHandler implements KeyListener {
		@Override
		public void keyPressed(KeyEvent e) {
			queueKeyEvent(getTranslatedKeyboardEvent(e, KeyboardEventType.KeyDown));
		}

		@Override
		public void keyReleased(KeyEvent e) {
			queueKeyEvent(getTranslatedKeyboardEvent(e, KeyboardEventType.KeyUp));
		}

		/**
		 * Characters come from getKeyChar on key press and release, so typed events are not used.
		 */
		@Override
		public void keyTyped(KeyEvent e) {
		}

		private CalriNorKeyboardEventArgs getTranslatedKeyboardEvent(KeyEvent e,
				KeyboardEventType type) {
			KeyCode keyCode = KeyCode.keyCodeFromInt(e.getKeyCode());
			int charCode = e.getKeyChar();
			EnumSet<Modifiers> modifiers = translateModifiers(e);

			return new CalriNorKeyboardEventArgs(viewName, type, keyCode, charCode, modifiers);
		}
	}

	private class MouseHandler
			implements MouseListener, MouseMotionListener, MouseWheelListener {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Fires on every even click count, so a triple click adds nothing and a fourth click
			// sends a second double-click.
			if (e.getClickCount() % 2 == 0) {
				queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseDoubleClick));
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// With focusFollowsMouse on, hovering alone moves keyboard focus here, and the toolset
			// follows it.
			if (focusFollowsMouse) {
				requestFocus();
			}

			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseEnter));
		}

		@Override
		public void mouseExited(MouseEvent e) {
			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseLeave));
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// A press always takes focus, regardless of focusFollowsMouse.
			requestFocus();

			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseDown));
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseUp));

			e.consume();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// Drags are sent as plain moves; the held-button set tells them apart.
			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseMove));
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseMove));
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			queueMouseEvent(getTranslatedMouseEvent(e, MouseEventType.MouseWheel));
		}

		/**
		 * Applies the same clamped inverse mapping as viewToImage to the AWT point, then attaches
		 * the buttons and modifiers. The wheel delta is the whole-notch rotation for wheel events
		 * and 0 for every other event.
		 */
		private CalriNorMouseEventArgs getTranslatedMouseEvent(MouseEvent e, MouseEventType type) {
			// Translate the mouse position to the base image coordinate system
			AffineTransform transform = transformRef.get();
			Point mousePos = e.getPoint();
			double xScaleTransform = transform.getScaleX();
			double yScaleTransform = transform.getScaleY();
			double xScale = (xScaleTransform >= 1.0d) ? xScaleTransform : 1.0d;
			double yScale = (yScaleTransform >= 1.0d) ? yScaleTransform : 1.0d;
			double x = (mousePos.x - transform.getTranslateX()) / xScale;
			double y = (mousePos.y - transform.getTranslateY()) / yScale;
			double wheelDelta = (double) ((type == MouseEventType.MouseWheel)
					? ((MouseWheelEvent) e).getWheelRotation()
					: 0d);
			MouseButtons changedButton = translateChangedMouseButton(e);
			EnumSet<MouseButtons> buttons = translateMouseButtons(e);
			EnumSet<Modifiers> modifiers = translateModifiers(e);

			return new CalriNorMouseEventArgs(viewName, type, x, y, wheelDelta, changedButton,
					buttons, modifiers);
		}
	}

	// Follows the web client's connection state: it connects the view when the client connects and
	// disconnects it otherwise. It is registered only while a view name is set.
	private class OnClientIsConnectedChanged implements EventHandler<EmptyArgs> {
		@Override
		public void invoke(Object source, EmptyArgs args) {
			if (framework.getWebClient().isConnected()) {
				connectView();
			} else {
				disconnectView();
			}
		}
	}

}
