package calrinor.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import calrinor.action.Action;
import calrinor.event.EventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Matches one state change against registered query paths and posts the matching handlers to the
 * UI dispatcher.
 */
class XmlChangeHandlerDispatcher
{


	private static class FireStateChangeHandlers implements Action
	{
		private final EventHandler<ValueChangedEventArgs> handler;
		private final Object source;
		private final ValueChangedEventArgs args;

		public FireStateChangeHandlers(EventHandler<ValueChangedEventArgs> handler, Object source, ValueChangedEventArgs args)
		{
			this.handler = handler;
			this.source = source;
			this.args = args;
		}

		@Override
		public void invoke()
		{
			handler.invoke(source, args);
		}
	}

	private final XmlState state;

	private	final Map<String, ChangedHandlerInfo> propertyChangedHandlers;
	private	final Map<String, ChangedHandlerInfo> childChangedHandlers;

	XmlChangeHandlerDispatcher(XmlState state, Map<String, ChangedHandlerInfo> propertyChangedHandlers, Map<String, ChangedHandlerInfo> childChangedHandlers)
	{
		this.state = state;
		// Copies the maps so registrations added or removed later do not affect this dispatcher,
		// and keeps the registration order for callbacks.
		this.propertyChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>(propertyChangedHandlers);
		this.childChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>(childChangedHandlers);
	}

	/**
	 * Order: on insertion, parent-matching handlers fire first, then exact property handlers, then
	 * child handlers for each ancestor up to the root.
	 */
	void performCallbacks(XmlChangedEventArgs change, Map<String, Boolean> completedChildCallbacks)
	{
		String path = change.getPath();
		List<String> pathComponents = XmlUtility.getPathComponents(path);

		if(change.getChangeType() == XmlChangeType.Insertion)
		{
			// Certain handlers may be defined just for parents of the nodes that
			// have changed.
			// This needs to be performed for insertion so that handlers can
			// track changes that are occurring on the new element.
			performPropertyChangedCallbacks(path, pathComponents, PathMatchType.PARENT, change.getPath(), change.getChangeType());
			// completedChildCallbacks records every child handler key fired, so the caller can
			// tell which child listeners ran.
			performChildChangedCallbacks(path, pathComponents, PathMatchType.EXACT_OR_PARENT, completedChildCallbacks, change.getPath(), change.getChangeType());
		}

		// Anyone registered directly for this path.
		performPropertyChangedCallbacks(path, pathComponents, PathMatchType.EXACT, change.getPath(), change.getChangeType());

		// Iterate all the parents of the path and call those listeners.
		while(!path.equals("/") && path.length() > 0)
		{
			// Children callbacks just need the parent path.
			path = XmlUtility.getParentPath(path, true);
			// Keeps pathComponents in step with path; it is mutated in place, so callers must not
			// reuse the list.
			pathComponents.remove(pathComponents.size() - 1);

			performChildChangedCallbacks(path, pathComponents, PathMatchType.EXACT, completedChildCallbacks, change.getPath(), change.getChangeType());
		}
	}

	private void performPropertyChangedCallbacks(String path, List<String> pathComponents, PathMatchType matchType, String changePath, XmlChangeType changeType)
	{
		for(Map.Entry<String, ChangedHandlerInfo> pair : propertyChangedHandlers.entrySet())
		{
			// Only the first match is used, so each registration fires at most once per call.
			List<String> matches = queryMatchingPaths(path, pathComponents, pair.getValue().queryComponents, matchType, true);
			if(matches != null && matches.size() > 0)
			{
				String propertyPath = matches.get(0);

				// On insertion the matched path may be a descendant of the changed node, so its
				// value is read from the current state.
				String s = propertyPath != null ? state.getValue(propertyPath) : null;

				ValueChangedEventArgs args = new ValueChangedEventArgs(propertyPath, s, changeType);
				fireStateChangedHandlers(pair.getValue().handlers, args);
			}
		}
	}

	private void performChildChangedCallbacks(String path, List<String> pathComponents, PathMatchType matchType, Map<String, Boolean> completedChildCallbacks, String changePath, XmlChangeType changeType)
	{
		for(Map.Entry<String, ChangedHandlerInfo> pair : childChangedHandlers.entrySet())
		{
			List<String> matches = queryMatchingPaths(path, pathComponents, pair.getValue().queryComponents, matchType, true);
			if(matches != null && matches.size() > 0)
			{
				// Child handlers always receive the changed path and its value, not the parent
				// that matched.
				String s = changePath != null ? state.getValue(changePath) : null;

				ValueChangedEventArgs args = new ValueChangedEventArgs(changePath, s, changeType);
				fireStateChangedHandlers(pair.getValue().handlers, args);

				if(completedChildCallbacks != null)
				{
					completedChildCallbacks.put(pair.getKey(), true);
				}
			}
		}
	}

	/**
	 * Returns null when nothing matches; otherwise the matched concrete paths, e.g. path /a with
	 * query a/#?/b and PARENT gives /a#/0/b for the first child matching b.
	 */
	private List<String> queryMatchingPaths(String path, List<String> pathComponents, List<QueryComponent> queryComponents, PathMatchType matchType, boolean stopAfterOne)
	{
		if(StringUtil.isNullOrEmpty(path))
			throw new IllegalArgumentException("path may not be empty or null.");
		if(pathComponents == null)
			throw new IllegalArgumentException("pathComponents");
		if(queryComponents == null)
			throw new IllegalArgumentException("queryComponents");

		// A path deeper than the query can never match, and EXACT needs equal depth.
		if(pathComponents.size() > queryComponents.size() ||
				matchType == PathMatchType.EXACT && pathComponents.size() != queryComponents.size())
		{
			return null;
		}

		Element parent = state.getRoot();

		for(int i = 0; i < pathComponents.size(); i++)
		{
			String pathPart = queryComponents.get(i).childName;
			QueryComponent queryComponent = queryComponents.get(i);

			boolean isPathMatched = false;
			// "#?" matches only ordered child names and "*" matches any name; all other parts must
			// match literally.
			if(pathPart.equals(pathComponents.get(i)))
			{
				isPathMatched = true;
			}
			else if(pathPart.equals("#?"))
			{
				isPathMatched = XmlUtility.isOrderedChildName(pathComponents.get(i));
			}
			else if(pathPart.equals("*"))
			{
				isPathMatched = true;
			}

			if(!isPathMatched)
				return null;

			// If parent is null, then everything after in the path will also be null, so let it be.
			if(parent != null)
			{
				// Each level is resolved in the state tree so conditions can be checked on real
				// nodes.
				parent = XmlUtility.resolvePath(parent, pathComponents.get(i), false);
				if(parent == null)
				{
					// There is no matching path child in the state tree.
					return null;
				}
			}

			// Each level is checked against its own condition list.
			if(!matchesConditions(parent, queryComponent.conditions))
			{
				return null;
			}
		}

		ListRef<String> results = new ListRef<String>();

		// Now match whatever is beyond the number of components of the query path to the current state path.
		// This logic is only necessary if we have an actual xml path on which this node can be found.
		if(parent == null)
		{
			// At this point the xml path may have run out because the parent of the given path may have terminated earlier than
			// the full extent of the query path.
			if(pathComponents.size() == queryComponents.size())
			{
				if(matchType == PathMatchType.EXACT || matchType == PathMatchType.EXACT_OR_PARENT)
				{
					results.list = new ArrayList<String>();
					results.list.add(path);
				}
			}
			else // Here the path has fewer components than the query.
			{
				assert pathComponents.size() < queryComponents.size();

				if(matchType == PathMatchType.EXACT || matchType == PathMatchType.EXACT_OR_PARENT)
				{
					results.list = new ArrayList<String>();
					results.list.add(path);
				}
			}
			// Reached only after a null root; PARENT alone then yields null because the subtree
			// below cannot be searched.
			return results.list;
		}

		// Bitwise test makes both EXACT and EXACT_OR_PARENT qualify.
		if((matchType.intValue() & PathMatchType.EXACT.intValue()) != 0 && pathComponents.size() == queryComponents.size())
		{
			results.list = new ArrayList<String>();
			results.list.add(path);
		}

		// If we just need a single match, or if we have an exact match at the query path, then that's
		// enough for us because we can't have an exact match on the path and a parent match, just decided by the path length.
		if(stopAfterOne && results != null && results.list.size() > 0)
		{
			return results.list;
		}

		// Otherwise proceed to find any parent matches that may exist, by iterating down through the children of this parent node that was returned.
		if((matchType.intValue() & PathMatchType.PARENT.intValue()) != 0 && queryComponents.size() > pathComponents.size())
		{
			// Extends results by walking the real children for the remaining query levels.
			queryMatchingChildren(path, parent, queryComponents, pathComponents.size(), results, stopAfterOne);
		}

		return results.list;
	}

	/**
	 * Depth-first; appends complete matches to matches.list and stops early when stopAfterOne is
	 * set and a match exists.
	 */
	private void queryMatchingChildren(String path, Element parent, List<QueryComponent> queryComponents, int level, ListRef<String> matches, boolean stopAfterOne)
	{
		// The whole query has been matched, so record this path.
		if(level == queryComponents.size())
		{
			if(matches.list == null)
				matches.list = new ArrayList<String>();

			matches.list.add(path);

			return;
		}

		String pathPart = queryComponents.get(level).childName;
		QueryComponent queryComponent = queryComponents.get(level);

		if(pathPart.equals("#?"))
		{
			String orderedChildName;

			try
			{
				// A parent with no ordered-child name has no candidates for "#?", so the branch is
				// dropped.
				orderedChildName = XmlUtility.getOrderedChildName(parent);
			}
			catch(IllegalArgumentException e)
			{
				return;
			}

			// Get All immdediate children at this element that match the given name.
 			int childIndex = 0;
 			@SuppressWarnings("unchecked")
			List<Element> children = parent.getChildren(orderedChildName);
			for(Iterator<Element> it = children.iterator(); it.hasNext(); )
			{
				Element child = it.next();
				int index = childIndex++;
				// Each sibling is tested against the full condition list.
				if(!matchesConditions(child, queryComponent.conditions))
					continue;

				// Ordered children are addressed by index, e.g. /a plus index 2 gives /a#/2 and /
				// gives /#2.
				String format = path.charAt(path.length() - 1) == '/' ?
						"%s#%s" :
							"%s#/%s";

				// The index counts every ordered child, whether or not it passed the conditions.
				String subPath = String.format(format, path, index);

				queryMatchingChildren(subPath, child, queryComponents, level + 1, matches, stopAfterOne);
				if(stopAfterOne && matches != null && matches.list.size() > 0)
					break;
			}
		}
		else if(pathPart.equals("*"))
		{
			// Get All immdediate children at this element.
			@SuppressWarnings("unchecked")
			List<Element> children = parent.getChildren();
			for(Iterator<Element> it = children.iterator(); it.hasNext(); )
			{
				Element child = it.next();
				if(!matchesConditions(child, queryComponent.conditions))
					continue;

				String format = path.charAt(path.length() - 1) == '/' ?
						"%s%s" :
							"%s/%s";

				String subPath = String.format(format, path, child.getName());

				queryMatchingChildren(subPath, child, queryComponents, level + 1, matches, stopAfterOne);
				if(stopAfterOne && matches != null && matches.list.size() > 0)
					break;
			}
		}
		else
		{
			Element child = XmlUtility.resolvePath(parent, pathPart, false);
			if(child == null || !matchesConditions(child, queryComponent.conditions))
				return;

			String format = path.charAt(path.length() - 1) == '/' ?
					"%s%s" :
						"%s/%s";

			String subPath = String.format(format, path, pathPart);

			queryMatchingChildren(subPath, child, queryComponents, level + 1, matches, stopAfterOne);
			if(stopAfterOne && matches != null && matches.list.size() > 0)
				return;
		}
	}

	/**
	 * A null list means no conditions; every condition must hold, and a null node fails any
	 * condition. Each call walks the whole list, so siblings are all tested against every condition.
	 */
	private boolean matchesConditions(Element node, List<QueryCondition> conditions)
	{
		// No conditions, so everything matches.
		if(conditions == null)
			return true;

		for(QueryCondition condition : conditions)
		{
			if (node == null)
				return false;


            Element child = XmlUtility.resolvePath(node, condition.childName);
            // A missing child compares as null, which fails unless the expected value is also
            // null.
            String childText = child != null ? XmlUtility.getText(child) : null;

            switch(condition.operator)
            {
                case Equality:
                    if (!StringUtil.equal(childText, condition.value))
                    {
                        // A condition failed.
                        return false;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("The query condition contains an unexpected operator: '" + condition.operator + "'.");
            }
        }

        // All conditions passed.
        return true;
	}

	/**
	 * Fires the registered <code>EventHandlers</code> on the UI dispatcher,
	 * passing in the provided <code>ValueChangedEventArgs</code>
	 * 
	 * @param handlers
	 *        The <code>EventHandlers</code> to fire.
	 * @param args
	 * 		  The <code>ValueChangedEventArgs</code> passed to the
	 *        <code>EventHandlers</code>.
	 */
	private void fireStateChangedHandlers(final EventHandler<ValueChangedEventArgs> handlers, final ValueChangedEventArgs args)
	{
		if(handlers != null)
		{
			// Handlers run later on the UI thread, not during the state change; the dispatcher is
			// passed as the event source.
			UiDispatcherUtil.invoke(new FireStateChangeHandlers(handlers, this, args));
		}
	}

	/**
	 * Mutable holder so recursive calls can fill in one shared result list.
	 */
	private static class ListRef<T>
	{
		List<T> list = new ArrayList<T>();
	}
}
