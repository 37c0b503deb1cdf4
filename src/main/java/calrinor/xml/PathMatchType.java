package calrinor.xml;

/**
 * The type of match that is allowed when searching for a match against the
 * given state query.
 * 
 *
 */
enum PathMatchType
{
	/**
	 * Only exact matches are allowed.
	 */
	EXACT(0x01),

	/**
	 * Only parent matches are allowed.
	 */
	PARENT(0x02),

	/**
	 * Exact or parent matches are allowed.
	 */
	EXACT_OR_PARENT(0x03);
	
	/**
	 * Bit flags: EXACT_OR_PARENT (0x03) is EXACT (0x01) OR PARENT (0x02), which lets matching test
	 * each kind with a bitwise AND.
	 */
	private int value;
	
	PathMatchType(int matchType)
	{
		this.value = matchType;
	}
	
	int intValue()
	{
		return this.value;
	}
	
	

}
