package calrinor.ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Representation of the three / five main buttons on a 
 * mouse device.
 *
 */
public enum MouseButtons
{
	/**
	 * No mouse button depressed
	 */
    None(0x0),
    
    /**
     * Left button depressed
     */
    Left(0x01),
    
    /**
     * Right button depressed
     */
    Right(0x02),
    
    /**
     * Middle button depressed
     */
    Middle(0x04),
    
    /**
     * Button 1 depressed
     */
    XButton1(0x08),
    
    /**
     * Button 2 depressed
     */
    XButton2(0x10);
    
    /**
     * A single bit per button, except None, which is 0.
     */
    final int buttonType;
    
    MouseButtons(int button)
    {
    	buttonType = button;
    }
    
    /**
     * Converts an integer to a set of buttons.
     * @param flags the integer flags to convert the buttons from.
     * @return the set of buttons from the integer.
     */
    public static EnumSet<MouseButtons> enumSetFromInt(int flags)
    {
    	// Unknown bits are dropped. For example, 0x03 gives {Left, Right} and 0 gives {None}.
    	List<MouseButtons> allFlags = new ArrayList<MouseButtons>();
        
        for (MouseButtons button : values())
		{
			if ((button.buttonType & flags) != 0)
			{
				allFlags.add(button);
			}
		}
        
        // If there aren't any, just use None
        if (allFlags.isEmpty())
		{
			allFlags.add(None);
		}
        
        // The list always has at least one entry here, which copyOf requires.
        return EnumSet.copyOf(allFlags);    
    }
    
    /**
     * Converts a button integer to Button.
     * @param intButton the integer to convert to a button.
     * @return the button from the integer.
     */
    public static MouseButtons fromInt(int intButton)
    {
        // Needs an exact match, so a value with several bits set, such as 0x03, gives None rather
        // than either button.
        for (MouseButtons button : values())
        {
            if (button.buttonType == intButton)
            {
                return button;
            }
        }

        return MouseButtons.None;
    }

    /**
     * Converts Buttons to an integer.
     * @param buttons the buttons to convert to an integer.
     * @return the integer from the buttons.
     */
    public static int intFromEnumSet(EnumSet<MouseButtons> buttons)
    {
        // The empty set gives 0, the same as {None}. For example, {Left, Middle} gives 0x05.
        if (buttons.isEmpty())
        {
        	return MouseButtons.None.buttonType;
        }
        else
        {
            int flag = 0;

            for (MouseButtons modifier : buttons)
            {
                flag |= modifier.buttonType;
            }
            
            return flag;
        }
    }
    
    /**
     * Converts the buttons to an integer.
     * @return the integer representing these buttons.
     */
    public int toInt()
    {
    	return buttonType;
    }
}
