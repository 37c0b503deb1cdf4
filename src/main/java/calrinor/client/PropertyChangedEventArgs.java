package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Event data that names the property whose value changed, for example "Path" or "Value".
 */
public class PropertyChangedEventArgs implements EventArgs
{
	private final String propertyName;

	/**
	 * The name is stored as given; null is not rejected.
	 */
	public PropertyChangedEventArgs(String propertyName)
	{
		this.propertyName = propertyName;
	}
}
