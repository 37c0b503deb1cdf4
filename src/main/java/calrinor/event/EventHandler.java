/*
 * Callback that receives an event's source object and its arguments.
 */
package calrinor.event;

public interface EventHandler<Args extends EventArgs>
{
	void invoke(Object source, Args args);
}
