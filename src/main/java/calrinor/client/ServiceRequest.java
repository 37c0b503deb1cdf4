package calrinor.client;

import java.net.URI;
import java.net.URISyntaxException;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.util.UiDispatcherUtil;

/**
 * Defines an abstract class for a generic service request.
 */
public abstract class ServiceRequest {
	
	/**
	 * The completed handler.
	 */
	private volatile EventHandler<ServiceRequestCompletedEventArgs> handler;
	
	/**
	 * The URI.
	 */
	private volatile URI uri;
	
	/**
	 * Kept unchanged, so getUri can rebuild from its scheme and authority after the parts are
	 * edited.
	 */
	private final String originalUrl;
	
	/**
	 * The fragment.
	 */
	private volatile String fragment;
	
	/**
	 * The path.
	 */
	private volatile String path;
	
	/**
	 * The query.
	 */
	private volatile String query;
	
	/**
	 * The service request method.
	 */
	private volatile ServiceRequestMethod method;
	
	/**
	 * The status.
	 */
	private volatile ServiceRequestStatus status;
	
	/**
	 * The exception.
	 */
	private volatile Throwable exception;
	
	/**
	 * Creates a new instance of the service request.
	 * @param url The service URL.
	 * @param method The service request method.
	 * @throws URISyntaxException 
	 */	
	protected ServiceRequest(String url, ServiceRequestMethod method) throws URISyntaxException {
		// Throws URISyntaxException for a malformed url before any field is set.
		this(new URI(url), method);
	}
	
	/**
	 * Creates a new instance of the service request.
	 * @param uri The service URI.
	 * @param method The service request method.
	 */
	protected ServiceRequest(URI uri, ServiceRequestMethod method) {
		
		// Callers passing a null URI fail here instead of with a later NullPointerException.
		if (uri == null) {
			throw new IllegalArgumentException("uri cannot be null");
		}
		
		this.uri = uri;
		// The parts are copied from the URI so the setters below can change them one at a time.
		this.originalUrl = uri.toString();
		this.fragment = uri.getFragment();
		this.path = uri.getPath();
		this.query = uri.getQuery();
		this.method = method;
		this.status = ServiceRequestStatus.NotStarted;
		this.exception = null;
	}	
	
	/**
	 * The completed callback to invoke when the service request has completed, either success or failure.
	 */
	public void setCompletedHandler(EventHandler<ServiceRequestCompletedEventArgs> handler) {
		this.handler = handler;
	}
	
	/**
	 * The original url passed in to the constructor.
	 */
	public String getOriginalUrl() {
		return this.originalUrl;
	}
	
	/**
	 * The URI.  This is computed on-demand, so there is some overhead.
	 */
	public URI getUri() throws URISyntaxException {
		// The setters for path, query and fragment clear this cache, so the URI is rebuilt
		// after edits.
		if (this.uri == null) {
			URI originalUri = new URI(this.originalUrl);
			// The five-argument URI constructor quotes illegal characters in path, query and
			// fragment.
			this.uri = new URI(originalUri.getScheme(), originalUri.getAuthority(), this.path, this.query, this.fragment);
		}
		return this.uri;
	}
	
	/**
	 * Sets the path, which is used to compute the URI.
	 */
	public void setPath(String path) {
		this.path = path;
		this.uri = null;
	}
	
	/**
	 * Gets the path.
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Sets the query, which is used to compute the URI.
	 */
	public void setQuery(String query) {
		this.query = query;
		this.uri = null;
	}
	
	/**
	 * Gets the query.
	 */
	public String getQuery() {
		return this.query;
	}
	
	/**
	 * Sets the fragment, which is used to compute the URI.
	 */
	public void setFragment(String fragment) {
		this.fragment = fragment;
		this.uri = null;
	}
	
	/**
	 * Gets the fragment.
	 */
	public String getFragment() {
		return this.fragment;
	}
	
	/**
	 * Gets the method.
	 */
	public ServiceRequestMethod getMethod() {
		return this.method;
	}
	
	/**
	 * Sets the method.
	 */
	public void setMethod(ServiceRequestMethod method) {
		this.method = method;
	}

	/**
	 * Gets the exception, if any
	 */
	public Throwable getException() {
		return this.exception;
	}
	
	/**
	 * Sets the exception, if any
	 */
	public void setException(Throwable exception) {
		this.exception = exception;
	}

	/**
	 * Gets the status.
	 */
	public ServiceRequestStatus getStatus() {
		return this.status;
	}

	/**
	 * Sets the status.
	 */
	public void setStatus(ServiceRequestStatus status) {
		this.status = status;
		// The completed handler fires only for the final states, on the UI dispatcher, once each
		// time one is set.
		if ((status == ServiceRequestStatus.Success || status == ServiceRequestStatus.Failure) && this.handler != null) {
			UiDispatcherUtil.invoke(this.handler, this, new ServiceRequestCompletedEventArgs(this));
		}
	}

	
	/**
	 * Gets the XML document for the service request.
	 */
	public abstract Element getXml();
	
	/**
	 * Sets the XML document for the service request.
	 * This should set the XML document in derived classes.
	 */
	public abstract void setXml(Element xml);
	
}
