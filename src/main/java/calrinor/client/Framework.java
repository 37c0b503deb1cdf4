package calrinor.client;

import org.apache.http.client.CookieStore;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.CommandFilter;
import calrinor.util.DefaultCommandFilter;
import calrinor.util.Profiler;
import calrinor.util.StringUtil;
import calrinor.util.SwingUiDispatcher;
import calrinor.util.UiDispatcher;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;

public class Framework {
	
	/**
	 * Whether the state has been initialized.
	 */
	private boolean isStateInitialized;
	
	/**
	 * The profiler.
	 */
	private final Profiler profiler = new Profiler();
	
	/**
	 * The state initialized handler.
	 */
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> stateInitializedHandler;
	
	/**
	 * The isStateInitialized changed handler.
	 */
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isStateInitializedHandler;
	
	/**
	 * The web client.
	 */
	private final WebClient client;
	
	/**
	 * The client state manager.
	 */
	private final ClientStateManager stateManager;
	
	/**
	 * The command filter.
	 */
	private CommandFilter commandFilter;

	/**
	 * The collaboration manager.
	 */
	private final CollaborationManager collaborationManager;
	
	/**
	 * Creates a new instance of the framework.
	 * @param uiDispatcher The UI dispatcher instance for the framework.
	 * @param cookieStore The cookie store to share cookies between the browser and the client. May be null.
	 */
	public Framework(UiDispatcher uiDispatcher, CookieStore cookieStore) {
		
		// register the UI dispatcher
		UiDispatcherUtil.initialize(uiDispatcher);
		
		// create the multicast events
		this.stateInitializedHandler = new MultiCastEventHandler<>();
		// Both events are created before any handler below can fire into them.
		this.isStateInitializedHandler = new MultiCastEventHandler<>();
		
		// create the web client
		if (cookieStore == null) {
			// Without a shared store the client keeps cookies separate from any browser.
			this.client = new WebClient(this);
		} else {
			this.client = new WebClient(this, cookieStore);
		}
		
		// create the application state
		this.stateManager = new ClientStateManager(this);
		
		// hook up the handler to make sure all state updates are queued to the server
		this.stateManager.getState().getStateManager().addChangedHandler(new QueueServerStateUpdateHandler());

		// create the command filter
		this.commandFilter = new DefaultCommandFilter();
				
		// hook up the connection changed handler
		this.client.addConnectedChangedHandler(new EventHandler<EmptyArgs>() {
			// A new connection means the state must be re-initialized, so the flag is cleared and
			// listeners are told.
			@Override
			public void invoke(Object instance, EmptyArgs args) {
				if (client.isConnected()) {
					isStateInitialized = false;
					UiDispatcherUtil.invoke(isStateInitializedHandler, null, EmptyArgs.getInstance());
				}
			}
		});
		
		// hook up to the state initialized handler
		this.stateManager.addStateInitializedHandler(new EventHandler<EmptyArgs>() {
			@Override
			public void invoke(Object instance, EmptyArgs args) {
				// The flag is set before the events are raised, so handlers that read
				// isStateInitialized see true.
				isStateInitialized = true;
				UiDispatcherUtil.invoke(stateInitializedHandler, null, EmptyArgs.getInstance());
				// Raises the deprecated event and the newer one, so callers registered on either
				// are notified.
				UiDispatcherUtil.invoke(isStateInitializedHandler, null, EmptyArgs.getInstance());
			}
		});
		
		// The server may switch client command filtering on or off through this state path.
		this.stateManager.getState().getStateManager().addValueChangedHandler(
			"/CalriNor/ClientCommandFiltering",
			new ClientCommandFilteringChangedHandler());
		
		// create the collaboration manager
		this.collaborationManager = new CollaborationManager(this);
	}
	

	
	/**
	 * Creates a new instance of the framework.
	 * @note The UI dispatcher for the framework will be a new instance of the SwingUiDispatcher class.
	 */
	public Framework() {
		// Uses a Swing dispatcher, so UI callbacks run on the Swing event thread.
		this(new SwingUiDispatcher());
	}
	
	/**
	 * Creates a new instance of the framework.
	 * @param uiDispatcher The UI dispatcher for the framework.
	 * @note The framework uses a cookie store that is separate from a browser instance.
	 */
	public Framework(UiDispatcher uiDispatcher) {
		// A null cookie store makes the client use its own cookies.
		this(uiDispatcher, null);
	}

	
	
	/**
	 * Registers a callback for changes to the session ID.
	 * @param handler The event handler to invoke when the session ID has changed.
	 */
	public final void addSessionIdChangedHandler(EventHandler<EmptyArgs> handler) {
		this.stateManager.addSessionIdChangedHandler(handler);
	}

	/**
	 * Unregister a callback for changes to the session ID.
	 * @param handler The lambda to no longer invoked from the changed event.
	 */
	public final void removeSessionIdChangedHandler(EventHandler<EmptyArgs> handler) {
		this.stateManager.removeSessionIdChangedHandler(handler);
	}
	
	/**
	 * Use addIsStateInitializedHandler instead.
	 * Registers a callback when the application state of the framework has been initialized from a connected session.
	 * @param handler The event handler to invoke when the the application state of the framework has been initialized from a connected session.
	 */
	@Deprecated
	public final void addStateInitializedHandler(EventHandler<EmptyArgs> handler) {
		this.stateInitializedHandler.add(handler);
	}
	
	/**
	 * Use removeIsStateInitializedHandler instead.
	 * Unregisters a callback when the application state of the framework has been initialized from a connected session.
	 * @param handler The event handler to no longer invoke when the the application state of the framework has been initialized from a connected session.
	 */
	@Deprecated
	public final void removeStateInitializedHandler(EventHandler<EmptyArgs> handler) {
		this.stateInitializedHandler.remove(handler);
	}
		
	
	/**
	 * Registers a callback when the application state of the framework has been initialized from a connected session (or not).
	 * @param handler The event handler to invoke when the the application state of the framework has been initialized from a connected session.
	 */
	public final void addIsStateInitializedHandler(EventHandler<EmptyArgs> handler) {
		this.isStateInitializedHandler.add(handler);
	}
	
	/**
	 * Unregisters a callback when the application state of the framework has been initialized from a connected session.
	 * @param handler The event handler to no longer invoke when the the application state of the framework has been initialized from a connected session.
	 */
	public final void removeIsStateInitializedHandler(EventHandler<EmptyArgs> handler) {
		this.isStateInitializedHandler.remove(handler);
	}
	
	/**
	 * Gets a value indicating whether the application state of the framework has been initialized from a connected session.
	 */
	public boolean isStateInitialized() {
		return this.isStateInitialized;
	}

	/**
	 * Gets the web client.
	 * @return The web client.
	 */
	public final WebClient getWebClient() {
		return this.client;
	}

	/**
	 * Gets the collaboration manager.
	 * @return The collaboration manager.
	 */
	public final CollaborationManager getCollaborationManager() {
		return this.collaborationManager;
	}

	/**
	 * Gets the application state.
	 * @return The application state.
	 */
	public final ApplicationState getState() {
		return this.stateManager.getState();
	}
	
	/**
	 * Gets the profiler.
	 * @return The profiler.
	 */
	public final Profiler getProfiler() {
		return this.profiler;
	}

	/**
	 * Gets the command filter.
	 */
	public final CommandFilter getCommandFilter()  {
		return this.commandFilter;
	}
	
	/**
	 * Sets the command filter.
	 */
	public final void setCommandFilter(CommandFilter filter) {
		this.commandFilter = filter;
	}
	
	/**
	 * The handler to invoke when the state has changed.
	 */
	private class QueueServerStateUpdateHandler implements EventHandler<EmptyArgs> {
		@Override
		public void invoke(Object instance, EmptyArgs args) {
			// Every state change queues an update, so local edits are sent to the server.
			client.queueServerStateUpdate();
		}		
	}
	

	/**
	 * The ClientCommandFiltering changed handler.
	 */
	private class ClientCommandFilteringChangedHandler implements EventHandler<ValueChangedEventArgs> {
		@Override
		public void invoke(Object instance, ValueChangedEventArgs args) {
			try {
				String value = args.getNewValue();
				// Values that do not parse yield null and leave filtering as it was.
				Boolean filterCommands = StringUtil.parseBoolean(value);
				if (filterCommands != null) {
					// Any error here is swallowed so one bad value cannot break state change
					// dispatch.
					client.setCommandFilteringEnabled(filterCommands);
				}
			} catch (Throwable e) { }
		}		
	}
	
}
