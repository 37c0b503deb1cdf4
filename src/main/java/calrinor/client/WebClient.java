package calrinor.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.action.Action;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.net.ParameterMap;
import calrinor.util.BinaryObject;
import calrinor.util.CommandFilter;
import calrinor.util.MimeHeaders;
import calrinor.util.MonotonicTimeUtil;
import calrinor.util.Profiler;
import calrinor.util.SimpleMimeReader;
import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlUtility;

/**
 * implements a calrinor client
 */
public class WebClient {

  /// <summary>
  /// Specifies the bandwidth test service path
  /// </summary>
  private static final String BandwidthTestPath = "/calrinor/test/bandwidth/";

  /// <summary>
  /// Specifies the exception message tag.
  /// </summary>
  private static final String ResponseExceptionMessageTag = "Message";

  /// <summary>
  /// Specifies the exception runtime type tag.
  /// </summary>
  private static final String ResponseExceptionRuntimeTag = "RuntimeType";

  /// <summary>
  /// Specifies the exception stack trace tag.
  /// </summary>
  private static final String ResponseExceptionStackTraceTag = "StackTrace";

  /// <summary>
  /// Specifies the xml response exception tag.
  /// </summary>
  private static final String ResponseExceptionTag = "response-exception";

  /// <summary>
  /// Specifies the response id tag.
  /// </summary>
  private static final String ResponseIdTag = "response-id";

  /// <summary>
  /// Specifies the UTF-8 encoding.
  /// </summary>
  private static final String UTF8 = "UTF-8";
  
  private static final Logger log = LoggerFactory.getLogger("WebClient");

  /// <summary>
  /// Matches session urls
  /// </summary>
  private static final Pattern SessionUrlPattern = 
      Pattern.compile("/calrinor/app/.*/.*/.*/.*");

  /// <summary>
  /// Matches share urls
  /// </summary>
  private static final Pattern ShareUrlPattern = 
      Pattern.compile("/pureweb/share/([0-9a-f-]{36}).*?");

  /// <summary>
  /// Matches resume urls
  /// </summary>
  private static final Pattern ResumeUrlPattern =
      Pattern.compile("/pureweb/resume/([0-9a-f-]{36}).*?");


  /**
   * the back channel request
   */
  private volatile HttpPost backChannelRequest;
  private HttpContext clientContext;
  private volatile CountDownLatch connectLatch;
  private volatile CountDownLatch disconnectLatch;
  private volatile boolean disconnecting;
  private boolean filterCommands;
  
  private volatile TimerTask keepAliveTimerTask;
  private volatile boolean performanceLoggingEnabled;
  private volatile Timer pingTimer;
  private volatile HttpPost postRequest;
  private volatile Thread postThread;
  private volatile Thread requestThread;
  private volatile Thread responseThread;
  private volatile Thread serviceThread;
  private URI sessionURI;

  /**
   * the framework this client belongs to
   */
  private final Framework framework;

  /**
   * threaded flags
   */
  private final AtomicBoolean connected;
  private final AtomicBoolean suspended;
  private final AtomicBoolean stalled;
  private final AtomicBoolean requestInProgress;
  private final AtomicBoolean updateServerState;
  private final AtomicBoolean suppressServerUpdate;
  private final AtomicBoolean appStateInitialized;

  /**
   * the interval between keep alive messages
   */
  private final long keepAliveInterval;

  /// <summary>
  /// Keep alive timer lock.
  /// </summary>
  private final ReentrantLock keepAliveMutex;

  private volatile Timer keepAliveTimer;

  /**
   * flag guarding against keep-alives that are handled more than ones
   */
  private final AtomicBoolean handlingKeepAliveInterval;


  /**
   * the minimum interval between requests
   */
  private volatile long minimumRequestInterval;

  /**
   * the maximum times a request will be redirected before failing
   */
  private volatile int maxRedirects;

  /**
   * profiler
   */
  private final Profiler profiler;

  /**
   * an object to synchronize access
   */
  private final Object mutex;

  /**
   * connection parameters
   */
  private final Map<String, String> parameters;

  /**
   * the session id
   */
  private UUID sessionId;

  /**
   * the commands queue
   */
  private final BlockingQueue<Element> commandQueue;

  /**
   * the deferred commands queue.
   */
  private final BlockingQueue<Element> deferredCommandQueue;

  /**
   * the command sequence identifier
   */
  private final AtomicLong commandSequence;

  /**
   * the message sequence identifier.
   */
  private final AtomicLong messageSequence;

  /**
   * the queue of service requests to be executed
   */
  private final BlockingQueue<ServiceRequest> requestQueue;

  /**
   * the multipart handlers
   */
  private final Map<String, MultipartHandlerCallback> handlers;

  /**
   * an event handled whenever the connected flag changes
   */
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
      connectedChanged;

  /**
   * an event handled whenever the stalled flag changes
   */
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
      stalledChanged;

  /**
   * an event handled whenever the requestInProgress flag changes.
   */
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
      requestInProgressChanged;

  /**
   * an event handled whenever the session state changes
   */
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
      sessionStateChanged;

  /**
   * an event handled whenever the minimum request interval is changed.
   */
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
      minimumRequestIntervalChanged;

  /**
   * an event handled when an exception is thrown whenever dispatching to a
   * MultipartHandlerCallback
   */
  private final MultiCastEventHandler
      <EventHandler<MultipartHandlerExceptionEventArgs>, 
          MultipartHandlerExceptionEventArgs> multipartHandlerExceptionOccurred;

  /**
   * The httpclient
   */
  private final DefaultHttpClient httpclient;

  /**
   * current session state
   */
  private volatile SessionState sessionState;

  /**
   * an exception thrown while acquiring a session id
   */
  private AtomicReference<Throwable> acquireException;

  /**
   * an exception thrown as a result of a request error
   */
  private AtomicReference<Throwable> requestException;

  /**
   * an exception thrown as a result of a reponse error
   */
  private AtomicReference<Throwable> responseException;

  /**
   * Command response callback dictionary
   */
  private final Map<String, EventHandler<CommandResponseEventArgs>>
      commandResponseEventHandlers;

  /**
   * Creates an instance of WebClient
   * @param framework an instance of a Framework object
   */
  public WebClient(Framework framework) {
    this(framework, new BasicCookieStore());
  }

  /**
   * Creates an instance of WebClient
   * @param framework an instance of a Framework object
   * @param cookieStore the cookie store used by the http client
   */
  public WebClient(final Framework framework, CookieStore cookieStore) {
    super();

    this.framework = framework;

    this.connected = new AtomicBoolean(false);
    this.suspended = new AtomicBoolean(false);
    this.stalled = new AtomicBoolean(false);
    this.requestInProgress = new AtomicBoolean(false);
    this.updateServerState = new AtomicBoolean(false);
    this.suppressServerUpdate = new AtomicBoolean(false);
    this.appStateInitialized = new AtomicBoolean(false);

    this.keepAliveInterval = 5000;
    this.keepAliveMutex = new ReentrantLock();
    this.keepAliveTimer = new Timer(true);  // makes a daemon thread
    this.handlingKeepAliveInterval = new AtomicBoolean(false);

    this.minimumRequestInterval = 5;
    this.maxRedirects = 5;
    this.profiler = framework.getProfiler();

    this.mutex = new Object();
    this.parameters = new HashMap<String, String>();
    this.sessionId = UUIDUtil.EmptyUUID;
    this.commandQueue = new LinkedBlockingQueue<Element>();
    this.deferredCommandQueue = new LinkedBlockingQueue<Element>();
    this.commandSequence = new AtomicLong(0);
    this.messageSequence = new AtomicLong(0);
    this.requestQueue = new LinkedBlockingQueue<ServiceRequest>();
    this.handlers = new HashMap<String, MultipartHandlerCallback>();
    this.connectedChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    this.stalledChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    this.requestInProgressChanged =
        new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    this.sessionStateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    this.minimumRequestIntervalChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    this.multipartHandlerExceptionOccurred =
        new MultiCastEventHandler<EventHandler<MultipartHandlerExceptionEventArgs>,
            MultipartHandlerExceptionEventArgs>();

    // register http schemes
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
    try{
      schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }catch(Exception ex){
      log.error("Unable to register 'https' support", ex);
    }

    // configure the client
    HttpParams httpParams = new BasicHttpParams();
    httpParams.setParameter(
        CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);
    httpParams.setParameter(
        ClientPNames.COOKIE_POLICY, "best-match");
    httpParams.setParameter(
        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    httpParams.setParameter(
        ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
        new ConnPerRouteBean(4));
    HttpConnectionParams.setSocketBufferSize(httpParams, 1024*64);
    HttpConnectionParams.setSoTimeout(httpParams,  1000*30);  // in ms
    HttpConnectionParams.setTcpNoDelay(httpParams, Boolean.TRUE);

    // create a connection manager and pass it to the client
    ThreadSafeClientConnManager connectionManager =
        new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    this.httpclient = new DefaultHttpClient(connectionManager, httpParams);
    this.httpclient.setTargetAuthenticationHandler(new AuthHandler());
    this.httpclient.setCookieStore(cookieStore);
    this.httpclient.setHttpRequestRetryHandler(new RequestRetryHandler());

    this.sessionState = SessionState.Unknown;

    framework.addIsStateInitializedHandler(new EventHandler<EmptyArgs>() {
      public void invoke(Object sender, EmptyArgs e) {
        appStateInitialized.set(framework.isStateInitialized());
        queueCommand(CommandFilter.NullCommand);
      }
    });

    this.acquireException = new AtomicReference<Throwable>();
    this.requestException = new AtomicReference<Throwable>();
    this.responseException = new AtomicReference<Throwable>();
    this.commandResponseEventHandlers =
        new ConcurrentHashMap<String, EventHandler<CommandResponseEventArgs>>();
    this.addMultipartHandler("CommandResponses", new CommandResponseHandler());
  }

  /**
   * logs current performance statistics
   */
  final void logStatisitics() {
    if (profiler.isEnabled()) {
      // build debug line
      StringBuilder sb = new StringBuilder();

      // add each statistic
      for (String eventName : profiler.getEventNames()) {
        // if we've logged an event already, throw a comma between them
        if (sb.length() > 0) {
          sb.append(", ");
        }

        // write statistics
        String stats = String.format("%s: %d %d %d %d", eventName,
            profiler.getLastValue(eventName),
            profiler.getAverage(eventName),
            profiler.getCount(eventName),
            profiler.getTotal(eventName));
        sb.append(stats);
      }

      queueLogCommand(sb.toString(), "INFO");
    }
  }

  /**
   * enables or disables command filtering
   * @param value true to enable command filtering, otherwise false.
   */
  final void setCommandFilteringEnabled(boolean value) {
    this.filterCommands = value;
  }

  /**
   * the http request thread handler
   */
  private void requestHandler() {
    log.debug("requestHandler startup " + Thread.currentThread());

    // start the ping timer, which periodically queues a ping
    // request when needed
    startPingTimer();

    // initialize local variables
    LinkedList<Element> commands = new LinkedList<Element>();
    // The last-iteration mark starts one full minimum interval in the past, so the first batch of
    // commands is not held back by throttling.
    long lastIteration = MonotonicTimeUtil.currentTimeMillis() - 
        minimumRequestInterval;
    long interval = 0;
    boolean serverStateChanged = false;

    // get a reference to the thread, and its interrupted state
    Thread thread = Thread.currentThread();

    // create the base uri and set up the template request connection
    String uri = sessionURI.toString().replace("/app", "/app/in");
    postRequest = new HttpPost(uri);

    // build the request body.  The entire request is chunked encoded
    // so that multiple commands can be sent over a single request
    RequestEntity reqEntity = new RequestEntity();
    reqEntity.setContentType("text/xml");
    reqEntity.setChunked(true);
    postRequest.setEntity(reqEntity);

    // create a thread that executes the long-running post request
    postThread =
        startDaemonThread("Execute HTTP POST thread", new ExecuteRequest(postRequest));

    // signal the thread is up, then enter a command-check
    // loop until the thread is interrupted
    connectLatch.countDown();

    for ( ; ; ) {
      // exit the loop once the thread has been interrupted
      if (thread.isInterrupted()) {
        break;
      }

      // enclose entire code in an exception handler to support graceful
      // thread shutdown.
      try {
        // The timeout is whatever is left of the minimum interval. With an interval of 5 ms and 3
        // ms already used, the wait is 2 ms. When the list is empty, this call blocks until a
        // command arrives.
        drainAllCommands(commands, minimumRequestInterval - interval);

        // if the application state was updated, include a state update command
        if (updateServerState.compareAndSet(true, false)
            || serverStateChanged) {
          serverStateChanged = true;
        } else {
          serverStateChanged = false;
        }

        // if no commands have been queued, loop back waiting for input
        if (!serverStateChanged && commands.isEmpty()) {
          continue;
        }

        // update the actual time since the last iteration.
        interval += MonotonicTimeUtil.currentTimeMillis() - lastIteration;

        // if the minimum time between individual requests
        // hasn't elapsed yet, just continue
        if (interval < minimumRequestInterval) {
          continue;
        }

        // clear the interval
        interval = 0;
        // The in-progress flag is cleared in the finally block, so every pass that reaches this
        // point toggles it back to false.
        setRequestInProgress(true);

        // if configured to filter comamnds, then do so now
        if (filterCommands) {
          CommandFilter filter = framework.getCommandFilter();
          if (filter != null) {
            filter.filterCommands(commands);
          }
        }

        // append the deferred commands after the regular commands
        deferredCommandQueue.drainTo(commands);

        // create a command to update the state
        if (appStateInitialized.get() || serverStateChanged) {
          // get the difference in application state
          Element difference = framework.getState().difference();

          // if there are differences in state, queue an update
          if (!difference.getChildren().isEmpty()) {
            Element command = new Command("ChangeState");
            Element seq = new TextElement("sequence",
                String.valueOf(commandSequence.getAndIncrement()));
            command.addContent(seq);
            command.addContent(difference);
            // The ChangeState command goes to the front of the batch, so the server applies the
            // new state before any command queued in the same pass.
            commands.addFirst(command);
          }

          // clear the server state difference flag
          serverStateChanged = false;
        }

        // if there are commands to be executed, execute them
        if (!commands.isEmpty()) {

          try {
            if (log.isTraceEnabled()) {
              log.trace("executing " + commands.size() + " commands");
            }

            // format the request
            String commandStr = formatRequest(commands);
            // The list is cleared before sending. If formatting or encoding throws, these commands
            // are dropped and not retried.
            commands.clear();

            // only send if formatting produced a request
            if (commandStr != null) {
              // Each message is framed as its UTF-8 byte length in decimal plus CRLF, followed by
              // the body. A 12-byte body is sent as "12\r\n" and then the 12 bytes. The length
              // counts bytes, not characters.
              byte[] body = commandStr.getBytes(UTF8);
              byte[] header =
                  String.format("%d\r\n", body.length).getBytes(UTF8);

              // send the headers followed by the body
              reqEntity.writeMessage(header);
              reqEntity.writeMessage(body);
            }
          } finally {
            // if profiling is enabled, log statistics for the current request
          if (performanceLoggingEnabled) {
              logStatisitics();
            }
          }
        }
      } catch (InterruptedException e) {
        // Interrupting again keeps the interrupted status set for the loop check and for anyone
        // waiting on this thread.
        thread.interrupt();
        break;  // we're shutting down.  go ahead and handle the interruption
                // here
      } catch (Throwable ex) {
        log.warn("http handler exception", ex);
        requestException.set(ex);
        setSessionState(SessionState.Failed);
        break;
      } finally {
        // finally, let outside knowe that no request is in progress
        setRequestInProgress(false);

        // remember the last query mark
        lastIteration = MonotonicTimeUtil.currentTimeMillis();
      }
    }

    // reset the session data and release resources
    requestInProgress.set(false);
    updateServerState.set(false);
    suppressServerUpdate.set(false);
    appStateInitialized.set(false);
    commandQueue.clear();
    deferredCommandQueue.clear();
    commandSequence.set(0);
    messageSequence.set(0);

    // signal we're done
    disconnectLatch.countDown();

    log.debug("http handler shutdown " + Thread.currentThread());
  }

  /**
   * Efficiently drains the command queue, blocking until a command arrives if
   * there are no commands, otherwise polling until timeout.
   *
   * @param commands the list receiving the drained commands
   * @param timeout how long to wait before giving up, in milliseconds
   * @throws InterruptedException if interrupted while waiting
   */
  final void drainAllCommands(List<Element> commands, long timeout)
      throws InterruptedException {

    Element element;
    // If commands are already waiting, only wait up to the timeout so they are not delayed. If
    // none are waiting, block so the thread does not spin.
    if (commands.size() > 0) {
      // We have at least one command, so we should not wait too long or it
      // will delay command execution
      element = commandQueue.poll(timeout, TimeUnit.MILLISECONDS);
    } else {
      // there are no commands, so let's block until we have one to avoid
      // spinning and waiting for requests
      element = commandQueue.take();
    }

    // process returned value
    if (element != null) {
      commands.add(element);
      // After the first element arrives, everything else already queued is taken without waiting.
      commandQueue.drainTo(commands);
    }
  }

  /**
   * thread that handles receiving and parsing server responses
   */
  private void responseHandler() {
    // The back channel is the "/app/out" form of the session URI. The server streams its multipart
    // responses over it.
    String backChannelUri = sessionURI.toString().replace("/app", "/app/out");

    if (log.isDebugEnabled()) {
      log.debug("responseHandler connecting backchannel on URI " + backChannelUri);
    }

    // signal we're up and running and ready to receive commands
    connectLatch.countDown();

    // start reading the response
    try {
      // create the backchannel
      backChannelRequest = new HttpPost(backChannelUri);

      // read the response and handle post body messages
      HttpResponse response = httpclient.execute(backChannelRequest);

      // read a status line
      StatusLine status = response.getStatusLine();
      if (status.getStatusCode() == HttpStatus.SC_OK) {
        // read all continuous data as multipart messages
        InputStream inStream = response.getEntity().getContent();
        log.debug("Reading backchannel response");

        handleResponse(inStream);

        // We should only reach this point in the code if disconnected cleanly
        if (disconnecting == false) {
          log.debug("Back channel closed unexpectedly");
        }
      } else {
        log.debug("Unable to connect backchannel: " + status.getReasonPhrase());
      }

    } catch (Throwable thr) {
      // Exceptions that happen while disconnecting are expected, because disconnect aborts this
      // request. They are ignored.
      if (disconnecting == false) {
        // Unexpected exceptions while connected mean the server didn't disconnect
        log.debug("Unexpected back channel exception", thr);
        responseException.set(thr);
        setSessionState(SessionState.Failed);
        if (backChannelRequest != null) {
          backChannelRequest.abort();  // ensure that we are disconnected
        }
      }
    }

    // This runs on every exit path, so disconnect is not kept waiting for this thread.
    disconnectLatch.countDown();
    log.debug("exiting responseHandler");
  }

  /**
   * parses mutlipart messages from the input stream and dispatches them to
   * their respective callback handlers.
   * @param inputStream the response stream from the server
   */
  final void handleResponse(InputStream inputStream)
      throws Throwable {
    // restart the timer
    restartKeepAliveTimer();

    // read parts until the end of the stream
    SimpleMimeReader reader = new SimpleMimeReader(inputStream);

    // skip the first line
    reader.readLine();

    // read the boundary
    String boundary = reader.readLine();
    if (boundary == null) {
      throw new Exception("Missing boundary in multipart response.");
    }

    while (!reader.isEndOfStream()) {
      // Read headers
      MimeHeaders headers = reader.readHeaders();

      // read the content
      int length = headers.getContentLength();
      profiler.record("ContentLength", length);
      // A part with a negative length skips the boundary search and goes straight to reading the
      // next headers.
      if (length < 0) {
        // no content; read the next headers
        continue;
      }

      // get the elements from the descriptor
      String descriptor = headers.getContentDescription();
      String parameters = headers.getContentParameters();
      Map<String, String> paramMap = ParameterMap.parse(parameters);

      String contentType = headers.getContentType();

      // get the data
      byte[] data = reader.readBytes(length);
      if (log.isTraceEnabled()) {
        log.trace("read part " + descriptor + " param '" + parameters + "' type " + contentType +
            " length " + length);
      }

      // A sequence-id part acts as the heartbeat. It clears the stalled state and restarts the
      // keep-alive timer whether or not its value parses.
      if (StringUtil.equal(contentType, "text/x-calrinor-message-sequence-id")) {
        setStalled(false);
        // This is used for reordering the messages
        try {
          String value = new String(data, UTF8);
          // A value that is not numeric, or does not fit in an int, throws NumberFormatException.
          // That is logged and the previous sequence is kept.
          messageSequence.set(Integer.parseInt(value));
          if (log.isTraceEnabled()) {
            log.trace("Sequence id updated: " + messageSequence.get());
          }
        } catch (NumberFormatException e) {
          log.debug("Error parsing text/x-calrinor-message-sequence-id", e);
        }
        restartKeepAliveTimer();
      } else {

        // the descriptor indicates which method should be invoked.  Get
        // the invokation method
        MultipartHandlerCallback handler;

        // get a reference to the callback
        synchronized (mutex) {
          handler = handlers.get(descriptor);
        }

        // if there is a valid callback for this type, invoke it
        if (handler != null) {
          try {
            handler.invoke(contentType, data, paramMap);
          } catch (InterruptedException e) {
            throw e;
          } catch (Throwable thr) {
            log.error("exception dispatching " + descriptor, thr);
            // Listeners decide whether a handler failure is fatal. This call blocks until they
            // have run on the UI thread.
            MultipartHandlerExceptionEventArgs args =
                new MultipartHandlerExceptionEventArgs(thr);
            this.onMultipartHandlerExceptionOccurred(args);
            // Rethrowing ends response handling, which marks the session Failed in
            // responseHandler.
            if (args.getAbortResponseHandling()) {
              log.debug("An unhandled exception was caught while calling" +
                  " multipart handler", thr);
              throw thr;
            }
          }
        }
      }

      // Skip the boundary (i.e. we don't check whether it is valid)
      skipBoundary(boundary, reader);
    }
  }

  /**
   * skips an expected boundary in a multipart response.
   * @param boundary the boundary to be skipped.
   * @param reader the reader from which to read the boundary
   * @throws IOException if an exception occurred reading the source stream
   */
  private void skipBoundary(String boundary, SimpleMimeReader reader)
      throws IOException {
    if (boundary == null) {
      throw new IllegalArgumentException("boundary cannot be null");
    }
    if (reader == null) {
      throw new IllegalArgumentException("reader cannot be null");
    }

    // read lines until the boundary or the end of the stream
    String line = reader.readLine();
    // The end of the stream (a null line) also ends the search, so a missing final boundary does
    // not loop forever.
    while (line != null && !StringUtil.equal(line, boundary)) {
      line = reader.readLine();
    }
  }

  /**
   * gets a reference to the webclient's cookie store
   * @return an instance of the cookies store
   */
  public CookieStore getCookieStore() {
    return httpclient.getCookieStore();
  }

  /**
   * sets the current stalled value
   * @param value true if stalled, otherwise false.
   */
  private void setStalled(boolean value) {
    // The event fires only when the value actually changes, so repeated calls with the same value
    // are silent.
    if (stalled.compareAndSet(!value, value)) {
      onStalledChanged(EmptyArgs.getInstance());

      // Clearing the stalled state does not restore the session state. Only entering the stalled
      // state changes it.
      if (value) {
        setSessionState(SessionState.Stalled);
      }
    }
  }

  /**
   * sets the current request in progress value
   * @param value true if in progress, otherwise false
   */
  private void setRequestInProgress(boolean value) {
    // The in-progress event fires only on a real transition.
    if (requestInProgress.compareAndSet(!value, value)) {
      onRequestInProgressChanged(EmptyArgs.getInstance());
    }
  }

  /**
   * queues an application log message to the webservice
   * @param message the message
   * @param level the logging level
   */
  public final void queueLogCommand(String message, String level) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("Level", level);
    params.put("Message", message);

    // Log commands are deferred, so they are sent after the regular commands of the same batch.
    queueCommand("Log", params, true);
  }

  /**
   * Given a list of commands, formats it into a request for the
   * webservice.
   *
   * @param list the command list
   * @return a formatted http request
   */
  final String formatRequest(List<Element> list) {
    Element commands = new Element("commands");
    int size = list.size();
    for (int i = 0; i < size; i++) {
      Element c = list.get(i);
      // Null entries in the list are skipped.
      if (c != null) {
        // detach the command from any previous parent
        c.detach();
        commands.addContent(c);
      }
    }

    String value = XmlUtility.format(commands, null, true);
    return value;
  }

  /**
   * Creates a command of the specified type
   * @param type the type of command to create
   * @return the command
   */
  private Element createCommand(String type) {
    // An empty type is rejected here. Every command carries a __Type child.
    if (StringUtil.isNullOrEmpty(type)) {
      throw new IllegalArgumentException("type cannot be null or empty");
    }

    return new Command(type);
  }

  /**
   * queues a command
   * @param command the command to queue
   */
  private void queueCommand(Element command) {
    queueCommand(command, false, null);
  }

  /**
   * queues a command
   * @param command the command to queue
   * @param responseHandler the command's response callback
   */
  private void queueCommand(Element command,
                            EventHandler<CommandResponseEventArgs> responseHandler) {
   queueCommand(command, false, responseHandler);
  }

  /**
   * queues a command
   * @param command the command to queue
   * @param isDeferred true if the command should be sent after the regular
   *                   queued commands, otherwise false
   * @param responseHandler the command's response callback
   */
  private void queueCommand(Element command, boolean isDeferred,
                            EventHandler<CommandResponseEventArgs> responseHandler) {
    // validate command is not null
    if (command == null) {
      throw new IllegalArgumentException("command cannot be null");
    }

    // only queue if connected
    if (isConnected()) {

      // null commands are queued as they are
      if (command == CommandFilter.NullCommand) {
        commandQueue.add(command);

      }
      // don't queue ping commands while other commands are queued
      else if (XmlUtility.getText(command, "__Type").equals("Ping") && commandQueue.size() > 0) {
        // do nothing.  there is already at least one command queued
      } else {
        // add a sequence number
        Element seq =
            new TextElement("sequence", String.valueOf(commandSequence.getAndIncrement()));
        command.addContent(seq);

        // Add an element ID to the command so that when the server responds
        // it can find the right handler
        if (responseHandler != null) {
          // A command can carry only one response-id. Re-queuing a command that was already sent
          // with a handler throws here.
          if (XmlUtility.childExists(command, ResponseIdTag)) {
            throw new IllegalStateException("command already contains a response-id child element");
          }
          String responseId = UUID.randomUUID().toString();
          // The handler is registered before the command is queued, so it is already there if the
          // response comes back quickly. If the server never replies, the entry is never removed.
          commandResponseEventHandlers.put(responseId, responseHandler);
          command.addContent(XmlUtility.createElement(ResponseIdTag, responseId));
        }

        if (isDeferred) {
          deferredCommandQueue.add(command);
        } else {
          commandQueue.add(command);
        }
      }

    }
  }

  /**
   * Gets the maximum times a request will be redirected before failing
   */
  public final int getMaxRedirects() {
    return maxRedirects;
  }
  /**
   * Sets the maximum times a request will be redirected before failing
   */
  public final void setMaxRedirects(int value) {
    // Zero or negative values are rejected. acquireSessionUri needs at least one try.
    if(value <= 0) {
      throw new IllegalArgumentException("maxRedirects must be greater than zero");
    }

    if (maxRedirects != value) {
      maxRedirects = value;
    }
  }

  /**
   * gets the minimum frame interval
   * @return the minimum interval (in milliseconds)
   */
  public final long getMinimumRequestInterval() {
    return minimumRequestInterval;
  }

  /**
   * sets the minimum frame interval.
   * @param value the interval to set
   * @throws IllegalArgumentException if <code>value</code> is
   * less than or equal to 0
   */
  public final void setMinimumRequestInterval(long value) {
    // Zero or negative values are rejected. The request loop uses this value as a poll timeout and
    // as its throttle.
    if (value <= 0) {
      throw new IllegalArgumentException("minimumRequestInterval must be greater than zero");
    }

    if (minimumRequestInterval != value) {
      minimumRequestInterval = value;
      // Listeners are notified only when the value actually changes.
      UiDispatcherUtil.invoke(minimumRequestIntervalChanged, this, EmptyArgs.getInstance());
    }
  }

  /**
   * return true if this web client is currently connected to a session.  Note it
   *   is still possible for the webclient to be disconnected, but in the
   *   process of disconnecting and thus not accepting client side request input.
   *   This function may return true in this case, so use with care.
   * @return  the connected state
   */
  public final boolean isConnected() {
    return connected.get();
  }

  /**
   * returns true if the client is suspended, otherwise false.
   * @return true if suspended, otherwise false.
   */
  public final boolean isSuspended() {
    return suspended.get();
  }

  /**
   * returns true if the client is stalled, otherwise false
   *
   * @return stalled state
   */
  public final boolean isStalled() {
    return stalled.get();
  }

  /**
   * gets the current session state
   * @return the session state
   */
  public final SessionState getSessionState() {
    return sessionState;
  }

  /**
   * sets the current session state.
   * @param value the new session state
   */
  final void setSessionState(SessionState value) {
    // The comparison is made outside the mutex. Two threads setting the same new value at once can
    // both fire the event.
    if (sessionState != value) {
      // make sure other threads see it immediately
      synchronized(mutex) {
        sessionState = value;
      }

      // notify listeners
      UiDispatcherUtil.invoke(sessionStateChanged, this, EmptyArgs.getInstance());
    }
  }

  /**
   * gets an exception thrown while acquiring a session
   * @return an exception, or null if none was thrown
   */
  public Throwable getAcquireException() {
    return acquireException.get();
  }

  /**
   * gets an exception thrown as a result of a request error
   * @return an exception, or null if none was thrown
   */
  public Throwable getRequestException() {
    return requestException.get();
  }

  /**
   * gets an exception thrown as a result of a response error
   * @return an exception, or null if none was thrown
   */
  public Throwable getResponsetException() {
    return responseException.get();
  }
  
  /**
   * Returns whether a request is in progress
   */
  public final boolean isRequestInProgress() {
    return requestInProgress.get();
  }

  /**
   * gets a flag indicating whether or not performance logging is enabled
   * @return true if performance logging is enabled, otherwise false.
   */
  public final boolean isPerformanceLoggingEnabled() {
    return performanceLoggingEnabled;
  }

  /**
   * sets the flag indicating whether or not performance logging is enabled
   *
   * @param value true if performance logging is enabled, otherwise false.
   */

  public final void setPerformanceLoggingEnabled(boolean value) {
    performanceLoggingEnabled = value;
  }

  /**
   * gets the session uri
   *
   * @return the session uri, if any
   */
  public final URI getSessionURI() {
    return sessionURI;
  }

  /**
   * gets the session Id
   *
   * @return the session id, if any
   */
  public final UUID getSessionId() {
    return sessionId;
  }

  /**
   * returns a map of the current connection parameters
   * @return an map containing the web client's currently defined parameters.
   */
  public final Map<String, String> getParameters() {
    // This is the live map, which connect and disconnect clear and refill. Callers see those
    // changes.
    return parameters;
  }

  /**
   * adds an event handler to the connected changed event
   * @param handler the delegate handler
   */
  public final void addConnectedChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.connectedChanged.add(handler);
  }

  /**
   * removes an event handler to the connected changed event
   * @param handler the delegate handler
   */
  public final void removeConnectedChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.connectedChanged.remove(handler);
  }

  /**
   * adds an event handler to the stalled changed event
   * @param handler the delegate handler.
   */
  public final void addStalledChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.stalledChanged.add(handler);
  }

  /**
   * removes an event handler to the stalled changed event
   * @param handler the delegate handler
   */
  public final void removeStalledChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.stalledChanged.remove(handler);
  }

  /**
   * adds an event handler to the requestInProgress changed event
   *
   * @param handler the delegate handler
   */
  public final void addRequestInProgressChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.requestInProgressChanged.add(handler);
  }

  /**
   * removes an event handler to the requestInProgress changed event
   * @param handler the delegate handler
   */
  public final void removeRequestInProgressChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.requestInProgressChanged.remove(handler);

  }

  /**
   * adds a multipart exception handler
   * @param handler the delegate handler
   */
  public final void addMultipartExceptionHandler(
      EventHandler<MultipartHandlerExceptionEventArgs> handler) {
    this.multipartHandlerExceptionOccurred.add(handler);
  }

  /**
   * removess a multipart exception handler
   * @param handler the delegate handler
   */
  public final void removMultipartExceptionHandler(
      EventHandler<MultipartHandlerExceptionEventArgs> handler) {
    this.multipartHandlerExceptionOccurred.remove(handler);
  }

  /**
   * adds an event handler to the session state changed event
   *
   * @param handler the delegate handler
   */
  public final void addSessionStateChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.sessionStateChanged.add(handler);
  }

  /**
   * removes an event handler to the session state changed event
   * @param handler the delegate handler
   */
  public final void removeSessionStateChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.sessionStateChanged.remove(handler);

  }

  /**
   * adds an event handler to the minimum request interval changed event
   * @param handler the delegate handler
   */
  public final void addMinimumRequestIntervalChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.minimumRequestIntervalChanged.add(handler);
  }

  /**
   * removes an event handler to the minimum request interval changed event
   * @param handler the delegate handler
   */
  public final void removeMinimumRequestIntervalChangedHandler(
      EventHandler<EmptyArgs> handler) {
    this.minimumRequestIntervalChanged.remove(handler);
  }

  /**
   * invokes the ConnectedChanged event.
   * @param e the event arguments
   */
  private void onConnectedChanged(EmptyArgs e) {
    UiDispatcherUtil.invoke(connectedChanged, this, e);
  }

  /**
   * invokes the StalledChanged event.
   * @param e the event arguments.
   */
  private void onStalledChanged(EmptyArgs e) {
    UiDispatcherUtil.invoke(stalledChanged, this, e);
  }

  /**
   * invokes the RequestInProgress event
   * @param e the event arguments
   */
  private void onRequestInProgressChanged(EmptyArgs e) {
    UiDispatcherUtil.invoke(requestInProgressChanged, this, e);
  }

  /**
   * Invokes the multipart exception occured handler on the ui thread.
   * this method blocks until the handler has been invoked on the ui thread.
   * @param e The MultipartHandlerExceptionEventArgs
   */
  private void onMultipartHandlerExceptionOccurred(
      final MultipartHandlerExceptionEventArgs e) {
    // The UI action counts the latch down after the listeners run. The calling thread waits for
    // that, so the listeners can set abort before the caller reads it.
    final CountDownLatch latch = new CountDownLatch(1);

    UiDispatcherUtil.invoke(new Action() {
      public void invoke() {
        multipartHandlerExceptionOccurred.invoke(this, e);

        latch.countDown();
      }
    });

    try {
      // If the wait is interrupted, the caller goes on without the listeners having run. In that
      // case abort is still unset.
      latch.await();
    } catch(InterruptedException ex) {
      // this should never happen...  go ahead and log it
      log.warn("Unexpected exception", ex);
    }
  }

  /**
   * registers a callback handler be invoked whenever a named multipart chunk
   * is received from the server.  Note this method should but invoked on the
   * ui thread if automatic dispatching is desired.
   *
   * @param name the name of the multipart segment that triggers invocation of
   *             the provided handler.
   * @param handler the callback delegate method
   * @throws IllegalArgumentException if an arguement is null.
   */
  public final void addMultipartHandler(String name,
                                        MultipartHandlerCallback handler) {
    if (StringUtil.isNullOrEmpty(name)) {
      throw new IllegalArgumentException("name cannot be null or empty");
    }

    if (handler == null) {
      throw new IllegalArgumentException("handler cannot be null");
    }

    // allow other implementations to modify this
    onAddMultipartHandler(name, handler);

    // add the handler to the collection
    synchronized (mutex) {
      // Names are unique. Registering the same name twice throws instead of replacing the handler.
      if (handlers.get(name) != null) {
        throw new IllegalArgumentException("Handler for the specified name "
                                           + "'" + name + "'already exists.");
      }

      // store the handler
      if (log.isDebugEnabled()) {
        log.debug("Registering multipart handler: " + name);
      }
      handlers.put(name, handler);
    }
  }

  /**
   * Invoked by the addMultiptartHandler method.  Provides an override
   * hook so derived classes can modify the handler before it is added to
   * the handlers hash table.
   * @param name the handler name
   * @param handler the handler
   */
  void onAddMultipartHandler(String name, MultipartHandlerCallback handler) {
    
  }

  /**
   * removes a registered multipart handler.
   * @param name the name of the handler to remove.
   * @return True if a previously registered handler was removed. Otherwise
   * false.
   * @throws IllegalArgumentException if name is null
   */
  public final boolean removeMultipartHandler(String name) {

    if (StringUtil.isNullOrEmpty(name)) {
      throw new IllegalArgumentException("name cannot be null or empty");
    }

    synchronized (mutex) {
      return  handlers.remove(name) != null;
    }
  }

  /**
   * gets an existing parameter and returns a default value if the parameter
   * does not exist.
   * @param name the name of the parameter
   * @param defaultValue the default value
   * @return the named parameter, or the default value if the parameter is not
   * defined.
   */
  public final String getParameter(String name, String defaultValue) {
    String value = parameters.get(name);
    return (value != null) ? value : defaultValue;
  }

  /**
   * Returns the resource url for the specified key.
   * @param key the object key
   * @return the object url
   */
  public String getResourceUrl(UUID key) {
    // Resource URLs go through the "/app/in" form of the session URI, for example
    // ".../app/in/x/storage/<key>".
    String baseURI = sessionURI.toString().replace("/app", "/app/in");
    return String.format("%s/storage/%s", baseURI, key);
  }

   /**
   * Acquires a shared auth token URL
   * @param password an optional password to require users provide
   * @param descriptor an optional descriptor, like practice name, or user
   *   name, to help identify the user accessing a session.
   * @param timeout the share timeout, in milliseconds
   * @param criteria an optional criteria to validate users before they are
   *   allowed to join the session.
   * @param callback a callback that will be invoked when the share url
   *   has been acquired.
   */
  public void getSessionShareUrlAsync(final String password, final String descriptor, final long timeout, final String criteria,
                                      final GetSessionShareUrlCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback cannot be null");
    }

    // share the current session
    final AppShare request = new AppShare(this.sessionURI);
    request.setPassword(password);
    request.setDescriptor(descriptor);
    request.setTimeoutMs(timeout);
    request.setCriteria(criteria);

    // send connection url as part of the share request
    String user = this.parameters.get("name");
    // "/in/" is removed, so a share of an inbound URI points at the plain session URL. If no name
    // parameter is set, the name is sent as "null".
    String connUrl = this.sessionURI.toString().replace("/in/", "/") + "?name=" + user;

    Element xml = request.getXml();
    Element connUrlElem = xml.getChild("connectionUrl");
    // An existing connectionUrl child is overwritten instead of being added a second time.
    if (connUrlElem == null) {
      xml.addContent(XmlUtility.createElement("connectionUrl", connUrl));
    } else {
      XmlUtility.setText(connUrlElem, connUrl);
    }

    // handle the completed event of the request
    request.setCompletedHandler(new EventHandler<ServiceRequestCompletedEventArgs>() {
      public void invoke(Object sender, ServiceRequestCompletedEventArgs e) {
        // The callback always runs on the UI thread and gets either the share URL or the
        // exception, never both.
        if (e.getServiceRequest().getStatus() == ServiceRequestStatus.Success) {
          UiDispatcherUtil.beginInvoke(new Action() {
            public void invoke() {
              callback.invoke(request.getShareUrl(), null);
            }
          });
        } else {
          UiDispatcherUtil.beginInvoke(new Action() {
            public void invoke() {
              callback.invoke(null, request.getException());
            }
          });
        }
      }
    });

    // queue up the request
    queueRequest(request);
  }

  /**
   * Invalidates a session share url.
   * @param shareUrl the share url that should no longer have access to the session.
   * @param callback a callback that should be executed when invalidation completes.
   * @throws java.net.URISyntaxException if the share url contains invalid characters.
   */
  public void invalidateSessionShareUrlAsync(String shareUrl, final InvalidateSessionShareUrlCallback callback)
      throws URISyntaxException {
    // delete the share
    final DeleteAppShare request = new DeleteAppShare(new URI(shareUrl));

    // handle the completed event of the request
    request.setCompletedHandler(new EventHandler<ServiceRequestCompletedEventArgs>() {
      public void invoke(Object sender, ServiceRequestCompletedEventArgs e) {
        // The callback gets null whether the delete succeeded or failed.
        UiDispatcherUtil.beginInvoke(new Action() {
          @Override
          public void invoke() {
            callback.invoke(null);
          }
        });
      }
    });

    // queue up the request
    queueRequest(request);
  }

  /**
   * Suspends the current session.  This is neccessary because physical
   * communication will be stopped and as a side effect other clients will see
   * you as "disconnected" without this.
   * @param password an optional password to associated with the resume url
   * @param suspendContext an optional custom object to store with the suspended session
   * @param callback an object to be called back when the session has been suspeneded,
   *   or an exception occurs during suspention.
   */
  void suspendSessionAsync(final String password, final Element suspendContext,
                           final SuspendSessionCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback cannot be null");
    }

    if (!isConnected()) {
      throw new IllegalStateException("The client is not connected");
    }

    // suspend the current session
    final SuspendSession request = new SuspendSession(this.sessionURI);
    request.setPassword(password);
    request.setSessionContext(suspendContext);

    // handle the completed event of the request
    request.setCompletedHandler(new EventHandler<ServiceRequestCompletedEventArgs>() {
      public void invoke(Object o, ServiceRequestCompletedEventArgs e) {
        if (e.getServiceRequest().getStatus() == ServiceRequestStatus.Success) {
          UiDispatcherUtil.beginInvoke(new Action() {
            public void invoke() {
              try {
                log.debug("Session suspended with resume URL: " + request.getResumeUrl());
                // Passing false skips the HTTP DELETE and keeps the session URI, so the session
                // can be resumed later.
                disconnectImplementation(false);
                callback.invoke(request.getResumeUrl(), null);
              } catch (Exception e) {
                callback.invoke(null, e);
              }
            }
          });
        } else {
          UiDispatcherUtil.beginInvoke(new Action() {
            public void invoke() {
              log.debug("Session suspension request failed " + request.getException());
              // If suspension fails, the suspended flag is cleared again because it was set before
              // the request was queued.
              suspended.set(false);
              callback.invoke(null, request.getException());
            }
          });
        }
      }
    });

    // The flag is set before queuing so the state is suspended while the request is in flight. The
    // failure path undoes it.
    suspended.set(true);
    queueRequest(request);
  }

  /**
   * Joins a shared session and acquires a session URI.  When the method returns the web client
   * is immediately connected and ready to start submitting commands.
   * @param shareURL the shared URL to acquire a session for - generally retreived from
   *   getSessionShareUrlAsync
   * @param sharePassword the optional password associated with the share - generally passed to
   *   the getSessionShareUrlAsync method when the share url was acquired.
   * @throws AuthenticationException if a password associated with the session is incorrect
   * @throws ConnectionException if a connection could not be established to the CalriNor server
   */
  public void joinSession(URI shareURL, String sharePassword)
      throws AuthenticationException, ConnectionException {
    // fail if already connected
    if (isConnected()) {
      throw new IllegalStateException("The client is already connected");
    }

    try {
      // validate that the share url is a SHARE url
      if (!ShareUrlPattern.matcher(shareURL.toString()).find()) {
        throw new IllegalArgumentException("shareURL does not appear to be a valid share URL");
      }

      // acquire a session
      URI acquiredUrl = acquireSessionUriFromShare(shareURL, sharePassword);
      URI sessionUri = resolveUri(acquiredUrl, null, null);
      connect(sessionUri, null);
    } catch (ConnectionException ex) {
      acquireException.set(ex);
      setSessionState(SessionState.Failed);
      throw ex;
    }
  }

  /**
   * Resumes a suspended connection.
   *
   * @param resumeUrl the URL to resume
   * @param password the set of credentials to use to resume the session
   * @return the suspend context
   * @throws AuthenticationException if a password associated with the session is incorrect
   * @throws ConnectionException if a connection could not be established to the CalriNor server
   */
  Element resumeSession(String resumeUrl, String password)
      throws AuthenticationException, ConnectionException {

    // fail if not suspended
    if (!isSuspended()) {
      throw new IllegalStateException("The client is not suspended");
    }

    try {
      // acquire the session URI from the resume URL by requesting a POST on it
      if (!isaResumeURI(resumeUrl)) {
        throw new IllegalArgumentException("Specified URL does not appear to"
                                            + " be a valid resume url: "
                                            + resumeUrl);
      }

      // send the password in a POST request
      String base64Encoded = base64Encode(password);

      // parse the response
      RestResponse response = invokeUri(createURI(resumeUrl), null, base64Encoded);

      Element payload = response.getBody();

      // set the suspended flag
      suspended.set(false);

      // connect to the resumed session
      resumeConnect(createURI(XmlUtility.getText(payload, "sessionUrl")));

      // return the suspend context
      return payload.getChild("sessionContext");
    } catch (ConnectionException ex) {
      acquireException.set(ex);
      setSessionState(SessionState.Failed);
      throw ex;
    }
  }

  /**
   * Acquires a session URI and creates a session for the application if one
   * does not yet exist.
   * @param url the url to the application
   * @param authorizationInfo provides a mechanism to handle authentication and
   *        authorization prompts should they be found.  If no authorization or
   *        authentication is required, this can be left null.
   */
  public void connect(URI url,
                      AuthorizationInfo authorizationInfo)
      throws AuthenticationException, ConnectionException {
    if (isConnected()) {
      throw new IllegalStateException("The client is already connected.");
    }
    connectImplementation(url, null, null, false, authorizationInfo);
  }

  /**
   * Acquires a session URI and creates a session for the application if one
   * does not yet exist.
   *
   * @param url          the url of the application
   * @param parameters   the arguments to pass to the server in the ConnectSession request
   * @param authorizationInfo provides a mechanism to handle authentication and
   *        authorization prompts should they be found.  If no authorization or
   *        authentication is required, this can be left null.
   */
  public void connect(URI url, Map<String, Object> parameters,
                      AuthorizationInfo authorizationInfo)
      throws AuthenticationException, ConnectionException {
    if (isConnected()) {
      throw new IllegalStateException("The client is already connected.");
    }
    connectImplementation(url, parameters, null, false, authorizationInfo);
  }

  /**
   * Acquires a session URI and creates a session for the application if one
   * does not yet exist.
   *
   * @param url         the url of the application
   * @param parameters  the arguments to pass to the server in the ConnectSession request
   * @param authorizationInfo provides a mechanism to handle authentication and
   *        authorization prompts should they be found.  If no authorization or
   *        authentication is required, this can be left null.
   */
  public void connect(URI url, Element parameters, AuthorizationInfo authorizationInfo)
      throws AuthenticationException, ConnectionException {
    if (isConnected()) {
      throw new IllegalStateException("The client is already connected.");
    }
    connectImplementation(url, null, parameters, false, authorizationInfo);
  }

  /**
   * Same as standard connect but does not generate the ConnectSession message which is only
   * called when a session is first initialized.  Instead, this version queues up a RefreshState
   * command which verifies that the client's session state is current.
   */
  private void resumeConnect(URI url)
      throws AuthenticationException, ConnectionException {
    if (isConnected()) {
      throw new IllegalStateException("The client is already connected.");
    }

    connectImplementation(url, null, null, true, null);
  }

  private void connectImplementation(URI url, Map<String, Object> keyValuePairs, Element xml,
                                     boolean isResume, AuthorizationInfo authorizationInfo)
      throws AuthenticationException, ConnectionException {
    // ignore if already connecting
    if (getSessionState() == SessionState.Connecting) {
      return;
    }

    log.debug("connecting to " + url);

    // clear exception
    String urlStr = url.toString();
    // Exceptions from the last session are cleared so the getters describe only this attempt.
    acquireException.set(null);
    requestException.set(null);
    responseException.set(null);
    clearCommands();
    setStalled(false);

    // set the connecting flag
    setSessionState(SessionState.Connecting);

    // This flag is cleared before the threads start, so their errors are reported again.
    disconnecting = false;

    // add parameters
    parameters.clear();
    parameters.putAll(StringUtil.parseUrlQueryParameters(urlStr));

    // A resume keeps the existing HTTP context, so its cookies and auth state carry over to the
    // resumed session.
    if (!isResume) {
      clientContext = new BasicHttpContext();
    }

    // if the url is to the base application, then acquire a session
    if (SessionUrlPattern.matcher(urlStr).find()) {
      sessionURI = createURI(urlStr);
    } else {
      boolean isShareUrl = isaShareURI(urlStr);
      if (isShareUrl) {
        acquireException.set(new IllegalArgumentException("To join a collaborative" +
            " session programmatically, use the joinSession API."));
        setSessionState(SessionState.Failed);
        return;
      }

      try {
        // exhume a session uri
        URI uri = acquireSessionUri(createURI(urlStr), authorizationInfo);
        // The query string and fragment are removed. The parameters were already copied into the
        // parameters map above.
        sessionURI = createURI(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
      } catch (ConnectionException ex) {
        acquireException.set(ex);
        setSessionState(SessionState.Failed);
        throw ex;
      }  catch (AuthenticationException ex) {
        setSessionState(SessionState.Failed);
        throw ex;
      }
    }

    // extract the session id
    sessionId = extractSessionId(sessionURI.getPath());

    // the request, response and service threads each release this latch
    connectLatch = new CountDownLatch(3);

    // Start our client request thread
    requestThread =
        startDaemonThread("Client HTTP Request Thread",
            new Runnable() {
              public void run() {
                requestHandler();
              }
            });

    // Start our client response thread
    responseThread =
        startDaemonThread("Client HTTP Response Thread",
            new Runnable() {
              public void run() {
                responseHandler();
              }
            });

    // Start our client service request thread
    serviceThread =
        startDaemonThread("Client HTTP Service Request Thread",
            new Runnable() {
              public void run() {
                executeRequests();
              }
            });

    // wait for the handlers to signal that they're up and running
    if (!waitForLatch(connectLatch, 5000)) {
      log.debug("Not all threads released latch on connect, and may not have started properly");
    }

    // set the connected flag
    connected.set(true);

    // set the session state to active
    setSessionState(SessionState.Active);

    // connect, either use the connect properties or just pass nothing
    if (!isResume) {
      if (keyValuePairs != null) {
        queueCommand("ConnectSession", keyValuePairs);
      } else if (xml != null) {
        queueCommand("ConnectSession", xml);
      } else {
        queueCommand("ConnectSession");
      }
    } else {
      queueCommand("RefreshState");
    }

    // the worker threads release this latch when they exit
    disconnectLatch = new CountDownLatch(4);

    // fire the event
    onConnectedChanged(EmptyArgs.getInstance());
    log.debug("connected to " + sessionURI);
  }

  /**
   * Starts a daemon thread.
   * @param name the name of the daemon thread
   * @param target the target/runnable to be executed when the thread is run
   */
  private Thread startDaemonThread(String name, Runnable target) {
    Thread thread = new Thread(target, name);
    // These are daemon threads, so an open session never keeps the JVM alive.
    thread.setDaemon(true);
    thread.start();

    return thread;
  }


  /**
   * class that determines whether the client is allowed to auto-retry failed
   * connection attempts.
   */
  private class RequestRetryHandler implements HttpRequestRetryHandler {

    /**
     * returns true iff the client is connected, not disconnecting, and the
     * request has been executed at most twice
     */
    public boolean retryRequest(IOException exception, int executionCount,
                                HttpContext context) {
      // executionCount starts at 1, so this allows at most one automatic retry of a failed
      // request.
      boolean isProbablyGoodCandidateForRetry =
          executionCount <= 2;
      // No retry happens once a disconnect has started, so an aborted request is not sent again.
      return isConnected() &&
          !disconnecting &&
          isProbablyGoodCandidateForRetry;
    }
  }

  /**
   * attempts to exhume a session from a base appear uri.
   *
   * @param uri the uri to contact
   * @param authorizationInfo provides a mechanism to handle authentication
   *        and authorization prompts should they be found.  If no
   *        authorization or authentication is required, this can be left null.
   * @return a valid appear session url
   */
  private URI acquireSessionUri(final URI uri, AuthorizationInfo authorizationInfo)
      throws AuthenticationException, ConnectionException {
    // get the initial redirection
    URI sessionURI = resolveUri(uri, authorizationInfo, null);

    // keep requesting new URIs until we get one that matches a SessionUrlPattern
    // or we run out of tries
    for (int numRedirects = maxRedirects; numRedirects > 0; --numRedirects) {
      // test the location uri
      if (SessionUrlPattern.matcher(sessionURI.toString()).find()) {
        return sessionURI;
      }

      sessionURI = resolveUri(sessionURI, authorizationInfo, null);
    }

    throw new ConnectionException("Too many redirects");
  }

  /**
   * acquires a session URI from a shared url and password
   * @param shareUrl the share url whos key should be resolved into a session url
   * @param sharePassword the share url's associated password
   * @return the session url that can be used to establish a connection
   * @throws AuthenticationException if the password is incorrect
   * @throws ConnectionException if a connection to the server could not be established
   */
  private URI acquireSessionUriFromShare(final URI shareUrl, final String sharePassword)
      throws AuthenticationException, ConnectionException {
    // extract the share url's key
    String shareUrlStr = shareUrl.toString();
    // The share key is everything after the last "/". A trailing slash gives an empty key.
    String shareKey = shareUrlStr.substring(shareUrlStr.lastIndexOf("/") + 1);

    // resolve it into a session url
    String resolveUrl = String.format("%s://%s/%s/%s", shareUrl.getScheme(), shareUrl.getRawAuthority(),
        "calrinor/share/resolveUrl", shareKey);

    // post the password
    String base64Password = base64Encode(sharePassword);
    return resolveUri(createURI(resolveUrl), null, base64Password);
  }

  /**
   * base 64 encodes a payload
   * @param payload the payload to encode
   * @return the base64 encoded string
   * @throws ConnectionException if a UnsupportedEncodingException is caught
   */
  private String base64Encode(String payload) throws ConnectionException {
    if (payload == null) {
      return null;
    }
    String base64Encoded;
    try {
      base64Encoded = new String(
          Base64.encodeBase64(payload.getBytes(UTF8)));
    } catch (UnsupportedEncodingException e) {
      throw new ConnectionException("An unexpected error base64 encoding a payload", e);
    }
    return base64Encoded;
  }

  /**
   * requests a resource at the specified url and parses the response.  The location header is parsed
   * and returned as the uri
   *
   * @param uri the uri to issue a post against
   * @param authorizationInfo authorization information
   * @param payload an optional payload to post with the request
   * @return the location uri
   * @throws AuthenticationException if an error occurs trying to authenticate the user
   * @throws ConnectionException if a connection could not be made
   */
  private URI resolveUri(final URI uri, AuthorizationInfo authorizationInfo, final String payload)
      throws AuthenticationException, ConnectionException {
    // issue the request
    RestResponse response = invokeUri(uri, authorizationInfo, payload);

    // extract the location header from the response
    Map<String, String> headers = response.getHeaders();

    // A response without a Location header passes null to createURI.
    return createURI(headers.get("Location"));
  }

  /**
   * invokes a uri directly and parses the response
   * @param uri the uri to issue a post against
   * @param authorizationInfo authorization information
   * @param payload an optional payload to post with the request
   * @return a restful response
   * @throws AuthenticationException if an error occurs trying to authenticate the user
   * @throws ConnectionException if a connection could not be made
   */
  private RestResponse invokeUri(final URI uri, AuthorizationInfo authorizationInfo, final String payload)
      throws AuthenticationException, ConnectionException {
    // create the post request
    HttpPost request = new HttpPost(uri);

    // if a payload is provided, include it
    if (payload != null) {
      StringEntity entity;
      try {
        entity = new StringEntity(payload, UTF8);
      } catch(java.nio.charset.UnsupportedCharsetException e) {
        throw new ConnectionException("An unexpected error occurred", e);
      }
      request.setEntity(entity);
    }

    // if authorization info is provided query its authorization header
    if (authorizationInfo != null) {
      authorizationInfo.setAuthorizationHeader(request);
    }

    HttpResponse response;

    // execute the request
    try {
      // Every request here shares the client context, so cookies set during redirects stay in
      // effect.
      response = httpclient.execute(request, clientContext);
    } catch(IOException e) {
      log.debug("An unexpected error occurred", e);
      throw new ConnectionException("An unexpected IO exception occurred", e);
    }

    // read the status code
    StatusLine status = response.getStatusLine();
    int code = status.getStatusCode();

    // handle error responses
    if (code != HttpStatus.SC_OK) {
      // get the error message
      String message = status.getReasonPhrase();
      log.debug("Unable to invoke URI " + message);

      // release the connection back to the pool
      HttpEntity errorEntity = response.getEntity();
      if (errorEntity != null) {
        try {
          errorEntity.consumeContent();
        } catch (IOException e) {
          log.debug("Unexpected exception consuming content", e);
        }
      }

      // 503 means the server cannot take a session. It is reported as a connection error, not an
      // authentication error.
      if (code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
        throw new ConnectionException("Connection unavailable: " + code + " " +
            message, null);
      }
      if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
        // ensure the entity body is consumed before connecting again
        try {
          // The body is read to the end so the pooled connection can be reused by the next
          // attempt.
          response.getEntity().consumeContent();
        } catch (IOException e) {
          log.debug("Unexpected exception consuming content", e);
        }
        // The message tells apart "no credentials given" from "credentials rejected".
        if (authorizationInfo == null) {
          throw new AuthenticationException("Authorization is required");
        }
        throw new AuthenticationException("Authentication failed");
      }
      // a redirect to the login page means authorization is required
      if (code == HttpStatus.SC_MOVED_TEMPORARILY) {
        Header[] locationHeader = response.getHeaders("Location");
        // Only the first Location header is checked. A 302 to a login page is treated as an
        // authentication challenge.
        if (locationHeader != null && locationHeader[0].getValue().contains("login.jsp")) {
          throw new AuthenticationException("Authorization is required");
        }
      }
      throw new ConnectionException("Connection failed: " + code + " " + message, null);
    }

    // parse the response
    Element body;
    Map<String, String> fields;
    try {
      // read the body and parse its xml
      body = XmlUtility.parse(response.getEntity().getContent());

      // read the headers
      fields = new HashMap<String, String>();
      Header[] headers = response.getAllHeaders();
      for (Header header : headers) {
        // Repeated header names keep only their last value.
        fields.put(header.getName(), header.getValue());
      }
    } catch(Throwable e) {
      // unexpected response contents
      log.debug("An unexpected error occurred", e);
      throw new ConnectionException("An unexpected error occurred", e);
    }

    // return the contents
    return new RestResponse(fields, body);
  }

  /**
   * constructs a new URI from a string, and rethrows an exception in the
   * event the URI is malformed.
   * @param uri the URI to parse and create.
   * @return a URI object form the string representation
   * @throws ConnectionException if a URISyntaxException is caught
   */
  private URI createURI(String uri) throws ConnectionException {
    // create the uri
    try {
      return new URI(uri);
    } catch(URISyntaxException e) {
      throw new ConnectionException("An unexpected error occurred connecting", e);
    }
  }

  /**
   * Returns true iff the specified URI has a valid SHARE URL pattern
   * @param uri the URI to test
   * @return true iff the URI is a share uri
   */
  public static boolean isaShareURI(String uri) {
    return ShareUrlPattern.matcher(uri).find();
  }

  /**
   * Returns true iff the specified URI has a valid RESUME URL pattern
   * @param uri the URI to test
   * @return true iff the URI is a resume uri
   */
  public static boolean isaResumeURI(String uri) {
    return ResumeUrlPattern.matcher(uri).find();
  }

  /**
   * extracts the UUID from the path of a session url
   * @param path the path of the session url
   * @return the session ID
   */
  private UUID extractSessionId(String path) {
    // The id is the last path segment read as a long. "/calrinor/app/a/b/c/42" gives the UUID for
    // 42. If parsing fails, 0 is used.
    String idStr = path.substring(path.lastIndexOf("/") + 1);
    long id = 0;
    try {
      id = Long.parseLong(idStr);
    } catch(NumberFormatException e) {
      log.debug("Unexpected exception parsing session ID", e);
    }

    return UUIDUtil.createUUID(id);
  }

  /**
   * disconnects the web client from its session.
   * @throws IOException if an unexpected exception occurs while parsing the
   *                     connection response.
   */
  public final synchronized void disconnect() throws IOException {
    disconnectImplementation(true);
  }

  private void disconnectImplementation(boolean delete) throws IOException {
    log.debug("disconnecting from " + sessionURI);

    // Disconnect does nothing when neither connected nor suspended, so calling it twice is
    // harmless.
    if (!isConnected() && !isSuspended()) {
      return;
    }

    // This flag is set first so the worker threads treat the aborts and interrupts below as
    // expected.
    disconnecting = true;

    // clear parameters before firing the connected changed event
    this.parameters.clear();

    // cancel the keep alive timer
    keepAliveMutex.lock();
    try {
      cancelTimer(keepAliveTimer);
      keepAliveTimer = null;
    } finally {
      keepAliveMutex.unlock();
    }

    // cancel the ping timer
    cancelTimer(pingTimer);
    pingTimer = null;
    keepAliveTimerTask = null;

    // interrupt the response thread...
    interruptThread(responseThread);
    responseThread = null;

    interruptThread(postThread);
    postThread = null;

    // interrupt the request thread...
    interruptThread(requestThread);
    requestThread = null;

    // interrupt the service thread
    interruptThread(serviceThread);
    serviceThread = null;

    // abort any outstanding requests
    abortRequest(postRequest);
    postRequest = null;
    abortRequest(backChannelRequest);
    backChannelRequest = null;

    // disconnect
    if (delete) {
      try {

        // issue the request
        HttpDelete disconnect = new HttpDelete(sessionURI);
        HttpResponse response = httpclient.execute(disconnect);

        StatusLine status = response.getStatusLine();
        int code = status.getStatusCode();
        String message = status.getReasonPhrase();

        // consume the content (and ensure the stream is closed)
        HttpEntity entity = response.getEntity();
        if (entity != null) {
          // The content is consumed so the connection goes back to the pool.
          entity.consumeContent();
        }

        // parse the response
        if (code != HttpStatus.SC_OK) {
          log.error("disconnect failed " + code + " " + message);
        }
      } catch (Throwable ex) {
        // Inside this catch, delete is always true. The cleanup mirrors the normal path below,
        // then rethrows.
        if (delete) {
          sessionURI = null;
          suspended.set(false);
        }
        sessionId = UUIDUtil.EmptyUUID;

        // wait for connected and data threads to exit
        if (!waitForLatch(disconnectLatch, 5000)) {
          log.debug("Not all threads released latch on disconnect, and either did not terminate or terminated prematurely");
        }

        // notify that we're disconnected
        connected.set(false);
        onConnectedChanged(EmptyArgs.getInstance());
        throw ex;
      }
    }

    if (delete) {
      // Only a full disconnect forgets the session URI. A suspend keeps it so the session can be
      // resumed.
      sessionURI = null;
      suspended.set(false);
    }
    sessionId = UUIDUtil.EmptyUUID;

    // wait for connected and data threads to exit
    if (!waitForLatch(disconnectLatch, 5000)) {
      log.debug("Not all threads released latch on disconnect, and either did not terminate or terminated prematurely");
    }

    // notify that we're disconnected
    connected.set(false);
    onConnectedChanged(EmptyArgs.getInstance());

  }

  /**
   * cancels a timer, if it is not null
   * @param timer the timer to cancel
   */
  private void cancelTimer(Timer timer) {
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * interrupts a thread, only if the thread is not null
   * @param thread the thread to interrupt
   */
  private void interruptThread(Thread thread) {
    if (thread != null) {
      thread.interrupt();
    }
  }

  /**
   * Aborts a post request, if it is not null
   * @param request the http post request to abort
   */
  private void abortRequest(HttpPost request) {
    if (request != null) {
      request.abort();
    }
  }

  /**
   * waits for a countdown latch, returning true iff the latch was acted upon
   * within the timeout period
   * @param latch the latch to wait on
   * @param waitForMillis the maximum amount of time to wait
   * @return true iff the latch was released, otherwise false
   */
  private boolean waitForLatch(CountDownLatch latch, long waitForMillis) {
    boolean latchReleased = false;
    try {
      latchReleased =
          latch.await(waitForMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
    }
    return latchReleased;
  }

  /**
   * queues a command to the server
   * @param type the type of command to queue
   */
  public final void queueCommand(String type) {
    queueCommand(type, false);
  }

  /**
   * queues a command to the server
   * @param type the type of command to queue
   * @param handler a response handler callback to be notified when the server
   *                replies to the command
   */
  public final void queueCommand(String type,
                                 EventHandler<CommandResponseEventArgs> 
                                     handler) {
    queueCommand(type, false, handler);
  }

  /**
   * queues a command to the server
   * @param type the type of command to queue
   * @param isDeferred true if the command should be queued at end of the
   *                   server queue, otherwise false
   */
  public final void queueCommand(String type, boolean isDeferred) {    
    queueCommand(type, isDeferred, null);
  }

  /**
   * queues a command to the server
   * @param type the type of command to queue
   * @param isDeferred true if the command should be queued at end of the
   *                   server queue, otherwise false
   * @param handler a response handler callback to be notified when the server
   *                replies to the command
   */
  public final void queueCommand(String type, boolean isDeferred,
      final EventHandler<CommandResponseEventArgs> handler) {
    // validate inputs
    if (StringUtil.isNullOrEmpty(type)) {
      throw new IllegalArgumentException("type cannot be null or empty.");
    }

    // only queue if connected
    if (isConnected()) {
      // create the command
      Element command = createCommand(type);

      // queue the command
      queueCommand(command, isDeferred, handler);
    }
  }

  /**
   * queues a command to the server, passing command parameters in their
   * current order.
   *
   * @param type       the type of command to queue
   * @param parameters the parameters to be included as part of the command.
   */
  public final void queueCommand(String type, Map<String, Object> parameters) {
    queueCommand(type, parameters, false, null);
  }

  /**
   * queues a command to the server, passing command parameters in their
   * current order.
   *
   * @param type       the type of command to queue
   * @param parameters the parameters to be included as part of the command.
   * @param handler    a response handler callback to be notified when the
   *                   server replies to the command
   */
  public final void queueCommand(String type, Map<String, Object> parameters,
                                 final EventHandler<CommandResponseEventArgs> 
                                     handler) {
    queueCommand(type, parameters, false, handler);
  }


  /**
   * invoked each time a command is queued.  This hook can be overridden to
   * change the behavior of queueCommand.
   * @param type the type of the command to queue
   * @param parameters the parameters to be included as part of the command.
   * @param isDeferred true if the command should be queued at end of the
   *                   server queue, otherwise false
   * @param handler    a response handler callback to be notified when the
   *                   server replies to the command
   * 
   */
  void onQueueCommand(String type, Map<String, Object> parameters,
                                 boolean isDeferred,
                                 final EventHandler<CommandResponseEventArgs> 
                                     handler) {
    // does nothing by default.  Derived classes may override
  }


  /**
   * queues a command to the server, passing command parameters in their
   * current order.
   *
   * @param type       the type of command to queue
   * @param parameters the parameters to be included as part of the command.
   * @param isDeferred true if the command should be queued at end of the
   *                   server queue, otherwise false
   */
  public final void queueCommand(String type, Map<String, Object> parameters,
                                 boolean isDeferred) {
    queueCommand(type, parameters, isDeferred, null);
  }

  /**
   * queues a command to the server, passing command parameters in their
   * current order.
   * <p/>
   *
   * @param type       the type of command to queue
   * @param parameters the parameters to be included as part of the command.
   * @param isDeferred true if the command should be queued at end of the
   *                   server queue, otherwise false
   * @param handler    a response handler callback to be notified when the
   *                   server replies to the command
   */
  public final void queueCommand(String type, Map<String, Object> parameters,
      final boolean isDeferred,
      final EventHandler<CommandResponseEventArgs> handler) {

    // allow others to modify the command as it is generated
    onQueueCommand(type, parameters, isDeferred, handler);

    // does some precursory checking
    if (parameters == null) {
      throw new IllegalArgumentException("parameters cannot be null");
    }

    // only queue if connected
    if (isConnected()) {
      // create the command
      Element command = createCommand(type);

      // add each parameter as a child element
      for (Map.Entry<String, Object> param :
        parameters.entrySet()) {
        String key = param.getKey();
        // Keys become element names, so a null or empty key is rejected. Other invalid XML names
        // are left for JDOM to reject.
        if (StringUtil.isNullOrEmpty(key)) {
          throw new IllegalArgumentException(
              "A parameter key may not be null or empty.");
        }

        Element child = new Element(key);
        // Entries are added in the map's iteration order.
        child.setText(XmlUtility.toString(param.getValue()));
        command.addContent(child);
      }

      queueCommand(command, isDeferred, handler);
    }
  }

  /**
   * queues a command to the server, passing raw XML command parameters
   *
   * @param type       the type of command to queue
   * @param parameters the parameters to be included as part of the command.
   */
  public final void queueCommand(String type, Element parameters) {
    queueCommand(type, parameters, null);
  }

  /**
   * queues a command to the server, passing raw XML command parameters
   *
   * @param type       the type of command to queue
   * @param parameters the parameters to be included as part of the command.
   * @param handler    a response handler callback to be notified when the
   *                   server replies to the command
   */
  public final void queueCommand(String type, Element parameters,
                                 EventHandler<CommandResponseEventArgs> 
                                     handler) {
    // does some precursory checking
    if (parameters == null) {
      throw new IllegalArgumentException("parameters cannot be null");
    }

    // only queue if connected
    if (isConnected()) {
      // create the command
      Element command = createCommand(type);
      // removeContent moves the children out. The caller's parameters element is empty afterwards.
      command.addContent(parameters.removeContent());

      // queue the command
      queueCommand(command, handler);
    }
  }

  /**
   * clears the command queue
   */
  public final void clearCommands() {
    commandQueue.clear();
  }

  /**
   * Helper method indicating that the server state has been updated and should
   * be propigated to all clients.
   * <p/>
   * Use cautiously!  this method prevents state optimization, and could
   * saturate a potentially low-bandwidth network.
   */
  public final void queueServerStateUpdate() {

    // issue the state update unless suppressed or not yet initialized
    if (!suppressServerUpdate.get() && appStateInitialized.get()) {
      updateServerState.set(true);
      // The NullCommand wakes the request loop so the update is sent without waiting for another
      // command.
      queueCommand(CommandFilter.NullCommand);
    }
  }

  /**
   * recreates a keep alive timer.  If neccessary cancels the previous keep
   * alive timer.
   */
  private void restartKeepAliveTimer() {
    keepAliveMutex.lock();
    try {
      // Restart the Keep Alive timer on a possibly open connection
      if (isConnected() && disconnecting == false) {
        // cancel the timer
        if (keepAliveTimerTask != null) {
          // Cancelling the old task and purging it keeps only one stall check pending at a time.
          keepAliveTimerTask.cancel();
        }

        // create a new timer task to handle the keep alive interval
        keepAliveTimerTask = new KeepAliveTimerTask();

        if (keepAliveTimer != null) {
          keepAliveTimer.purge();
        } else {
          // This replacement timer is not a daemon, unlike the one made in the constructor.
          keepAliveTimer = new Timer();
        }

        keepAliveTimer.schedule(keepAliveTimerTask, keepAliveInterval);
      }
    } finally {
      keepAliveMutex.unlock();
    }
  }

  /**
   * starts a timer that pings the server if there is nothing on the request
   * queue and there aren't any outstanding server requests..
   */
  private void startPingTimer() {
    // An existing ping timer is reused. A second connect in the same client schedules another ping
    // task on it.
    if (pingTimer == null) {
      pingTimer = new Timer();
    }

    // start a timer that pings the server at the specified intervals
    pingTimer.schedule(new PingTimerTask(),
                       keepAliveInterval, keepAliveInterval);
  }

  /**
   * suppresses server state updates.
   */
  final void supressServerUpdates() {
    suppressServerUpdate.set(true);
  }

  final void resumeServerUpdates() {
    suppressServerUpdate.set(false);
  }

  /**
   * runs a bandwidth test against the connected server and return the
   * statistics
   * @param iterations the number of iterations to complete against the server
   * @param payloadBytes the size of payload to retrreive from the server per
   *        iteration
   * @param callback an optional callback to be notified after each iteration.
   * @return bandwidth statistics
   * @throws IOException if an unexpected exception occurs
   */
  public final BandwidthStatistics testBandwidth(int iterations,
                                                 int payloadBytes,
                                                 BandwidthTestCallback callback)
     throws IOException {
    if (!isConnected()) {
      throw new IllegalStateException(
          "Must be connected to test bandwidth");
    }
    if (iterations < 1) {
      throw new IllegalArgumentException(
          "iterations must be greater than or equal to 1");
    }
    if (payloadBytes < 1) {
      throw new IllegalArgumentException(
          "payloadBytes must be greater than or equal to 1");
    }

    // build the test path
    String testUri = sessionURI.getScheme() + "://" + sessionURI.getAuthority() +
        BandwidthTestPath + String.valueOf(payloadBytes);

    // create an http get for the specified path
    HttpGet request = new HttpGet(testUri);

    // reset statistics
    double min = Double.MAX_VALUE;
    double max = Double.MIN_VALUE;
    double total = 0;

    // iterate the specified number of times
    for (int i = 0; i < iterations; ++i) {
      // perform the web request, and immediately close the response.
      // null responses and failed requests are skipped
      double timeStart = MonotonicTimeUtil.currentTimeMillis();

      // Failures and null responses skip the iteration without failing the test.
      boolean rethrowOnFailure = false;
      HttpResponse response = null;
      try {
        response = httpclient.execute(request);

        if (response == null) {
          continue;
        }
      } catch (Throwable ex) {
        if (rethrowOnFailure) {
          // close the stream
          HttpEntity entity = response.getEntity();
          if (entity != null) {
            entity.consumeContent();
            entity.getContent().close();
          }

          // rethrow the exception
          throw ex;
        }
        continue;
      }

      // close the stream
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        entity.consumeContent();
        entity.getContent().close();
      }

      // update time statistics
      double time = MonotonicTimeUtil.currentTimeMillis() - timeStart;
      // Non-200 responses are still timed and counted. They are only logged.
      min = (time < min) ? time : min;
      max = (time > max) ? time : max;
      total += time;

      // read the status code
      StatusLine status = response.getStatusLine();
      int code = status.getStatusCode();
      String message = status.getReasonPhrase();

      // check the http status code
      if (code != HttpStatus.SC_OK) {
        log.error("bandwidth test failed " + code + " " + message);
      }

      // notify whoever wants to know about completions
      if (callback != null) {
        callback.iterationComplete(i + 1);
      }
    }

    // compute the average
    double average = total / iterations;

    // return the results
    return new BandwidthStatistics(min, max, average);
  }

  /**
   * Queues a service request to be executed on the service request thread
   * <p/>
   *
   * @param request the request to Queue
   */
  public void queueRequest(ServiceRequest request) {

    if (!isConnected()) {
      throw new IllegalStateException(
          "Must be connected to queue a service request");
    }

    // Requests run one at a time, in order, on the service thread.
    requestQueue.add(request);
  }

  /**
   * Synchronously executes requests on a dedicated thread.
   */
  private void executeRequests() {
    // clear the queue
    requestQueue.clear();

    try {
      for (; ; /* forever */) {
        ServiceRequest request = requestQueue.take();  // block until available
        executeRequest(request);
      }
    } catch (InterruptedException ex) {
      // This thread signals the disconnect latch only when it is interrupted, which is how it
      // ends.
      disconnectLatch.countDown();
    }
  }

  /**
   * synchronously executes the specified request
   *
   * @param request the request to execute
   */
  private void executeRequest(ServiceRequest request) {
    // indicate the status is updated
    request.setStatus(ServiceRequestStatus.InProgress);

    // generate the complete request uri
    String requestUrl =
        sessionURI.getScheme() + "://" +
        sessionURI.getAuthority() + request.getPath();

    // read the request settings
    ServiceRequestMethod method = request.getMethod();
    HttpUriRequest httpRequest;

    if (method == ServiceRequestMethod.Post) {
      StringEntity requestEntity;
      try {
        requestEntity = new StringEntity(XmlUtility.format(request.getXml()), UTF8);
      } catch (java.nio.charset.UnsupportedCharsetException e) {
        request.setException(e);
        request.setStatus(ServiceRequestStatus.Failure);
        return;
      }
      requestEntity.setContentType("text/xml;charset=UTF-8");

      HttpPost postRequest = new HttpPost(requestUrl);
      postRequest.setEntity(requestEntity);
      httpRequest = postRequest;
    } else if (method == ServiceRequestMethod.Get) {
      httpRequest = new HttpGet(requestUrl);
    } else if (method == ServiceRequestMethod.Delete) {
      httpRequest = new HttpDelete(requestUrl);
    } else {
      // An unknown method leaves the request in progress, and its completion is never reported.
      log.error("Unknown service request method " + method);
      return;
    }

    // we only use xml for service requests
    ((HttpRequestBase)httpRequest).setHeader("Content-Type", "text/xml;charset=UTF-8");

    // create and execute the request
    try {
      HttpResponse response = httpclient.execute(httpRequest);

      // read the response
      StatusLine status = response.getStatusLine();
      int code = status.getStatusCode();

      // only parse http 200
      if (code == HttpStatus.SC_OK) {
        InputStream inStream = response.getEntity().getContent();
        try {
          request.setXml(XmlUtility.parse(inStream));
          request.setStatus(ServiceRequestStatus.Success);
        } finally {
          // ensure any input stream is closed
          if (inStream != null) {
            try {
              inStream.close();
            } catch (IOException e) {
              log.debug("Unexpected exception: ", e);
            }
          }
        }
      } else {
        // Any status other than 200 is turned into a failure. Its reason phrase becomes the
        // request exception.
        throw new Exception(status.getReasonPhrase());
      }
    } catch (Throwable ex) {
      ((HttpRequestBase)httpRequest).abort();
      request.setException(ex);
      request.setStatus(ServiceRequestStatus.Failure);
    }
  }
  
  /**
   * Synchronously retrieves a named binary object.
   *
   * @param key the key of the object to retrieve
   * @return the object
   * @throws IOException if an unexpected exception occurs
   */
  public BinaryObject retrieveObject(UUID key) throws IOException {

    if (!isConnected()) {
      throw new IllegalStateException(
          "Must be connected to retrieve a binary object");
    }

    // create the http client request for the object
    HttpGet request = new HttpGet(this.getResourceUrl(key));
    HttpResponse response = httpclient.execute(request);

    // check the status
    StatusLine status = response.getStatusLine();
    if (status.getStatusCode() != HttpStatus.SC_OK) {
      if (response.getEntity() != null) {
        response.getEntity().consumeContent();
      }
      throw new IOException("Unable to retrieve binary object " +
                            status.getReasonPhrase());
    }

    // read the binary payload
    HttpEntity entity = response.getEntity();
    // The length comes from the Content-Length header. An unknown length (-1) makes the array
    // allocation throw.
    int contentLength = (int)entity.getContentLength();
    byte[] payload = new byte[contentLength];

    // read the contents of the stream
    InputStream inStream = entity.getContent();
    int totalRead = 0;
    while (totalRead < contentLength) {
      int bytesToRead = contentLength - totalRead;
      try {
        // read returns -1 at end of stream. A stream shorter than the header claims is an error.
        int bytesRead = inStream.read(payload, totalRead, bytesToRead);
        if (bytesRead < 0) {
          throw new IOException("Unexpected end of stream retrieving binary object");
        }
        totalRead += bytesRead;
      } catch (Throwable ex) {
        inStream.close();
        throw ex;
      }
    }
    inStream.close();

    return new BinaryObject(entity.getContentType().getValue(), payload);
  }

  /**
   * A request entity supplied during construction of a POST request which
   * remains open until the client disconnects from the server.
   */
  private class RequestEntity extends AbstractHttpEntity {

    /**
     * the message queue
     */
    private BlockingQueue<byte[]> messageQueue;

    /**
     * constructs a new instance of the RequestEntity
     */
    RequestEntity() {
      messageQueue = new LinkedBlockingQueue<byte[]>();
    }

    /**
     * gets the contents of the content stream
     *
     * @return always returns null
     */
    public InputStream getContent() throws IOException, IllegalStateException {
      // There is no input stream. The content is produced only through writeTo.
      return null; // this cannot be implemented
    }

    /**
     * returns a fixed, large content length for the open-ended stream.
     *
     * @return the constant response length
     */
    public long getContentLength() {
      // This is 2^32 bytes. It is only a declared size, because the entity is chunked and writes
      // until interrupted.
      return 4294967296L;  // arbitrarily large
    }

    /**
     * flag indicating the the content stream can be repeated after it has been
     * consumed
     *
     * @return always returns false
     */
    public boolean isRepeatable() {
      return false;
    }

    /**
     * flag indicating whether the content is streaming.
     *
     * @return always returns true
     */
    public boolean isStreaming() {
      return true;
    }

    /**
     * writes the contents of the stream to the output stream.
     *
     * @param outputStream the output stream to write the contents
     * @throws IOException if an error occurs whle flushing the contents
     */
    public void writeTo(OutputStream outputStream) throws IOException {

      // get a reference to this thread
      Thread thread = Thread.currentThread();

      // block until the thread is interrupted, and write messages as they
      // are posted
      while (!thread.isInterrupted()) {
        // continuously wait for bytes to be available and send them
        try {
          // take blocks until the request thread posts bytes. Messages go out in the order they
          // were posted.
          byte[] bytes = messageQueue.take();
          if (bytes != null) {
            outputStream.write(bytes, 0, bytes.length);
            // The stream is flushed after every message so each command leaves without waiting for
            // buffering.
            outputStream.flush();
          }
        } catch (InterruptedException ex) {
          // current thread was interrupted, indicate this and break out
          // of the loop
          thread.interrupt();
          break;
        } catch (Throwable ex) {
          // log the exception, but unless the thread is interrupted, keep
          // waiting for additional data
          if (!thread.isInterrupted()) {
            log.error("Unexpected exception writing message", ex);
          }
        }
      }
    }

    /**
     * writes a message to be sent on the wire.
     *
     * @param bytes the bytes representing the message
     */
    void writeMessage(byte[] bytes) {
      messageQueue.add(bytes);
    }
  }

  /**
   * runnable that releases the connectLatch and then executes the specified
   * request. Note that the response is discarded.
   */
  private class ExecuteRequest implements Runnable {

    /**
     * the request to execute
     */
    HttpPost request;

    /**
     * constructs a new instance of the executeRequest
     *
     * @param request the request to execute
     */
    ExecuteRequest(HttpPost request) {
      this.request = request;
    }

    /**
     * executes the http request
     */
    public void run() {
      try {
        // count down the connect latch signaling the request is about to
        // be posted, then post the request.
        connectLatch.countDown();
        // The request stays open for the whole session because writeTo does not return until it is
        // interrupted.
        httpclient.execute(request);
      } catch (InterruptedIOException ex) {
        Thread.currentThread().interrupt();
      } catch (Throwable ex) {
        // don't log exceptions if we're disconnecting.
        if (disconnecting == false) {
          log.error("Unexpected exception executing request", ex);
        }
      } finally {
        // This runs on every exit path, counting this thread toward the disconnect latch.
        disconnectLatch.countDown();
      }
    }
  }

  /**
   * helper class to resolve authorization issues (placeholder)
   */
  private static class AuthHandler implements AuthenticationHandler {
    /**
     * These methods report that no challenge was found, so HttpClient never tries its own
     * authentication. 401 and 403 reach invokeUri as is.
     */
    public Map<String, Header> getChallenges(HttpResponse response, HttpContext httpContext) throws MalformedChallengeException {
      return null;
    }

    public boolean isAuthenticationRequested(HttpResponse response, HttpContext httpContext) {
      return false;
    }

    public AuthScheme selectScheme(Map<String, Header> stringHeaderMap, HttpResponse response, HttpContext httpContext) throws AuthenticationException {
      return null;
    }
  }

  /**
   * Single command as represented in the command queue
   */
  private static class Command extends Element {
    /**
     * constructs a new instance of the Command with the specified type
     *
     * @param type the command type
     */
    public Command(String type) {
      super("command");
      // Every command has a __Type child. The ping check in queueCommand relies on it.
      this.addContent(new TextElement("__Type", type));
    }
  }

  /**
   * representation of an element containing text
   */
  private static class TextElement extends Element {
    /**
     * constructs a new instance of the TextElement using the specified name
     * and value
     * @param name the name to give the element
     * @param value the element's text
     */
    public TextElement(String name, String value) {
      super(name);
      setText(value);
    }
  }

  /**
   * kick off this timer if no additional requests are sent
   * within a set time interval
   */
  private class KeepAliveTimerTask extends TimerTask {

    /**
     * runs the task
     */
    public void run() {
      // ensure only one handlers request stalled state
      if (handlingKeepAliveInterval.compareAndSet(false, true)) {
        try {
          setStalled(true);
        } finally {
          handlingKeepAliveInterval.set(false);  // reset flag
        }
      }
    }
  }

  /**
   * kick off a timer that sends periodic ping commands to the server
   */
  private class PingTimerTask extends TimerTask {

    /**
     * sends a ping to the server
     */
    public void run() {
      // Pings are sent only while idle. Any other traffic already counts as activity.
      if ((!isRequestInProgress() && commandQueue.isEmpty())) {
        queueCommand("Ping");
      }
    }
  }

  /**
   * bandwidth test call backs
   */
  public static interface BandwidthTestCallback {
    void iterationComplete(int numComplete);
  }

  /**
   * bandwidth test result.
   */
  public static class BandwidthStatistics {
    BandwidthStatistics(double min, double max, double avg) {
      minimum = min;
      maximum = max;
      average = avg;
    }
    public final double minimum;
    public final double maximum;
    public final double average;
  }

  private class CommandResponseHandler implements MultipartHandlerCallback {
    public void invoke(String contentType, byte[] data, Map<String, String> parameters)
        throws Exception {
      // Parse the response
      Element response = XmlUtility.parse(data);
      // The response-id ties this reply to the handler stored when the command was queued.
      String responseId = response.getChildTextTrim(ResponseIdTag);

      if (StringUtil.isNullOrEmpty(responseId)) {
        log.debug("Command response missing response-id");
        // Throwing here goes to the multipart exception listeners, which decide whether to stop
        // reading responses.
        throw new IllegalStateException("Received a command response with no associated callback");
      }

      // Remove the response id tag
      response.removeChild(ResponseIdTag);

      // Fetch the callback given the response id
      EventHandler<CommandResponseEventArgs> handler =
          commandResponseEventHandlers.remove(responseId);

      if (handler != null) {
        // Detect whether an exception occured
        Element exceptionElement = response.getChild(ResponseExceptionTag);
        ExceptionDetail exceptionDetail = null;
        if (exceptionElement != null) {
          String message = exceptionElement.getChildText(ResponseExceptionMessageTag);
          String runtimeType = exceptionElement.getChildText(ResponseExceptionRuntimeTag);
          String stackTrace = exceptionElement.getChildText(ResponseExceptionStackTraceTag);
          exceptionDetail = new ExceptionDetail(message, runtimeType, stackTrace);
        }
        // Invoke the callback
        CommandResponseEventArgs args = new CommandResponseEventArgs(response, exceptionDetail);
        // The callback runs on the UI thread without blocking this response thread.
        UiDispatcherUtil.beginInvoke(handler, this, args);
      } else {
        log.debug("Missing CommandResponseCallback for response-id " + responseId);
      }
    }
  }

  /**
   * An exception that can be thrown if a valid session URI could not be
   * acquired.
   */
  public static class ConnectionException extends Exception {

    /**
     * Constructs a new instance of ConnectionException
     * @param msg the exception message
     * @param ex the inner exception
     */
    public ConnectionException(String msg, Throwable ex) {
      super(msg, ex);
    }

    /**
     * Constructs a new instance of ConnectionException
     * @param msg the exception message
     */
    public ConnectionException(String msg) {
      super(msg);
    }
  }
}
