/*
 * Single shared argument object for events that carry no data.
 */
package calrinor.event;

public class EmptyArgs implements EventArgs
{
	private static final EmptyArgs	instance	= new EmptyArgs();

	private EmptyArgs()
	{
	}

	public static EmptyArgs getInstance()
	{
		return instance;
	}
}
