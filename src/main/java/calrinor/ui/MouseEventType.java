package calrinor.ui;

/**
 * The type of mouse event.
 *
 */
public enum MouseEventType
{
	/**
	 * Mouse event indicating the mouse has entered the view.
	 */
	MouseEnter,
	/**
	 * Mouse event indicating the mouse has left the view.
	 */
	MouseLeave,
	/**
	 * Mouse event indicating the mouse button has been released.
	 */
	MouseUp,
	/**
	 * Mouse event indicating the mouse button has been pressed.
	 */
	MouseDown,
	/**
	 * Mouse event indicating the mouse has moved on the canvas.
	 */
	MouseMove,
	/**
	 * Mouse event indicating the mouse wheel has been turned.
	 */
	MouseWheel,
	/**
	 * Mouse event indicating the mouse button has been double clicked.
	 */
	MouseDoubleClick
}
