package calrinor.xml;

/**
 * Supported operator types.
 *  
 *
 */
enum ConditionOperator
{
	/** Perform an equality operation. */
	Equality(0);

	/**
	 * The numeric argument is accepted but not stored, so operators carry no value beyond their
	 * identity.
	 */
	ConditionOperator(int condOp)
	{
	}
}
