package calrinor.ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The keyboard modifiers.
 */
public enum Modifiers
{
	/**
	 * No modifier.
	 */
	None(0),
	
	/**
	 * The SHIFT key.
	 */
	Shift(0x01),
	
	/**
	 * The CTRL key.
	 */
	Control(0x02),
	
	/**
	 * The ALT key.
	 */
	Alternate(0x04),
	
	/**
	 * Emulates Apple's CMD key for use in JavaScript conversions.
	 */
	Apple(0x08),
	
	/**
	 * Emulates Windows Key in cases where it is pressed and detectable. Support for this key varies across browsers, and in many cases it in not detectable due to the fact the key is intercepted by the OS.
	 */
	Windows(0x10);
	
	/**
	 * A single bit per modifier, so a set of modifiers can be packed into one int with OR.
	 */
	final int flag;

	Modifiers(int modifier)
	{
		flag = modifier;
	}
	
	/**
	 * Converts Keyboard Modifiers into an int.
	 */
	public int toInt()
	{
		return flag;
	}
	
	/**
	 * Converts an integer to a set of modifiers.
	 * @param flags the integer flags to convert the modifiers from.
	 * @return the set of modifiers from the integer.
	 */
	public static EnumSet<Modifiers> enumSetFromInt(int flags)
	{
		// Bits that match no modifier are ignored. For example, 0x05 gives {Shift, Alternate} and
		// 0x40 gives {None}.
		List<Modifiers> allFlags = new ArrayList<Modifiers>();
		
		for (Modifiers modifier : values())
		{
			// None has a flag of 0, so this test never adds it; it is added only by the empty
			// check below.
			if ((modifier.flag & flags) != 0)
			{
				allFlags.add(modifier);
			}
		}

		// If there aren't any, just use None
		if (allFlags.isEmpty())
		{
			allFlags.add(None);
		}
		
		// copyOf needs a non-empty collection, and the fallback to None ensures there is one.
		return EnumSet.copyOf(allFlags);
	}

	/**
	 * Converts Modifiers to an integer.
	 * @param flags the flags to convert to an integer.
	 * @return the integer from the flags.
	 */
	public static int intFromEnumSet(EnumSet<Modifiers> flags)
	{
		// Both the empty set and {None} give 0, so this round trips with enumSetFromInt.
		if (flags.isEmpty())
		{
			return Modifiers.None.flag;
		}
		else
		{
			int flag = 0;

			for (Modifiers modifier : flags)
			{
				flag |= modifier.flag;
			}
			
			return flag;
		}
	}
}
