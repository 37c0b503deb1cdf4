package calrinor.client;

import org.jdom.Element;

/**
 * Defines a callback for the ResumeSession REST service.
 */
public interface ResumeSessionCallback {
	
	/**
	 * The result from the ResumeSession service call.
	 * @param result The result from the ResumeSession service call.
	 * @param exception A throwable with information about what went wrong while trying to resume the session.
	 */
	void invoke(Element result, Throwable exception);

}
