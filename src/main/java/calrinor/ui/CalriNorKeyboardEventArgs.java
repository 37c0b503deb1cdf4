package calrinor.ui;

import java.util.EnumSet;
import java.util.UUID;

import calrinor.util.UUIDUtil;

/**
 * Represents the arguments held by a keyboard event.
 *
 */
public class CalriNorKeyboardEventArgs extends CalriNorInputEventArgs
{
    /**
     * The character code is separate from the key code, so a subclass can carry both the physical
     * key and the character it produced.
     */
    private int characterCode;
    private KeyboardEventType eventType;
    private KeyCode keyCode;

    /**
     * Default constructor
     */
    public CalriNorKeyboardEventArgs() {
        // The view name is null and modifiers are never set, so equals or hashCode on a default
        // instance throws until those values are filled in.
        super(UUIDUtil.EmptyUUID,null);
    }
    
    /**
     * Instantiates an instance of CalriNorKeyboardEventArgs for use by CalriNorInput class.
     * @param sessionId is the Session ID the event relates to
     * @param viewName is the name of the View the event relates to
     * @param eventType is the type of keyboard event  (ie <see cref="KeyDown" /> or <see cref="KeyUp" />
     * @param modifiers is the set of keyboard modifiers relating to the Event
     * @param keyCode is the Key pressed /released
     * @param characterCode is the Character code from the Key pressed / released
     */
	public CalriNorKeyboardEventArgs(UUID sessionId, String viewName, KeyboardEventType eventType, KeyCode keyCode, int characterCode, EnumSet<Modifiers> modifiers) {
        // Takes the session id from the caller.
        super(sessionId,viewName, modifiers);
        initialize(eventType, keyCode, characterCode);
    }
    /**
     * Instantiates an instance of CalriNorKeyboardEventArgs for use by CalriNorInput class.
     * @param viewName is the name of the View the event relates to
     * @param eventType is the type of keyboard event  (ie <see cref="KeyDown" /> or <see cref="KeyUp" />
     * @param modifiers is the set of keyboard modifiers relating to the Event
     * @param keyCode is the Key pressed /released
     * @param characterCode is the Character code from the Key pressed / released
     */
    public CalriNorKeyboardEventArgs(String viewName,  KeyboardEventType eventType, KeyCode keyCode, int characterCode, EnumSet<Modifiers> modifiers) {
        // The session id becomes UUIDUtil.EmptyUUID through the superclass, which marks the event
        // as raised on the client.
        super(viewName, modifiers);
        initialize(eventType, keyCode, characterCode);
    }

    /**
     * Gets a value indicating the type of keyboard event  (ie <see cref="KeyDown" /> or <see cref="KeyUp" />).
     * @return the keyboard event type.
     */
    public KeyboardEventType getEventType()
    {
        return eventType;
    }
    
    /**
     * Sets a value indicating the type of keyboard event  (ie <see cref="KeyDown" /> or <see cref="KeyUp" />).
     */
    public void setEventType(KeyboardEventType eventType)
    {
        this.eventType = eventType;
    }

    /**
     * Gets the value indicating the Key pressed/released.
     * @return the key code.
     */
    public KeyCode getKeyCode()
    {
        return keyCode;
    }

    /**
     * Sets the value indicating the Key pressed/released.
     */
    public void setKeyCode(KeyCode keyCode)
    {
        this.keyCode = keyCode;
    }

    /**
     * Gets the character code from the key pressed/released.
     * @return the character code.
     */
    public int getCharacterCode()
    {
        return characterCode;
    }

    /**
     * Sets the character code from the key pressed/released.
     */
    public void setCharacterCode(int characterCode)
    {
        this.characterCode = characterCode;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CalriNorKeyboardEventArgs)
        {
        	CalriNorKeyboardEventArgs ke=(CalriNorKeyboardEventArgs)obj;
            // eventType is not compared, so a KeyDown and a KeyUp that are otherwise the same
            // count as equal. keyCode must not be null.
            return super.equals(ke) && this.keyCode.equals(ke.keyCode) && this.characterCode==ke.characterCode;
        }

        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Builds on the superclass hash the same way; eventType is left out to stay consistent
        // with equals.
        int h=super.hashCode();
        h=37*h+keyCode.hashCode();
        h=37*h+characterCode;
        return h;
    }
    
    /**
     * Shared by both full constructors so that their field setup stays the same.
     */
    private void initialize(KeyboardEventType eventType, KeyCode keyCode, int characterCode)
    {
        this.eventType = eventType;
        this.keyCode = keyCode;
        this.characterCode = characterCode;        
    }
}
