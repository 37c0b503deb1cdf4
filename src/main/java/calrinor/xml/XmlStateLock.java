package calrinor.xml;

import org.jdom.Element;

/**
 * Client acquired lock object used to synchronize access to the XmlStateManager.
 * The caller of <see cref="XmlStateManager.AcquireLock"/> gets an instance of this type.
 */
public class XmlStateLock
{
    /**
     * True from construction until release. Every accessor except toString and release checks it.
     */
    private boolean isLocked;
    private XmlState state;
    private XmlStateManager stateManager;

    /**
     * Creates a new XmlStateLock.
     * 
     * @param stateManager
     *            The XmlStateManager that owns this lock.
     * @param state
     *            The XmlState instance to which this lock gives access.
     */
    public XmlStateLock(XmlStateManager stateManager, XmlState state)
    {
        // This assumes the manager already holds its lock for the current thread; the constructor
        // does not acquire it.
        initialize(stateManager, state);
    }

    private void verifyLocked()
    {
        if (!isLocked)
            throw new IllegalStateException("The state lock is not acquired.");
    }

    private void initialize(XmlStateManager stateManager, XmlState state)
    {
        if (stateManager == null)
            throw new IllegalArgumentException("stateManager cannot be null");
        if (state == null)
            throw new IllegalArgumentException("state cannot be null");

        this.stateManager = stateManager;
        this.state = state;
        this.isLocked = true;
    }

    /**
     * The contents of the Xml state tree.
     * If this method is called after the lock has been released
     * then the return value is the empty string ("").
     */
    @Override
    public String toString()
    {
        // No check here, so logging a released lock gives "" instead of throwing.
        return isLocked ? state.toString() : "";
    }

    /**
     * The state version. This is the version of the state as a whole.
     */
    public long getVersion()
    {
        verifyLocked();
        return state.getVersion();
    }

    /**
     * Returns the text of the Xml element matching the path.
     */
    public String getValue(String path)
    {
        verifyLocked();
        return state.getValue(path);
    }

    public void setValue(String path, Object value)
    {
        verifyLocked();
        state.setValue(path, value);
    }

    public <T> T getValueAs(Class<T> cls, String path)
    {
        verifyLocked();
        return state.getValueAs(cls, path);
    }

    public <T> T getValueAs(Class<T> cls, String path, T defaultValue)
    {
        verifyLocked();
        return state.getValueAs(cls, path, defaultValue);
    }

    /** Gets the XmlTree beyond the path. If not found, it will create the node. */
    public Element getTree(String path)
    {
        verifyLocked();
        return state.getTree(path);
    }

    /**
     * Returns the XmlTree beyond the path. If allowCreate = true, it will create path.
     * If allowCreate = false, and the path does not exist, it will return null.
     */
    public Element getTree(String path, boolean allowCreate)
    {
        verifyLocked();
        return state.getTree(path, allowCreate);
    }

    /**
     * Use the release method to release the lock. Unlike other methods of this type,
     * this method can be called even if the lock has already been released
     * without error.
     */
    public void release()
    {
        // A second release does nothing, because isLocked was cleared the first time.
        if (isLocked)
        {
            try
            {
                // ReentrantLock.unlock throws IllegalMonitorStateException if the current thread
                // does not hold the lock. So release must happen on the thread that acquired it.
                stateManager.releaseLock();
            }
            finally
            {
                // The references are cleared even if unlock throws, so this object is unusable
                // afterwards either way.
                stateManager = null;
                state = null;
                isLocked = false;
            }
        }
    }

    /** Sets the tree ("setTree" in StateManager). NOTE: This will overwrite the contents. */
    public void setTree(String path, Element element)
    {
        verifyLocked();
        state.setTree(path, element);
    }
}
