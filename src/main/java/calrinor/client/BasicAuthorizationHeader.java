package calrinor.client;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.StringUtil;

/**
 * Implements Basic Auth for CalriNor communication. 
 *
 */
public class BasicAuthorizationHeader implements AuthorizationInfo {
	
    // *********************************************************************
    // Private Fields
    // *********************************************************************

	private static final Logger log = LoggerFactory.getLogger(BasicAuthorizationHeader.class);

    private final String name;
    private final String password;
    
    // *********************************************************************
    // Constructors
    // *********************************************************************

    /**
     * Initializes a new instance.
     * @param name The username (in plain text)
     * @param password The user's password (in plain text)
     */

    public BasicAuthorizationHeader(String name, String password) {
    	this.name = name;
    	this.password = password;
    	
    }

    // *********************************************************************
    // Public Members
    // *********************************************************************

    /**
     * gets the username 
     * @return The username (in plain text)
     */
    public String getUsername() {
        return name;
    }

    /**
     * gets the password 
     * @return The user's password (in plain text)
     */

    public String getPassword() {
        return password;
    }

	@Override
	public void setAuthorizationHeader(HttpRequestBase request) {
		
		// If either credential is null or empty, the request goes out without an Authorization
		// header.
		if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(password)) {
			return;
		}
		
		byte[] encodedBytes = null;
	
		try {
			
			// Combine name and password and encode it
			
			encodedBytes = Base64.encodeBase64(
				(name + ":" + password).getBytes("UTF8")
			);
			
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this branch should not run; if
			// it did, encodedBytes would be null and the next line would throw.
			log.warn("Unexpected exception", e);
		}
		
		// Prepend with 'Basic' and set the request property
		
		String basicAuthHeaderValue = "Basic " + new String(encodedBytes);
		// setHeader replaces any Authorization header already on the request rather than adding a
		// second one.
		request.setHeader("Authorization", basicAuthHeaderValue);
		
	}
}
