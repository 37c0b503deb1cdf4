package calrinor.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Provides thread-safe access to the XML state object, XmlState, as well as
 * exposing methods to manage delivery of change notifications back to client
 * side event handlers in a thread-safe manner.
 * 
 */
public final class XmlStateManager
{
    /**
     * The only operator recognised is equality. Conditions are split at the first '=' in each one.
     */
    private final static String ConditionOperators = "=";

    private final ReentrantLock lock;
    private final XmlState state;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> changed;
    private final AtomicInteger suppressEventsCount;
    private final List<XmlChangedEventArgs> changeList;
    private final Map<String, ChangedHandlerInfo> propertyChangedHandlers;
    private final Map<String, ChangedHandlerInfo> childChangedHandlers;

    private boolean isChanged;

    /**
     * Creates a new state manager instance encapsulating an XmlState object.
     * Uses the default XmlState constructor which creates a simple Xml tree with
     * version number support.
     */
    public XmlStateManager()
    {
        this.lock = new ReentrantLock();
        this.state = new XmlState();
        this.changed = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        this.suppressEventsCount = new AtomicInteger(0);
        this.changeList = new ArrayList<XmlChangedEventArgs>();
        this.propertyChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>();

        // Add to state the private event handler so we get notified of state changes.
        this.state.addXMLChangedEventHandler(new StateChangedHandler());

        this.childChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>();
    }

    @Override
    public String toString()
    {
        String s;

        // CONSIDER: Should toString force the caller to wait until the writer thread frees the lock?
        if (!lock.tryLock())
        {
            s = "<Locked/>";
        }
        else
        {
            try
            {
                s = this.state.toString();
            }
            finally
            {
                lock.unlock();
            }
        }

        return s;
    }

    private void fireStateChangedHandlers(EventHandler<ValueChangedEventArgs> handlers, ValueChangedEventArgs args)
    {
        if (handlers != null)
        {
            UiDispatcherUtil.invoke(handlers, this, args);
        }
    }

    private static List<QueryCondition> parseQueryCondition(String conditionPart)
    {
        // Splits the text inside the brackets on ';'. For example, "Name=a; Id = 3" gives
        // (Name,"a") and (Id,"3"), both trimmed. Empty pieces are skipped. The result is null, not
        // an empty list, when no condition is present.
        assert (conditionPart != null);

        List<QueryCondition> results = null;

        String[] conditions = conditionPart.split(";");
        for (String condition : conditions)
        {
            if (!StringUtil.isNullOrEmpty(condition))
            {
                int operatorIndex = condition.indexOf(ConditionOperators);
                if (operatorIndex == -1)
                {
                    throw new IllegalArgumentException("The specified query condition '"
                        + condition + "' has invalid syntax.");
                }

                char operatorChar = condition.charAt(operatorIndex);
                assert (operatorChar == ConditionOperators.charAt(0));

                String childName = condition.substring(0, operatorIndex).trim();
                // Anything after the first '=' is part of the value, so "k=a=b" gives the value
                // "a=b".
                String value = condition.substring(operatorIndex + 1).trim();

                if (results == null) results = new ArrayList<QueryCondition>();

                results.add(new QueryCondition(childName, value, ConditionOperator.Equality));
            }
        }

        return results;
    }

    /**
     * Parses one path step. "Item" gives the child "Item" with no conditions, and "Item[Name=a]"
     * gives "Item" with one condition. "Item[]" gives null conditions. Only one bracket, "]"
     * before "[", or an empty name throws.
     */
    private static QueryComponent parseQueryComponent(String queryComponent)
    {
        QueryComponent result = new QueryComponent();

        result.conditions = null;

        int conditionStart = queryComponent.indexOf('[');
        // The last ']' is used, so a ']' inside a condition value does not end the brackets early.
        // Any text after it is ignored.
        int conditionEnd = queryComponent.lastIndexOf(']');
        if (conditionStart >= 0 && conditionEnd >= 0)
        {
            if (conditionEnd <= conditionStart)
            {
                throw new IllegalArgumentException("The specified query component '"
                    + queryComponent + "' has invalid syntax.");
            }

            result.childName = StringUtil.trimEnd(queryComponent.substring(0, conditionStart));

            if (StringUtil.isNullOrEmpty(result.childName))
            {
                throw new IllegalArgumentException("The specified query component '"
                    + queryComponent + "' does not have a valid child name.");
            }

            // Moving past '[' means the length counts only the text between the brackets.
            conditionStart++;
            final int conditionPartLength = conditionEnd - conditionStart;
            if (conditionPartLength > 0)
            {
                String conditionPart = queryComponent.substring(conditionStart, conditionStart
                    + conditionPartLength);
                result.conditions = parseQueryCondition(conditionPart);
            }
        }
        else if (conditionStart == -1 && conditionEnd == -1)
        {
            result.childName = queryComponent.trim();
            if (StringUtil.isNullOrEmpty(result.childName))
            {
                throw new IllegalArgumentException("The specified query component '"
                    + queryComponent + "' does not have a valid child name.");
            }
        }
        else
        {
            throw new IllegalArgumentException("The specified query component '" + queryComponent
                + "' has invalid syntax.");
        }

        return result;
    }

    /**
     * Runs once when a handler is registered, so a malformed path fails in add*Handler rather than
     * during dispatch.
     */
    private List<QueryComponent> parseQueryComponents(String query)
    {
        List<String> components = XmlUtility.getPathComponents(query);
        List<QueryComponent> results = new ArrayList<QueryComponent>();
        for (String component : components)
        {
            results.add(parseQueryComponent(component));
        }
        return results;
    }

    /**
     * Called only by XmlStateLock.release. Each acquireLock or successful tryAcquireLock must be
     * matched by exactly one call, since the lock is reentrant and counts holds.
     */
    void releaseLock()
    {
        lock.unlock();
    }

    /**
     * Starts a set of changes. The lock must be held by the calling thread.
     * Change notifications are collected until the matching finishChanges call.
     */
    public void startChanges()
    {
        if (!lock.isHeldByCurrentThread())
            throw new IllegalStateException("The lock must be held to call startChanges");
        // This is a nesting counter. State change events are queued while it is above zero.
        suppressEventsCount.incrementAndGet();
    }

    /**
     * Finishes a set of changes. The lock must be held by the calling thread.
     * When the outermost set of changes finishes, all changes collected during
     * this changeset are distributed to the client.
     * 
     * @param notifyStateChanges
     *            Dispatch change notifications to registered subscribers. This
     *            boolean can be set to "false" for cases in which we don't actually
     *            care about the state changes.
     */
    public void finishChanges(boolean notifyStateChanges)
    {
        if (!lock.isHeldByCurrentThread())
            throw new IllegalStateException("The lock must be held to call startChanges");

        int count = suppressEventsCount.decrementAndGet();
        assert (count >= 0);
        // Only the outermost finishChanges delivers anything. Inner calls just decrement.
        if (count == 0)
        {
            if (notifyStateChanges)
            {
                try
                {
                    Map<String, Boolean> completedChildCallbacks = new HashMap<String, Boolean>();
                    // childChangedHandlers is shared across the whole loop, so the dispatcher can
                    // fire each child handler at most once per change set.
                    XmlChangeHandlerDispatcher dispatcher = new XmlChangeHandlerDispatcher(this.state,
                        this.propertyChangedHandlers, this.childChangedHandlers);

                    //calling performCallbacks handler can change the changeList? Warn
                    for (XmlChangedEventArgs e : changeList)
                    {
                        dispatcher.performCallbacks(e, completedChildCallbacks);
                    }
                }
                finally
                {
                    // The queue is emptied even if a callback throws, so those changes are not
                    // replayed by the next change set.
                    changeList.clear();
                }
            }
            // This also empties the queue when notifyStateChanges is false, so the suppressed
            // changes are dropped, not deferred.
            changeList.clear();

            // isChanged is set only on the queued path. So the general changed event fires once
            // per outermost change set, even when notifications were skipped.
            if (isChanged)
            {
                isChanged = false;
                UiDispatcherUtil.invoke(changed, this, EmptyArgs.getInstance());
            }
        }
    }

    /**
     * Returns the lock to be used for synchronized access. Clients must lock this variable
     * for some of the more complex operations. For example, iterating over the contents of the
     * child element collection.
     */
    public ReentrantLock getSyncRoot()
    {
        return this.lock;
    }

    /**
     * Adds a "ChangedHandler". Similar to changed event of state.
     */
    public void addChangedHandler(EventHandler<EmptyArgs> handler)
    {
        changed.add(handler);
    }

    /**
     * Removes a "ChangedHandler".
     */
    public void removeChangedHandler(EventHandler<EmptyArgs> handler)
    {
        changed.remove(handler);
    }

    // state pass-through methods.

    public String getValue(String path)
    {
        final String value;
        lock.lock();
        try
        {
            value = this.state.getValue(path);
        }
        finally
        {
            lock.unlock();
        }

        return value;
    }

    public void setValue(String path, Object value)
    {
        lock.lock();
        try
        {
            this.state.setValue(path, value);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setTree(String path, Element node)
    {
        lock.lock();
        try
        {
            this.state.setTree(path, node);
        }
        finally
        {
            lock.unlock();
        }
    }

    public <T> T getValueAs(Class<T> cls, String path)
    {
        final T value;
        lock.lock();
        try
        {
            value = this.state.getValueAs(cls, path);
        }
        finally
        {
            lock.unlock();
        }

        return value;
    }

    public <T> T getValueAs(Class<T> cls, String path, T defaultValue)
    {
        final T value;
        lock.lock();
        try
        {
            value = this.state.getValueAs(cls, path, defaultValue);
        }
        finally
        {
            lock.unlock();
        }

        return value;
    }

    /**
     * Acquires the main state lock and provides the client with an XmlStateLock instance used to
     * synchronize access.
     * The caller is responsible for calling the Release method on the XmlStateLock in
     * order to unlock the state. The lock must be released in a timely fashion such that
     * other threads can obtain access to the state tree.
     * 
     * @return The XmlStateLock used to manage the lock state.
     */
    public XmlStateLock acquireLock()
    {
        // This blocks until the lock is free. The lock stays held after return until the returned
        // object is released.
        this.lock.lock();
        return new XmlStateLock(this, this.state);
    }

    /**
     * Attempts to acquire the main state lock and provides the client with an XmlStateLock instance
     * used to
     * synchronize access.
     * The caller is responsible for calling the Release method on the XmlStateLock in order to
     * unlock the state. The caller should test for a null return value indicating that a lock could
     * not be acquired within the specified timeout period.
     * 
     * @param timeoutMillis The timeout period in milliseconds.
     * @return The XmlStateLock used to manage the lock state.
     */
    public XmlStateLock tryAcquireLock(long timeoutMillis)
    {
        XmlStateLock lock = null;
        // A negative timeout is treated as zero, which means one immediate attempt.
        final long l = timeoutMillis < 0 ? 0 : timeoutMillis;
        try
        {
            if (!this.lock.tryLock(l, TimeUnit.MILLISECONDS))
            {
                return lock;
            }
        }
        // Interrupted while waiting for the lock
        catch (InterruptedException e)
        {
            return lock;
        }

        // From here the lock is held, and only the returned object's release frees it.
        lock = new XmlStateLock(this, this.state);
        return lock;
    }

    /**
     * Copies the state tree.
     */
    public Element copyState()
    {
        final Element element;
        lock.lock();
        try
        {
            // getTree clones, so the copy is detached from the live state.
            element = this.state.getTree("/");
        }
        finally
        {
            lock.unlock();
        }

        return element;
    }

    /** Gets the tree beyond the path. If not found, it will create the node. */

    public Element getTree(String path)
    {
        final Element element;
        lock.lock();
        try
        {
            element = this.state.getTree(path);
        }
        finally
        {
            lock.unlock();
        }

        return element;
    }

    /** Gets the tree beyond the path. If allowCreate is true, it will create the node. */
    public Element getTree(String path, boolean allowCreate)
    {
        final Element element;
        lock.lock();
        try
        {
            element = this.state.getTree(path, allowCreate);
        }
        finally
        {
            lock.unlock();
        }

        return element;
    }

    public void deleteTree(String path)
    {
        lock.lock();
        try
        {
            this.state.deleteTree(path);
        }
        finally
        {
            lock.unlock();
        }
    }

    Element getElement(String path)
    {
        final Element element;
        lock.lock();
        try
        {
            // This uses the one-argument resolve path, and its create behaviour is decided in
            // XmlUtility.
            element = (Element)this.state.getElement(path).clone();
        }
        finally
        {
            lock.unlock();
        }

        return element;
    }

    public Element getElement(String path, boolean allowCreate)
    {
        final Element element;
        lock.lock();
        try
        {
            Element elementInt = this.state.getElement(path, allowCreate);
            // The clone keeps callers off the live nodes.
            element = elementInt != null ? (Element) elementInt.clone() : null;
        }
        finally
        {
            lock.unlock();
        }

        return element;
    }

    /**
     * Clears the entire state and dispatches change events. Use cautiously.
     */
    public void clear()
    {
        lock.lock();
        try
        {
            // Wrapping the clear in a change set queues the state's deletion event.
            // finishChanges(false) then discards it, so handlers get only the synthetic events
            // built below.
            startChanges();
            this.state.clear();

            // Notify every registered handler of the deletion; value handlers
            // registered at the root receive the root path, all others get no path.
            ValueChangedEventArgs emptyDeletedArgs = new ValueChangedEventArgs(null, null, XmlChangeType.Deletion);

            Iterator<Map.Entry<String, ChangedHandlerInfo>> iter = this.propertyChangedHandlers.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, ChangedHandlerInfo> pair = iter.next();
                EventHandler<ValueChangedEventArgs> handlers = pair.getValue().handlers;

                // Only a handler registered at "/" gets a path. All other value handlers and child
                // handlers get a null path, so they must accept null.
                if (pair.getKey().equals("/"))
                {
                    ValueChangedEventArgs args = new ValueChangedEventArgs("/", null, XmlChangeType.Deletion);
                    fireStateChangedHandlers(handlers, args);
                }
                else
                {
                    fireStateChangedHandlers(handlers, emptyDeletedArgs);
                }
            }

            Iterator<Map.Entry<String, ChangedHandlerInfo>> iter1 = this.childChangedHandlers.entrySet().iterator();
            while (iter1.hasNext())
            {
                Map.Entry<String, ChangedHandlerInfo> pair = iter1.next();
                EventHandler<ValueChangedEventArgs> handlers = pair.getValue().handlers;
                fireStateChangedHandlers(handlers, emptyDeletedArgs);
            }
        }
        finally
        {
            try
            {
                // This must run while the lock is held, because finishChanges checks that the
                // current thread holds it. Hence the nested finally before unlock.
                finishChanges(false);
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Performs a merge operation with the difference script at the root of the state.
     * 
     * @param diffScript The diff script for the revision.
     */
    public void merge(Element diffScript)
    {
        if (diffScript == null)
        {
            throw new IllegalArgumentException("diffScript cannot be null");
        }

        lock.lock();
        try
        {
            // Every change the merge reports is queued and then dispatched together by
            // finishChanges(true).
            startChanges();
            this.state.merge(diffScript);
        }
        finally
        {
            try
            {
                finishChanges(true);
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Returns the difference between this state and the specified state.
     * 
     * @param other The state against which the difference is being performed.
     * @param versionThreshold The version threshold used when computing the difference.
     * @return The difference script (as an Xml tree onto itself).
     */
    public Element difference(Element other, long versionThreshold)
    {
        if (other == null)
            throw new IllegalArgumentException("state cannot be null");

        lock.lock();
        try
        {
            return this.state.difference(other, versionThreshold);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Replaces the state with the specified element.
     * 
     * @param state The state to deploy into the manager. Should be non-null.
     */
    public void initialize(Element state)
    {
        if (state == null)
            throw new IllegalArgumentException("state cannot be null");

        lock.lock();
        try
        {
            // Initialize fires its event immediately, without a change set, so handlers run on
            // this thread while the lock is held.
            this.state.initialize(state);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Adds a value changed event handler at the specified path. Event handlers
     * are fired on the client.
     */
    public void addValueChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }

        if (handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null");
        }

        String s = XmlUtility.normalizePath(path);

        lock.lock();
        try
        {
            // Handlers are keyed by normalized path, so differently written forms of one path
            // share an entry. Its query components are parsed only when the entry is first
            // created.
            ChangedHandlerInfo handlerInfo = this.propertyChangedHandlers.get(s);
            if (handlerInfo == null)
            {
                handlerInfo = new ChangedHandlerInfo();
                handlerInfo.queryComponents = parseQueryComponents(s);
                this.propertyChangedHandlers.put(s, handlerInfo);
            }
            // Adding the same handler twice is passed straight to the multicast handler.
            handlerInfo.handlers.add(handler);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Removes a value changed event handler at the specified path. Event
     * handlers are fired on the client.
     * ChangedHandlerInfo.QueryComponents allow us to handle complicated queries.
     */
    public void removeValueChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }

        if (handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null");
        }

        String s = XmlUtility.normalizePath(path);

        lock.lock();
        try
        {
            ChangedHandlerInfo handlerInfo = this.propertyChangedHandlers.get(s);
            if (handlerInfo != null)
            {
                handlerInfo.handlers.remove(handler);
                // An entry whose last handler is gone is removed, so the dispatcher stops matching
                // that path.
                if (handlerInfo.handlers.size() == 0)
                {
                    this.propertyChangedHandlers.remove(s);
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Removes all value changed handlers at the specified path. Event handlers
     * are fired on the client.
     * ChangedHandlerInfo.QueryComponents allow us to handle complicated queries.
     */
    public void removeAllValueChangedHandlers(String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }

        String s = XmlUtility.normalizePath(path);

        lock.lock();
        try
        {
            // Unknown paths are ignored.
            this.propertyChangedHandlers.remove(s);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Adds a child changed event handler at the specified path. Event handlers
     * are fired on the client.
     */
    public void addChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }

        if (handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null");
        }

        String s = XmlUtility.normalizePath(path);

        lock.lock();
        try
        {
            ChangedHandlerInfo handlerInfo = this.childChangedHandlers.get(s);
            if (handlerInfo == null)
            {
                handlerInfo = new ChangedHandlerInfo();
                handlerInfo.queryComponents = parseQueryComponents(s);
                this.childChangedHandlers.put(s, handlerInfo);
            }
            handlerInfo.handlers.add(handler);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Removes a child changed event handler at the specified path. Event handlers
     * are fired on the client.
     * ChangedHandlerInfo.QueryComponents allow us to handle complicated queries.
     */
    public void removeChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }

        if (handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null");
        }

        String s = XmlUtility.normalizePath(path);

        lock.lock();
        try
        {
            ChangedHandlerInfo handlerInfo = this.childChangedHandlers.get(s);
            if (handlerInfo != null)
            {
                handlerInfo.handlers.remove(handler);
                if (handlerInfo.handlers.size() == 0)
                {
                    this.childChangedHandlers.remove(s);
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Removes all child changed handlers at the specified path. Event handlers
     * are fired on the client.
     * ChangedHandlerInfo.QueryComponents allow us to handle complicated queries.
     */
    public void removeAllChildChangedHandlers(String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path cannot be null");
        }

        String s = XmlUtility.normalizePath(path);

        lock.lock();
        try
        {
            this.childChangedHandlers.remove(s);
        }
        finally
        {
            lock.unlock();
        }
    }

    private class StateChangedHandler implements EventHandler<XmlChangedEventArgs>
    {
        @Override
        public void invoke(Object sender, final XmlChangedEventArgs e)
        {
            // This runs on the thread that changed the state, which normally holds the lock, so
            // the shared fields are accessed under it.
            if (suppressEventsCount.get() > 0)
            {
                // Collect the change until finishChanges delivers it.
                isChanged = true;
                changeList.add(e);
            }
            else
            {
                // Outside a change set each change is dispatched at once, with no shared record of
                // completed child callbacks.
                XmlChangeHandlerDispatcher dispatcher = new XmlChangeHandlerDispatcher(state,
                    propertyChangedHandlers, childChangedHandlers);

                //calling performCallbacks handler can change the changeList? Warn
                dispatcher.performCallbacks(e, null);
                // The sender here is this inner handler, not the manager. In finishChanges the
                // sender is the manager.
                UiDispatcherUtil.invoke(changed, this, EmptyArgs.getInstance());
            }
        }
    }
}
