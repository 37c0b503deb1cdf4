package calrinor.client;

import java.net.URI;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

/**
 * Defines the SuspendSession service.
 */
class SuspendSession extends ServiceRequest {

	/**
	 * The document sent as the request body; the accessors below read and edit it in place.
	 */
	private Element request;
	
	/**
	 * Creates a new instance of the SuspendSession class.
	 * @param sessionUrl The session URL to suspend.
	 */
	public SuspendSession(URI sessionUrl) {
		
		// the suspend session service is a POST request
		super(sessionUrl, ServiceRequestMethod.Post);
		
		// set the path
		this.setPath("/calrinor/suspend");
		
		// create the request document
		this.request = new Element("SessionTransferInfo");
		// The session URL is written into the body even though the request URI targets the suspend
		// path.
		this.request.addContent(XmlUtility.createElement("sessionUrl", sessionUrl.toString()));
		this.request.addContent(XmlUtility.createElement("password", ""));
		this.request.addContent(XmlUtility.createElement("sessionContext", ""));
		this.request.addContent(XmlUtility.createElement("resumeUrl", ""));
		// The default timeout is 180000 milliseconds, which is three minutes.
		this.request.addContent(XmlUtility.createElement("timeout", "180000"));
		
		// set the document to the request object.
		this.setXml(this.request);
	}


	public String getPassword() {
		return XmlUtility.getText(this.request, "/password");
	}
	
	public void setPassword(String password) {
		XmlUtility.setText(this.request, "/password", password);
	}

	public Element getSessionContext() {
		return this.request.getChild("sessionContext");
	}
	
	public void setSessionContext(Element context) {
		// Any existing sessionContext is dropped so the document keeps only one.
		this.request.removeChild("sessionContext");
		Element sessionContext = new Element("sessionContext");
		sessionContext.addContent(context);
		this.request.addContent(sessionContext);
	}
	
	public long getTimeoutMilliseconds() {
		// Unboxing into long throws if the timeout text is missing.
		return XmlUtility.getTextAs(Long.class, this.request, "/timeout");
	}
	
	/**
	 * Despite its name, this method sets the timeout.
	 */
	public void getTimeoutMilliseconds(long timeoutMs) {
		XmlUtility.setText(this.request, "/timeout", Long.toString(timeoutMs));
	}

	public String getResumeUrl() {
		return XmlUtility.getText(this.request, "resumeUrl");
	}
	
	/**
	 * Gets the current session transfer info document.
	 * @return The current session transfer info document.
	 */
	@Override
	public Element getXml() {
		return this.request;
	}

	/**
	 * Sets the session transfer info document.
	 */
	@Override
	public void setXml(Element xml) {
		// Replaces the document that the accessors above operate on.
		this.request = xml;		
	}


}
