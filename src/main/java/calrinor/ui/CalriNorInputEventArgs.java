package calrinor.ui;

import java.util.EnumSet;
import java.util.UUID;

import calrinor.event.EventArgs;
import calrinor.util.UUIDUtil;

/**
 * Arguments held by all CalriNorInput events.
 *
 */
public class CalriNorInputEventArgs  implements EventArgs
{
	/**
	 * handled and modifiers can change after construction, so the hash of a stored instance can
	 * change too.
	 */
	private boolean		handled;
	private final UUID		sessionId;
	private final String	viewName;
	private EnumSet<Modifiers>		modifiers;
	
	
	/**
	 * Leaves modifiers null. equals and hashCode call methods on modifiers, viewName and sessionId
	 * without null checks, so they throw if any of these is null.
	 */
	protected CalriNorInputEventArgs(UUID sessionId, String viewName)
	{
		this.sessionId=sessionId;
		this.viewName=viewName;
	}
	
	protected CalriNorInputEventArgs(UUID sessionId, String viewName, EnumSet<Modifiers> modifiers)
	{
		this.sessionId=sessionId;
		this.viewName=viewName;
		this.modifiers=modifiers;
	}
	
	/**
	 * Used for events created on the client; the session id is UUIDUtil.EmptyUUID.
	 */
	protected CalriNorInputEventArgs(String viewName, EnumSet<Modifiers> modifiers)
	{
		this(UUIDUtil.EmptyUUID,viewName,modifiers);
	}
	
	/**
	 * The UUID of the originating session.  This will not be populated for
	 * events raised on the client.
	 * @return an empty UUID if instance was created on the client.
	 */
	public UUID getSessionId()
	{
		return sessionId;
	}

	/**
	 * The name of the view that the input event was captured from.
	 * @return
	 * 		the view name.
	 */
	public String getViewName()
	{
		return viewName;
	}
	
	/**
	 * Gets a value indicating whether the input was handled or not.
	 * @return
	 * 		true if the input was handled, otherwise false.
	 */	
	public boolean wasHandled()
	{
		return handled;
	}

	/**
	 * Sets a value indicating whether the input was handled or not.
	 * @param handled
	 * 		true if the input was handled, otherwise false.
	 */
	public void setHandled(boolean handled)
	{
		this.handled=handled;
	}
	
	/**
	 * The Modifiers (ie. Control, Option (Alt), Windows Key, Command (OS X))
	 */
	public EnumSet<Modifiers> getModifiers()
	{
		return modifiers;
	}
	
	/**
	 * Sets the Modifiers (ie. Control, Option (Alt), Windows Key, Command (OS X))
	 */
	public void setModifiers(EnumSet<Modifiers> modifiers)
	{
		this.modifiers=modifiers;
	}
	
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CalriNorInputEventArgs)
        {
        	CalriNorInputEventArgs ie=(CalriNorInputEventArgs)obj;
            // The handled flag is part of equality, so the same input compares unequal once a
            // handler marks it handled.
            return this.handled==ie.handled 
                   && this.viewName.equals(ie.viewName)
                   && this.sessionId.equals(ie.sessionId)
                   && this.modifiers.equals(ie.modifiers);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Folds the fields in with 37 as the multiplier, in the same order as equals.
        int h=37*(37*(37*(Boolean.valueOf(handled).hashCode())+viewName.hashCode())+sessionId.hashCode())+modifiers.hashCode();
        return h;
    }
}
