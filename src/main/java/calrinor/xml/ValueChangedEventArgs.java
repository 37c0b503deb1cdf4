package calrinor.xml;

import calrinor.event.EventArgs;

/**
 * <code>EventArgs</code> passed to the <code>EventHandlers</code> registered
 * for state changes, when changes are performed on the state.
 * 
 *
 */
public class ValueChangedEventArgs implements EventArgs
{
	/**
	 * Immutable so the same args object can be handed to handlers run later on the UI dispatcher.
	 */
	private final String path;
	private final String newValue;
	private final XmlChangeType changeType;
	
	/**
	 * Constructs the <code>ValueChangedEventArgs</code> passing in path, the
	 * new value and the type of change.
	 * 
	 * @param path
	 *            The <code>Path</code> that changed within state.
	 * @param newValue
	 *            The new value at the associated path.
	 * @param changeType
	 *            The type of change that occurred.
	 */
	public ValueChangedEventArgs(String path, String newValue, XmlChangeType changeType)
	{
		this.path = path;
		this.newValue = newValue;
		this.changeType = changeType;
	}

	/**
	 * The type of change that occurred to cause the event to fire.
	 */
	public XmlChangeType getXmlChangeType()
	{
		return this.changeType;
	}

	/**
	 * The new value from the modified path in the state.
	 */
	public String getNewValue()
	{
		return this.newValue;
	}

	/**
	 * The path in the state that changed.
	 */
	public String getPath()
	{
		return this.path;
	}

	/**
	 * True if the change was a value modification to a property.
	 */
	public boolean isModification()
	{
		// The three predicates are exclusive; a None change type makes all of them false.
		return this.changeType == XmlChangeType.ValueModification;
	}

	/**
	 * True if the change was a deletion.
	 */
	public boolean isDeletion()
	{
		return this.changeType == XmlChangeType.Deletion;
	}

	/**
	 * True if the change was the addition of an element.
	 */
	public boolean isInsertion()
	{
		return this.changeType == XmlChangeType.Insertion;
	}
	
}
