package calrinor.ui;

import java.util.EnumSet;

/**
 * Represents the arguments held by a mouse event.
 *
 */
public class CalriNorMouseEventArgs extends CalriNorInputEventArgs
{
    /**
     * This field is not final, unlike the others, because setEventType lets one object be reused
     * for several event types.
     */
    private MouseEventType eventType;
    /**
     * The position in image pixels.
     */
    private final double x;
    private final double y;
    /**
     * The wheel delta; 0 for events other than MouseWheel.
     */
    private final double delta;
    /**
     * The button that went down or up; None for moves.
     */
    private final MouseButtons changedButton;
    /**
     * The buttons held during the event; {None} when no button is held.
     */
    private final EnumSet<MouseButtons> buttons;

    /**
     * Instantiates an instance of CalriNorMouseEventArgs for an event raised on the client.
     * @param viewName is the name of the View the event relates to
     * @param eventType is the type of mouse event
     * @param x is the X-coordinate in image pixels
     * @param y is the Y-coordinate in image pixels
     * @param delta is the mouse wheel delta
     * @param changedButton is the button pressed / released
     * @param buttons is the set of buttons held
     * @param modifiers is the set of keyboard modifiers relating to the Event
     */
    public CalriNorMouseEventArgs(String viewName, MouseEventType eventType, double x, double y, double delta, MouseButtons changedButton, EnumSet<MouseButtons> buttons, EnumSet<Modifiers> modifiers) {
        // The session id becomes UUIDUtil.EmptyUUID through the superclass, which marks the event
        // as raised on the client.
        super(viewName, modifiers);
        this.eventType = eventType;
        this.x = x;
        this.y = y;
        this.delta = delta;
        this.changedButton = changedButton;
        // The set is kept by reference. Later changes the caller makes to it show up here, in
        // equals and in hashCode.
        this.buttons = buttons;
    }

    /**
     * Gets the type of mouse event.
     * @return the mouse event type.
     */
    public MouseEventType getEventType()
    {
        return eventType;
    }

    /**
     * Sets the type of mouse event, so that one args object can be queued as, for example, Enter
     * and then Down.
     */
    public void setEventType(MouseEventType eventType)
    {
        // eventType takes no part in equals or hashCode, so changing it does not disturb an object
        // already stored in a hash set.
        this.eventType = eventType;
    }

    /**
     * Gets the X-coordinate in image pixels.
     */
    public double getX()
    {
        return x;
    }

    /**
     * Gets the Y-coordinate in image pixels.
     */
    public double getY()
    {
        return y;
    }

    /**
     * Gets the mouse wheel delta.
     */
    public double getDelta()
    {
        return delta;
    }

    /**
     * Gets the button pressed / released.
     */
    public MouseButtons getChangedButton()
    {
        return changedButton;
    }

    /**
     * Gets the set of buttons held.
     */
    public EnumSet<MouseButtons> getButtons()
    {
        // This returns the stored set itself. A caller that changes it changes this args object
        // and its hash.
        return buttons;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof lets an instance of a subclass equal one of this class when the compared
        // fields match.
        if (obj instanceof CalriNorMouseEventArgs)
        {
            CalriNorMouseEventArgs me=(CalriNorMouseEventArgs)obj;
            // As with the keyboard args, eventType is not compared. changedButton and buttons must
            // not be null.
            return super.equals(me) && this.x==me.x && this.y==me.y && this.delta==me.delta
                   && this.changedButton.equals(me.changedButton) && this.buttons.equals(me.buttons);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Builds on the superclass hash the same way; eventType is left out to stay consistent
        // with equals.
        int h=super.hashCode();
        // Doubles go through Double.hashCode, which folds their 64 bits into an int.
        h=37*h+Double.valueOf(x).hashCode();
        h=37*h+Double.valueOf(y).hashCode();
        h=37*h+Double.valueOf(delta).hashCode();
        // As in equals, a null changedButton or buttons throws NullPointerException.
        h=37*h+changedButton.hashCode();
        h=37*h+buttons.hashCode();
        return h;
    }
}
