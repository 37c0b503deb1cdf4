package calrinor.client;

import java.util.Map;

import org.jdom.Element;

/**
 * Defines the response from performing a REST service request.
 *
 */
public class RestResponse {

	// The headers in the response 
	private Map<String, String> headers;
	// The XML body of the response 
	private Element body;
	
	/**
	 * Initializes a new instance of the RestResponse class.
	 * @param headers The headers.
	 * @param body The body element.
	 */
	public RestResponse(Map<String, String> headers, Element body) {
		// The map and the element are stored as given, so changes made by the caller remain
		// visible.
		this.body = body;
		this.headers = headers;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Element getBody() {
		return body;
	}
}
