package calrinor.client;

import java.net.URI;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

/**
 * Defines an application share request.
 * 
 */
public class AppShare extends ServiceRequest {
	
	// *********************************************************************
    // Private Fields
    // *********************************************************************
    private volatile Element share;

    // *********************************************************************
    // Constructors
    // *********************************************************************

    /**
     * Initializes a new instance.
     * @param sessionUrl The session URL.
     */
    public AppShare(URI sessionUrl) {
    	
    	// The request is always sent as a POST to the share path on the given session URL.
    	super(sessionUrl, ServiceRequestMethod.Post);
    	super.setPath("/calrinor/share");
    	
    	// Every child element is created up front, so the getters find their element even before
    	// any setter runs; unset fields read as empty strings.
    	Element share = new Element("Share");
    	share.addContent(XmlUtility.createElement("shareUrl", ""));
    	share.addContent(XmlUtility.createElement("password", ""));
        share.addContent(XmlUtility.createElement("descriptor", ""));
        share.addContent(XmlUtility.createElement("criteria", ""));
        // The share method starts as "Response" and no setter in this class changes it.
        share.addContent(XmlUtility.createElement("shareMethod", "Response"));
        share.addContent(XmlUtility.createElement("timeout", ""));
        setXml(share);
        
    }

    // *********************************************************************
    // Public Members
    // *********************************************************************

    /**
     * Gets the share password.
     * @return The share password.
     */
    public String getPassword() {
    	
    	// Return the password
        return getXml().getChildText("password");
        
    }

    /**
     * Sets the share password.
     * @param password The share password.
     */
    public void setPassword(String password) {
        XmlUtility.setText(getXml(), "/password", password);
    }

    /**
     * Gets the descriptor.
     * @return The descriptor.
     */
    public String getDescriptor() {
        return getXml().getChildText("descriptor");
    }

    /**
     * Sets the descriptor.
     * @param descriptor The descriptor.
     */
    public void setDescriptor(String descriptor) {
        XmlUtility.setText(getXml(), "/descriptor", descriptor);
    }
    
    /**
     * Gets the timeout in milliseconds.
     * @return Timeout in milliseconds.
     */
    public long getTimeoutMs() {
        // The timeout element starts empty, so this throws NumberFormatException until
        // setTimeoutMs has been called.
        return Long.parseLong(getXml().getChildText("timeout"));
    }

    /**
     * Sets the timeout in milliseconds.
     * @param timeoutMs Timeout in milliseconds.
     */
    public void setTimeoutMs(long timeoutMs) {
        XmlUtility.setText(getXml(), "/timeout", Long.toString(timeoutMs));
    }

    /**
     * Gets the share criteria.
     * @return The share criteria.
     */
    public String getCriteria() {
        return getXml().getChildText("criteria");
    }

    /**
     * Sets the share criteria.
     * @param criteria The share criteria.
     */
    public void setCriteria(String criteria) {
        XmlUtility.setText(getXml(), "/criteria", criteria);
    }

    /**
     * Gets the share URL.
     * @return The share URL.
     */
    public String getShareUrl() {
        return getXml().getChildText("shareUrl");
    }

    /**
     * Sets the share URL.
     * @param shareUrl The share URL.
     */
    public void setShareUrl(String shareUrl) {
        // Unlike the other setters, this writes to the child element directly instead of going
        // through a path.
        XmlUtility.setText(getXml().getChild("shareUrl"), shareUrl);
    }

    /**
     * The share element is held in a volatile field here rather than in the base request, so a
     * replacement through setXml is visible to other threads.
     */
    @Override
    public Element getXml() {
    	return share;
    }

    @Override
    public void setXml(Element xml) {
    	share = xml;
    }

}
