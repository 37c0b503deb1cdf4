package calrinor.client;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Represents CalriNor Authorization Information.
 * 
 * Transmits authorization info via an HTTP Authorization header.
 * See {@link BasicAuthorizationHeader}
 *
 */
public interface AuthorizationInfo {
	
	/**
	 * Sets the Authorization header for an HTTP request.
	 * @param request The request.
	 */
	void setAuthorizationHeader(HttpRequestBase request);

}
