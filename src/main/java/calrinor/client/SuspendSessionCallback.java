package calrinor.client;

/**
 * Defines a callback for the SuspendSession REST service.
 */
public interface SuspendSessionCallback {

	/**
	 * The URL to resume the session once it's been suspended.
	 * @param resumeUri The URL to resume the session or null if the session couldn't be suspended.
	 * @param exception A throwable with information about what went wrong while trying to suspend the session.
	 */
	void invoke(String resumeUri, Throwable exception);
}
