package calrinor.client;

import java.util.Map;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.Profiler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlUtility;

/**
 * Keeps the client-side ApplicationState in step with the server: a full ApplicationState message
 * loads it, and DiffScript messages merge into it afterwards.
 */
final class ClientStateManager {

    private static final Logger log = LoggerFactory.getLogger("ClientStateManager");

    private boolean isInitialized;

    private final Framework framework;
    private final ApplicationState appState;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> sessionIdChanged;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> stateInitialized;

    ClientStateManager(Framework framework) {
        this.framework = framework;
        this.appState = new ApplicationState();
        this.sessionIdChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        this.stateInitialized = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

        // listen for connection changes and for application state and diff script messages

        final WebClient client = framework.getWebClient();
        // Handlers are registered here, so diff scripts and state documents received after
        // construction reach this instance.
        client.addConnectedChangedHandler(new ClientIsConnectedChangedHandler());
        client.addMultipartHandler("ApplicationState", new ApplicationStateHandler());
        client.addMultipartHandler("DiffScript", new DiffScriptHandler());

        // when the state value of MinimumRequestIntervalMilliseconds changes, set the corresponding webclient value

        appState.getStateManager().addValueChangedHandler(
            "/MinimumRequestIntervalMilliseconds",
            new AppStateMinimumRequestIntervalChangedHandler());

        // always keep the initial value of the web client in sync with the state manager

        appState.setValue(
            "/MinimumRequestIntervalMilliseconds",
            client.getMinimumRequestInterval());

        // whenever the minimum request interval changes on the web client, change the corresponding state value

        client.addMinimumRequestIntervalChangedHandler(new ClientMinimumRequestIntervalChangedHandler());
    }

    /**
     * Adds a {@link EventHandler} to be called when the session id changes.
     *
     * @param handler an object that implements {@link EventHandler},
     * called when the session id changes.
     */
    public void addSessionIdChangedHandler(final EventHandler<EmptyArgs> handler) {
        // The handler is stored in a multicast list, so every added handler is called on each
        // session id change.
        sessionIdChanged.add(handler);
    }

    /**
     * Remove a previously added sessionIdChanged handler.
     *
     * @param handler the event handler to remove.
     */
    public void removeSessionIdChangedHandler(final EventHandler<EmptyArgs> handler) {
        sessionIdChanged.remove(handler);
    }

    /**
     * Adds a {@link EventHandler} to be called when the application state has been initialized.
     *
     * @param handler an object that implements {@link EventHandler},
     * called when the state has been initialized.
     */
    public void addStateInitializedHandler(final EventHandler<EmptyArgs> handler) {
        stateInitialized.add(handler);
    }

    /**
     * Remove a previously added {@link #addStateInitializedHandler(EventHandler) stateInitialized}
     * handler.
     *
     * @param handler the event handler to remove.
     */
    public void removeStateInitializedHandler(final EventHandler<EmptyArgs> handler) {
        stateInitialized.remove(handler);
    }

    /**
     * Gets the application state.
     *
     * @return the {@link ApplicationState} that represents the state of the application, as
     * managed by the framework.
     */
    public ApplicationState getState() {
        return appState;
    }

    /**
     * A simple event handler to ensure that changes to the minimum request interval in the
     * web client get propagated to the state.
     */
    private class ClientMinimumRequestIntervalChangedHandler implements EventHandler<EmptyArgs> {
        /**
         * Copies the web client's current interval into the state, which in turn runs
         * AppStateMinimumRequestIntervalChangedHandler.
         */
        @Override
        public void invoke(final Object sender, final EmptyArgs e) {
            final WebClient client = framework.getWebClient();
            appState.setValue(
                "/MinimumRequestIntervalMilliseconds",
                client.getMinimumRequestInterval());
        }
    }

    /**
     * A simple event handler to ensure that changes to the minimum request interval in the
     * state get propagated to the web client.
     */
    private class AppStateMinimumRequestIntervalChangedHandler implements EventHandler<ValueChangedEventArgs> {
        @Override
        public void invoke(final Object sender, final ValueChangedEventArgs e) {
            try {
                final WebClient client = framework.getWebClient();
                final String newValue = e.getNewValue();
                // A value that is not a whole number throws here and is ignored, so the client
                // keeps its previous interval.
                final long newMinimumRequestInterval = Long.parseLong(newValue);
                client.setMinimumRequestInterval(newMinimumRequestInterval);
            }
            catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * When the web client becomes disconnected, set the isInitialized flag to false.
     */
    private class ClientIsConnectedChangedHandler implements EventHandler<EmptyArgs> {

        @Override
        public void invoke(final Object sender, final EmptyArgs e) {

            final WebClient client = framework.getWebClient();
            // Only a disconnect clears the flag, so diff scripts are dropped until a fresh
            // ApplicationState arrives after reconnecting.
            if (!client.isConnected()) {
                isInitialized = false;
            }
        }
    }

    private class ApplicationStateHandler implements MultipartHandlerCallback {

        @Override
        public void invoke(final String mimeType, final byte[] payload, final Map<String, String> attributes) throws Exception {

            final Profiler profiler = framework.getProfiler();

            try {
                profiler.begin("ApplicationState");
                // A non-XML payload is rejected before parsing, and the finally block still ends
                // the profiler section.
                if (!mimeType.equals("text/xml")) throw new IllegalArgumentException("mimeType must be text/xml");

                final Element xmlRoot;
                try {
                    xmlRoot = XmlUtility.parse(payload);
                }
                catch (Exception e) {
                    log.error("An exception occurred while parsing the application state", e);
                    // Rethrown after logging so the caller sees the failure; isInitialized and the
                    // state are left unchanged.
                    throw e;
                }
                final Element xmlAppState = xmlRoot.getChild("ApplicationState");
                // A missing element is only logged, and the code below still marks the state
                // initialized and raises stateInitialized.
                if (xmlAppState == null) {
                    log.error("No ApplicationState element found in application state document.");
                }
                else {
                    XmlStateLock lock = appState.acquireLock();
                    try {
                        // finishChanges runs in a finally block even if initialize throws, and the
                        // lock is released after it in both cases.
                        appState.startChanges();
                        try {
                            appState.initialize(xmlAppState);
                        }
                        finally {
                            appState.finishChanges();
                        }
                    }
                    finally {
                        lock.release();
                    }
                    // Runs after the lock is released, so the loaded document does not stay
                    // recorded as pending changes.
                    appState.clearChanges();
                }

                // Set before stateInitialized is raised, so handlers that react to it find diff
                // scripts already being accepted.
                isInitialized = true;

                // Handlers are passed to UiDispatcherUtil rather than called directly on this
                // thread.
                UiDispatcherUtil.invoke(stateInitialized, this, EmptyArgs.getInstance());
            }
            finally {
                profiler.end("ApplicationState");
            }
        }
    }

    private class DiffScriptHandler implements MultipartHandlerCallback {

        @Override
        public void invoke(final String mimeType, final byte[] payload, final Map<String, String> attributes) throws Exception {

            // Diff scripts are applied only on top of a full state. Any that arrive before the
            // first ApplicationState, or after a disconnect, are dropped without logging.
            if (isInitialized) {

                final Profiler profiler = framework.getProfiler();

                try {
                    profiler.begin("MergeDiffScript");
                    // A non-XML diff script is rejected before parsing, and the profiler section
                    // is still ended.
                    if (!mimeType.equals("text/xml")) throw new IllegalArgumentException("mimeType must be text/xml");

                    final Element xmlRoot;
                    try {
                        xmlRoot = XmlUtility.parse(payload);
                    }
                    catch (Exception e) {
                        log.error("An exception occurred while parsing the application state", e);
                        throw e;
                    }
                    final Element xmlDiffScript = xmlRoot.getChild("DiffScript");
                    if (xmlDiffScript == null) {
                        log.error("No DiffScript element found in diff script document.");
                        // Returning here still runs the outer finally block, so the profiler
                        // section is closed.
                        return;
                    }

                    try {
                        final WebClient client = framework.getWebClient();

                        // suppress pushing back state changes through diff scripts

                        client.supressServerUpdates();
                        try {
                            appState.merge(xmlDiffScript);
                        }
                        finally {
                            client.resumeServerUpdates();
                        }
                    }
                    catch (Exception e) {
                        log.error("An error occurred while merging a diff script into application state", e);
                        // Rethrown after logging so the caller sees the merge failure.
                        throw e;
                    }

                }
                finally {
                    profiler.end("MergeDiffScript");
                }
            }
        }
    }
}
