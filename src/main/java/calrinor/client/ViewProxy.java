package calrinor.client;

import java.util.Map;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

/**
 * A client-side view that shows server-rendered images and maps points between view, image and
 * normalized coordinates.
 */
public interface ViewProxy {

	/**
	 * Denormalizes a normalized image point (values 0.0-1.0) into a point in the image's pixel space.
	 */
	CalriNorPoint denormalizeImagePoint(CalriNorPoint normalizedImagePoint);

	/**
	 * Gets the framework for this view.
	 */
	Framework getFramework();

	/**
	 * Gets the height of the image.
	 */
	int getHeight();

	/**
	 * Gets the viewname for this view.
	 * @return The viewname for this view.
	 */
	String getViewName();

	/**
	 * Gets the width of the image.
	 */
	int getWidth();

	/**
	 * Takes a coordinate on the image and converts it to a coordinate on the view.
	 */
	CalriNorPoint imageToView(CalriNorPoint imagePoint);

	/**
	 * Gets a value indicating whether the view is connected to the server.
	 * @return True if the view has a connected frame request id, false otherwise.
	 */
	boolean isViewConnected();

	/**
	 * Loads the image from the given uri and sets the parameters appropriately.
	 * @param imageUri The uri to the RestService Uri.
	 * @param imageData The image data as a byte[].
	 * @param frameHeaders The headers for the frame.
	 * @throws Exception 
	 */
	void loadBytes(String imageUri, byte[] imageData, Map<String, String> frameHeaders) throws Exception;

	/**
	 * Normalizes a point in the image's pixel space into a normalized point (values 0.0-1.0).
	 */
	CalriNorPoint normalizeImagePoint(CalriNorPoint imagePoint);

	/**
	 * Repaints the image within the view.
	 */
	void repaint();

	/**
	 * Sets the viewname for this view.
	 * @param value The value for the viewname.
	 */
	void setViewName(String value);

	/**
	 * Takes a coordinate on the view and converts it to a coordinate on the image.
	 */
	CalriNorPoint viewToImage(CalriNorPoint viewPoint);

	/**
	 * Raised after the name set through setViewName changes.
	 */
	public void addViewNameChangedHandler(EventHandler<EmptyArgs> handler);

	public void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler);

	/**
	 * Raised when a mouse event is queued for the server.
	 */
	public void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler);

	public void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler);

	/**
	 * Raised when a keyboard event is queued for the server.
	 */
	public void addKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler);

	public void removeKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler);

	/**
	 * Registers a callback for changes in view connection.
	 * @param handler The lambda to invoke when the view connection changes.
	 */
	public void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler);

	/**
	 * Unregisters a callback for changes in view connection.
	 * @param handler The lambda to no longer be invoked when the view connection changes.
	 */
	public void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler);
}
