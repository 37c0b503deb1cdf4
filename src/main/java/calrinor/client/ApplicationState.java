package calrinor.client;

import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlDifference;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * 
 * Represents the state of an application.
 *
 */
public final class ApplicationState {
	
	// *********************************************************************
    // Private/Protected Fields
    // *********************************************************************
	private Element serverState; /* <State> */
	/**
	 * Holds the state as the client sees it, while serverState keeps the last state known to be in
	 * sync with the server; difference compares the two.
	 */
	private final XmlStateManager stateManager = new XmlStateManager();
	private final AtomicInteger clientChangedFlag;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> synched;
	private long lastVersion;

    /**
     * Constructor.
     */
	public ApplicationState() {
		
		// Every change reported by the state manager bumps the counter, so isChanged reports any
		// client edit made since the last clear.
		stateManager.addChangedHandler(new ClientChangedFlagHandler());
		clientChangedFlag = new AtomicInteger(0);
		synched = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		lastVersion = 0;
		// clear already calls clearChanges, so the next call repeats the reset of serverState and
		// the change flag.
		clear();
		clearChanges();
		
	}
	
	// *********************************************************************
    // Private/Protected Members
    // *********************************************************************
	void internalClearChanges(Element diffScript) {
		
		// Clear change flag
		clientChangedFlag.set(0);

		// Acquire lock
		XmlStateLock stateLock = stateManager.acquireLock();

		// Attempt
		try {

			// Check diff script
			if (diffScript == null) {
				// With no diff script, serverState becomes a full copy of the current state,
				// marking everything as already synced.
				this.serverState = stateManager.copyState();
			} else {
				// With a diff script, serverState is patched in place so it catches up with what
				// was just sent or received.
				XmlDifference.mergeInPlace(this.serverState, diffScript, null);
			}

		}

		// Release lock
		finally {
			stateLock.release();
		}

	}
	// *********************************************************************
    // Public Overrides
    // *********************************************************************
	@Override
	public String toString() {
		return stateManager.toString();
	}
	
	// *********************************************************************
    // Public Members
    // *********************************************************************
	/**
	 * Subscribes to the StateSynchronized event.
	 * @param handler The subscriber.
	 */
	public void addStateSynchronizedHandler(EventHandler<EmptyArgs> handler) {
		synched.add(handler);
	}

	/**
	 * Unsubscribes from the StateSynchronized event.
	 * @param handler The subscriber.
	 */
	public void removeStateSynchronizedHandler(EventHandler<EmptyArgs> handler) {
		synched.remove(handler);
	}

	/**
	 * Gets the underlying XmlStateManager.
	 * @return The underlying XmlStateManager.
	 */
	public XmlStateManager getStateManager() {
		return stateManager;
	}

	/**
	 * Indicates whether the state has been changed.
	 * @return true if state has changed by client; otherwise, false.
	 */
	public boolean isChanged() {
		return clientChangedFlag.get() != 0;
	}

	/**
	 * Retrieves a value from specified path.
	 * @param path A valid URI subset path under root node.
	 * @return The value if found; otherwise, null.
	 */
	public String getValue(String path) {
		return stateManager.getValue(path);
	}

	/**
	 * Sets a value at specified path.
	 * @param path A valid URI subset path under root node for specified value.
	 * @param value The value to be set.
	 */
	public void setValue(String path, Object value) {
		stateManager.setValue(path, value);
	}

	/**
	 * Clears all state changes and the state.
	 */
	public void clear() {
		stateManager.clear();
		clearChanges();
	}

	/**
	 * Copies the underlying state.
	 * @return A copy of the underlying state.
	 */
	public Element copyState() {
		return stateManager.copyState();
	}
	
	/**
	 * Copy the underlying state for a given path.
	 * @param path A valid URI subset path under root node for specified path.
	 * @return A copy of the underlying state.
	 */
	public Element copyState(String path) {
		return stateManager.getTree(path);
	}

	/**
	 * Clears the changes only without modifying the state.
	 */
	public void clearChanges() {
		internalClearChanges(null);
	}

	/**
	 * Starts a series of changes.
	 */
	public void startChanges() {
		stateManager.startChanges();
	}

	/**
	 * Finishes a series of changes.
	 */
	public void finishChanges() {
		stateManager.finishChanges(true);
	}

	/**
	 * Generates the difference from previous version.
	 * @return An XmlElement that contains the difference or an empty script if there are no changes.
	 */
	public Element difference() {
		
		// Generate
		XmlStateLock stateLock = stateManager.acquireLock();
		Element diffScript; /* <DiffScript> */
		
		// Attempt
		try {
			
			// Versions only grow; a diff is built only when the state has moved past the last
			// version sent. For example, with lastVersion 4 and stateVersion 6 a diff is produced
			// and lastVersion becomes 6, while with 6 and 6 an empty DiffScript is returned.
			long stateVersion = stateLock.getVersion();
			
			if (stateVersion > lastVersion) {
				diffScript = stateManager.difference(serverState, lastVersion);
				lastVersion = stateLock.getVersion();
			} else {
				diffScript = new Element("DiffScript");
			}
		
		} finally {
			stateLock.release();
		}

		// Clear changes without modifying state
		internalClearChanges(diffScript);

		// Done
		return diffScript;
		
	}

	/**
	 * Merges state difference script.
	 * @param diffScript The difference: &lt;DiffScript&gt;.
	 */
	public void merge(Element diffScript) {
		
		// Acquire lock
		XmlStateLock stateLock = stateManager.acquireLock();

		// Attempt
		try {

			// The lock is already held here, and internalClearChanges acquires it again, so the
			// lock must allow the same thread to take it twice.
			stateManager.merge(diffScript);

			// Clear changes without modifying state
			internalClearChanges(diffScript);

		}

		// Release lock and notify subscribers
		finally {
			stateLock.release();
			// Subscribers are notified in the finally block, so they hear of the sync even when
			// the merge throws.
			UiDispatcherUtil.invoke(synched, this, EmptyArgs.getInstance());
		}

	}

	/**
	 * 
	 * Initializes state to specified value.
	 * @param state XML document with valid state schema.
	 */
	public void initialize(Element state) {
		
		// A null state is rejected before the state manager sees it.
		if (state == null) {
			throw new IllegalArgumentException("state cannot be null");
		}

		stateManager.initialize(state);
		
	}

	// *********************************************************************
    // Public Methods
    // *********************************************************************
	/**
	 * Acquires the state instance lock; must be disposed to release lock.
	 * @return A disposable struct that represents an acquired lock.
	 */
	public XmlStateLock acquireLock() {
		return stateManager.acquireLock();
	}

	/**
	 * Attempts to acquire the state instance lock for specified timeout period.
	 * @param timeout The timeout interval.
	 * @return A disposable struct that represents an acquired lock or null if timed out.
	 */
	public XmlStateLock tryAcquireLock(long timeout) {
		return stateManager.tryAcquireLock(timeout);
	}
	
	// *********************************************************************
    // Private Classes
    // *********************************************************************
	private class ClientChangedFlagHandler implements EventHandler<EmptyArgs> {

		@Override
		public void invoke(Object sender, EmptyArgs args) {
			clientChangedFlag.getAndIncrement();
		}

	}

}
