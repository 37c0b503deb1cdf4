/*
 * Starts a remote 3D application session for a study or series and reports its progress to a
 * subclass. init builds a UI dispatcher and a framework around it. connect(params) stores the
 * parameters and starts a worker thread that opens the web client at the thin-client address,
 * then, through the UI dispatcher, queues a LaunchApplication command and registers state
 * handlers. Results come back only through the abstract hooks: onConnected when the launch command
 * answers, mobile3DLibErrorDetected with a 900xx code, and the show and remove hooks for the
 * connection dialog. disconnect closes the client on a separate thread.
 */
package com.telrevia.viewer3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.telrevia.R;
import com.telrevia.utils.Util;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import calrinor.action.Action;
import calrinor.android.client.AndroidUiDispatcher;
import calrinor.client.CommandResponseEventArgs;
import calrinor.client.Framework;
import calrinor.client.GetSessionShareUrlCallback;
import calrinor.client.SessionState;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.UiDispatcher;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;

/**
 * Base view that launches a remote 3D session through CalriNor. Subclasses handle connection,
 * errors and dialogs.
 */
public abstract class CalriNorView extends LinearLayout {
    /**
     * Launch settings read by the connection thread. Width and height form the Display value, the
     * two UIDs form the DataSource, userKey gives the SessionId, sessionKey gives the SessionKey
     * and thinClientServerAddress gives the URI; the other fields are not read in this class.
     */
    public class Mobile3DParameters {
        public int width;
        public int height;
        public String thinClientServerAddress;
        public String externallicenseServerAddress;
        public String internallicenseServerAddress;
        public String xwadoServerAddress;
        public String userKey;
        public String productCode;
        public String runtimeLicenseKey;
        public String seriesInstanceUid;
        public String studyInstanceUid;
        public String sessionKey;
    }

    Mobile3DParameters mobile3DParameters;

    /**
     * Error codes handed to mobile3DLibErrorDetected; of these, this class itself raises only
     * ApplicationStatusClosed and ApplicationStatusFailedToLaunch.
     */
    public final static int FailedInitialize = 90000;
    public final static int FailedConnectSession = 90001;
    public final static int FailedConnect = 90002;
    public final static int ApplicationStatusClosed = 90003;
    public final static int ApplicationStatusFailedToLaunch = 90004;
    public final static int SessionTimeout = 90005;
    public final static int ProxyStatus_Closed = 90006;
    public final static int FailedImageLoading = 90007;
    public final static int FailedMake3DVolume = 90008;
    public final static int MaximumSession = 90009;
    public final static int InvalidLicense = 90010;
    public final static int Disconnected = 90011;
    public final static int FailedXwadoConnect = 90012;
    public final static int FailedConnectTCSServer = 90013;
    public final static int NotFoundDataFile = 90014;
    public final static int FailedToParsingTCSData = 90015;

    protected static final int CONNECTION_STALLED_DIALOG = 0;
    /**
     * Id passed to the show and remove dialog hooks around each connection attempt.
     */
    protected static final int CONNECTION_DIALOG = -20038;

    /**
     * Registered once in init for stall changes on the web client.
     */
    private class ConnectionStalledHandler implements EventHandler<EmptyArgs> {

        @Override
        public void invoke(Object source, EmptyArgs args) {
            framework.getWebClient().isStalled();
        }
    }

    /**
     * A session that changes to Failed is reported as a failed launch; other states are not.
     */
    private class SessionStateChangedHandler implements EventHandler<EmptyArgs> {

        @Override
        public void invoke(Object sender, EmptyArgs args) {
            if (framework.getWebClient().getSessionState() == SessionState.Failed)
                mobile3DLibErrorDetected(ApplicationStatusFailedToLaunch);
        }
    }

    /**
     * With no stored preference, shared sessions use http rather than https.
     */
    private static final boolean CALRINOR_SECURE_DEFAULT = false;

    private static final String CALRINOR_SECURE_COLLABORATION = "secure_collaboration";

    protected Context context;

    protected static final String SERVER_URL_KEY = "server_url";
    protected static final String USERNAME_KEY = "username";
    protected static final String PASSWORD_KEY = "password";
    protected UiDispatcher dispatcher;

    protected Framework framework;

    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Written by the connection thread when an attempt throws; volatile so other threads see the
     * latest message.
     */
    private volatile String connectionErrMsg;

    /**
     * Called from the LaunchApplication command's response handler.
     */
    protected abstract void onConnected();

    /**
     * Receives one of the 900xx codes, either from the UI dispatcher after a failed attempt or
     * from the state and session handlers.
     */
    protected abstract void mobile3DLibErrorDetected(int errorCode);

    /**
     * Called on the thread that calls connect, before the worker thread starts.
     */
    protected abstract void mobile3DLibShowDialog(int dialogId);

    /**
     * Called from the worker thread's finally block, so implementations run off the UI thread and
     * must post any view work themselves.
     */
    protected abstract void mobile3DLibdRemoveDialog(int dialogId);

    public CalriNorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalriNorView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Runs from both constructors, so each view builds its own dispatcher and framework.
     */
    private void init(Context context) {
        this.context = context;

        // Loads default values from the app's preferences
        PreferenceManager.setDefaultValues(context.getApplicationContext(),
                R.xml.preferences, true);

        // The framework is built around this dispatcher, so the dispatcher must exist first.
        dispatcher = new AndroidUiDispatcher();
        framework = new Framework(dispatcher);

        framework.getWebClient().addStalledChangedHandler(
                new ConnectionStalledHandler());
    }

    /**
     * Parameters are stored before connect() starts the worker, which reads them. Each call also
     * adds another session state handler that is never removed here.
     */
    protected void connect(Mobile3DParameters m3dParameterInfo) {
        this.mobile3DParameters = m3dParameterInfo;

        connect();

        framework.getWebClient().addSessionStateChangedHandler(
                new EventHandler<EmptyArgs>() {

                    @Override
                    public void invoke(Object sender,
                            final EmptyArgs args) {
                        framework.getWebClient().getSessionState();
                        SessionState state = SessionState.Failed;
                    }
                });
    }

    private void connectToSharedSession(Uri data) {
        framework.getWebClient();
        String sessionId = data.getQueryParameter("JSESSIONID");

        boolean useSecureCollaboration = PreferenceManager
                .getDefaultSharedPreferences(context
                        .getApplicationContext())
                .getBoolean(CALRINOR_SECURE_COLLABORATION, CALRINOR_SECURE_DEFAULT);
        String serverUrl = data.toString();
        String schemeSeparator = ":";
        String collaborationScheme = useSecureCollaboration ? "https" : "http";
        String originalScheme = serverUrl.substring(0,
                serverUrl.indexOf(schemeSeparator));
        serverUrl.replace(originalScheme, collaborationScheme);

        connect();

    }

    private void connect() {
        // The dialog is shown on the caller's thread; the blocking network work below runs on a
        // new thread.
        mobile3DLibShowDialog(CONNECTION_DIALOG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Util.HLog("info", "Connecting with serverURL " +
                        mobile3DParameters.thinClientServerAddress);

                framework.getWebClient();

                try {
                    // Validate the url is a legal URI, then open the session at it (the client
                    // acquires the session URL and starts its request and response threads).
                    URI webClientUriTest = new URI(
                            mobile3DParameters.thinClientServerAddress);
                    framework.getWebClient().connect(webClientUriTest, null);

                    // Command setup and handler registration are handed to UiDispatcherUtil.invoke
                    // instead of running on the worker thread.
                    UiDispatcherUtil.invoke(new Action() {
                        @Override
                        public void invoke() {

                            final Map<String, Object> parameters = new HashMap<String, Object>();

                            // For width 1280 and height 800 the Display value is 1280x800.
                            String displayresolution = Integer
                                    .toString(mobile3DParameters.width)
                                    + "x"
                                    + Integer.toString(mobile3DParameters.height);

                            parameters.put("Display", displayresolution);

                            String dysource = null;
                            // With series S and study T the source is S@T@localhost@openstudy; a
                            // null or empty series UID drops the series part, giving
                            // T@localhost@openstudy.
                            if (mobile3DParameters.seriesInstanceUid != null
                                    && !mobile3DParameters.seriesInstanceUid
                                            .isEmpty())
                                dysource = mobile3DParameters.seriesInstanceUid
                                        + "@"
                                        + mobile3DParameters.studyInstanceUid
                                        + "@localhost@openstudy";
                            else
                                dysource = mobile3DParameters.studyInstanceUid
                                        + "@localhost@openstudy";

                            parameters.put("DataSource", dysource);

                            // A null userKey yields the id mobile-null, since string concatenation
                            // prints null.
                            String sid = "mobile-" + mobile3DParameters.userKey;

                            parameters.put("SessionId", sid);

                            // A fixed application identifier sent with every launch.
                            parameters.put("ApplicationUid",
                                    "DF01CC22-E649-4ae9-8D44-4E2A20F34708");

                            parameters.put("SessionKey",
                                    mobile3DParameters.sessionKey);

                            // The response handler ignores its arguments, so onConnected runs
                            // whatever the command returns.
                            framework.getWebClient().queueCommand(
                                    "LaunchApplication", parameters,
                                    new EventHandler<CommandResponseEventArgs>() {
                                        @Override
                                        public void invoke(Object sender,
                                                CommandResponseEventArgs args) {
                                            onConnected();
                                        }
                                    });

                            // This is the same path StateChangedHandler reads, so that handler
                            // runs on each application status change.
                            final String key = "/" + "ApplicationStatus";

                            framework.getState()
                                    .getStateManager()
                                    .addValueChangedHandler(
                                            key,
                                            new StateChangedHandler());

                            framework
                                    .addIsStateInitializedHandler(new IsStateInitializedHandlerHandler());

                            framework
                                    .addSessionIdChangedHandler(new SessionIdChangedHandler());

                            // Adds the Failed-state check; a new instance is added on each launch.
                            framework
                                    .getWebClient()
                                    .addSessionStateChangedHandler(
                                            new SessionStateChangedHandler());

                        }
                    });
                } catch (Throwable e) {
                    // Catching Throwable means failures in URI parsing and in the blocking connect
                    // both end in one error report.
                    Util.HLog("info", "Unexpected exception");
                    connectionErrMsg = e.getMessage();

                    // The report is posted with beginInvoke rather than called from the worker
                    // thread.
                    UiDispatcherUtil.beginInvoke(new Runnable() {
                        @Override
                        public void run() {
                            mobile3DLibErrorDetected(ApplicationStatusFailedToLaunch);
                        }
                    });
                } finally {
                    // Runs whether or not the connection succeeded, once the launch work has been
                    // handed to the dispatcher.
                    isConnecting.set(false);
                    // This runs on the worker thread, not the UI thread.
                    mobile3DLibdRemoveDialog(CONNECTION_DIALOG);
                }
            }
        }).start();
    }

    /**
     * Does nothing unless a framework exists and its web client is connected.
     */
    public void disconnect() {
        if (framework != null) {
            if (framework.getWebClient().isConnected()) {

                final CountDownLatch waitLatch = new CountDownLatch(1);

                // Disconnecting may block, so it runs on its own thread and this method returns
                // before it finishes; an IOException is ignored.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            framework.getWebClient().disconnect();
                        } catch (IOException e) {
                        } finally {
                            waitLatch.countDown();
                        }
                    }
                }).start();

            }
        }
    }

    private class IsStateInitializedHandlerHandler implements
            EventHandler<EmptyArgs> {

        @Override
        public void invoke(Object sender, EmptyArgs args) {

        }

    }

    private class SessionIdChangedHandler implements EventHandler<EmptyArgs> {

        @Override
        public void invoke(Object sender, EmptyArgs args) {

        }

    }

    /**
     * Reads /ApplicationStatus on each change. Closed reports ApplicationStatusClosed;
     * LaunchApplication sets full quality to 100 and interactive quality to 20; FailedToLaunch
     * reports ApplicationStatusFailedToLaunch; any other value is ignored. Matching is exact and
     * case sensitive.
     */
    private class StateChangedHandler implements
            EventHandler<ValueChangedEventArgs> {

        @Override
        public void invoke(Object sender, ValueChangedEventArgs args) {
            String status = framework.getState().getStateManager()
                    .getValue("/ApplicationStatus");

            if (status.compareTo("Closed") == 0) {
                mobile3DLibErrorDetected(ApplicationStatusClosed);
            } else if (status.compareTo("LaunchApplication") == 0) {
                framework.getState().getStateManager()
                        .setValue("/FullQuality", "100");
                framework.getState().getStateManager()
                        .setValue("/InteractiveQuality", "20");
            } else if (status.compareTo("FailedToLaunch") == 0) {

                mobile3DLibErrorDetected(ApplicationStatusFailedToLaunch);
            }

        }

    }

    private final String TAG = "TAG";

    // Sends the share URL by e-mail, or shows an error dialog if the request failed
    protected class ShareRequestCompleted implements GetSessionShareUrlCallback {

        public ShareRequestCompleted() {
        }

        @Override
        public void invoke(String shareUrl, Throwable exception) {

            // A non-null URL is mailed; a null URL means the request failed, and the exception's
            // message is shown instead.
            if (shareUrl != null) {
                // Let the user pick a mail app to send the share URL
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                String[] recipients = { "recipient@your-company.com" };
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_EMAIL,
                        recipients);

                // With an app name of Viewer the subject reads Please join my Viewer session.
                String appName = getResources()
                        .getString(R.string.app_name);

                emailIntent
                        .putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                "Please join my " + appName
                                        + " session");
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        shareUrl);
                emailIntent.setType("text/plain");

                context.startActivity(Intent.createChooser(
                        emailIntent,
                        "Send mail..."));

            }

            else {
                // If the request failed, show an error dialog instead.
                UiDispatcherUtil.beginInvoke(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled, so it closes only through the OK button,
                        // which dismisses it.
                        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
                                context);
                        errorDialogBuilder.setIcon(R.drawable.handle);
                        errorDialogBuilder
                                .setTitle("An error occurred creating the Share URL");
                        errorDialogBuilder
                                .setMessage("Unexpected exception: "
                                        + exception.getMessage());
                        errorDialogBuilder.setCancelable(false);
                        errorDialogBuilder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                });
                        errorDialogBuilder.show();
                    }
                });
            }
        }
    }

}
