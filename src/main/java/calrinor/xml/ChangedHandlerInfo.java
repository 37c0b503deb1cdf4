package calrinor.xml;

import java.util.List;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;

/**
 * Data structure that stores registered callback information for each of the state.PropertyChanged/state.ChildrenChanged events. 
 *
 */
class ChangedHandlerInfo
{
	// The parsed query path from the state query path.
	List<QueryComponent> queryComponents;

	/**
	 * Final so the handler list is created once per registration; callers add and remove listeners
	 * on this instance rather than replacing it.
	 */
	final MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> handlers 
	 	= new MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>();
}
