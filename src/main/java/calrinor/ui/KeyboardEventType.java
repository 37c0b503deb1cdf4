package calrinor.ui;

/**
 * A keyboard event type.
 */
public enum KeyboardEventType
{ 
	/**
	 * Key up
	 */
	KeyUp,
	
	/**
	 * Key down
	 */
	KeyDown
}
